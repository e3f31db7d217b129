/*
 * Wraps one RMS record store held open in a static field between calls: callers open a store by
 * name, read or write records by 1-based id, then close it. Opening the store that is already open
 * does nothing. Without an open store, writes are skipped and reads return null.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.rms.RecordStore;

public final class SaveStore {
    private static RecordStore store;
    public static void openWithRecords(String storeName, int recordCount, byte[][] data) {
        try {
            // Matches only by name, so an already-open store is reused and no records are added.
            if(store != null && store.getName().equals(storeName)) {
                return;
            }
            store = RecordStore.openRecordStore(storeName, true);
            // A new store gets recordCount one-byte placeholder records, so that ids 1 to
            // recordCount exist for setRecord and getRecord.
            if(store.getNumRecords() == 0) {
                byte[] buf = new byte[1];
                for(int idx = 0; idx < recordCount; idx++) {
                    store.addRecord(buf, 0, buf.length);
                }
                
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    /**
     * Leaves the first five records as one-byte placeholders: it adds them to an empty store or
     * overwrites records 1 to 5 in an existing one.
     */
    public static void initStore(String storeName, int i) {
        try {
            if(store != null && store.getName().equals(storeName)) {
                return;
            }
            store = RecordStore.openRecordStore(storeName, true);
            byte[] buf = new byte[1];
            if(store.getNumRecords() == 0) {
                for(int idx = 0; idx < 5; idx++) {
                    store.addRecord(buf, 0, buf.length);
                }
                
                return;
            }
            for(int idx = 0; idx < 5; idx++) {
                store.setRecord(idx + 1, buf, 0, buf.length);
            }
            
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    /**
     * Copies every record of the source into the destination by position. Records are read into
     * memory and the source is closed. The destination then gets them all through addRecord when
     * empty; otherwise existing records are overwritten one for one and any extra source records
     * are appended. The destination stays open afterwards.
     */
    public static void copyStore(String srcName, String destName) {
        try {
            if (store == null || !store.getName().equals(srcName)) {
                store = RecordStore.openRecordStore(srcName, true);
            }
            byte[][] recordBuffers = new byte[store.getNumRecords()][];
            // Record ids start at 1, so buffer slot idx holds record idx + 1.
            for(int idx = 0; idx < recordBuffers.length; idx++) {
                recordBuffers[idx] = store.getRecord(idx + 1);
            }
            
            store.closeRecordStore();
            store = RecordStore.openRecordStore(destName, true);
            if (store.getNumRecords() == 0) {
                for(int idx = 0; idx < recordBuffers.length; idx++) {
                    store.addRecord(recordBuffers[idx], 0, recordBuffers[idx].length);
                }
                
                return;
            }
            for(int idx = 0; idx < recordBuffers.length; idx++) {
                if (idx < store.getNumRecords()) {
                    store.setRecord(idx + 1, recordBuffers[idx], 0, recordBuffers[idx].length);
                } else {
                    store.addRecord(recordBuffers[idx], 0, recordBuffers[idx].length);
                }
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    public static void closeStore() {
        if(store != null) {
            try {
                store.closeRecordStore();
                store = null;
                System.gc();
                return;
            } catch (Exception exception) {
                exception.printStackTrace();
            }
        }
    }

    public static void writeRecord(byte[] data, int index) {
        try {
            if (store == null) {
                return;
            }
            // An empty store gets the data added as its first record, whatever index is passed.
            if (store.getNumRecords() > 0) {
                store.setRecord(index, data, 0, data.length);
            } else {
                store.addRecord(data, 0, data.length);
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    public static byte[] readRecord(int index) {
        try {
            if(store == null || store.getNumRecords() <= 0) {
                return null;
            }
            return store.getRecord(index);
        } catch (Exception exception) {
            exception.printStackTrace();
            return null;
        }
    }
    
    public static DataInputStream readRecordStream(int index) {
        try {
            // A null from readRecord makes the ByteArrayInputStream constructor throw, so the
            // catch returns null instead of a stream.
            byte[] recordData = readRecord(index);
            ByteArrayInputStream byteStream = new ByteArrayInputStream(recordData);
            DataInputStream dataStream = new DataInputStream(byteStream);
            return dataStream;
        } catch (Exception exception) {
            exception.printStackTrace();
            return null;
        }
    }
}
