import javax.microedition.rms.RecordStore;

/**
 * A named record store. Each call opens the store and closes it again, as saveRecord does.
 */
final class RecordStorage {
    String storeName;
    RecordStore store;

    RecordStorage(String name) {
        storeName = name;
    }

    /** Number of records saved, 0 when the store cannot be opened. */
    final int recordCount() {
        try {
            // Opening with create set makes the store on first use, so a store never saved to
            // counts 0 records instead of failing.
            store = RecordStore.openRecordStore(storeName, true);
            int count = store.getNumRecords();
            store.closeRecordStore();
            return count;
        } catch (Exception e) {
            e.printStackTrace();
            return 0;
        }
    }

    /** Closes the store left open when a call on it failed. */
    final void close() {
        try {
            // store is whichever store was opened last. It is null before any call, and that
            // exception is swallowed here too.
            store.closeRecordStore();
        } catch (Exception e) {
            // it was not open
        }
    }

    /** Record recordId (ids start at 1), or null when it cannot be read. */
    final byte[] read(int recordId) {
        try {
            store = RecordStore.openRecordStore(storeName, true);
            // When getRecord throws, for example on an id with no record, the close below is
            // skipped and store stays open.
            byte[] data = store.getRecord(recordId);
            store.closeRecordStore();
            return data;
        } catch (Exception e) {
            System.out.println("getRMS ERROR");
            e.printStackTrace();
            return null;
        }
    }
}
