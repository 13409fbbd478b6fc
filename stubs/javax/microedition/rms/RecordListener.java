/*
 * Replacement of outside code: MIDP's record listener type (javax.microedition.rms).
 */
package javax.microedition.rms;

public interface RecordListener {
}
