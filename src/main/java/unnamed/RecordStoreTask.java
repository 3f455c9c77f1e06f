/*
 * Base for tasks tied to one named record store: open creates the store if needed, then writes an
 * initial record into an empty store or, when loadData is set, reads the existing records through
 * the subclass hooks.
 */
package unnamed;

import javax.microedition.rms.RecordStore;

public abstract class RecordStoreTask {
    public String name;
    public RecordStore store;

    public RecordStoreTask(String name) {
        this.name = name;
    }

    public final void open(boolean loadData) throws Exception {
        try {
            store = RecordStore.openRecordStore(name, true);
            if (store.getNumRecords() <= 0) {
                writeInitialRecord();
            } else {
                if (!loadData) {
                    return;
                }
                readRecords();
            }
        } catch (Exception e) {
            // Any failure, including one from a subclass hook, is rethrown as a plain Exception
            // whose message starts with the store name and the step.
            throw new Exception(name + "::open::" + e);
        }
    }

    public final void close() throws Exception {
        try {
            if (store != null) {
                store.closeRecordStore();
            }
        } catch (Exception e) {
            throw new Exception(name + "::close::" + e);
        }
    }

    public abstract void readRecords()
            throws Exception;

    public abstract void writeInitialRecord()
            throws Exception;
}
