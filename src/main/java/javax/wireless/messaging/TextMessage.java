package javax.wireless.messaging;

/**
 * A subinterface of Message that is used to carry payloads that consist of a String object.
 */
public interface TextMessage extends Message 
{
    public void setPayloadText(String payloadText);
    public String getPayloadText();
}
