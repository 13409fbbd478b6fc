/*
 * Declares a connection that creates messages of a named type, given by the text, binary or
 * multipart constants, and sends them.
 */
package javax.wireless.messaging;

import java.io.InterruptedIOException;

import javax.microedition.io.Connection;

public interface MessageConnection extends Connection 
{
    public final static String TEXT_MESSAGE = "text";
    public final static String BINARY_MESSAGE = "binary";
    public final static String MULTIPART_MESSAGE = "multipart";
    
    public Message newMessage(String type);

    public void send(Message message) throws InterruptedIOException;
    
}
