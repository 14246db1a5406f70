/*
 * Stand-in for net.ser1.stomp.Stomp of the Gozirra STOMP client, which no package registry
 * serves. Written from its callers (com.brilator.stomp.Client, MessageManager): the client side
 * of STOMP over a transport that the subclass supplies through transmit(). MESSAGE frames go to
 * the listeners subscribed to their destination, ERROR frames to the error listeners and to the
 * queue that nextError() reads.
 */
package net.ser1.stomp;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;

public abstract class Stomp {
    protected volatile boolean _connected = false;

    private final Map<String, List<Listener>> listeners = new ConcurrentHashMap<String, List<Listener>>();
    private final List<Listener> errorListeners = new CopyOnWriteArrayList<Listener>();
    private final Queue<String> errors = new ConcurrentLinkedQueue<String>();

    public abstract void transmit(Command command, Map header, String body);

    public abstract void disconnect(Map header);

    public abstract boolean isClosed();

    public boolean isConnected() {
        return _connected;
    }

    public void disconnect() {
        disconnect(null);
    }

    public void send(String destination, String body) {
        transmit(Command.SEND, headers(destination, null), body);
    }

    public void subscribe(String destination, Listener listener, Map header) {
        List<Listener> list = listeners.computeIfAbsent(destination, d -> new CopyOnWriteArrayList<Listener>());
        if (!list.contains(listener)) {
            list.add(listener);
        }
        transmit(Command.SUBSCRIBE, headers(destination, header), null);
    }

    public void unsubscribe(String destination, Map header) {
        listeners.remove(destination);
        transmit(Command.UNSUBSCRIBE, headers(destination, header), null);
    }

    public void addErrorListener(Listener listener) {
        errorListeners.add(listener);
    }

    public void delErrorListener(Listener listener) {
        errorListeners.remove(listener);
    }

    /**
     * The oldest error not yet taken (the ERROR frame's message header, else its body), or null.
     */
    public String nextError() {
        return errors.poll();
    }

    public void receive(Command command, Map header, String body) {
        if (command == Command.MESSAGE) {
            Object destination = header == null ? null : header.get("destination");
            List<Listener> list = destination == null ? null : listeners.get(destination);
            if (list != null) {
                for (Listener listener : list) {
                    listener.message(header, body);
                }
            }
        } else if (command == Command.ERROR) {
            Object text = header == null ? null : header.get("message");
            if (text == null) {
                text = body;
            }
            errors.add(text == null ? command.toString() : text.toString());
            for (Listener listener : errorListeners) {
                listener.message(header, body);
            }
        }
    }

    /** The caller's headers (left untouched) plus the destination. */
    private static Map<Object, Object> headers(String destination, Map header) {
        Map<Object, Object> result = new HashMap<Object, Object>();
        if (header != null) {
            result.putAll(header);
        }
        result.put("destination", destination);
        return result;
    }
}
