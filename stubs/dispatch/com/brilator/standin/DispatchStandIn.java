/*
 * Stand-in for the fleet's dispatch server, which commands the fleet's terminals and is not
 * rebuilt here: the real ActiveMQ broker with its STOMP connector, a plain dispatcher that answers
 * the driver codes (Dispatcher), an HTTP server for the web services the app calls (HttpStandIn)
 * and a GreenMail SMTP server for e-mailed receipts. Ports and paths come from the app's own
 * settings (messages.properties, application.properties); the cabs, drivers and orders from
 * dispatch-data.json. Everything binds 127.0.0.1 only.
 */
package com.brilator.standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.icegreen.greenmail.configuration.GreenMailConfiguration;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Properties;

import org.apache.activemq.broker.BrokerService;

public class DispatchStandIn {

    public static final String DATA_FILE = "stubs/dispatch/com/brilator/standin/dispatch-data.json";

    private static BrokerService broker;
    private static Dispatcher dispatcher;
    private static HttpStandIn http;
    private static GreenMail mail;

    /** Starts broker, dispatcher, HTTP and SMTP with the data file of the work tree. */
    public static synchronized Dispatcher start() throws Exception {
        return start(Paths.get(DATA_FILE));
    }

    public static synchronized Dispatcher start(Path dataFile) throws Exception {
        if (dispatcher != null) {
            return dispatcher;
        }
        JsonObject data;
        try (Reader r = Files.newBufferedReader(dataFile, StandardCharsets.UTF_8)) {
            data = JsonParser.parseReader(r).getAsJsonObject();
        }
        Properties messages = settings("/messages.properties");
        Properties app = settings("/application.properties");
        try {
            broker = new BrokerService();
            broker.setBrokerName("dispatch");
            broker.setPersistent(false);
            broker.setUseJmx(false);
            broker.setUseShutdownHook(false);
            broker.addConnector("stomp://127.0.0.1:" + messages.getProperty("messages.port", "61613"));
            broker.start();
            broker.waitUntilStarted();
            dispatcher = new Dispatcher(data, broker);
            URL primary = new URL(app.getProperty("url.primary"));
            http = new HttpStandIn(dispatcher, primary.getPort(), primary.getPath());
            mail = new GreenMail(new ServerSetup(Integer.parseInt(app.getProperty("mail.smtp.port", "3025")),
                    "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
            // any user and password are accepted, as the app logs in with its own placeholder ones
            mail.withConfiguration(GreenMailConfiguration.aConfig().withDisabledAuthentication());
            mail.start();
        } catch (Exception ex) {
            stop();
            throw ex;
        }
        return dispatcher;
    }

    public static synchronized void stop() throws Exception {
        if (http != null) {
            http.stop();
        }
        if (mail != null) {
            mail.stop();
        }
        if (dispatcher != null) {
            dispatcher.close();
        }
        if (broker != null) {
            broker.stop();
            broker.waitUntilStopped();
        }
        http = null;
        mail = null;
        dispatcher = null;
        broker = null;
    }

    public static Dispatcher dispatcher() {
        return dispatcher;
    }

    public static HttpStandIn http() {
        return http;
    }

    /** The SMTP server: tests read the received receipts from it. */
    public static GreenMail mail() {
        return mail;
    }

    static Properties settings(String resource) throws Exception {
        Properties p = new Properties();
        try (InputStream in = DispatchStandIn.class.getResourceAsStream(resource)) {
            if (in == null) {
                throw new IllegalStateException("missing class path resource " + resource);
            }
            p.load(new InputStreamReader(in, StandardCharsets.UTF_8));
        }
        return p;
    }

    /** Looks up the element of an array whose member key has the given value, or null. */
    static JsonObject find(JsonArray array, String key, String value) {
        if (array != null && value != null) {
            for (JsonElement e : array) {
                JsonObject o = e.getAsJsonObject();
                if (o.has(key) && value.equalsIgnoreCase(o.get(key).getAsString())) {
                    return o;
                }
            }
        }
        return null;
    }

    static String str(JsonObject o, String key) {
        return o != null && o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : "";
    }
}
