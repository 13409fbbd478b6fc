/*
 * Replacement of outside code: the J2ME runtime's media Control, which no registry serves.
 */
package javax.microedition.media;

public interface Control {
}
