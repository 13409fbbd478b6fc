/*
 * Replacement of outside code: the J2ME runtime's media Player, which no registry serves.
 */
package javax.microedition.media;

public interface Player {
    void realize() throws MediaException;

    void prefetch() throws MediaException;

    void start() throws MediaException;

    /** Pauses; start() goes on from there. */
    void stop() throws MediaException;

    void close();

    /** How often to play the media; -1 plays it until stopped. */
    void setLoopCount(int count);

    /** The control of that name ("VolumeControl"), or null. */
    Control getControl(String type);
}
