package com.brilator.message;

/**
 * A received message: type 0 came from a queue, 1 from a topic. The timestamp, in ms, is set by
 * the listener after construction and is 0 until then.
 */
public class InboundMessage extends Message {
    private long timestamp;

    public InboundMessage(String data, int messageType) {
        setData(data);
        setMessageType(messageType);
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }
}
