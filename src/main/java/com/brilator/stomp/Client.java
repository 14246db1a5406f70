/*
 * Opens a TCP socket to a STOMP server, starts a Receiver thread that reads frames from it, sends
 * CONNECT and blocks until CONNECTED arrives or an error is reported. receive sets the inherited
 * _connected flag for CONNECTED and hands every other frame to the Stomp base class. transmit
 * writes frames as UTF-8 text, and an optional HeartbeatSender thread shares the same output
 * stream. disconnect sends DISCONNECT, then stops the threads and closes the streams and the
 * socket.
 */
package com.brilator.stomp;

import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import javax.security.auth.login.LoginException;

import net.ser1.stomp.Command;
import net.ser1.stomp.MessageReceiver;
import net.ser1.stomp.Receiver;
import net.ser1.stomp.Stomp;

public class Client extends Stomp implements MessageReceiver {
    private static final String TAG = Client.class.getSimpleName();

    private Socket sock;
    private InputStream in;
    private OutputStream out;

    private Thread heartbeatSender;
    private Thread receiver;


    /**
     * Connects with no caller header map and no heartbeats.
     */
    public Client(final String serverEndpoint, final int serverPort, final String user, final String pass) throws IOException, LoginException {
        this(serverEndpoint, serverPort, user, pass, null, 0);
    }

    public Client(final String serverEndpoint, final int serverPort, final String user, final String pass, final Map<String,String> conFilter, final long heartbeatInterval) throws IOException, LoginException {

        sock = new Socket();
        SocketAddress endPoint = new InetSocketAddress(serverEndpoint, serverPort);
        // The connection attempt fails with an IOException after 5 seconds.
        sock.connect(endPoint, 5000);

        in = sock.getInputStream();
        out = sock.getOutputStream();

        // Started before CONNECT is sent, so the reply is read while the wait loop below polls
        // isConnected.
        receiver = new Receiver(this, in);
        receiver.start();

        // A caller-supplied map is reused, so login, passcode and any heartbeat keys are written
        // into it.
        Map<String, String> header = conFilter;
        if (header == null) {
            header = new HashMap<String, String>();
        }

        header.put("login", user);
        header.put("passcode", pass);

        if (heartbeatInterval > 0) {
            header.put("accept-version", "1.1");
            // The value is two millisecond figures separated by a comma; an interval of 30000
            // gives "0,30000".
            header.put("heart-beat", "0," + heartbeatInterval);
        }

        transmit(Command.CONNECT, header, null);

        // wait until the server confirms the connection or reports an error
        String errormsg = null;
        // Polls every 100 ms. After the 10-second deadline it passes a synthetic ERROR to receive,
        // which forwards it to the Stomp base class, and the loop keeps checking nextError.
        long deadline = System.currentTimeMillis() + 10000L;
        try {
            while ( ! isConnected() ) {
                if ( System.currentTimeMillis() > deadline )
                    receive(Command.ERROR, null, "no answer from server");
                if ( (errormsg = nextError()) != null )
                    break;
                Thread.sleep(100L);
            }
        } catch (InterruptedException ex) { Log.w(TAG, "interuppted while trying to connect to server", ex); }
        // errormsg is set only when nextError returned one. An interrupted wait leaves it null, so
        // construction goes on without a confirmed connection.
        if ( errormsg != null ) {
            receiver.interrupt();
            try {
                sock.close();
            } catch (IOException ex) { }
            throw new LoginException(errormsg);
        }
        // The heartbeat thread starts only after the handshake has ended without an error.
        if (heartbeatInterval > 0) {
            heartbeatSender = new HeartbeatSender(this, out, heartbeatInterval);
            heartbeatSender.start();
        }
    }

    @Override
    public boolean isClosed() {
        return sock.isClosed();
    }

    @Override
    public void disconnect(Map header) {
        // A repeated call only logs.
        if (!isConnected()) {
            Log.d(TAG, "ignored disconnect request, already disconnected");
        } else {
            // DISCONNECT is written before the output stream closes. The interrupts and the yield
            // come next, giving both threads a chance to stop before their streams close.
            transmit(Command.DISCONNECT, header, null);
            receiver.interrupt();
            if (heartbeatSender != null)
                try {
                    heartbeatSender.interrupt();
                } catch (Exception ex) {
                    Log.w(TAG, "Failed to stop heartbeat sender: " + ex.getMessage());
                }
            Thread.yield();
            try {
                in.close();
            } catch (IOException ex) { }
            try {
                out.close();
            } catch (IOException ex) { }
            try {
                sock.close();
            } catch (IOException ex) { }
            _connected = false;
        }
    }

    @Override
    public void transmit(Command command, Map header, String body) {
        try {
            // Frame layout is the command, one key:value line per header, a blank line, the body
            // and a NUL terminator; CONNECT with only login u yields "CONNECT\nlogin:u\n\n\0".
            StringBuffer message = new StringBuffer(command.toString());
            message.append("\n");
            if ( header != null ) {
                Set<Map.Entry> entries = header.entrySet();
                for ( Map.Entry entry : entries ) {
                    message.append(entry.getKey());
                    message.append(":");
                    message.append(entry.getValue());
                    message.append("\n");
                }
            }
            message.append("\n");
            if ( body != null )
                message.append(body);
            message.append("\0");
            out.write(message.toString().getBytes("UTF-8"));
        } catch (Exception ex) {
            Log.w(TAG, "error during tramitting message to server, error [" + ex.getMessage() + "]");
            // Write failures are not thrown; they are logged and passed to receive as an ERROR
            // frame.
            receive(Command.ERROR, null, ex.getMessage());
        }
    }

    @Override
    public void receive(Command command, Map header, String body) {
        // Setting _connected here is what ends the constructor's wait loop.
        if ( command == Command.CONNECTED ) {
            Log.d(TAG, "CONNECTED, headers [" + header + "] body [" + body + "]");
            _connected = true;
        } else {
            super.receive(command, header, body);
        }
    }
}
