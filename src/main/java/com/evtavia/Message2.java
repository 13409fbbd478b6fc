package com.evtavia;

/**
 * A message sent through a MessageConnection.
 */
public interface Message2 {
}
