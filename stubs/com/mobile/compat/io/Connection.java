/*
 * Replacement of outside code: the generic connection type of the runtime's I/O layer.
 */
package com.mobile.compat.io;

public interface Connection {
}
