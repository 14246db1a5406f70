/*
 * Outgoing message that pairs a destination with its payload and an optional message type, both
 * kept in the Message base class through its setters.
 */
package com.brilator.message;

public class OutboundMessage extends Message {
    private String destination;

    public OutboundMessage(String destination, String message) {
        this.destination = destination;
        super.setData(message);
    }

    public OutboundMessage(String destination, String message, int messageType) {
        this.destination = destination;
        super.setMessageType(messageType);
        super.setData(message);
    }

    public String getDestination() {
        return destination;
    }

    public void setDestination(String mDestination) {
        destination = mDestination;
    }
}
