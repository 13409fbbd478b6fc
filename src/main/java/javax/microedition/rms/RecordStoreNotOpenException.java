package javax.microedition.rms;

/**
 * Thrown when a closed record store is used.
 */
public class RecordStoreNotOpenException extends RecordStoreException {
}
