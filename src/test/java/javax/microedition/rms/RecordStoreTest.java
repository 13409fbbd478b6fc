/*
 * Exercises RecordStore on Android. Records added and changed through offsets and lengths must
 * survive closing and reopening, and missing stores or record ids raise the matching exceptions. A
 * store file that cannot be written must be reported, and an altered file is refused on open. Each
 * test first builds an Activity and hands it to AppManager; store files are then found under that
 * activity's files directory as rms_ followed by the store name.
 */
package javax.microedition.rms;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Activity;

import njsggwsc.yyh.MidpTestRunner;

import java.io.File;
import java.io.RandomAccessFile;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.meteoroid.core.AppManager;
import org.robolectric.Robolectric;

@RunWith(MidpTestRunner.class)
public class RecordStoreTest {
    private Activity activity;

    @Before
    public void setUp() {
        // setUp runs before each test, so every test gets a new Activity whose files directory
        // holds the stores checked below.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        AppManager.setActivity(activity);
    }

    @Test
    public void recordsSurviveClosingAndReopening() throws Exception {
        RecordStore store = RecordStore.openRecordStore("save", true);
        int first = store.addRecord(new byte[] {1, 2, 3}, 0, 3);
        // Offset 1 and length 1 store only the byte 4, which the reopened store returns as {4}.
        int second = store.addRecord(new byte[] {0, 4, 5}, 1, 1);
        // Bytes 1 and 2 of {7, 9, 8} replace the record, so it becomes {9, 8} and the record count
        // stays 2.
        store.setRecord(first, new byte[] {7, 9, 8}, 1, 2);
        assertEquals(2, store.getNumRecords());
        store.closeRecordStore();

        RecordStore reopened = RecordStore.openRecordStore("save", false);
        assertEquals(2, reopened.getNumRecords());
        assertArrayEquals(new byte[] {9, 8}, reopened.getRecord(first));
        assertArrayEquals(new byte[] {4}, reopened.getRecord(second));
    }

    @Test
    public void missingRecordsAndClosedStoresAreRefused() throws Exception {
        try {
            RecordStore.openRecordStore("empty", false);
            fail("a missing store is opened only with createIfNecessary");
        } catch (RecordStoreException expected) {
        }
        // The refused open must leave no store file behind.
        assertFalse(new File(activity.getFilesDir(), "rms_empty").exists());
        RecordStore store = RecordStore.openRecordStore("empty", true);
        try {
            store.getRecord(7);
            fail();
        } catch (RecordNotFoundException expected) {
        }
        try {
            store.setRecord(7, new byte[1], 0, 1);
            fail();
        } catch (RecordNotFoundException expected) {
        }
        store.closeRecordStore();
        try {
            store.getNumRecords();
            fail();
        } catch (RecordStoreNotOpenException expected) {
        }
    }

    @Test
    public void aFailedWriteIsReported() throws Exception {
        RecordStore store = RecordStore.openRecordStore("unwritable", true);
        int id = store.addRecord(new byte[] {1}, 0, 1);
        File file = new File(activity.getFilesDir(), "rms_unwritable");
        // A directory now sits where the store file was, so the next write fails while the store
        // is still open.
        assertTrue(file.delete() && file.mkdir());
        try {
            store.setRecord(id, new byte[] {2}, 0, 1);
            fail("the store file could not be written");
        } catch (RecordStoreException expected) {
        }
    }

    @Test
    public void changedStoreFileIsRefused() throws Exception {
        RecordStore store = RecordStore.openRecordStore("signed", true);
        store.addRecord(new byte[] {10, 20, 30}, 0, 3);
        store.closeRecordStore();

        // header: version, time, next id, count; then id and length: the record's first byte
        // follows at offset 4 + 8 + 4 + 4 + 4 + 4
        File file = new File(activity.getFilesDir(), "rms_signed");
        try (RandomAccessFile raf = new RandomAccessFile(file, "rw")) {
            // Overwrites the record's first byte, 10, with 11 while the file's length, ids and
            // count stay the same.
            raf.seek(28);
            raf.write(11);
        }
        try {
            RecordStore.openRecordStore("signed", false);
            fail("a changed file must be refused");
        } catch (RecordStoreException expected) {
        }
    }
}
