/*
 * Stand-in for the app's cloud service. The real service commands the customers' home gateways, so
 * it is not rebuilt: this small WebSocket server (subprotocol "superchat") only lets the app's code
 * run. Its state lives in memory, seeded from server-data.json beside this file (one demo user,
 * two gateways and their devices; one user each for a restricted (cached), an offline and a
 * "roc-" branch gateway), and every reply is built from that state.
 *
 * It answers: login, gatewayInfo, getDevices (with a "deviceList" message), forgotPassword, pair
 * (also sent by the pairing web page's bridge), getPairingHistory, and takes keepAlive without a
 * reply. All but login, forgotPassword and keepAlive need a logged-in connection. Other actions
 * are logged and ignored.
 *
 * Pairing plays the gateway's side: "pair" answers "pairing" (an error for an offline gateway),
 * reports the next device of the gateway's "joining" list in steps up to 100 % (newDeviceJoining
 * and the pairing history), adds it to the gateway's devices ("device") and ends pairing
 * (gatewayInfo with status "ready").
 *
 * Start it in-process on a free port of 127.0.0.1 and point the app's "wsurl" setting at it:
 *   StandInServer server = StandInServer.start();
 *   App.saveCredentials(context, username, md5password, server.url());
 *   ...
 *   server.stop();
 */
package standin;

import org.java_websocket.WebSocket;
import org.java_websocket.drafts.Draft_6455;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.protocols.Protocol;
import org.java_websocket.server.WebSocketServer;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

import java.io.InputStreamReader;
import java.io.Reader;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

@SuppressWarnings("unchecked")
public class StandInServer {
    // Gateway fields sent in the login reply (Gateway constructor) and in gatewayInfo
    // (Gateway.updateGatewayObject).
    private static final String[] LOGIN_KEYS = {"id", "name", "location", "kind", "vendor", "branch", "connected", "alert_contacts"};
    private static final String[] INFO_KEYS = {"status", "mode", "gagent_api", "gerver", "name", "location", "timezone", "tempUnit",
            "wifi_channel", "zigbee_channel", "kind", "vendor", "branch", "alert_contacts"};
    private static final long PAIRING_STEP_MS = 300;

    private final JSONArray users;
    private final JSONArray gateways;
    private final Server server = new Server();
    private final ScheduledExecutorService pairingSteps = Executors.newSingleThreadScheduledExecutor(task -> {
        Thread thread = new Thread(task, "pairing steps");
        thread.setDaemon(true);
        return thread;
    });

    private StandInServer(JSONObject data) {
        users = (JSONArray) data.get("users");
        gateways = (JSONArray) data.get("gateways");
    }

    /**
     * Loads the seed data, starts listening on a free port of 127.0.0.1 and returns once it listens.
     */
    public static StandInServer start() throws Exception {
        JSONObject data;
        try (Reader in = new InputStreamReader(StandInServer.class.getResourceAsStream("server-data.json"), StandardCharsets.UTF_8)) {
            data = (JSONObject) new JSONParser().parse(in);
        }
        StandInServer standIn = new StandInServer(data);
        standIn.server.start();
        if (!standIn.server.started.await(10, TimeUnit.SECONDS)) {
            throw new IllegalStateException("stand-in server did not start");
        }
        if (standIn.server.failure != null) {
            throw standIn.server.failure;
        }
        return standIn;
    }

    public String url() {
        return "ws://127.0.0.1:" + server.getPort() + "/glient";
    }

    /**
     * Closes every connection (the app's socket sees a close) and stops listening.
     */
    public void stop() {
        try {
            server.stop(1000);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private synchronized void handle(WebSocket conn, JSONObject request) {
        String action = String.valueOf(request.get("action"));
        switch (action) {
            case "login":
                login(conn, request);
                break;
            case "forgotPassword":
                forgotPassword(conn, request);
                break;
            case "keepAlive":
                // the app ignores any keepAlive reply, so none is sent
                break;
            case "gatewayInfo":
                if (loggedIn(conn, action)) {
                    gatewayInfo(conn, request);
                }
                break;
            case "getDevices":
                if (loggedIn(conn, action)) {
                    getDevices(conn, request);
                }
                break;
            case "pair":
                if (loggedIn(conn, action)) {
                    pair(conn, request);
                }
                break;
            case "getPairingHistory":
                if (loggedIn(conn, action)) {
                    getPairingHistory(conn, request);
                }
                break;
            default:
                // not answered: several of the app's reply branches cast data to an object even on error
                System.err.println("StandInServer: unsupported action " + action);
        }
    }

    private void login(WebSocket conn, JSONObject request) {
        JSONObject user = findUser(request.get("username"));
        if (user == null || !md5((String) user.get("password")).equalsIgnoreCase(String.valueOf(request.get("password")))) {
            conn.setAttachment(null);
            send(conn, reply("login", "error", null, "Invalid username or password."));
            return;
        }
        conn.setAttachment(user);
        JSONArray list = new JSONArray();
        JSONObject levels = (JSONObject) user.get("gateways");
        for (Object o : gateways) {
            JSONObject gateway = (JSONObject) o;
            Object level = levels.get(gateway.get("id"));
            if (level != null) {
                JSONObject view = copy(gateway, LOGIN_KEYS);
                view.put("level", level);
                view.put("cached", cached(gateway));
                view.put("users", gatewayUsers(gateway.get("id")));
                list.add(view);
            }
        }
        JSONObject data = new JSONObject();
        data.put("gateways", list);
        send(conn, reply("login", "ok", null, data));
    }

    private void gatewayInfo(WebSocket conn, JSONObject request) {
        String gatewayId = String.valueOf(request.get("gatewayId"));
        JSONObject gateway = findGateway(conn, gatewayId);
        if (gateway == null) {
            send(conn, reply("gatewayInfo", "error", gatewayId, "Unknown gateway."));
            return;
        }
        JSONObject message = reply("gatewayInfo", "ok", gatewayId, copy(gateway, INFO_KEYS));
        message.put("cached", cached(gateway));
        send(conn, message);
    }

    private void getDevices(WebSocket conn, JSONObject request) {
        String gatewayId = String.valueOf(request.get("gatewayId"));
        JSONObject gateway = findGateway(conn, gatewayId);
        if (gateway == null) {
            send(conn, reply("getDevices", "error", gatewayId, "Unknown gateway."));
            return;
        }
        send(conn, reply("deviceList", "ok", gatewayId, gateway.get("devices")));
    }

    private void pair(WebSocket conn, JSONObject request) {
        String gatewayId = String.valueOf(request.get("gatewayId"));
        JSONObject gateway = findGateway(conn, gatewayId);
        if (gateway == null || "offline".equals(gateway.get("gerver"))) {
            send(conn, reply("pair", "error", gatewayId, gateway == null ? "Unknown gateway." : "The gateway is offline."));
            return;
        }
        gateway.put("status", "pairing");
        send(conn, reply("pair", "ok", gatewayId, "pairing"));
        gatewayInfo(conn, request);
        JSONArray joining = (JSONArray) gateway.get("joining");
        JSONObject device = joining == null || joining.isEmpty() ? null : (JSONObject) joining.remove(0);
        int steps = device == null ? 0 : 4;
        for (int step = 1; step <= steps + 1; step++) {
            boolean end = step > steps;
            int percent = end ? 0 : step * 100 / steps;
            pairingSteps.schedule(() -> {
                synchronized (this) {
                    if (end) {
                        gateway.put("status", "ready");
                        gatewayInfo(conn, request);
                    } else {
                        joinStep(conn, gateway, device, percent);
                    }
                }
            }, step * PAIRING_STEP_MS, TimeUnit.MILLISECONDS);
        }
    }

    // One step of a device joining: its pairing history entry and a newDeviceJoining message; at
    // 100 % the device joins the gateway's devices. ts is in microseconds, as the app reads it.
    private void joinStep(WebSocket conn, JSONObject gateway, JSONObject device, int percent) {
        JSONObject entry = new JSONObject();
        entry.put("id", device.get("id"));
        entry.put("appId", ((JSONObject) ((JSONArray) device.get("endpoints")).get(0)).get("appID"));
        entry.put("pairState", String.valueOf(percent));
        entry.put("ts", String.valueOf(System.currentTimeMillis() * 1000));
        JSONArray history = (JSONArray) gateway.computeIfAbsent("pairingHistory", key -> new JSONArray());
        history.removeIf(old -> device.get("id").equals(((JSONObject) old).get("id")));
        history.add(entry);
        JSONObject message = reply("newDeviceJoining", "ok", (String) gateway.get("id"), null);
        message.putAll(entry);
        send(conn, message);
        if (percent == 100) {
            ((JSONArray) gateway.get("devices")).add(device);
            send(conn, reply("device", "ok", (String) gateway.get("id"), device));
        }
    }

    private void getPairingHistory(WebSocket conn, JSONObject request) {
        String gatewayId = String.valueOf(request.get("gatewayId"));
        JSONObject gateway = findGateway(conn, gatewayId);
        if (gateway == null) {
            send(conn, reply("pairingHistory", "error", gatewayId, "Unknown gateway."));
            return;
        }
        send(conn, reply("pairingHistory", "ok", gatewayId, gateway.getOrDefault("pairingHistory", new JSONArray())));
    }

    private void forgotPassword(WebSocket conn, JSONObject request) {
        JSONObject user = findUser(request.get("username"));
        if (user == null) {
            send(conn, reply("forgotPassword", "error", null, "Unknown user."));
        } else {
            send(conn, reply("forgotPassword", "ok", null, "Password reset instructions sent to " + user.get("username") + "."));
        }
    }

    private boolean loggedIn(WebSocket conn, String action) {
        if (conn.getAttachment() == null) {
            send(conn, reply(action, "error", null, "Not authorized."));
            return false;
        }
        return true;
    }

    private JSONObject findUser(Object username) {
        for (Object o : users) {
            JSONObject user = (JSONObject) o;
            if (username != null && username.toString().equalsIgnoreCase((String) user.get("username"))) {
                return user;
            }
        }
        return null;
    }

    // The gateway with this id, if the connection's user has access to it.
    private JSONObject findGateway(WebSocket conn, String gatewayId) {
        JSONObject user = conn.getAttachment();
        if (!((JSONObject) user.get("gateways")).containsKey(gatewayId)) {
            return null;
        }
        for (Object o : gateways) {
            if (gatewayId.equals(((JSONObject) o).get("id"))) {
                return (JSONObject) o;
            }
        }
        return null;
    }

    private JSONArray gatewayUsers(Object gatewayId) {
        JSONArray list = new JSONArray();
        for (Object o : users) {
            JSONObject user = (JSONObject) o;
            Object level = ((JSONObject) user.get("gateways")).get(gatewayId);
            if (level != null) {
                JSONObject entry = copy(user, new String[]{"username", "name", "gender", "created"});
                entry.put("level", level);
                list.add(entry);
            }
        }
        return list;
    }

    // "yes" for a gateway the service only knows from its cache: the app then restricts it.
    private static Object cached(JSONObject gateway) {
        return gateway.getOrDefault("cached", "no");
    }

    private static JSONObject copy(JSONObject source, String[] keys) {
        JSONObject result = new JSONObject();
        for (String key : keys) {
            if (source.containsKey(key)) {
                result.put(key, source.get(key));
            }
        }
        return result;
    }

    private static JSONObject reply(String info, String status, String gatewayId, Object data) {
        JSONObject message = new JSONObject();
        message.put("info", info);
        message.put("status", status);
        if (gatewayId != null) {
            message.put("gatewayId", gatewayId);
        }
        message.put("data", data);
        return message;
    }

    private static void send(WebSocket conn, JSONObject message) {
        if (conn.isOpen()) {
            conn.send(message.toJSONString());
        }
    }

    static String md5(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            return String.format("%032x", new BigInteger(1, digest));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private class Server extends WebSocketServer {
        final CountDownLatch started = new CountDownLatch(1);
        volatile Exception failure;

        Server() {
            super(new InetSocketAddress("127.0.0.1", 0),
                    List.of(new Draft_6455(Collections.emptyList(), List.of(new Protocol("superchat")))));
            setReuseAddr(true);
        }

        @Override
        public void onStart() {
            started.countDown();
        }

        @Override
        public void onOpen(WebSocket conn, ClientHandshake handshake) {
        }

        @Override
        public void onClose(WebSocket conn, int code, String reason, boolean remote) {
        }

        @Override
        public void onMessage(WebSocket conn, String message) {
            Object request;
            try {
                request = new JSONParser().parse(message);
            } catch (Exception e) {
                System.err.println("StandInServer: unreadable message " + message);
                return;
            }
            if (request instanceof JSONObject) {
                handle(conn, (JSONObject) request);
            }
        }

        @Override
        public void onError(WebSocket conn, Exception ex) {
            if (conn == null) {
                // the server itself failed, e.g. while binding
                failure = ex;
                started.countDown();
            } else {
                ex.printStackTrace();
            }
        }
    }
}
