/*
 * Stand-in for net.ser1.stomp.Receiver of the Gozirra STOMP client, which no package registry
 * serves. Written from its caller (com.brilator.stomp.Client): a thread that reads STOMP frames
 * from the socket (command line, header lines, blank line, body up to the NUL byte), skips the
 * end-of-line heartbeats between frames and hands each frame to the MessageReceiver. It stops
 * when interrupted or when the stream ends.
 */
package net.ser1.stomp;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public class Receiver extends Thread {
    private final MessageReceiver receiver;
    private final InputStream in;

    public Receiver(MessageReceiver receiver, InputStream in) {
        super("stomp-receiver");
        setDaemon(true);
        this.receiver = receiver;
        this.in = new BufferedInputStream(in);
    }

    @Override
    public void run() {
        try {
            String line;
            while (!isInterrupted() && (line = readLine()) != null) {
                if (line.isEmpty()) {
                    continue; // heartbeat
                }
                Map<String, String> header = new HashMap<String, String>();
                String h;
                while ((h = readLine()) != null && !h.isEmpty()) {
                    int colon = h.indexOf(':');
                    if (colon > 0) {
                        header.putIfAbsent(h.substring(0, colon), h.substring(colon + 1));
                    }
                }
                String body = read(0);
                if (body == null) {
                    break;
                }
                Command command;
                try {
                    command = Command.valueOf(line);
                } catch (IllegalArgumentException ex) {
                    continue; // a frame this client has no use for
                }
                try {
                    receiver.receive(command, header, body);
                } catch (RuntimeException ex) {
                    ex.printStackTrace(); // a failing listener must not stop the reading
                }
            }
        } catch (IOException ex) {
            // the socket was closed
        }
    }

    private String readLine() throws IOException {
        String line = read('\n');
        return line != null && line.endsWith("\r") ? line.substring(0, line.length() - 1) : line;
    }

    /** The bytes up to the terminator, as UTF-8; null if the stream ends first. */
    private String read(int terminator) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        int b;
        while ((b = in.read()) != terminator) {
            if (b < 0) {
                return null;
            }
            bytes.write(b);
        }
        return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
    }
}
