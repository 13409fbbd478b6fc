/*
 * Replacement of outside code: MIDP's generic connection type (javax.microedition.io).
 */
package javax.microedition.io;

public interface Connection {
}
