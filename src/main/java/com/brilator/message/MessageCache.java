/*
 * Keeps the most recent inbound messages in one shared queue of at most 64 entries. instance()
 * creates the single cache lazily under a lock, and the constructor sets the static queue. Callers
 * push with add and either take one message at a time with next or empty the queue at once with
 * readAll.
 */
package com.brilator.message;

import android.util.Log;

import java.util.ArrayList;
import java.util.concurrent.ArrayBlockingQueue;

public class MessageCache {

    private static MessageCache instance = null;
    private static Object lock = new Object();
    /**
     * Bounded to 64 entries; add removes the head before inserting when no room is left, so the
     * oldest message is dropped.
     */
    private static ArrayBlockingQueue<InboundMessage> messages;

    private MessageCache () {
        messages = new ArrayBlockingQueue<InboundMessage>(64);
    }

    public static MessageCache instance() {
        if (instance == null) {
            synchronized (lock) {
                if (instance == null) {
                    instance = new MessageCache();
                }
            }
        }

        return instance;
    }

    public void add(InboundMessage message) {
        if (message != null) {
            if (messages.remainingCapacity() <= 0) {
                messages.poll();
            }
            messages.offer(message);
            Log.d("MessageCache", message.getData());
        }
    }

    /**
     * Returns null when the queue is empty.
     */
    public InboundMessage next() {
        return messages.poll();
    }

    /**
     * Moves every queued message into the list in arrival order and leaves the queue empty.
     */
    public ArrayList<InboundMessage> readAll() {
        ArrayList<InboundMessage> result = new ArrayList<InboundMessage>();
        messages.drainTo(result);
        return result;
    }
}
