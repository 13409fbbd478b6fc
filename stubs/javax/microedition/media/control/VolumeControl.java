/*
 * Replacement of outside code: the J2ME runtime's VolumeControl, which no registry serves.
 */
package javax.microedition.media.control;

import javax.microedition.media.Control;

public interface VolumeControl extends Control {
    /** Sets the volume, 0 (silent) to 100 (full); returns the level set. */
    int setLevel(int level);
}
