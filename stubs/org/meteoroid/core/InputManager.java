/*
 * Replacement of outside code: the J2ME runtime's input manager (org.meteoroid.core),
 * which no registry serves. Only the members the app calls.
 */
package org.meteoroid.core;

public final class InputManager {
    private InputManager() {
    }

    /** Something that receives the device's key events. */
    public interface InputListener {
    }
}
