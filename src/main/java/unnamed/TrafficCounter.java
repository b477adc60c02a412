/*
 * Lazily created singleton that counts bytes transferred. addTraffic adds to the counters,
 * getTraffic reads them, and resetSession or save persist them through a RecordRingBuffer store
 * named "traffic". The counters change in memory, and only save writes them, skipping the write
 * when nothing differs from the last saved values. Because a day change resets the session
 * counters, the session figures cover the current calendar day.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Calendar;
import java.util.Date;

import multime.MultiME;

/**
 * Singleton byte counter with overall and per-session totals. It persists as one record of five
 * ints in this order: periodKey, totalIn, totalOut, sessionIn, sessionOut. The saved* fields hold the
 * values last written.
 */
public final class TrafficCounter 
{
	private int savedTotalIn;
	private int savedTotalOut;
	private int savedSessionIn;
	private int savedSessionOut;
	private int savedPeriodKey;
	private int totalIn;
	private int totalOut;
	private int sessionIn;
	private int sessionOut;
	private int periodKey;
	private static TrafficCounter instance;

	static {
		MultiME.classLoaded("u");
	}

	private TrafficCounter() {
		// Loads the single stored record if one exists. Without one every counter starts at zero,
		// and a read failure keeps whatever fields were read before it. The saved fields stay
		// zero, so the first save rewrites any nonzero loaded values.
		RecordRingBuffer trafficStorage = new RecordRingBuffer("traffic", 1);
		byte[][] records = trafficStorage.takeRecords();
		
		if (records != null) {
			ByteArrayInputStream bais = new ByteArrayInputStream(records[0]);
			DataInputStream dis = new DataInputStream(bais);
			
			try {
				periodKey = dis.readInt();
				totalIn = dis.readInt();
				totalOut = dis.readInt();
				sessionIn = dis.readInt();
				sessionOut = dis.readInt();
			} catch (Exception e) {
			}
			
			try {
				dis.close();
				return;
			} catch (Exception e) {
				return;
			}
		}
	}

	public static TrafficCounter getInstance() {
		if (instance == null) {
			instance = new TrafficCounter();
		}
		return instance;
	}

	public final synchronized void addTraffic(int type, int bytes) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(new Date(System.currentTimeMillis()));
		// The period key is the month times 12 plus the day: 3 and 15 give 51. When it changes, only
		// the session counters reset, and that reset is saved with the new key, before the bytes
		// are counted.
		int currentPeriodKey = calendar.get(Calendar.MONTH) * 12 + calendar.get(Calendar.DAY_OF_MONTH);
		
		if (currentPeriodKey != periodKey) {
			periodKey = currentPeriodKey;
			resetSession(1);
		}
		
		// Type 1 counts as outgoing and any other type as incoming. Nothing is written to storage
		// here.
		if (type == 1) {
			sessionOut += bytes;
			totalOut += bytes;
		} else {
			sessionIn += bytes;
			totalIn += bytes;
		}
	}

	public final int getTraffic(int period, int direction) {
		// Adding zero bytes applies the day rollover first, so session values from an earlier day
		// read as zero. Period 0 returns totals and period 1 session values; direction 0 means
		// incoming and anything else outgoing; any other period returns 0.
		addTraffic(0, 0);
		int result = 0;
		
		switch (period) {
		case 0:
			if (direction == 0) {
				result = totalIn;
				break;
			}
			result = totalOut;
			break;
		case 1:
			if (direction == 0) {
				result = sessionIn;
				break;
			}
			result = sessionOut;
			break;
		}
		
		return result;
	}

	/**
	 * A full value of 0 also clears the totals, and any other value clears only the session
	 * counters. Either way the result is saved at once.
	 */
	public final synchronized void resetSession(int full) {
		sessionIn = 0;
		sessionOut = 0;
		
		if (full == 0) {
			totalIn = 0;
			totalOut = 0;
		}
		
		save();
	}

	public final synchronized void save() {
		if (savedPeriodKey == periodKey && savedTotalIn == totalIn && 
			savedTotalOut == totalOut && savedSessionIn == sessionIn && 
			savedSessionOut == sessionOut) {
			return;
		}
		
		// The old store is deleted and one new record is added, so it always holds exactly one
		// record.
		RecordRingBuffer trafficStorage = new RecordRingBuffer("traffic", 1);
		trafficStorage.deleteStore();
		
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(baos);
		
		try {
			dos.writeInt(periodKey);
			// Each saved field is updated as its int is written, so a failure partway still marks
			// the earlier fields as saved.
			savedPeriodKey = periodKey;
			dos.writeInt(totalIn);
			savedTotalIn = totalIn;
			dos.writeInt(totalOut);
			savedTotalOut = totalOut;
			dos.writeInt(sessionIn);
			savedSessionIn = sessionIn;
			dos.writeInt(sessionOut);
			savedSessionOut = sessionOut;
			trafficStorage.addRecord(baos.toByteArray());
		} catch (Exception e) {
		}
		
		try {
			dos.close();
			return;
		} catch (Exception e) {
			return;
		}
	}

	public static void staticClinitSuperClone() {
		MultiME.classLoaded("u");
	}

	public static void staticSuperCleaningRoutine() {
		instance = null;
	}
}
