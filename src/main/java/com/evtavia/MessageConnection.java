package com.evtavia;

import java.io.InterruptedIOException;

import com.mobile.compat.io.Connection;

public interface MessageConnection extends Connection 
{
    public final static String TEXT_MESSAGE = "text";
    public final static String BINARY_MESSAGE = "binary";
    public final static String MULTIPART_MESSAGE = "multipart";
    
    public Message2 newMessage(String type);

    public void send(Message2 message) throws InterruptedIOException;
    
}
