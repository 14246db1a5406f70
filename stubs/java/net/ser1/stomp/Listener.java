/*
 * Stand-in for net.ser1.stomp.Listener of the Gozirra STOMP client, which no package registry
 * serves. Written from its implementations (QueueListener, TopicListener, MessagesErrorListener,
 * MessageManager): receives the headers and body of a MESSAGE or ERROR frame.
 */
package net.ser1.stomp;

import java.util.Map;

public interface Listener {
    void message(Map headers, String body);
}
