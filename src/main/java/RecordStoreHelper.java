/*
 * Keeps one signed byte per difficulty level in the record store "efgame002", opening the store
 * for each read or write and closing it afterwards. Record ids are the difficulty level numbers,
 * so they follow the record store's numbering, which starts at 1.
 */
import javax.microedition.rms.RecordStore;

public final class RecordStoreHelper {

   private static RecordStore store = null;

   /**
    * Returns how far currentLevelDifficulty lies above the stored byte, e.g. stored 3 with current
    * 5 → 2.
    */
   static int readDifference(int difflevel, int currentLevelDifficulty) {
      openStore("efgame002", 64, (byte[][])null);
      byte[] record = readRecord(difflevel);
      closeStore();
      return currentLevelDifficulty - record[0];
   }

   static void writeRecord(int diffLevel, int currentDifficulty) {
      openStore("efgame002", 64, (byte[][])null);
      // Only the low 8 bits are stored, so values above 127 read back negative.
      byte[] data = new byte[]{(byte)currentDifficulty};
      int recordId = diffLevel;
      byte[] record = data;

      try {
         if(store != null) {
            // When the store has records, the record with id diffLevel is overwritten; otherwise a
            // new record is added.
            if(store.getNumRecords() > 0) {
               store.setRecord(recordId, record, 0, record.length);
            } else {
               store.addRecord(record, 0, record.length);
            }
         }
      } catch (Exception e) {
         e.printStackTrace();
      }

      closeStore();
   }

   /**
    * Reuses the held store when its name matches; otherwise opens the named store, creating it if
    * it is absent.
    */
   private static void openStore(String storeName, int recordCount, byte[][] initialRecords) {
      try {
         if(store == null || !store.getName().equals(storeName)) {
            store = RecordStore.openRecordStore(storeName, true);

            // a newly created store is filled with 64 empty one-byte records
            if(store.getNumRecords() == 0) {
               byte[] empty = new byte[1];

               for(int i = 0; i < 64; ++i) {
                  store.addRecord(empty, 0, empty.length);
               }
            }
         }
      } catch (Exception e) {
         e.printStackTrace();
      }

   }

   /**
    * Clearing the field makes the next openStore call open the store again.
    */
   private static void closeStore() {
      if(store != null) {
         try {
            store.closeRecordStore();
            store = null;
            System.gc();
         } catch (Exception e) {
            e.printStackTrace();
         }
      }

   }

   private static byte[] readRecord(int rec) {
      try {
         return store != null && store.getNumRecords() > 0?store.getRecord(rec):null;
      } catch (Exception e) {
         e.printStackTrace();
         return null;
      }
   }
}
