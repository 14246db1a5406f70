/*
 * Stand-in for the dispatcher of the fleet's dispatch server (not rebuilt: it commands the
 * terminals). A JMS client of the embedded broker: it consumes the driver frames that the app
 * sends to /queue/TOOL.DEFAULT (SOS|<cab>+<mac>|<driver>|<channel>|<payload>|<lon>|<lat>|<speed>|EOS)
 * and answers each driver code on /queue/<cab> by plain rules over its data and a little state
 * per cab (driver, zone or post, offered and current order). It records what each cab sent,
 * its backseat messages (/queue/BSM) and what was sent to it, and lets a caller send any
 * dispatcher message to a cab or a channel.
 */
package com.brilator.standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import jakarta.jms.Connection;
import jakarta.jms.Message;
import jakarta.jms.MessageConsumer;
import jakarta.jms.MessageListener;
import jakarta.jms.MessageProducer;
import jakarta.jms.Session;
import jakarta.jms.TextMessage;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.apache.activemq.broker.BrokerService;

import static com.brilator.standin.DispatchStandIn.find;
import static com.brilator.standin.DispatchStandIn.str;

public class Dispatcher implements MessageListener {

    private static final Pattern TRACK1 = Pattern.compile("%[A-Z*]?([0-9*]{12,19})\\^[^^]*\\^(\\d{4})");
    private static final Pattern TRACK2 = Pattern.compile(";([0-9*]{12,19})=(\\d{4})");

    /** What the dispatcher knows of one cab. */
    static class CabState {
        final JsonObject cab;
        String driver;
        String zone;
        String post;
        JsonObject offer;
        JsonObject order;
        boolean onBreak;
        double lat;
        double lon;

        CabState(JsonObject cab) {
            this.cab = cab;
        }
    }

    final JsonObject data;
    final Map<String, CabState> cabs = new LinkedHashMap<>();
    /** Keypad, name, label, centre lat, centre lon (signed), id, subzone of each zone of type 1, from the app's at_zone.csv. */
    final List<String[]> zones = new ArrayList<>();
    /** "<zone id>.<subzone>" to its polygon points {lat, lon}, from at_zone_details.csv. */
    final Map<String, List<double[]>> zonePaths = new HashMap<>();
    final Map<String, List<String>> zoneQueues = new LinkedHashMap<>();
    final Map<String, List<String>> postQueues = new LinkedHashMap<>();
    private final Map<String, List<String>> received = new HashMap<>();
    private final Map<String, List<String>> sent = new HashMap<>();
    private final Map<String, List<String>> backseat = new HashMap<>();
    private final BrokerService broker;
    private final Connection connection;
    private final Session sendSession;
    private final MessageProducer producer;
    private int approvals = 100;

    Dispatcher(JsonObject data, BrokerService broker) throws Exception {
        this.data = data;
        this.broker = broker;
        for (JsonElement e : data.getAsJsonArray("cabs")) {
            cabs.put(str(e.getAsJsonObject(), "cabNumber"), new CabState(e.getAsJsonObject()));
        }
        SimpleDateFormat full = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        for (JsonElement e : data.getAsJsonArray("orders")) {
            JsonObject o = e.getAsJsonObject();
            o.addProperty("desiredPickupDate", full.format(minutesFromNow(o.get("dueInMinutes").getAsInt())));
        }
        for (JsonElement e : data.getAsJsonArray("schoolOrders")) {
            JsonObject o = e.getAsJsonObject();
            Date d = minutesFromNow(o.get("pickupInMinutes").getAsInt());
            o.addProperty("pickupDate", new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(d));
            o.addProperty("pickupTime", new SimpleDateFormat("HH:mm:ss", Locale.US).format(d));
        }
        for (JsonElement e : data.getAsJsonArray("payments")) {
            JsonObject p = e.getAsJsonObject();
            p.addProperty("time", System.currentTimeMillis() - p.get("daysAgo").getAsLong() * 86400000L);
            p.addProperty("subTotal", p.get("fare").getAsDouble() + p.get("extras").getAsDouble()
                    + p.get("tax").getAsDouble() - p.get("discount").getAsDouble());
            p.addProperty("total", p.get("subTotal").getAsDouble() + p.get("tip").getAsDouble());
            p.addProperty("status", "Approved");
            p.addProperty("paid", true);
        }
        for (String[] f : csv("/at_zone.csv")) {
            if ("1".equals(f[4].trim())) {
                zones.add(new String[] { f[1], f[2], f[3], f[7], "-" + f[8].replace("-", ""), f[0], f[5] });
            }
        }
        for (String[] f : csv("/at_zone_details.csv")) {
            zonePaths.computeIfAbsent(f[0] + "." + f[1], k -> new ArrayList<>()).add(
                    new double[] { Double.parseDouble(f[2]), -Math.abs(Double.parseDouble(f[3])) });
        }
        connection = new ActiveMQConnectionFactory("vm://dispatch?create=false").createConnection();
        Session consumerSession = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
        consumerSession.createConsumer(consumerSession.createQueue("TOOL.DEFAULT")).setMessageListener(this);
        MessageConsumer bsm = consumerSession.createConsumer(consumerSession.createQueue("BSM"));
        bsm.setMessageListener(m -> {
            String[] p = text(m).split("\\|", 2);
            backseatMessage(p[0], p.length > 1 ? p[1] : "");
        });
        sendSession = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
        producer = sendSession.createProducer(null);
        connection.start();
    }

    void close() throws Exception {
        connection.close();
    }

    // ---- what tests use -------------------------------------------------------------------

    /** Payloads (the fifth field of each frame) that the cab sent, oldest first. */
    public synchronized List<String> received(String cab) {
        return new ArrayList<>(list(received, cab));
    }

    /** Data the dispatcher sent to the cab's queue, oldest first. */
    public synchronized List<String> sent(String cab) {
        return new ArrayList<>(list(sent, cab));
    }

    /** Messages the cab sent to its backseat monitor (/queue/BSM, or mdt/svc/bsm/send). */
    public synchronized List<String> backseat(String cab) {
        return new ArrayList<>(list(backseat, cab));
    }

    synchronized void backseatMessage(String cab, String message) {
        list(backseat, cab).add(message);
    }

    public synchronized JsonObject order(String orderId) {
        return find(data.getAsJsonArray("orders"), "orderId", orderId);
    }

    public synchronized JsonObject driver(String driverNumber) {
        return find(data.getAsJsonArray("drivers"), "driverNumber", driverNumber);
    }

    /** Turns the fleet's backseat restriction (CabInfo isBackseatRestricted) on or off. */
    public synchronized void restrictBackseat(boolean on) {
        data.addProperty("backseatRestricted", on);
    }

    /** Sets the versionCode that OnlineOrderServices appVersion answers, e.g. a newer one than the app's. */
    public synchronized void setAppVersion(int version) {
        data.addProperty("appVersion", version);
    }

    /**
     * Sends a dispatcher message to the cab's queue. CAB.COMM:, CAB.FLEET: and CAB.DEBUG: go raw,
     * as the app reads them before unframing; anything else in a CDT frame for this cab.
     */
    public synchronized void sendToCab(String cab, String text) {
        CabState s = cabs.get(cab);
        if (text.startsWith("CAB.")) {
            send("/queue/" + cab, text);
        } else {
            send("/queue/" + cab, "SOS|" + cab + "|" + (s == null ? "" : str(s.cab, "laptop")) + "|"
                    + (s == null || s.driver == null ? "0" : s.driver) + "|1|" + text + "|EOS");
        }
        list(sent, cab).add(text);
    }

    /** Sends a dispatcher message to /topic/Channel<channel>: CAB.COMM: raw, anything else framed. */
    public synchronized void sendToChannel(String channel, String text) {
        send("/topic/Channel" + channel, text.startsWith("CAB.COMM:") ? text : "SOS|0|0|0|1|" + text + "|EOS");
    }

    /** Sends a raw body to a destination such as /queue/101 or /topic/Channel1. */
    public synchronized void send(String destination, String body) {
        try {
            TextMessage m = sendSession.createTextMessage(body);
            producer.send(destination.startsWith("/topic/") ? sendSession.createTopic(destination.substring(7))
                    : sendSession.createQueue(destination.substring(7)), m);
        } catch (Exception ex) {
            throw new IllegalStateException("failed to send to " + destination, ex);
        }
    }

    /** Offers an open order to the cab (the order-matched screen); DA accepts it, REJORD gives it back. */
    public synchronized void offer(String cab, String orderId) {
        CabState s = cabs.get(cab);
        s.offer = order(orderId);
        s.offer.addProperty("status", "5");
        sendToCab(cab, "FILE|C" + cab + ".WAV|MREADY.WAV||Pickup: " + str(s.offer, "pickupStreet1") + ", "
                + str(s.offer, "pickupCityName"));
    }

    /** The dispatcher cancels the cab's accepted order (MCAN.WAV). */
    public synchronized void cancel(String cab) {
        finish(cabs.get(cab), cab, "10", "MCAN.WAV", null, "4", "13");
    }

    /** Broadcasts each zone's open orders of the fleet on the channel, e.g. "2 open orders in Zone 12 NORTHEAST, Bid 12". */
    public synchronized void broadcastOpenOrders(String fleetId, String channel) {
        Map<String, Integer> counts = new LinkedHashMap<>();
        for (JsonElement e : data.getAsJsonArray("orders")) {
            JsonObject o = e.getAsJsonObject();
            if (isOpen(o) && fleetId.equals(str(o, "fleetId"))) {
                counts.merge(str(o, "zone"), 1, Integer::sum);
            }
        }
        for (Map.Entry<String, Integer> c : counts.entrySet()) {
            sendToChannel(channel, c.getValue() + " open order" + (c.getValue() > 1 ? "s" : "") + " in Zone "
                    + c.getKey() + " " + zoneName(c.getKey()) + ", Bid " + c.getKey());
        }
    }

    // ---- the driver codes -----------------------------------------------------------------

    @Override
    public void onMessage(Message m) {
        String text = text(m);
        if (text.startsWith("DISCONNECT:CAB-")) {
            dropStaleConnections(text.substring("DISCONNECT:".length()));
            return;
        }
        String[] f = text.split("\\|", -1);
        if (f.length < 9 || !"SOS".equals(f[0]) || !f[1].contains("+")) {
            return;
        }
        String cab = f[1].substring(0, f[1].indexOf('+'));
        synchronized (this) {
            CabState s = cabs.get(cab);
            if (s == null || !str(s.cab, "laptop").equalsIgnoreCase(f[1].substring(f[1].indexOf('+') + 1))) {
                return;
            }
            list(received, cab).add(f[4]);
            try {
                s.lon = Double.parseDouble(f[5]);
                s.lat = Double.parseDouble(f[6]);
            } catch (Exception ignore) {
                // no fix: the text "null" or blank
            }
            try {
                handle(s, cab, f[4]);
            } catch (RuntimeException malformed) {
                // a payload the rules cannot read (e.g. a cut card message) stays recorded, unanswered
            }
        }
    }

    private void handle(CabState s, String cab, String p) {
        String code = p.split(" ")[0];
        if (p.startsWith("8")) {
            JsonObject d = find(data.getAsJsonArray("drivers"), "driverNumber", p.substring(1).trim());
            if (d == null) {
                voice(cab, "INVDRNUM.WAV");
            } else {
                s.driver = str(d, "driverNumber");
                sendToCab(cab, "You are registered 10-8. Driver:" + s.driver + " Name:" + str(d, "name"));
            }
        } else if (s.driver == null && (code.equals("5123") || code.equals("5711"))) {
            // the status asked on connect while logged out has no answer
        } else if (s.driver == null && (code.startsWith("Z") && !code.equals("ZOUT") && !code.startsWith("ZQ")
                || code.startsWith("P") && !code.startsWith("PROBDBL") || code.startsWith("5000")
                || code.equals("DA") || code.equals("5102"))) {
            voice(cab, "M108REQ.WAV");
        } else if (code.equals("7")) {
            if (s.order != null) {
                voice(cab, "CANNOT107.WAV");
            } else {
                leaveQueues(cab, s);
                s.driver = null;
                sendToCab(cab, "You are registered 10-7.");
            }
        } else if (code.equals("ZOUT") || code.equals("6") || code.equals("DW")) {
            leaveQueues(cab, s);
            status(s, cab);
        } else if (code.startsWith("ZQ")) {
            sendToCab(cab, zoneQuery(code.substring(2)));
        } else if (code.startsWith("Z")) {
            if (s.order != null) {
                voice(cab, "AUTONOTCLEAR.WAV");
            } else {
                if (!code.substring(1).equals(s.zone)) {
                    leaveQueues(cab, s);
                    s.zone = code.substring(1);
                    list(zoneQueues, s.zone).add(cab);
                }
                status(s, cab);
            }
        } else if (code.equals("5123") || code.equals("5711")) {
            status(s, cab);
        } else if (code.startsWith("PROBDBL") || code.startsWith("DBL")) {
            doubleOrder(cab, p);
        } else if (code.startsWith("P")) {
            post(s, cab, code.equals("PORD") ? "ORD" : code.equals("PMDW") ? "MDW" : code.substring(1));
        } else if (code.startsWith("ORD") || code.equals("MDW")) {
            List<String> q = list(postQueues, code.startsWith("ORD") ? "ORD" : "MDW");
            sendToCab(cab, q.contains(cab) ? "ORD " + (q.indexOf(cab) + 1) : code + ": " + q.size() + " cabs waiting");
        } else if (code.startsWith("5000")) {
            JsonObject o = null;
            for (JsonElement e : data.getAsJsonArray("orders")) {
                if (o == null && isOpen(e.getAsJsonObject()) && code.substring(4).equals(str(e.getAsJsonObject(), "zone"))
                        && str(s.cab, "fleetId").equals(str(e.getAsJsonObject(), "fleetId"))) {
                    o = e.getAsJsonObject();
                }
            }
            if (o == null || s.order != null) {
                voice(cab, "AUTONOORDER.WAV");
            } else {
                offer(cab, str(o, "orderId"));
            }
        } else if (code.equals("DA") || code.equals("5102")) {
            JsonObject o = s.offer;
            if (code.equals("5102")) {
                o = null;
                for (JsonElement e : data.getAsJsonArray("orders")) {
                    JsonObject a = e.getAsJsonObject();
                    if (o == null && a.has("assigned") && cab.equals(str(a, "cab")) && "1".equals(str(a, "status"))) {
                        o = a;
                    }
                }
            }
            if (o == null || s.order != null) {
                voice(cab, "AUTONOORDER.WAV");
            } else {
                leaveQueues(cab, s);
                s.offer = null;
                s.order = o;
                o.addProperty("status", "4");
                o.addProperty("cab", cab);
                sendToCab(cab, orderText(o));
            }
        } else if (code.equals("REJORD")) {
            if (s.offer != null) {
                s.offer.addProperty("status", "1");
                s.offer = null;
            }
            status(s, cab);
        } else if (code.equals("500") || code.equals("500A")) {
            if (s.order == null || "14".equals(str(s.order, "status"))) {
                voice(cab, "AUTONOORDER.WAV");
            } else {
                s.order.addProperty("status", "13");
                // the arrival is confirmed by voice code, with which the app keeps the on-site location
                voice(cab, "T00.WAV");
            }
        } else if (code.equals("OSF")) {
            sendToCab(cab, String.format(Locale.US, "You are %.2f miles from the pickup, on site not registered.",
                    s.order == null ? 0.0 : miles(s.lat, s.lon, num(s.order, "pickupLat"), num(s.order, "pickupLon"))));
        } else if (code.equals("5811")) {
            finish(s, cab, "10", "MCAN.WAV", "AUTONOTCLEAR.WAV", "4", "13");
        } else if (code.equals("0") || code.startsWith("DAR")) {
            finish(s, cab, "3", "MCONF.WAV", "Q84.WAV", "13");
        } else if (code.equals("LOADED")) {
            if (s.order == null || "14".equals(str(s.order, "status"))) {
                voice(cab, "AUTONOORDER.WAV");
            } else {
                s.order.addProperty("status", "14");
                status(s, cab);
            }
        } else if (code.equals("CO") || code.equals("AOC")) {
            if (s.order != null && "14".equals(str(s.order, "status"))) {
                String id = str(s.order, "orderId");
                finish(s, cab, "2", null, null, "14");
                sendToCab(cab, "Trip " + id + " complete, cab clear.");
                // the cleared cab goes into the queue of the zone it stands in, if any
                s.zone = zoneAt(s.lat, s.lon);
                if (s.zone != null) {
                    list(zoneQueues, s.zone).add(cab);
                }
                status(s, cab);
            } else {
                voice(cab, "AUTONOTCLEAR.WAV");
            }
        } else if (code.equals("DOSF")) {
            voice(cab, "AUTONOTCLEAR.WAV");
        } else if (code.equals("5122")) {
            if (s.order == null) {
                voice(cab, "AUTONOORDER.WAV");
            } else {
                sendToCab(cab, "Callback No. " + str(s.order, "callbackNumber"));
            }
        } else if (code.matches("5\\d\\d")) {
            sendToCab(cab, "Customer told you arrive in " + Integer.parseInt(code.substring(1)) + " minutes.");
        } else if (code.equals("DBB")) {
            leaveQueues(cab, s);
            s.onBreak = true;
            sendToCab(cab, "Break started from " + new SimpleDateFormat("HH:mm", Locale.US).format(new Date())
                    + " Duration: " + data.get("breakMinutes").getAsInt() + " Minutes");
        } else if (code.equals("DBE")) {
            s.onBreak = false;
            voice(cab, "DBE.WAV");
        } else if (code.equals("ARPTSTATUS") || code.equals("5901") || code.equals("5902")
                || code.equals("5888") || code.equals("5889")) {
            sendToCab(cab, "Airport status: O'Hare " + list(postQueues, "ORD").size() + " cabs, Midway "
                    + list(postQueues, "MDW").size() + " cabs waiting.");
        } else if (code.startsWith("RETORD") || code.startsWith("RETMDW")) {
            sendToCab(cab, "CAB.COMM:Return to " + (code.startsWith("RETORD") ? "O'Hare" : "Midway") + ": "
                    + (code.endsWith("0") ? "no" : "yes") + ", noted.");
        } else if (code.equals("DM") || code.equals("DMSCH")) {
            sendToCab(cab, "CAB.COMM:Message received: " + p.substring(code.length()).trim());
        } else if (code.startsWith("K") || code.startsWith("UNIMAG") || code.startsWith("SWPBSM")
                || code.startsWith("IDTECH") || code.startsWith("DUES")) {
            cardPayment(s, cab, p);
        } else if (code.startsWith("CCOF")) {
            JsonObject req = JsonParser.parseString(p.substring(4)).getAsJsonObject();
            JsonObject file = find(data.getAsJsonArray("cardsOnFile"), "confNumber", str(req, "confNumber"));
            if (file == null || !str(file, "pin").equals(str(req, "creditCardPin"))) {
                sendToCab(cab, "Credit Card Denied: No card on file for this PIN and confirmation number");
            } else {
                approve(cab, str(file, "card"), num(req, "total"), "Card on file", null);
            }
        } else if (code.startsWith("CASHTRANS")) {
            double sum = 0;
            for (Map.Entry<String, JsonElement> e : JsonParser.parseString(p.substring(9)).getAsJsonObject().entrySet()) {
                try {
                    sum += Double.parseDouble(e.getValue().getAsString());
                } catch (Exception ignore) {
                    // blank amount
                }
            }
            sendToCab(cab, String.format(Locale.US, "Cash payment of $%.2f recorded.", sum));
        }
        // GPS, GPSLOST, SPD, BNC2, DTE, 5A: and ADR are only recorded
    }

    /** The cab's registration as the dispatcher sees it. */
    private void status(CabState s, String cab) {
        String st = s.order == null ? "" : str(s.order, "status");
        if (st.equals("4")) {
            sendToCab(cab, "You are registered in route. Please hit 500-F2 when you arrive at pickup.");
        } else if (st.equals("13")) {
            sendToCab(cab, "You are registered at pickup. Please hit 6-F2 when customer is in cab.");
        } else if (st.equals("14")) {
            sendToCab(cab, "You are registered loaded. Please zone in when clear.");
        } else if (s.post != null) {
            int pos = list(postQueues, s.post).indexOf(cab) + 1;
            sendToCab(cab, s.post.equals("ORD") ? "ORD " + pos : "FILE|C" + cab + ".WAV|POST.WAV|N" + s.post + ".WAV|S" + pos + ".WAV");
        } else if (s.zone != null) {
            sendToCab(cab, "Zone " + s.zone + " Position " + (list(zoneQueues, s.zone).indexOf(cab) + 1));
        } else {
            sendToCab(cab, "Zone null Position 0");
        }
    }

    private void post(CabState s, String cab, String post) {
        if (post.isEmpty()) {
            voice(cab, "INVPOST.WAV");
        } else if (s.order != null) {
            voice(cab, "AUTONOTCLEAR.WAV");
        } else {
            if (!post.equals(s.post)) {
                leaveQueues(cab, s);
                s.post = post;
                list(postQueues, post).add(cab);
            }
            status(s, cab);
        }
    }

    /** Ends the current order with the status when it is in one of the states; else "no order" or the denial. */
    private void finish(CabState s, String cab, String status, String voiceFile, String denied, String... from) {
        if (s.order == null || !Arrays.asList(from).contains(str(s.order, "status"))) {
            voice(cab, s.order == null ? "AUTONOORDER.WAV" : denied);
            return;
        }
        s.order.addProperty("status", status);
        s.order.addProperty("finishedAt", System.currentTimeMillis());
        s.order = null;
        if (voiceFile != null) {
            voice(cab, voiceFile);
        }
    }

    private void doubleOrder(String cab, String p) {
        String action = p.startsWith("PROBDBL") ? "PROBDBL" : p.replaceAll("\\d+$", "");
        JsonObject o = order(p.substring(action.length()));
        if (o == null || !cab.equals(str(o, "cab"))) {
            sendToCab(cab, "CAB.COMM:Order " + p.substring(action.length()) + " is not one of your orders.");
        } else if (action.equals("PROBDBL")) {
            sendToCab(cab, "CAB.COMM:Problem with order " + str(o, "confNumber") + " noted, dispatch will call you.");
        } else {
            o.addProperty("status", action.equals("DBLNL") ? "3" : action.equals("DBLCCN") ? "10" : "2");
            o.addProperty("finishedAt", System.currentTimeMillis());
            sendToCab(cab, "DBL.ORDERS:");
        }
    }

    private String zoneQuery(String keypad) {
        StringBuilder sb = new StringBuilder("ZQuery");
        for (String[] z : zones) {
            if (keypad.equals(z[0]) || keypad.matches("0*")) {
                int licensed = 0;
                int unlicensed = 0;
                for (String c : list(zoneQueues, z[0])) {
                    if (cabs.get(c).cab.get("licensed").getAsBoolean()) {
                        licensed++;
                    } else {
                        unlicensed++;
                    }
                }
                int posted = list(postQueues, z[0]).size();
                sb.append(':').append(z[0]).append('=').append(licensed).append("=1=").append(posted == 0 ? "0" : z[0] + "-" + posted);
                if (unlicensed > 0) {
                    sb.append(':').append(z[0]).append('=').append(unlicensed).append("=0");
                }
            }
        }
        return sb.toString();
    }

    // ---- card payments --------------------------------------------------------------------

    /**
     * K<card>[MMYY]<amount 5 digits>$<zip>$..., DUES<card><MMYY><amount>$<zip>$<cvv>, and swipes
     * UNIMAG|SWPBSM|IDTECH<track data>?*<amount>[$<zip>...]. Approved by plain rules: a card number
     * that passes the Luhn check (a masked swipe number is taken as read), an expiry not past, an
     * amount above 0 and within the limit (dues: within the balance and fee), a ZIP of 5 digits and
     * a CVV of 3 or 4 when they are given.
     */
    private void cardPayment(CabState s, String cab, String p) {
        boolean dues = p.startsWith("DUES");
        String card;
        String expiry;
        double amount;
        String[] rest;
        String method;
        if (p.startsWith("K") || dues) {
            String[] parts = p.substring(dues ? 4 : 1).split("\\$", -1);
            String digits = parts[0];
            amount = Double.parseDouble(digits.substring(digits.length() - 5)) / 100;
            digits = digits.substring(0, digits.length() - 5);
            boolean noExpiry = !dues && (digits.startsWith("603571") || digits.startsWith("1006"));
            card = noExpiry ? digits : digits.substring(0, digits.length() - 4);
            expiry = noExpiry ? null : digits.substring(digits.length() - 2) + digits.substring(digits.length() - 4, digits.length() - 2);
            rest = Arrays.copyOfRange(parts, 1, parts.length);
            method = "Keyed";
        } else {
            int at = p.indexOf("?*");
            String track = at < 0 ? p : p.substring(0, at);
            String[] parts = at < 0 ? new String[] { "0" } : p.substring(at + 2).split("\\$", -1);
            amount = parts[0].contains(".") ? Double.parseDouble(parts[0].trim()) : Double.parseDouble(parts[0].trim()) / 100;
            Matcher m = TRACK1.matcher(track);
            if (!m.find()) {
                m = TRACK2.matcher(track);
            }
            boolean read = m.find(0);
            card = read ? m.group(1) : null;
            expiry = read ? m.group(2) : null;
            rest = Arrays.copyOfRange(parts, 1, parts.length);
            method = "Swiped";
        }
        String zip = rest.length > 0 && !rest[0].isEmpty() ? decrypt(rest[0]) : null;
        String cvv = dues && rest.length > 1 ? decrypt(rest[1]) : null;
        double limit = data.get("cardLimit").getAsDouble();
        if (dues) {
            String[] bal = str(s.cab, "dues").split("\\|");
            limit = Double.parseDouble(bal[0]) + Double.parseDouble(bal[1]);
        }
        String reason = null;
        if (card == null) {
            reason = "Card data could not be read";
        } else if (!card.contains("*") && !luhn(card)) {
            reason = "Invalid card number";
        } else if (expiry != null && expiry.compareTo(new SimpleDateFormat("yyMM", Locale.US).format(new Date())) < 0) {
            reason = "Card expired";
        } else if (amount <= 0 || amount > limit + 0.001) {
            reason = String.format(Locale.US, "Amount $%.2f over the limit of $%.2f", amount, limit);
        } else if (zip != null && !zip.matches("\\d{5}")) {
            reason = "Invalid ZIP code";
        } else if (dues && (cvv == null || !cvv.matches("\\d{3,4}"))) {
            reason = "Invalid CVV";
        }
        if (dues) {
            if (reason == null) {
                String[] bal = str(s.cab, "dues").split("\\|");
                s.cab.addProperty("dues", String.format(Locale.US, "%.2f|%s", Math.max(0, Double.parseDouble(bal[0]) - amount), bal[1]));
                sendToCab(cab, String.format(Locale.US, "Dues Payment Approved: $%.2f, Approval Code: %06d", amount, ++approvals));
            } else {
                sendToCab(cab, "Dues Payment Denied: " + reason);
            }
        } else if (reason == null) {
            approve(cab, card, amount, method, rest);
        } else {
            sendToCab(cab, "Credit Card Denied: " + reason);
        }
    }

    /** Records the approved payment and sends "Credit Card Approved $<total>; Code: <code>; <brand> ending <last four>". */
    private void approve(String cab, String card, double total, String method, String[] fields) {
        String code = String.format(Locale.US, "%06d", ++approvals);
        String brand = card.startsWith("4") ? "VISA" : card.startsWith("5") ? "MASTERCARD"
                : card.startsWith("3") ? "AMEX" : card.startsWith("6") ? "DISCOVER" : "CARD";
        // fields after the ZIP: "", [callback,] tip, extras, fare[, orderId]; a callback comes with 6 or more
        int tipAt = fields == null || fields.length < 5 ? -1 : fields.length >= 6 ? 3 : 2;
        JsonObject pay = new JsonObject();
        pay.addProperty("cab", cab);
        double tip = tipAt > 0 && fields.length > tipAt ? money(fields[tipAt]) : 0;
        double extras = tipAt > 0 && fields.length > tipAt + 1 ? money(fields[tipAt + 1]) : 0;
        pay.addProperty("fare", total - tip - extras);
        pay.addProperty("extras", extras);
        pay.addProperty("tax", 0.0);
        pay.addProperty("discount", 0.0);
        pay.addProperty("subTotal", total - tip);
        pay.addProperty("tip", tip);
        pay.addProperty("total", total);
        pay.addProperty("approvalCode", code);
        pay.addProperty("firstFour", card.substring(0, 4));
        pay.addProperty("lastFour", card.substring(card.length() - 4));
        pay.addProperty("cardBrand", brand);
        pay.addProperty("entryMethod", method);
        pay.addProperty("status", "Approved");
        pay.addProperty("paid", true);
        pay.addProperty("time", System.currentTimeMillis());
        data.getAsJsonArray("payments").add(pay);
        sendToCab(cab, String.format(Locale.US, "Credit Card Approved $%.2f; Code: %s; %s ending %s", total, code, brand,
                card.substring(card.length() - 4)));
    }

    /** AES/CBC/PKCS5Padding with the IV in front, the key from payment.key, as the app encrypts. */
    private static String decrypt(String hex) {
        try {
            byte[] key = bytes(DispatchStandIn.settings("/application.properties").getProperty("payment.key").trim());
            byte[] in = bytes(hex);
            Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
            c.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(in, 0, 16));
            return new String(c.doFinal(in, 16, in.length - 16), StandardCharsets.UTF_8);
        } catch (Exception ex) {
            return "";
        }
    }

    private static byte[] bytes(String hex) {
        byte[] b = new byte[hex.length() / 2];
        for (int i = 0; i < b.length; i++) {
            b[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return b;
    }

    static boolean luhn(String number) {
        int sum = 0;
        for (int i = 0; i < number.length(); i++) {
            int d = number.charAt(number.length() - 1 - i) - '0';
            sum += i % 2 == 1 ? (d * 2 > 9 ? d * 2 - 9 : d * 2) : d;
        }
        return number.length() >= 12 && sum % 10 == 0;
    }

    // ---- helpers --------------------------------------------------------------------------

    /** The order message the app parses (CONF: with LAT: accepts it); coordinates in millionths of a degree. */
    private String orderText(JsonObject o) {
        StringBuilder sb = new StringBuilder();
        if (!str(o, "pickupPublicPlaceName").isEmpty()) {
            sb.append("PLACE: ").append(str(o, "pickupPublicPlaceName")).append(" +").append(str(o, "numPassengers")).append('\n');
        }
        sb.append("ST: ").append(str(o, "pickupStreet1")).append('\n');
        sb.append("TOWN: ").append(str(o, "pickupCityName")).append('\n');
        sb.append("STATE: ").append(str(o, "pickupState")).append('\n');
        sb.append("LAT:").append(micro(num(o, "pickupLat"))).append(" LON:").append(micro(num(o, "pickupLon"))).append('\n');
        sb.append("RCODE: AT_DEFINED\n");
        sb.append("DEST: ").append(str(o, "destStreet1")).append(" TOWN: ").append(str(o, "destCityName")).append('\n');
        sb.append("DLAT:").append(micro(num(o, "destLat"))).append(" DLON:").append(micro(num(o, "destLon"))).append('\n');
        sb.append("NAME: ").append(str(o, "customerName")).append('\n');
        sb.append("CELL: ").append(str(o, "callbackNumber")).append('\n');
        sb.append("DUE: ").append(new SimpleDateFormat("MM-dd HH:mm", Locale.US).format(minutesFromNow(o.get("dueInMinutes").getAsInt()))).append('\n');
        sb.append("CONF: ").append(str(o, "confNumber")).append('\n');
        sb.append("Estimated rate: $").append(str(o, "estimatedRate")).append('\n');
        if (!str(o, "airline").isEmpty()) {
            sb.append("Airline: ").append(str(o, "airline")).append(", Flight#: ").append(str(o, "flightNumber")).append('\n');
        }
        if (!str(o, "specialInstructions").isEmpty()) {
            sb.append("SPEC: ").append(str(o, "specialInstructions")).append('\n');
        }
        return sb.toString().trim();
    }

    /** The keypad of the zone whose outline holds the point, or null. */
    String zoneAt(double lat, double lon) {
        for (String[] z : zones) {
            for (Map.Entry<String, List<double[]>> e : zonePaths.entrySet()) {
                List<double[]> p = e.getValue();
                boolean in = false;
                for (int i = 0, j = p.size() - 1; e.getKey().startsWith(z[5] + ".") && i < p.size(); j = i++) {
                    if ((p.get(i)[0] > lat) != (p.get(j)[0] > lat) && lon < (p.get(j)[1] - p.get(i)[1])
                            * (lat - p.get(i)[0]) / (p.get(j)[0] - p.get(i)[0]) + p.get(i)[1]) {
                        in = !in;
                    }
                }
                if (in) {
                    return z[0];
                }
            }
        }
        return null;
    }

    boolean isOpen(JsonObject o) {
        return "1".equals(str(o, "status")) && !o.has("assigned");
    }

    String zoneName(String keypad) {
        for (String[] z : zones) {
            if (z[0].equals(keypad)) {
                return z[1];
            }
        }
        return "";
    }

    CabState cabByToken(String token) {
        for (CabState s : cabs.values()) {
            if (token != null && token.trim().equals(str(s.cab, "authToken"))) {
                return s;
            }
        }
        return null;
    }

    private void leaveQueues(String cab, CabState s) {
        for (List<String> q : zoneQueues.values()) {
            q.remove(cab);
        }
        for (List<String> q : postQueues.values()) {
            q.remove(cab);
        }
        s.zone = null;
        s.post = null;
    }

    private void voice(String cab, String file) {
        sendToCab(cab, "FILE|C" + cab + ".WAV|" + file);
    }

    /** Stops the cab's other broker connections (client-id CAB-<cab>-TS-...), keeping the newest. */
    private void dropStaleConnections(String prefix) {
        try {
            List<org.apache.activemq.broker.Connection> mine = new ArrayList<>();
            for (org.apache.activemq.broker.Connection c : broker.getBroker().getClients()) {
                if (c.getConnectionId() != null && c.getConnectionId().startsWith(prefix + "-TS-")) {
                    mine.add(c);
                }
            }
            mine.sort((a, b) -> a.getConnectedTimestamp().compareTo(b.getConnectedTimestamp()));
            for (int i = 0; i < mine.size() - 1; i++) {
                mine.get(i).stop();
            }
        } catch (Exception ignore) {
            // a connection that is already gone
        }
    }

    static <T> List<T> list(Map<String, List<T>> map, String key) {
        return map.computeIfAbsent(key, k -> Collections.synchronizedList(new ArrayList<>()));
    }

    static double num(JsonObject o, String key) {
        try {
            return Double.parseDouble(str(o, key));
        } catch (Exception ex) {
            return 0;
        }
    }

    private static double money(String s) {
        try {
            return Double.parseDouble(s.replace("$", "").trim());
        } catch (Exception ex) {
            return 0;
        }
    }

    private static String micro(double degrees) {
        return Long.toString(Math.round(degrees * 1000000));
    }

    static Date minutesFromNow(int minutes) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.MINUTE, minutes);
        return c.getTime();
    }

    /** Straight-line (great-circle) distance in miles. */
    static double miles(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLon = Math.toRadians(lon2 - lon1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(lat1))
                * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return 3958.8 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    private static String text(Message m) {
        try {
            return m instanceof TextMessage ? ((TextMessage) m).getText()
                    : new String(((jakarta.jms.BytesMessage) m).getBody(byte[].class), StandardCharsets.UTF_8);
        } catch (Exception ex) {
            return "";
        }
    }

    private static List<String[]> csv(String resource) throws Exception {
        List<String[]> rows = new ArrayList<>();
        try (InputStream in = Dispatcher.class.getResourceAsStream(resource)) {
            if (in != null) {
                BufferedReader r = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
                r.readLine();
                for (String line; (line = r.readLine()) != null; ) {
                    if (!line.trim().isEmpty()) {
                        rows.add(line.split(","));
                    }
                }
            }
        }
        return rows;
    }
}
