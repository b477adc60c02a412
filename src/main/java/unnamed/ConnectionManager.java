/*
 * Runs a socket connection as a state machine that its own worker thread polls. getInstance
 * creates the single manager and starts a thread whose run loop calls step while holding the
 * manager's lock. step opens a first socket to a fixed address, reads a host and port from it,
 * then dials that host. Once connected, each step may write a ping and at most one packet queued
 * by send, while a separate reader thread parses incoming packets and hands them to MainScreen.
 * requestConnect and disconnect only change the static state, which both threads read and write.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.io.Connector;
import javax.microedition.io.SocketConnection;

import multime.MultiME;
import multime.io.FakeConnector;

public final class ConnectionManager implements Runnable {
	private boolean running = true;
	private SocketConnection socket = null;
	/**
	 * Cleared by stopReader. The reader thread tests it on every loop together with readerThread,
	 * so a reader also ends once a newer connection starts its own thread.
	 */
	private static volatile boolean readerActive = false;
	private static String serverHost = null;
	/**
	 * Holds the STATE_ constants and also the bare values 9 (ping or write failure) and 10 (packet
	 * with an unexpected magic). Both the worker and the reader thread write it.
	 */
	private static int state;
	private static ObjectQueue outgoing;
	private static volatile Thread readerThread = null;
	private static DataInputStream input;
	private static MessageReader messageReader;
	private static DataOutputStream output;
	private static ConnectionManager instance;
	/**
	 * Milliseconds between pings. A lastPingTime of -1 turns pinging off until setPingInterval is
	 * called, so the default of 3600000 (one hour) only applies once pinging is armed.
	 */
	private static long pingInterval = 3600000l;
	private static long lastPingTime = -1l;
	public static final int STATE_IDLE = 0;
	public static final int STATE_FETCH_HOST = 1;
	public static final int STATE_RESOLVE_HOST = 2;
	public static final int STATE_CONNECTING = 3;
	public static final int STATE_CONNECTED = 4;
	public static final int STATE_NETWORK_ERROR = 5;
	public static final int STATE_STREAM_ERROR = 7;
	public static final int STATE_TIMEOUT_ERROR = 8;
	public static final int STATE_DISCONNECTING = 20;

	static {
		MultiME.classLoaded("j");
	}

	private ConnectionManager() {
		outgoing = new ObjectQueue();
	}

	/**
	 * Arms pinging and starts the interval from now, so the first ping is due interval
	 * milliseconds after this call.
	 */
	public static void setPingInterval(long interval) {
		pingInterval = interval;
		lastPingTime = System.currentTimeMillis();
	}

	public static ConnectionManager getInstance() {
		if (instance == null) {
			instance = new ConnectionManager();
			new Thread(instance).start();
		}
		return instance;
	}

	public final void run() {
		synchronized (this) {
			while (this.running) {
				step();
				Thread.yield();
			}
		}
	}

	/**
	 * getState reports STATE_RESOLVE_HOST and STATE_CONNECTING as STATE_FETCH_HOST, so a request
	 * made during an attempt in progress is ignored rather than restarting it.
	 */
	public final void requestConnect() {
		if (getState() != STATE_FETCH_HOST) {
			setState(STATE_FETCH_HOST);
		}
	}

	/**
	 * Packets offered in any other state, including while the connection is still being set up,
	 * are dropped without notice.
	 */
	public final void send(Packet packet) {
		synchronized (outgoing) {
			if (getState() == STATE_CONNECTED) {
				outgoing.add(packet);
			}
		}
	}

	/**
	 * The reader is stopped first. STATE_DISCONNECTING makes the worker close the streams on its
	 * next step and go to STATE_IDLE. Ping settings return to their defaults, and DataTable flag
	 * 164 is cleared even when already idle.
	 */
	public final void disconnect() {
		stopReader();

		int currentState;
		if ((currentState = getState()) != STATE_IDLE && currentState != STATE_DISCONNECTING) {
			setState(STATE_DISCONNECTING);
			pingInterval = 3600000l;
			lastPingTime = -1l;
		}
		DataTable.setBoolean(164, false);
	}

	private void step() {
		int currentState;
		// The state is read once, so a change made by the reader thread mid-step cannot split the
		// dispatch.
		if ((currentState = state) == STATE_FETCH_HOST || currentState == STATE_CONNECTING) {
			connectSocket();
			return;
		}
		if (currentState == STATE_RESOLVE_HOST) {
			readHostAddress();
			return;
		}
		if (currentState != STATE_CONNECTED) {
			if (currentState == STATE_DISCONNECTING) {
				closeStreams(true);
			}
			return;
		}
		pumpOutgoing();
	}

	private void connectSocket() {
		// In the second phase the lookup socket opened for STATE_FETCH_HOST is closed before the
		// host it returned is dialled.
		if (state == STATE_CONNECTING) {
			closeStreams(false);
		}
		try {
			String url = state == STATE_FETCH_HOST ? "socket://mrim.mail.ru:2042" : new StringBuffer().append("socket://").append(serverHost).toString();
			socket = (SocketConnection)FakeConnector.open(Codec.convert(url), Connector.READ_WRITE);

			try {
				socket.setSocketOption(SocketConnection.KEEPALIVE, 1);
			} catch (Exception e) {
				/* Ignore */
			}
			input = socket.openDataInputStream();
			output = socket.openDataOutputStream();
			if (input == null || output == null) {
				DataTable.setString(148, DataTable.getString(210));
				setState(STATE_NETWORK_ERROR);
				return;
			}
			// The first socket is left open so that readHostAddress can read the reply from it on
			// the next step.
			if (state == STATE_FETCH_HOST) {
				setState(STATE_RESOLVE_HOST);
				return;
			}
			messageReader = new MessageReader(input);
			startReader();
			setState(STATE_CONNECTED);
			return;
		} catch (IllegalArgumentException e) {
			DataTable.putString(148, e.getMessage());
			setState(STATE_STREAM_ERROR);
			return;
		} catch (ConnectionNotFoundException e) {
			DataTable.putString(148, e.getMessage());
			setState(STATE_NETWORK_ERROR);
			return;
		} catch (IOException e) {
			DataTable.putString(148, e.getMessage());
			setState(STATE_TIMEOUT_ERROR);
			return;
		} catch (SecurityException e) {
			DataTable.putString(148, e.getMessage());
			setState(STATE_STREAM_ERROR);
			return;
		}
	}

	/**
	 * Reads once, up to 100 bytes, and drops letters, spaces and line breaks around the reply. At
	 * end of stream the result is empty, and on an exception serverHost keeps its earlier value;
	 * either way the next step dials it.
	 */
	private void readHostAddress() {
		byte[] buffer = new byte[100];
		try {
			int read = input.read(buffer);
			StringBuffer resolved = new StringBuffer();
			// Keep only the characters of an "address:port" reply
			for (int i = 0; i < read; i++) {
				char c;
				if ((c = (char)buffer[i]) >= '0' && c <= '9' || c == '.' || c == ':') {
					resolved.append(c);
				}
			}
			serverHost = resolved.toString();
		} catch (Exception e) {
			/* Ignore */
		}
		setState(STATE_CONNECTING);
	}

	private void pumpOutgoing() {
		try {
			long now;
			// Example: with a 60000 ms interval, a ping goes out once more than 60000 ms have
			// passed since the last one. If more than 180000 ms pass, as when steps stall, state 9
			// is set instead of pinging.
			if (lastPingTime != -1l && (now = System.currentTimeMillis()) - lastPingTime > pingInterval) {
				if (now - lastPingTime > pingInterval * 3l) {
					setState(9);
				} else {
					Packet ping = Packet.createPing();
					output.write(ping.getBytes());
					output.flush();
					// Pings are counted under counter 0, the one the reader uses for incoming
					// packets; queued packets go to counter 1.
					TrafficCounter.getInstance().addTraffic(0, ping.getLength());
					lastPingTime = now;
					TrafficCounter.getInstance().save();
				}
			}
		} catch (Exception e) {
			setState(9);
		}
		// At most one queued packet is written per step, and a failed write drops it and, like a
		// failed ping, switches to state 9.
		synchronized (outgoing) {
			try {
				Packet packet;
				if ((packet = (Packet)outgoing.poll()) != null) {
					output.write(packet.getBytes());
					output.flush();
					TrafficCounter.getInstance().addTraffic(1, packet.getLength());
				}
			} catch (Exception e) {
				setState(9);
			}
		}
	}

	/**
	 * Each close is guarded on its own so one failure does not keep the others open. setIdle is
	 * false when the lookup socket is closed before dialling the server.
	 */
	private void closeStreams(boolean setIdle) {
		try {
			input.close();
		} catch (Exception e) {
			/* Ignore */
		}
		try {
			output.close();
		} catch (Exception e) {
			/* Ignore */
		}
		try {
			socket.close();
		} catch (Exception e) {
			/* Ignore */
		}
		input = null;
		output = null;
		socket = null;

		if (setIdle) {
			setState(STATE_IDLE);
		}
	}

	private void startReader() {
		readerActive = true;
		// The reader is captured in a final local, so this thread keeps reading, and finally
		// closes, its own reader even after messageReader is replaced.
		final MessageReader reader = messageReader;
		readerThread = new Thread(new Runnable() {
			public final void run() {
				while (isReaderActive() && readerThread == Thread.currentThread()) {
					try {
						Packet p;
						// A packet with a different magic sets state 10. A stream that fails, as when
						// the server closes it, sets state 7 unless this reader was stopped; other
						// errors are ignored, and reading continues until stopReader or the next
						// connection's reader.
						if ((p = new Packet(reader)).magic != Packet.MAGIC) {
							setStateFor(ConnectionManager.this, 10);
						} else {
							TrafficCounter.getInstance().addTraffic(0, p.getLength());
							MainScreen.getInstance().handlePacket(p);
						}
					} catch (IOException e) {
						if (isReaderActive() && readerThread == Thread.currentThread()) {
							setStateFor(ConnectionManager.this, STATE_STREAM_ERROR);
						}
						break;
					} catch (Exception e) {
						/* Ignore */
					}
					Thread.yield();
				}
				reader.close();
			}
		});
		readerThread.start();
	}

	private static void stopReader() {
		readerActive = false;
	}

	private static void setState(int newState) {
		state = newState;
	}

	public static int getState() {
		if (state == STATE_RESOLVE_HOST || state == STATE_CONNECTING) {
			return STATE_FETCH_HOST;
		}
		return state;
	}

	public static boolean isReaderActive() {
		return readerActive;
	}

	public static MessageReader getMessageReader() {
		return messageReader;
	}

	public static void setStateFor(ConnectionManager connection, int newState) {
		setState(newState);
	}

	public static MessageReader setMessageReader(MessageReader reader) {
		messageReader = reader;
		return reader;
	}

	public static void staticClinitSuperClone() {
		MultiME.classLoaded("j");
		readerActive = false;
		serverHost = null;
		readerThread = null;
		pingInterval = 3600000l;
		lastPingTime = -1l;
	}

	/**
	 * Clears every static to null, zero or false, including the singleton, so the next getInstance
	 * builds a new manager and starts a new worker thread. pingInterval and lastPingTime become 0
	 * here, not their initial values.
	 */
	public static void staticSuperCleaningRoutine() {
		readerActive = false;
		serverHost = null;
		state = 0;
		outgoing = null;
		readerThread = null;
		input = null;
		messageReader = null;
		output = null;
		instance = null;
		pingInterval = 0l;
		lastPingTime = 0l;
	}
}
