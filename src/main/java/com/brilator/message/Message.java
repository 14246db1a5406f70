package com.brilator.message;

/**
 * A message body with its kind: type 0 goes through a queue, any other type through a topic.
 */
public class Message {
    private String data;
    private int messageType;

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }

    public int getMessageType() {
        return messageType;
    }

    public void setMessageType(int messageType) {
        this.messageType = messageType;
    }
}
