/*
 * Runs the STOMP Client against an embedded ActiveMQ broker with a STOMP connector on a free
 * loopback port. Each test starts its own broker, and stopBroker() stops it afterwards. The tests
 * cover delivery to a subscribed queue's listener, a non-ASCII body, an ERROR frame reaching the
 * error listener and nextError(), and a login refused by a broker plugin. A last test, with no
 * broker, uses a bare server socket that never answers CONNECT; the client must throw
 * LoginException and close its socket.
 */
package com.brilator.stomp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.security.auth.login.LoginException;

import org.apache.activemq.broker.BrokerFilter;
import org.apache.activemq.broker.BrokerPlugin;
import org.apache.activemq.broker.BrokerService;
import org.apache.activemq.broker.ConnectionContext;
import org.apache.activemq.broker.TransportConnector;
import org.apache.activemq.command.ConnectionInfo;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import net.ser1.stomp.Listener;

/** The STOMP client against a real ActiveMQ broker, used the way MessageManager uses it. */
@RunWith(RobolectricTestRunner.class)
public class ClientTest {
    /**
     * The broker of the current test; it stays null in the test that uses only a bare server
     * socket.
     */
    private BrokerService broker;

    /**
     * Starts an in-memory broker without persistence, JMX or a shutdown hook. Port 0 lets the
     * system choose a free port, and the real port is read from the connector after start. Plugins
     * are set only when some are given.
     */
    private int startBroker(BrokerPlugin... plugins) throws Exception {
        broker = new BrokerService();
        broker.setPersistent(false);
        broker.setUseJmx(false);
        broker.setUseShutdownHook(false);
        if (plugins.length > 0) {
            broker.setPlugins(plugins);
        }
        TransportConnector stomp = broker.addConnector("stomp://127.0.0.1:0");
        broker.start();
        broker.waitUntilStarted();
        return stomp.getConnectUri().getPort();
    }

    /**
     * Waiting for the stop keeps one test's broker from overlapping the next test.
     */
    @After
    public void stopBroker() throws Exception {
        if (broker != null) {
            broker.stop();
            broker.waitUntilStopped();
        }
    }

    /**
     * Connects with empty login and passcode and a client-id header; the final argument is passed
     * as 0 here.
     */
    private static Client connect(int port) throws Exception {
        Map<String, String> headers = new HashMap<String, String>();
        headers.put("client-id", "cab-101");
        return new Client("127.0.0.1", port, "", "", headers, 0);
    }

    @Test(timeout = 20000)
    public void messageSentToSubscribedQueueReachesItsListener() throws Exception {
        Client client = connect(startBroker());
        assertTrue(client.isConnected());

        final BlockingQueue<Object[]> received = new LinkedBlockingQueue<Object[]>();
        Map<String, String> headers = new HashMap<String, String>();
        // The id header names the subscription; the priority header is passed along as
        // MessageManager passes it.
        headers.put("activemq.priority", "0");
        headers.put("id", "0");
        client.subscribe("/queue/101", (h, body) -> received.add(new Object[] { h, body }), headers);
        client.send("/queue/101", "PING 1");

        // The listener runs on the client's receiving thread, so the test polls the queue for up
        // to 10 seconds; null means the message never arrived.
        Object[] message = received.poll(10, TimeUnit.SECONDS);
        assertNotNull("no MESSAGE frame reached the listener", message);
        assertEquals("PING 1", message[1]);
        // message[0] is the headers map given to the listener; its destination must be the
        // subscribed queue.
        assertEquals("/queue/101", ((Map) message[0]).get("destination"));

        // After disconnect the client reports itself neither connected nor open.
        client.disconnect();
        assertFalse(client.isConnected());
        assertTrue(client.isClosed());
    }

    @Test(timeout = 20000)
    public void nonAsciiBodyArrivesUnchanged() throws Exception {
        Client client = connect(startBroker());
        final BlockingQueue<String> received = new LinkedBlockingQueue<String>();
        Map<String, String> headers = new HashMap<String, String>();
        headers.put("id", "0");
        client.subscribe("/queue/101", (h, body) -> received.add(body), headers);
        client.send("/queue/101", "Café Zoë");

        // The body must round-trip through encoding and decoding with its accented characters
        // intact.
        assertEquals("Café Zoë", received.poll(10, TimeUnit.SECONDS));
        client.disconnect();
    }

    @Test(timeout = 20000)
    public void errorFrameReachesErrorListener() throws Exception {
        Client client = connect(startBroker());
        final BlockingQueue<String> errors = new LinkedBlockingQueue<String>();
        Listener errorListener = (h, body) -> errors.add(body);
        client.addErrorListener(errorListener);

        Map<String, String> headers = new HashMap<String, String>();
        headers.put("id", "0");
        // Unsubscribing with an id that was never subscribed makes the broker answer with an ERROR
        // frame.
        client.unsubscribe("/queue/101", headers);

        String error = errors.poll(10, TimeUnit.SECONDS);
        assertNotNull("no ERROR frame reached the error listener", error);
        // MessageManager.message ignores exactly this error by its text
        assertTrue(error, error.startsWith("org.apache.activemq.transport.stomp.ProtocolException: No subscription matched"));
        // The error is also kept for nextError(), besides being passed to the listener.
        assertNotNull(client.nextError());
        client.disconnect();
    }

    @Test(timeout = 20000)
    public void refusedLoginThrowsLoginException() throws Exception {
        // A broker plugin that refuses every connection with a message naming the user. The client
        // must turn this into a LoginException that still contains the user name.
        BrokerPlugin refuse = next -> new BrokerFilter(next) {
            @Override
            public void addConnection(ConnectionContext context, ConnectionInfo info) {
                throw new SecurityException("User name [" + info.getUserName() + "] or password is invalid.");
            }
        };
        int port = startBroker(refuse);
        try {
            new Client("127.0.0.1", port, "mdt", "wrong");
            fail("a refused login must throw");
        } catch (LoginException expected) {
            assertTrue(expected.getMessage(), expected.getMessage().contains("mdt"));
        }
    }

    @Test(timeout = 30000)
    public void unansweredConnectThrowsLoginExceptionAndClosesTheSocket() throws Exception {
        // A backlog of 1 lets the client connect, but nothing reads or answers its CONNECT until
        // accept below, after the constructor has given up.
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            try {
                new Client("127.0.0.1", server.getLocalPort(), "mdt", "secret");
                fail("a connect that the server never answers must throw");
            } catch (LoginException expected) {
            }
            // The queued connection is accepted only after the client has failed. The loop reads
            // the CONNECT frame up to its NUL byte; a following -1 shows the client closed its
            // end. The 5-second read timeout makes the test fail instead of hanging if the socket
            // was left open.
            try (Socket accepted = server.accept()) {
                accepted.setSoTimeout(5000);
                InputStream in = accepted.getInputStream();
                while (in.read() > 0) {
                    // the CONNECT frame, up to its NUL
                }
                assertEquals("the client left its socket open", -1, in.read());
            }
        }
    }
}
