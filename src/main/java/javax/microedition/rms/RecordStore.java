/*
 * Keeps named stores of byte records in memory and saves each one to a file named with the rms_
 * prefix. The file holds an int version, a long timestamp, the next-id counter and a record count,
 * then id, length and bytes for each record, and ends with a writeUTF MD5 hex digest of everything
 * before it. Every addRecord or setRecord rewrites the whole file and bumps the version. Reads
 * first call reloadIfNewer, which loads the file again only when its leading version is higher
 * than the one held, so instances opened on the same name pick up each other's writes. Public
 * operations require openRecordStore to have returned the instance, and fail after
 * closeRecordStore.
 */
package javax.microedition.rms;

import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;

public final class RecordStore {

    public static final int AUTHMODE_ANY = 1;
    public static final int AUTHMODE_PRIVATE = 0;

    public static final String LOG_TAG = "RMS";

    private static final String PREFIX = "rms_";

    private HashSet<RecordListener> recordListeners = new HashSet<RecordListener>();
    private HashMap<Integer, byte[]> records = new HashMap<Integer, byte[]>();
    private String name;
    /**
     * Sum of record lengths, recomputed after each load and persist.
     */
    private int totalSize;
    /**
     * Last id handed out; addRecord increments it before use, so ids start at 1.
     */
    private int nextRecordId;
    /**
     * Incremented by every save; reloadIfNewer compares it with the version stored at the front of
     * the file.
     */
    private int version;
    private long lastModified;
    private boolean open;

    private RecordStore(String name) {
        this.name = name;
    }

    /**
     * The whole stream is read into memory first so the signature check can hash the exact bytes
     * before the trailer. Records are put into the existing map, replacing entries with the same
     * id.
     */
    private synchronized void load(DataInputStream dataInputStream) throws IOException {
        DataInputStream input = new DataInputStream(dataInputStream);

        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int count = 0;

        try {
            while ((count = input.read(buffer)) != -1) {
                bos.write(buffer, 0, count);
            }
        } finally {
            input.close();
        }
        byte[] arrayBytes = bos.toByteArray();

        ByteArrayInputStream arrayInputStream = new ByteArrayInputStream(arrayBytes);
        DataInputStream dataInput = new DataInputStream(arrayInputStream);
        version = dataInput.readInt();
        lastModified = dataInput.readLong();
        nextRecordId = dataInput.readInt();
        int numRecords = dataInput.readInt();
        for (int i = 0; i < numRecords; i++) {
            int id = dataInput.readInt();
            int length = dataInput.readInt();
            // Rejects a negative or oversized length before allocating, so a damaged count cannot
            // allocate beyond the remaining data.
            if (length < 0 || length > dataInput.available()) {
                throw new IOException("Invalid record length: " + length);
            }
            byte[] record = new byte[length];
            dataInput.read(record);
            records.put(id, record);
        }

        try {
            String sign = dataInput.readUTF();
            dataInput.close();

            // writeUTF stores a 2-byte length before the text, so the hashed part is the array
            // minus the digest bytes minus 2; for a 32-char hex digest the trailer is 34 bytes.
            byte[] validArrayBytes = new byte[arrayBytes.length - sign.getBytes().length - 2];
            System.arraycopy(arrayBytes, 0, validArrayBytes, 0, validArrayBytes.length);
            final String signAlgorithm = "MD5";
            if (sign.equals(hexDigest(validArrayBytes, signAlgorithm))) {
            } else {
                Log.w(LOG_TAG, "Verify sign fail:" + sign);
                // Not caught by the IOException branch; the catch below rethrows it as an
                // IOException with this message.
                throw new IllegalArgumentException("Invalid sign. The file has been modified.");
            }
        } catch (IOException e) {
            // a file without a signature is accepted as it is
        } catch (Exception e) {
            throw new IOException(e.getMessage());
        }

        //calcTheSizeOfRecords
        updateTotalSize();
    }

    /**
     * The timestamp written is the current time, not the lastModified field. The digest covers the
     * header and records only, matching what load verifies.
     */
    private synchronized void save(DataOutputStream output) throws IOException {
        ByteArrayOutputStream arrayOutput = new ByteArrayOutputStream();
        DataOutputStream dataOutput = new DataOutputStream(arrayOutput);
        version++;
        dataOutput.writeInt(version);
        dataOutput.writeLong(System.currentTimeMillis());
        dataOutput.writeInt(nextRecordId);
        dataOutput.writeInt(records.size());
        for (Map.Entry<Integer, byte[]> e : records.entrySet()) {
            dataOutput.writeInt(e.getKey());
            byte[] data = e.getValue();
            dataOutput.writeInt(data.length);
            dataOutput.write(data);
        }
        arrayOutput.flush();
        byte[] dataBuffer = arrayOutput.toByteArray();

        final String signAlgorithm = "MD5";
        String sign = hexDigest(dataBuffer, signAlgorithm);

        output.write(dataBuffer);
        output.writeUTF(sign);
        output.flush();
    }

    public static RecordStore openRecordStore(String recordStoreName,
            boolean createIfNecessary) throws RecordStoreException {

        RecordStore store = new RecordStore(recordStoreName);

        if (org.meteoroid.core.FileManager.exists(PREFIX + recordStoreName)) {
            try {
                DataInputStream dataInputStream = new DataInputStream(org.meteoroid.core.FileManager.openInputStream(PREFIX + recordStoreName));
                store.load(dataInputStream);
            } catch (Exception e) {
                Log.e(LOG_TAG, e.toString());
                throw new RecordStoreException();
            }
        } else if (!createIfNecessary) {
            throw new RecordStoreException(recordStoreName + " not found");
        } else {
            try {
                // A new store is written at once, e.g. version 1, next id 0 and zero records, so
                // the file exists for later opens and reloads.
                store.persist();
            } catch (Exception e) {
                Log.e(LOG_TAG, e.toString());
                throw new RecordStoreException();
            }
        }
        // Set only after a successful load or create; every public operation checks it through
        // isOpen.
        store.open = true;
        return store;
    }

    /**
     * Writes two lowercase hex digits per byte, padding single digits, e.g. 0x0a becomes "0a"; MD5
     * gives 32 characters. Returns null if the algorithm is unavailable.
     */
    private static String hexDigest(byte[] bytes, String algorithm) {
        String digestHex = null;
        try {
            MessageDigest messagedigest = MessageDigest.getInstance(algorithm.toUpperCase());
            messagedigest.reset();
            messagedigest.update(bytes);
            byte[] byteDigest = messagedigest.digest();

            StringBuffer buffer = new StringBuffer();
            for (int i = 0; i < byteDigest.length; i++) {
                if (Integer.toHexString(0xFF & byteDigest[i]).length() == 1) {
                    buffer.append("0").append(Integer.toHexString(0xFF & byteDigest[i]));
                } else {
                    buffer.append(Integer.toHexString(0xFF & byteDigest[i]));
                }
            }

            digestHex = buffer.toString();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }

        return digestHex;
    }

    private void updateTotalSize() {
        totalSize = 0;
        for (byte[] r : records.values()) {
            totalSize += r.length;
        }
    }

    /**
     * Reads only the leading int first, so an unchanged file is not parsed again; errors are
     * logged and the in-memory records are kept.
     */
    private synchronized void reloadIfNewer() {
        if (org.meteoroid.core.FileManager.exists(PREFIX + name)) {
            try {
                DataInputStream input = new DataInputStream(org.meteoroid.core.FileManager.openInputStream(PREFIX + name));
                int newestVersion = input.readInt();
                input.close();
                if (newestVersion > version) {
                    input = new DataInputStream(org.meteoroid.core.FileManager.openInputStream(PREFIX + name));
                    load(input);
                }
            } catch (Exception e) {
                Log.e(LOG_TAG, e.toString());
            }
        } else {
            return;
        }
    }

    private synchronized void persist() throws IOException {
        DataOutputStream dataOutputStream = new DataOutputStream(org.meteoroid.core.FileManager.openOutputStream(PREFIX + name));
        try {
            save(dataOutputStream);
            dataOutputStream.flush();
        } finally {
            dataOutputStream.close();
        }

        updateTotalSize();
    }

    /**
     * Throws rather than returning false, so callers use it as a guard and ignore the result.
     */
    private boolean isOpen() throws RecordStoreNotOpenException {
        if (!open) {
            Log.e(LOG_TAG, "RecordStoreNotOpenException");
            throw new RecordStoreNotOpenException();
        } else {
            return open;
        }
    }

    public final byte[] getRecord(int recordId) throws RecordNotFoundException, RecordStoreNotOpenException {
        isOpen();

        reloadIfNewer();

        if (records.containsKey(recordId)) {
            // Returns the stored array itself, so changing it alters the in-memory record without
            // writing the file.
            return records.get(recordId);
        } else {
            throw new RecordNotFoundException("recordId=" + recordId);
        }
    }

    public final void setRecord(int recordId, byte[] newData, int offset, int numBytes) throws RecordStoreException {
        isOpen();
        String recordMessage = "setRecord:" + recordId + " data:" + newData.length;
        // Only replaces an existing id; an unknown id throws RecordNotFoundException and nothing
        // is written.
        if (records.containsKey(recordId)) {
            records.remove(recordId);
            byte[] newArray = new byte[numBytes];
            System.arraycopy(newData, offset, newArray, 0, numBytes);
            records.put(recordId, newArray);

            try {
                persist();
            } catch (Exception pe) {
                throw new RecordStoreException();
            }

            Iterator<RecordListener> it = recordListeners.iterator();
            while (it.hasNext()) {
                it.next();
            }

        } else {
            throw new RecordNotFoundException();
        }
    }

    public final void closeRecordStore() throws RecordStoreNotOpenException {
        isOpen();
        // After this the map, listener set and name are nulled, so any later call on this instance
        // fails at isOpen.
        reloadIfNewer();
        recordListeners.clear();
        recordListeners = null;
        records.clear();
        open = false;
        records = null;
        name = null;
        System.gc();
    }

    public final int getNumRecords() throws RecordStoreNotOpenException {
        isOpen();

        reloadIfNewer();

        return records.size();
    }

    /**
     * Copies numBytes from offset into a new array; a zero length stores an empty record without
     * reading newData.
     */
    public final int addRecord(byte[] newData, int offset, int numBytes) throws RecordStoreException {
        isOpen();
        nextRecordId++;
        byte[] newArray = new byte[numBytes];
        if (numBytes != 0) {
            System.arraycopy(newData, offset, newArray, 0, numBytes);
        }

        records.put(nextRecordId, newArray);

        try {
            // If saving fails, the record stays in memory and the id stays consumed, but the
            // caller gets RecordStoreException.
            persist();
        } catch (Exception pe) {
            throw new RecordStoreException();
        }

        Iterator<RecordListener> it = recordListeners.iterator();
        while (it.hasNext()) {
            it.next();
        }

        return nextRecordId;
    }
}
