/*
 * Stand-in for net.ser1.stomp.MessageReceiver of the Gozirra STOMP client, which no package
 * registry serves. Written from its callers (Client, HeartbeatSender, Receiver): takes one
 * received frame.
 */
package net.ser1.stomp;

import java.util.Map;

public interface MessageReceiver {
    void receive(Command command, Map headers, String body);
}
