/*
 * Replacement of outside code: the J2ME runtime's MediaException, which no registry serves.
 */
package javax.microedition.media;

public class MediaException extends Exception {
    public MediaException(String message) {
        super(message);
    }
}
