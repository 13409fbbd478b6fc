package com.evtavia;

/**
 * A subinterface of Message that is used to carry payloads that consist of a String object.
 */
public interface TextMessage extends Message2 
{
    public void setPayloadText(String payloadText);
    public String getPayloadText();
}
