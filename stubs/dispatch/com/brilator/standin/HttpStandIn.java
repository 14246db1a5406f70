/*
 * Stand-in for the web services of the fleet's dispatch server (not rebuilt: it commands the
 * terminals), the school services, the drivers' website quiz page and the Google geocoding/directions calls, on the JDK's HTTP
 * server at 127.0.0.1. It answers the endpoints the app calls under url.primary (e.g. /AT),
 * /school-svc and /schools-app and /maps/api from the Dispatcher's data and state, in the JSON
 * shapes of the app's beans; directions from the straight-line distance. A wrong cab id gets 404
 * (the app's "cab not found"), a missing or wrong auth token 401, anything unknown 404.
 */
package com.brilator.standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import static com.brilator.standin.DispatchStandIn.find;
import static com.brilator.standin.DispatchStandIn.str;
import static com.brilator.standin.Dispatcher.list;
import static com.brilator.standin.Dispatcher.miles;
import static com.brilator.standin.Dispatcher.num;

public class HttpStandIn {

    private static final List<String> FINISHED_LEG = Arrays.asList("Loaded", "Complete", "No Load", "Canceled");

    private final Dispatcher d;
    private final String primary;
    private final HttpServer server;
    private final ExecutorService executor = Executors.newCachedThreadPool();
    /** What cabs reported over HTTP that has no other place: covid answers, meter data, GPS, texts to parents. */
    private final Map<String, List<String>> reports = new HashMap<>();

    private static class Reply {
        final int code;
        final String type;
        final String body;

        Reply(int code, String type, String body) {
            this.code = code;
            this.type = type;
            this.body = body;
        }
    }

    HttpStandIn(Dispatcher dispatcher, int port, String primaryPath) throws Exception {
        d = dispatcher;
        primary = primaryPath.endsWith("/") ? primaryPath.substring(0, primaryPath.length() - 1) : primaryPath;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::exchange);
        server.setExecutor(executor);
        server.start();
    }

    void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    /** Reports a cab made over HTTP, e.g. "covid true", "meter/update {...}", "notify <leg>: <text>". */
    public List<String> reports(String cab) {
        synchronized (d) {
            return new ArrayList<>(list(reports, cab));
        }
    }

    private void exchange(HttpExchange x) {
        try {
            String path = x.getRequestURI().getPath().replaceAll("/+", "/");
            Map<String, String> q = new HashMap<>();
            if (x.getRequestURI().getRawQuery() != null) {
                for (String pair : x.getRequestURI().getRawQuery().split("&")) {
                    String[] kv = pair.split("=", 2);
                    q.put(kv[0], kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
                }
            }
            String body = new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            Reply r;
            synchronized (d) {
                r = route(path, q, body, x.getRequestHeaders().getFirst("Authorization"));
            }
            byte[] out = r.body.getBytes(StandardCharsets.UTF_8);
            x.getResponseHeaders().set("Content-Type", r.type + "; charset=UTF-8");
            x.sendResponseHeaders(r.code, r.code == 204 ? -1 : out.length);
            if (r.code != 204) {
                try (OutputStream os = x.getResponseBody()) {
                    os.write(out);
                }
            }
        } catch (Exception ex) {
            try {
                x.sendResponseHeaders(500, -1);
            } catch (Exception ignore) {
                // the client is gone
            }
        } finally {
            x.close();
        }
    }

    private Reply route(String path, Map<String, String> q, String body, String auth) throws Exception {
        if (path.startsWith(primary + "/")) {
            return dispatch(path.substring(primary.length()), q, body, auth);
        } else if (path.startsWith("/school-svc/") || path.startsWith("/schools-app/")) {
            return school(path.substring(path.indexOf('/', 1)), q, body);
        } else if (path.equals("/drivers/jsp/getLoginQuizStatus.jsp") || path.equals("/driversnorth/jsp/getLoginQuizStatus.jsp")) {
            // the drivers' website: a driver has passed the login quiz unless the data says "quizCleared": false
            JsonObject driver = find(d.data.getAsJsonArray("drivers"), "driverNumber", q.get("dn"));
            return new Reply(200, "text/html", "Login quiz status of driver " + q.get("dn") + "<br>quizClear="
                    + (driver == null || !driver.has("quizCleared") || driver.get("quizCleared").getAsBoolean()));
        } else if (path.equals("/maps/api/directions/xml")) {
            // Unlike the Google Directions service, which answers REQUEST_DENIED without a valid
            // key, this stub ignores the key and every parameter except origin and destination,
            // such as mode or waypoints.
            double[] from = place(q.get("origin"));
            double[] to = place(q.get("destination"));
            if (from == null || to == null) {
                return new Reply(200, "text/xml", "<DirectionsResponse><status>NOT_FOUND</status></DirectionsResponse>");
            }
            // Google measures distance along a road route, while here it is the straight line
            // between the two points. Duration is that distance driven at the data's averageMph;
            // for example, 10 miles at 30 mph gives 1200 seconds, shown as "20 mins".
            double mi = miles(from[0], from[1], to[0], to[1]);
            long seconds = Math.round(mi / d.data.get("averageMph").getAsDouble() * 3600);
            // The single leg carries only duration, distance and the two end points. Google's
            // route also has steps, an overview polyline, start and end addresses and bounds, none
            // of which appear here.
            return new Reply(200, "text/xml", String.format(Locale.US, "<DirectionsResponse><status>OK</status><route>"
                    + "<summary>straight line</summary><leg><duration><value>%d</value><text>%d mins</text></duration>"
                    + "<distance><value>%d</value><text>%.1f mi</text></distance>"
                    + "<start_location><lat>%f</lat><lng>%f</lng></start_location><end_location><lat>%f</lat><lng>%f</lng></end_location>"
                    + "</leg></route></DirectionsResponse>", seconds, Math.round(seconds / 60.0), Math.round(mi * 1609.344), mi,
                    from[0], from[1], to[0], to[1]));
        } else if (path.equals("/Terminals/mdt.apk")) {
            // the terminal's update download (url.mdt.downloads), reported under "downloads"; bytes no package manager takes for an APK
            list(reports, "downloads").add(path);
            return new Reply(200, "application/vnd.android.package-archive", "not a signed package");
        } else if (path.equals("/maps/api/geocode/xml")) {
            // Google geocodes free-form addresses. Here an address resolves only when it is
            // written as "lat, lon" or exactly matches one of the data's places once the spaces
            // around commas are removed; anything else gives ZERO_RESULTS.
            double[] at = place(q.get("address"));
            // Google's result also holds formatted_address, address_components and place_id, and
            // its location_type varies with how precise the match is. This stub always reports
            // ROOFTOP and only the coordinates.
            return new Reply(200, "text/xml", at == null ? "<GeocodeResponse><status>ZERO_RESULTS</status></GeocodeResponse>"
                    : String.format(Locale.US, "<GeocodeResponse><status>OK</status><result><geometry><location><lat>%f</lat>"
                    + "<lng>%f</lng></location><location_type>ROOFTOP</location_type></geometry></result></GeocodeResponse>", at[0], at[1]));
        }
        return notFound();
    }

    private Reply dispatch(String path, Map<String, String> q, String body, String auth) throws Exception {
        JsonObject data = d.data;
        if (path.equals("/mdt/svc/auth")) {
            String id = q.getOrDefault("macs", "").replace("'", "").trim();
            for (Dispatcher.CabState s : d.cabs.values()) {
                for (JsonElement e : s.cab.getAsJsonArray("deviceIds")) {
                    if (e.getAsString().equalsIgnoreCase(id)) {
                        return json(s.cab);
                    }
                }
            }
            return notFound();
        } else if (path.equals("/servlet/OnlineOrderServices") && "appVersion".equals(q.get("command"))) {
            return text(data.get("appVersion").getAsString());
        } else if (path.equals("/servlet/CabInfo")) {
            String command = q.getOrDefault("command", "");
            JsonObject driver = find(data.getAsJsonArray("drivers"), "driverNumber", q.getOrDefault("driverNumber", q.get("dn")));
            if (command.equals("getTextMessageList")) {
                return json(data.get("textMessages"));
            } else if (command.equals("isBackseatRestricted")) {
                return text(data.get("backseatRestricted").getAsString());
            } else if (command.equals("getDriverRatings") || command.equals("getRewardAndHeadupPoints")) {
                return text(driver == null ? "ERROR-driver not found" : str(driver, command.equals("getDriverRatings") ? "rating" : "points"));
            }
            return notFound();
        }
        Dispatcher.CabState s = d.cabByToken(auth);
        if (s == null) {
            return new Reply(401, "text/plain", "unknown auth token");
        }
        String cab = str(s.cab, "cabNumber");
        String dn = q.getOrDefault("dn", s.driver);
        JsonObject driver = find(data.getAsJsonArray("drivers"), "driverNumber", dn);
        JsonArray orders = data.getAsJsonArray("orders");
        switch (path) {
        case "/rest/svc/corp/code/payment": {
            double amount = Double.parseDouble(q.get("amount"));
            JsonObject codes = data.getAsJsonObject("corpCodes");
            String code = q.getOrDefault("paymentCode", "").trim().toUpperCase(Locale.US);
            JsonObject r = new JsonObject();
            if (!codes.has(code) || codes.get(code).getAsDouble() <= 0) {
                r.addProperty("success", false);
                r.addProperty("message", codes.has(code) ? "Corporate code " + code + " has no balance left" : "Invalid corporate code " + code);
                return json(r);
            }
            double balance = codes.get(code).getAsDouble();
            double paid = Math.min(amount, balance);
            codes.addProperty(code, balance - paid);
            r.addProperty("success", true);
            r.addProperty("approvalCode", String.format(Locale.US, "C%05d", Math.abs(code.hashCode() + (int) (paid * 100)) % 100000));
            r.addProperty("codeAmount", balance);
            r.addProperty("paidAmount", String.format(Locale.US, "%.2f", paid));
            r.addProperty("partialPayment", paid < amount);
            r.addProperty("balance", amount - paid);
            r.addProperty("message", String.format(Locale.US, paid < amount ? "Partial payment of $%.2f approved, $%.2f left to pay"
                    : "Corporate payment of $%.2f approved", paid, amount - paid));
            return json(r);
        }
        case "/mdt/svc/bsm/status":
            return standard("SUCCESS", s.cab.get("backseatConnected").getAsBoolean() ? "CONNECTED" : "DISCONNECTED", null);
        case "/mdt/svc/bsm/send":
            list(reports, cab).add("bsm " + body);
            d.backseatMessage(cab, str(JsonParser.parseString(body).getAsJsonObject(), "message"));
            return standard("SUCCESS", "sent", null);
        case "/mdt/svc/driver/category":
            return driver == null ? standard("FAILURE", "driver not found", null) : standard("SUCCESS", "", str(driver, "category"));
        case "/mdt/svc/orders/assigned/next":
        case "/mdt/svc/orders/assigned": {
            JsonArray list = new JsonArray();
            for (JsonElement e : orders) {
                JsonObject o = e.getAsJsonObject();
                if (o.has("assigned") && cab.equals(str(o, "cab")) && "1".equals(str(o, "status"))
                        && (list.size() == 0 || !path.endsWith("next"))) {
                    list.add(bean(o, "orderId", "customerName", "pickupPublicPlaceName", "pickupStreet1", "pickupCityName",
                            "pickupState", "destCityName", "callbackNumber", "desiredPickupDate", "numPassengers",
                            "cabTypeId=cabType", "estimatedRate", "fleetId", "airline", "flightNumber"));
                    list.get(list.size() - 1).getAsJsonObject().addProperty("status", "Assigned");
                }
            }
            return list.size() == 0 ? new Reply(204, "application/json", "") : json(list);
        }
        case "/mdt/svc/orders/redispatch": {
            JsonObject o = d.order(q.get("oid"));
            if (o == null || !o.has("assigned") || !cab.equals(str(o, "cab")) || !"1".equals(str(o, "status"))) {
                return status("FAILURE", "Order " + q.get("oid") + " is not an assigned ride of cab " + cab);
            }
            o.remove("assigned");
            o.remove("cab");
            return status("SUCCESS", "Order " + str(o, "confNumber") + " put out");
        }
        case "/mdt/svc/cab/anyreturn":
            s.cab.addProperty("anyReturn", Boolean.parseBoolean(q.get("optin")));
            return standard("SUCCESS", "You are opted " + (Boolean.parseBoolean(q.get("optin")) ? "in to" : "out of") + " any return.", null);
        case "/mdt/svc/order/onhold/response": {
            JsonObject o = d.order(q.get("oid"));
            if (o == null) {
                return standard("FAILURE", "On-hold order " + q.get("oid") + " not found", null);
            }
            boolean accepted = Boolean.parseBoolean(q.get("accepted"));
            if (accepted) {
                o.addProperty("assigned", true);
                o.addProperty("cab", cab);
            }
            return standard("SUCCESS", "On-hold order " + str(o, "confNumber") + (accepted ? " accepted" : " rejected"), null);
        }
        case "/mdt/svc/dues/balance":
            return standard("SUCCESS", str(s.cab, "dues"), null);
        case "/mdt/svc/orders/double/list": {
            JsonArray list = new JsonArray();
            boolean doubles = false;
            for (JsonElement e : orders) {
                JsonObject o = e.getAsJsonObject();
                if (cab.equals(str(o, "cab")) && Arrays.asList("4", "13", "14", "21").contains(str(o, "status"))) {
                    doubles |= "21".equals(str(o, "status"));
                    list.add(bean(o, "orderId", "confNumber", "customerName", "pickupPublicPlaceName", "pickupStreet1",
                            "pickupCityName", "pickupState", "destStreet1", "destCityName", "callbackNumber", "desiredPickupDate",
                            "numPassengers", "cabType", "estimatedRate", "discountedRate", "fleetId", "orderStatus=status",
                            "specialInstructions"));
                    for (String rate : new String[] { "estimatedRate", "discountedRate" }) {
                        if (o.has(rate)) {
                            // rates as the app's AppManager.getRate reads them
                            list.get(list.size() - 1).getAsJsonObject().addProperty(rate, "$" + str(o, rate));
                        }
                    }
                }
            }
            return doubles ? json(list) : new Reply(204, "application/json", "");
        }
        case "/mdt/svc/driver/birthday/check":
            return driver == null ? standard("FAILURE", "driver not found", null) : standard("SUCCESS", str(driver, "birthday"), null);
        case "/mdt/svc/driver/birthday/delivered":
            list(reports, cab).add("birthday " + dn);
            return standard("SUCCESS", "", null);
        case "/mdt/svc/covid/response":
            list(reports, cab).add("covid " + q.get("ans"));
            return standard("SUCCESS", "", null);
        case "/mdt/svc/call/customer":
            return s.order == null ? standard("FAILURE", "No order in progress", null)
                    : standard("SUCCESS", "Dispatch is calling " + str(s.order, "customerName") + " to say you are on site", null);
        case "/mdt/svc/zones/nearby": {
            double lat = Double.parseDouble(q.get("lat"));
            double lng = Double.parseDouble(q.get("lng"));
            List<JsonObject> list = new ArrayList<>();
            for (String[] z : d.zones) {
                JsonObject b = new JsonObject();
                b.addProperty("zoneId", Integer.parseInt(z[5]));
                b.addProperty("zoneName", z[1]);
                b.addProperty("zoneLabel", z[2]);
                b.addProperty("dist", miles(lat, lng, Double.parseDouble(z[3]), Double.parseDouble(z[4])));
                b.addProperty("numCabs", list(d.zoneQueues, z[0]).size());
                int outOfZone = 0;
                for (Dispatcher.CabState c : d.cabs.values()) {
                    outOfZone += c.driver != null && c.zone == null && c.post == null && c.order == null && nearest(c) == z ? 1 : 0;
                }
                b.addProperty("numOutOfZoneCabs", outOfZone);
                int open = 0;
                for (JsonElement e : orders) {
                    open += d.isOpen(e.getAsJsonObject()) && z[0].equals(str(e.getAsJsonObject(), "zone")) ? 1 : 0;
                }
                b.addProperty("numOrders", open);
                b.add("center", point(0, Double.parseDouble(z[3]), Double.parseDouble(z[4])));
                JsonArray p = new JsonArray();
                for (double[] v : d.zonePaths.getOrDefault(z[5] + "." + z[6], new ArrayList<>())) {
                    p.add(point(p.size() + 1, v[0], v[1]));
                }
                b.add("path", p);
                list.add(b);
            }
            list.sort((a, b) -> Double.compare(a.get("dist").getAsDouble(), b.get("dist").getAsDouble()));
            JsonArray arr = new JsonArray();
            list.forEach(arr::add);
            return json(arr);
        }
        case "/mdt/svc/driver/messages": {
            JsonObject msgs = data.getAsJsonObject("driverMessages");
            return msgs.has(q.get("fleetId")) ? json(msgs.get(q.get("fleetId"))) : new Reply(204, "application/json", "");
        }
        case "/mdt/svc/orders/payment": {
            JsonArray list = new JsonArray();
            for (JsonElement e : orders) {
                JsonObject o = e.getAsJsonObject();
                long finished = o.has("finishedAt") ? o.get("finishedAt").getAsLong() : 0;
                if (cab.equals(str(o, "cab")) && (o == s.order || finished > System.currentTimeMillis() - 6 * 3600000L)) {
                    list.add(bean(o, "callBackNumber=callbackNumber", "confNumber", "customerName", "desiredPickupDate",
                            "desitantionStreet=destStreet1", "destinationCity=destCityName", "estimatedRate", "orderId",
                            "pickupCity=pickupCityName", "pickupStreet=pickupStreet1", "status"));
                }
            }
            return list.size() == 0 ? new Reply(204, "application/json", "") : json(list);
        }
        case "/mdt/svc/payment/list": {
            Calendar week = Calendar.getInstance();
            week.set(Calendar.DAY_OF_WEEK, week.getFirstDayOfWeek());
            week.set(Calendar.HOUR_OF_DAY, 0);
            week.set(Calendar.MINUTE, 0);
            week.set(Calendar.SECOND, 0);
            long from = week.getTimeInMillis() - ("last".equals(q.get("week")) ? 7 * 86400000L : 0);
            long to = from + 7 * 86400000L;
            JsonArray list = new JsonArray();
            for (JsonElement e : data.getAsJsonArray("payments")) {
                JsonObject p = e.getAsJsonObject();
                long t = p.get("time").getAsLong();
                if (cab.equals(str(p, "cab")) && t >= from && t < to) {
                    list.add(p);
                }
            }
            return list.size() == 0 ? new Reply(204, "application/json", "") : json(list);
        }
        case "/mdt/svc/orders/list": {
            JsonArray list = new JsonArray();
            for (JsonElement e : d.data.getAsJsonArray("schoolOrders")) {
                JsonObject o = e.getAsJsonObject();
                if (cab.equals(str(o, "cabNumber")) && Arrays.asList("Complete", "No Load", "Canceled").contains(str(o, "status"))) {
                    JsonObject b = bean(o, "studentName=pickupName", "sfdcOrderNumber", "pickupTime", "pickupDate",
                            "orderStatus=status", "driverPrice=rate", "cabNumber", "driverNumber");
                    b.addProperty("pickupAddress", str(o.getAsJsonArray("orderLegs").get(0).getAsJsonObject(), "address"));
                    b.addProperty("billingStatus", "Unbilled");
                    list.add(b);
                }
            }
            JsonObject r = new JsonObject();
            r.add("orders", list);
            return json(r);
        }
        case "/mdt/svc/meter/update":
        case "/mdt/svc/meter/sync":
            list(reports, cab).add(path.substring(9) + " " + body);
            return text("SUCCESS");
        default:
            return notFound();
        }
    }

    /** The school service (/school-svc) and the schools app (/schools-app) share one set of school orders. */
    private Reply school(String path, Map<String, String> q, String body) {
        JsonArray all = d.data.getAsJsonArray("schoolOrders");
        String[] p = path.split("/");
        if (path.startsWith("/orders/")) {
            boolean v2 = "v2".equals(p[2]);
            String cab = p[v2 ? 3 : 2];
            List<String> statuses = Arrays.asList(p[v2 ? 5 : 4].split(","));
            JsonArray list = new JsonArray();
            for (JsonElement e : all) {
                if (cab.equals(str(e.getAsJsonObject(), "cabNumber")) && statuses.contains(str(e.getAsJsonObject(), "status"))) {
                    list.add(e);
                }
            }
            if (!v2) {
                return json(list);
            }
            JsonObject r = new JsonObject();
            r.addProperty("statusCode", "SUCCESS");
            r.addProperty("message", list.size() == 0 ? "No school order in progress" : "");
            r.add("data", list);
            return json(r);
        } else if (path.equals("/status") || path.equals("/updateLegStatus")) {
            return legStatus(JsonParser.parseString(body).getAsJsonObject());
        } else if (path.startsWith("/withdrawSchoolOrder/")) {
            JsonObject o = find(all, "sfdcOrderNumber", p[2]);
            if (o == null || !"Open".equals(str(o, "status"))) {
                return standard("FAILURE", "School order " + p[2] + " cannot be put out", null);
            }
            o.addProperty("cabNumber", "");
            o.addProperty("driverNumber", "");
            return standard("SUCCESS", "School order " + p[2] + " put out", null);
        } else if (path.equals("/notifyPassenger")) {
            JsonObject req = JsonParser.parseString(body).getAsJsonObject();
            JsonObject o = find(all, "sfdcOrderNumber", str(req, "sfdcOrderNumber"));
            JsonObject leg = o == null ? null : find(o.getAsJsonArray("orderLegs"), "sfdcLegId", str(req, "sfdcOrderLegId"));
            if (leg == null) {
                return standard("FAILURE", "Unknown school order leg", null);
            }
            list(reports, str(req, "cabNumber")).add("notify " + str(leg, "sfdcLegId") + ": " + str(req, "contents"));
            return standard("SUCCESS", "Message sent to the family of " + str(leg, "passengerName"), null);
        } else if (path.equals("/cab/orders/inprogress")) {
            int n = 0;
            for (JsonElement e : all) {
                n += q.getOrDefault("cn", "").equals(str(e.getAsJsonObject(), "cabNumber"))
                        && "In Progress".equals(str(e.getAsJsonObject(), "status")) ? 1 : 0;
            }
            JsonObject r = new JsonObject();
            r.addProperty("statusCode", "SUCCESS");
            r.addProperty("count", Integer.toString(n));
            r.addProperty("message", n + " school orders in progress");
            return json(r);
        } else if (path.equals("/cabUpdates")) {
            JsonObject req = JsonParser.parseString(body).getAsJsonObject();
            list(reports, str(req, "cabNumber")).add("gps " + str(req, "lat") + "," + str(req, "lng"));
            return standard("SUCCESS", "", null);
        }
        return notFound();
    }

    /**
     * Accepted, On Site, Loaded, No Load, Complete of one leg. On site and complete need the cab
     * within onSiteMiles of the leg when it sent a position; the dispatcher then pushes SCH-ONSITE,
     * SCH-LOADED, SCH-COMPLETE or the denial to the cab.
     */
    private Reply legStatus(JsonObject req) {
        JsonObject o = find(d.data.getAsJsonArray("schoolOrders"), "sfdcOrderNumber", str(req, "sfdcOrderNumber"));
        JsonObject leg = o == null ? null : find(o.getAsJsonArray("orderLegs"), "sfdcLegId", str(req, "sfdcOrderLegId"));
        String cab = str(req, "cabNumber");
        String status = str(req, "status");
        if (leg == null) {
            return status("FAILURE", "Unknown school order or leg");
        } else if (!str(o, "cabNumber").isEmpty() && !cab.equals(str(o, "cabNumber"))) {
            return status("FAILURE", "School order " + str(o, "sfdcOrderNumber") + " belongs to another cab");
        }
        boolean far = !str(req, "lat").isEmpty() && !str(req, "lon").isEmpty() && miles(num(req, "lat"), num(req, "lon"),
                num(leg, "lat"), num(leg, "lon")) > d.data.get("onSiteMiles").getAsDouble();
        if (far && (status.equals("On Site") || status.equals("Complete"))) {
            d.sendToCab(cab, status.equals("On Site") ? "SCH-ONSITE-DENIED" : "SCH-COMPLETE-DENIED");
            return status("FAILURE", "You are too far from " + str(leg, "address"));
        }
        leg.addProperty("legStatus", status);
        o.addProperty("cabNumber", cab);
        o.addProperty("driverNumber", str(req, "driverNumber"));
        if (status.equals("No Load")) {
            for (JsonElement e : o.getAsJsonArray("orderLegs")) {
                JsonObject l = e.getAsJsonObject();
                if ("DROPOFF".equals(str(l, "type")) && str(l, "passengerName").equals(str(leg, "passengerName"))) {
                    l.addProperty("legStatus", "Canceled");
                }
            }
        }
        boolean done = true;
        for (JsonElement e : o.getAsJsonArray("orderLegs")) {
            done &= FINISHED_LEG.contains(str(e.getAsJsonObject(), "legStatus"));
        }
        o.addProperty("status", done ? "Complete" : "In Progress");
        if (status.equals("On Site")) {
            d.sendToCab(cab, "SCH-ONSITE");
        } else if (status.equals("Loaded")) {
            d.sendToCab(cab, "SCH-LOADED");
        } else if (status.equals("Complete")) {
            d.sendToCab(cab, "SCH-COMPLETE");
        } else if (status.equals("No Load")) {
            d.sendToCab(cab, "SCH-NOLOAD:No load recorded for " + str(leg, "passengerName") + ".");
        }
        return status("SUCCESS", "Leg " + str(leg, "sfdcLegId") + ": " + status);
    }

    /** "lat, lon" or an address of the data's places, as {lat, lon}; null when unknown. */
    private double[] place(String text) {
        if (text == null) {
            return null;
        }
        String[] ll = text.split(",");
        try {
            return new double[] { Double.parseDouble(ll[0].trim()), Double.parseDouble(ll[1].trim()) };
        } catch (Exception notCoordinates) {
            JsonObject p = find(d.data.getAsJsonArray("places"), "address", text.replaceAll("\\s*,\\s*", ",").trim());
            return p == null ? null : new double[] { num(p, "lat"), num(p, "lon") };
        }
    }

    private String[] nearest(Dispatcher.CabState c) {
        String[] best = null;
        for (String[] z : d.zones) {
            if (best == null || miles(c.lat, c.lon, Double.parseDouble(z[3]), Double.parseDouble(z[4]))
                    < miles(c.lat, c.lon, Double.parseDouble(best[3]), Double.parseDouble(best[4]))) {
                best = z;
            }
        }
        return best;
    }

    private static JsonObject point(int seq, double lat, double lng) {
        JsonObject p = new JsonObject();
        p.addProperty("seq", seq);
        p.addProperty("lat", lat);
        p.addProperty("lng", lng);
        return p;
    }

    /** Copies members into a bean's shape: "key" or "beanKey=dataKey". */
    private static JsonObject bean(JsonObject o, String... keys) {
        JsonObject b = new JsonObject();
        for (String k : keys) {
            String[] kv = k.split("=");
            if (o.has(kv[kv.length - 1])) {
                b.add(kv[0], o.get(kv[kv.length - 1]));
            }
        }
        return b;
    }

    private static Reply standard(String code, String message, String data) {
        JsonObject r = new JsonObject();
        r.addProperty("statusCode", code);
        r.addProperty("message", message);
        if (data != null) {
            r.addProperty("data", data);
        }
        return json(r);
    }

    private static Reply status(String status, String message) {
        JsonObject r = new JsonObject();
        r.addProperty("status", status);
        r.addProperty("message", message);
        return json(r);
    }

    private static Reply json(JsonElement e) {
        return new Reply(200, "application/json", e.toString());
    }

    private static Reply text(String s) {
        return new Reply(200, "text/plain", s);
    }

    private static Reply notFound() {
        return new Reply(404, "text/plain", "not found");
    }
}
