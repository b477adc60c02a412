/*
 * Keeps up to capacity byte records in a MIDP record store as a ring: record 1 is a header holding
 * capacity and writeIndex, and records 2 onward hold payloads. The constructor reads an existing
 * store once into memory, oldest first, for takeRecords to hand over. addRecord opens the store,
 * appends until capacity is reached and then overwrites the oldest slot, rewrites the header and
 * closes again, so the store stays open only within these calls.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

import multime.MultiME;

public final class RecordRingBuffer {

   private RecordStore recordStore = null;
   private byte[][] records = null;
   private String storeName;
   /**
    * 0-based payload slot that addRecord overwrites next, which is the oldest record once the
    * store is full; 0 while it is filling.
    */
   private int writeIndex;
   /**
    * Payload records found at construction, the store's count minus the header.
    */
   private int recordCount;
   private int capacity;

   static {
      MultiME.classLoaded("af");
   }

   public RecordRingBuffer(String storeName, int capacity) {
      this.capacity = capacity;
      this.storeName = storeName;
      // Opens without creating, so a missing store leaves recordStore null and nothing loaded.
      openStore(false);
      if (recordStore != null) {
         try {
            // exclude header
            recordCount = recordStore.getNumRecords() - 1;
            writeIndex = 0;
            if (recordCount > 0) {
               loadRecords();
            }
         } catch (Exception e) {}
         closeStore();
      }
   }

   private final void openStore(boolean create) {
      if (recordStore == null) {
         try {
            recordStore = MultiME.openRecordStore(storeName, create, "af");
         } catch (Exception e) {
         }
      }
   }

   private final void closeStore() {
      try {
         if (recordStore != null) {
            recordStore.closeRecordStore();
            recordStore = null;
         }
      } catch (Exception e) {
      }
   }

   public final void deleteStore() {
      closeStore();
      try {
         MultiME.deleteRecordStore(storeName, "af");         
      } catch (Exception e) {
      }
   }

   public static final void deleteOldStores() {
      // Deletes every store named "b" followed by an integer, the names MessageLog uses; "b12" and
      // "b-5" go, "b" and "bx" stay.
      String[] names = MultiME.listRecordStores("af");
      for (int i = 0; i < names.length; i++) {
         String name = names[i];
         if (name.length() > 1 && name.charAt(0) == 'b') {
            try {
               Integer.parseInt(name.substring(1));
               try {
                  MultiME.deleteRecordStore(name, "af");
               } catch (RecordStoreException e) {}
            } catch (NumberFormatException e) {}
         }
      }
   }

   private final void loadRecords() {
      records = new byte[capacity][];
      boolean resave = false;
      byte[][] orderedRecords = new byte[recordCount][];
      DataInputStream dis = null;
      try {
         byte[] buffer = recordStore.getRecord(1);
         dis = new DataInputStream(new ByteArrayInputStream(buffer));
         int oldCapacity = dis.readInt();
         writeIndex = dis.readInt();
         for (int i = 0; i < recordCount; i++) {
            orderedRecords[i] = recordStore.getRecord(2 + i);
         }

         if (writeIndex > 0) {
            // Each pass moves the last record to the front; recordCount - writeIndex passes put
            // slot writeIndex first, so 5 records with writeIndex 2 become 2, 3, 4, 0, 1.
            for (int i = recordCount - writeIndex; i > 0; i--) {
               byte[] last = orderedRecords[recordCount - 1];
               for (int j = recordCount - 2; j >= 0; j--) {
                  orderedRecords[j + 1] = orderedRecords[j];
               }
               orderedRecords[0] = last;
            }
         }
         records = new byte[Math.min(capacity, recordCount)][];
         // Keeps the newest records when the store holds more than capacity: 10 records with
         // capacity 4 keep positions 6 to 9.
         int fromIndex = recordCount - capacity;
         if (fromIndex < 0) {
            fromIndex = 0;
         }
         for (int i = 0; i < records.length; i++) {
            records[i] = orderedRecords[i + fromIndex];
            orderedRecords[i + fromIndex] = null;
         }
         if (oldCapacity != capacity) {
            resave = true;
         }
      } catch (Exception e) {
      } finally {
         try {
            dis.close();
         } catch (Exception e) {}
      }
      if (resave) {
         // Rewrite the store so that its header holds the new capacity
         deleteStore();
         // Records are re-added oldest first, each addRecord recreating the store and header as
         // needed.
         writeIndex = 0;
         for (int i = 0; i < records.length; i++) {
            addRecord(records[i]);
         }
      }
   }

   /**
    * Hands the loaded records over once; later calls return null.
    */
   public final byte[][] takeRecords() {
      byte[][] res = records;
      records = null;
      return res;
   }

   public final boolean addRecord(byte[] payload) {
      boolean success = true;
      // A null payload returns true without touching the store.
      if (payload != null) { 
         openStore(true);
         try {
            int oldRecordCount = recordStore.getNumRecords() - 1;
            // A count of -1 means an empty store, so the header is added first and takes record ID
            // 1, putting payloads at 2 onward.
            if (oldRecordCount < 0) {
               writeHeader(true);
            }
            if (capacity > oldRecordCount) {
               recordStore.addRecord(payload, 0, payload.length);
            } else {
               // Store is full: overwrite the oldest record
               recordStore.setRecord(2 + writeIndex, payload, 0, payload.length);
               // With capacity 3, records 2 to 4 are appended; the fourth call overwrites record 2
               // and writeIndex becomes 1.
               writeIndex++;
               if (writeIndex >= capacity) {
                  writeIndex = 0;
               }
            }
         } catch (Exception e) {
            // Any store failure, including a store that could not be opened, reports false; the
            // header is still rewritten and the store closed.
            success = false;
         }
         writeHeader(false);
         closeStore();
      }
      return success;
   }
   
   private void writeHeader(boolean append) { 
      // Record 1 holds the header: capacity and write index
      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      DataOutputStream dos = new DataOutputStream(baos); 
      try {
         dos.writeInt(capacity);
         dos.writeInt(writeIndex);
         byte[] buffer = baos.toByteArray();
         if (append) {
            recordStore.addRecord(buffer, 0, buffer.length);
         } else {
            recordStore.setRecord(1, buffer, 0, buffer.length);
         }
      } catch (Exception e) { }
      try {
         dos.close();
      } catch (Exception e) {}
   }

   public static void staticClinitSuperClone() {
      MultiME.classLoaded("af");
   }

   public static void staticSuperCleaningRoutine() {
   }

}
