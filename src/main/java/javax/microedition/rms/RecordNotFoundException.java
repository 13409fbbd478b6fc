package javax.microedition.rms;

/**
 * Thrown when no record has the given id.
 */
public class RecordNotFoundException extends RecordStoreException {
    public RecordNotFoundException() {
    }

    public RecordNotFoundException(String message) {
        super(message);
    }
}
