/*
 * Stand-in for the app's cloud service. The real service commands the customers' home gateways, so
 * it is not rebuilt: this small WebSocket server (subprotocol "superchat") only lets the app's code
 * run. Its state lives in memory, seeded from server-data.json beside this file (the demo user
 * with three gateways, their devices and smart-mode rules, one of them unreachable; two more users
 * of the first gateway; a user with no box yet; boxes waiting to be activated, by code; one user
 * each for a car box, a restricted (cached), an offline and a "roc-" branch gateway), and every
 * reply is built from that state.
 *
 * It answers: login, gatewayInfo, getDevices (with a "deviceList" message), forgotPassword,
 * checkUsername, signup (the new user can log in, with no gateway), checkGateway and
 * activateGateway (a box of the seed's "boxes" list, by its code, joins the user's gateways as
 * owner; an offline box is refused), pairWiFi (followed by a "tabletReady" push), invite,
 * disinvite, gatewayAction (function getLocalTime), updateGateway, setTimezone, setTempUnit,
 * updateUser, userInfo, getRules, saveRule (stores the rule, replacing one with the same id), the
 * device actions updateDevice (name, group membership), deleteDevice, createGroup, and the
 * commands onDevice, offDevice, dimDevice, lockDevice, unlockDevice, sendActionCmd (colour),
 * emergencyAlarmDevice, stopAlarmDevice and blinkDevice (each changes the device's state and
 * pushes the changed device in a "device" message), pair (also sent by the pairing web page's
 * bridge), getPairingHistory, and takes keepAlive without a reply. A reply to a message that
 * names a "rapp" (a web page's message) carries the same rapp. All but login, forgotPassword,
 * checkUsername and signup need a logged-in connection; invite, disinvite and the gateway
 * changes need the owner. Other actions are logged and ignored.
 *
 * Pairing plays the gateway's side: "pair" answers "pairing" (an error for an offline gateway),
 * reports the next device of the gateway's "joining" list in steps up to 100 % (newDeviceJoining
 * and the pairing history), adds it to the gateway's devices ("device") and ends pairing
 * (gatewayInfo with status "ready").
 *
 * Alerts and cameras: alertList, retireAlerts, getSnapshots (the recordings' files are served over
 * HTTP from media/ beside this file), eventLog, startStreaming (the camera's stream URL),
 * cameraMoveAbsolute and cameraMove (the camera's pan/tilt, pushed back as a "device" message);
 * sendActionCmd to the talk-back cluster (C38D) is played by the camera and not answered, and
 * stopAlarmDevice for the "Siren" type id silences all the gateway's sirens. What happens at home
 * is started with raiseAlert and logEvent, which push an "alert" or an "event" message to the
 * gateway's users; received(action) lists the requests of that action that came in.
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

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.nio.channels.SelectionKey;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;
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
    private static final long FLUSH_MS = 100;

    private static final String EMAIL = "[^@\\s]+@[^@\\s]+\\.[^@\\s]+";
    private static final String[] USER_KEYS = {"id", "username", "name", "gender", "country", "region", "city", "phone", "created"};

    /** Every request received, in order, for the tests to look at. */
    public final List<JSONObject> requests = new java.util.concurrent.CopyOnWriteArrayList<>();

    private final JSONArray users;
    private final JSONArray gateways;
    private final JSONArray boxes;
    private final Server server = new Server();
    // the id by which the app names every siren of a gateway
    private static final String SIREN_TYPE = "80C07D1D00000012";
    // the "rapp" of the request being answered
    private Object rapp;

    // runs the pairing steps and the flush of queued frames
    private final ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor(task -> {
        Thread thread = new Thread(task, "stand-in scheduler");
        thread.setDaemon(true);
        return thread;
    });
    private HttpServer media;

    private StandInServer(JSONObject data) {
        users = (JSONArray) data.get("users");
        gateways = (JSONArray) data.get("gateways");
        boxes = (JSONArray) data.get("boxes");
        for (Object gateway : gateways) {
            addLists((JSONObject) gateway);
        }
    }

    // The lists and maps the actions read, empty where the seed (or a new box) has none.
    private static void addLists(JSONObject gateway) {
        for (String list : new String[]{"devices", "rules", "alerts", "events"}) {
            gateway.putIfAbsent(list, new JSONArray());
        }
        for (String map : new String[]{"cameras", "snapshots"}) {
            gateway.putIfAbsent(map, new JSONObject());
        }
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
        standIn.media = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        standIn.media.createContext("/media/", exchange -> {
            String name = exchange.getRequestURI().getPath().substring("/media/".length());
            try (InputStream file = name.contains("/") ? null : StandInServer.class.getResourceAsStream("media/" + name);
                 OutputStream out = exchange.getResponseBody()) {
                byte[] bytes = file == null ? new byte[0] : file.readAllBytes();
                exchange.sendResponseHeaders(file == null ? 404 : 200, file == null ? -1 : bytes.length);
                out.write(bytes);
            }
        });
        standIn.media.start();
        standIn.server.start();
        if (!standIn.server.started.await(10, TimeUnit.SECONDS)) {
            throw new IllegalStateException("stand-in server did not start");
        }
        if (standIn.server.failure != null) {
            throw standIn.server.failure;
        }
        standIn.scheduler.scheduleWithFixedDelay(standIn::flush, FLUSH_MS, FLUSH_MS, TimeUnit.MILLISECONDS);
        return standIn;
    }

    public String url() {
        return "ws://127.0.0.1:" + server.getPort() + "/glient";
    }

    /**
     * Closes every connection (the app's socket sees a close) and stops listening.
     */
    public void stop() {
        server.stopping = true;
        scheduler.shutdownNow();
        media.stop(0);
        try {
            server.stop(1000);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** The requests received so far with this action, oldest first. */
    public synchronized List<JSONObject> received(String action) {
        List<JSONObject> list = new ArrayList<>();
        for (JSONObject request : requests) {
            if (action.equals(request.get("action"))) {
                list.add(request);
            }
        }
        return list;
    }

    private synchronized void handle(WebSocket conn, JSONObject request) {
        String action = String.valueOf(request.get("action"));
        requests.add(request);
        rapp = request.get("rapp");
        switch (action) {
            case "login":
                login(conn, request);
                break;
            case "forgotPassword":
                forgotPassword(conn, request);
                break;
            case "checkUsername":
                send(conn, reply("checkUsername", "ok", null, findUser(request.get("username")) == null ? "available" : "taken"));
                break;
            case "signup":
                signup(conn, request);
                break;
            case "checkGateway":
                if (loggedIn(conn, action)) {
                    send(conn, findBox(request.get("code")) == null ? reply(action, "error", null, "Unknown box code.") : reply(action, "ok", null, "Valid box code."));
                }
                break;
            case "activateGateway":
                if (loggedIn(conn, action)) {
                    activateGateway(conn, request);
                }
                break;
            case "pairWiFi":
                if (loggedIn(conn, action)) {
                    pairWiFi(conn, request);
                }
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
            case "invite":
            case "disinvite":
                if (loggedIn(conn, action)) {
                    invite(conn, request, action);
                }
                break;
            case "gatewayAction":
                if (loggedIn(conn, action)) {
                    gatewayAction(conn, request);
                }
                break;
            case "updateGateway":
            case "setTimezone":
            case "setTempUnit":
                if (loggedIn(conn, action)) {
                    updateGateway(conn, request, action);
                }
                break;
            case "updateUser":
                if (loggedIn(conn, action)) {
                    updateUser(conn, request);
                }
                break;
            case "userInfo":
                if (loggedIn(conn, action)) {
                    send(conn, reply("userInfo", "ok", null, copy(conn.getAttachment(), USER_KEYS)));
                }
                break;
            case "getRules":
                if (loggedIn(conn, action)) {
                    getRules(conn, request);
                }
                break;
            case "saveRule":
                if (loggedIn(conn, action)) {
                    saveRule(conn, request);
                }
                break;
            case "updateDevice":
            case "deleteDevice":
            case "createGroup":
            case "onDevice":
            case "offDevice":
            case "dimDevice":
            case "lockDevice":
            case "unlockDevice":
            case "sendActionCmd":
            case "emergencyAlarmDevice":
            case "stopAlarmDevice":
            case "blinkDevice":
                if (loggedIn(conn, action)) {
                    deviceAction(conn, action, request);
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
            case "alertList":
            case "eventLog":
                if (loggedIn(conn, action)) {
                    gatewayList(conn, request, action.equals("alertList") ? "alerts" : "events");
                }
                break;
            case "retireAlerts":
                if (loggedIn(conn, action)) {
                    retireAlerts(conn, request);
                }
                break;
            case "getSnapshots":
                if (loggedIn(conn, action)) {
                    getSnapshots(conn, request);
                }
                break;
            case "startStreaming":
                if (loggedIn(conn, action)) {
                    startStreaming(conn, request);
                }
                break;
            case "cameraMoveAbsolute":
            case "cameraMove":
                if (loggedIn(conn, action)) {
                    cameraMove(conn, request);
                }
                break;
            default:
                // not answered: several of the app's reply branches cast data to an object even on error
                System.err.println("StandInServer: unsupported action " + action);
        }
    }

    private void login(WebSocket conn, JSONObject request) {
        JSONObject user = findUser(request.get("username"));
        if (user == null || passwordMd5(user) == null || !passwordMd5(user).equalsIgnoreCase(String.valueOf(request.get("password")))) {
            conn.setAttachment(null);
            send(conn, reply("login", "error", null, "Invalid username or password."));
            return;
        }
        conn.setAttachment(user);
        JSONObject data = new JSONObject();
        data.put("gateways", userGateways(user));
        send(conn, reply("login", "ok", null, data));
    }

    // The user's gateways as the login and activateGateway replies list them.
    private JSONArray userGateways(JSONObject user) {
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
        return list;
    }

    // A new user with the md5 password the app sends; it has no gateway until a box is activated.
    private void signup(WebSocket conn, JSONObject request) {
        if (findUser(request.get("username")) != null) {
            send(conn, reply("signup", "error", null, "An account with this e-mail already exists."));
            return;
        }
        JSONObject user = copy(request, new String[]{"username", "name", "gender", "country", "phone", "region", "city"});
        user.put("md5password", request.get("password"));
        user.put("created", Instant.now().toString());
        user.put("gateways", new JSONObject());
        users.add(user);
        send(conn, reply("signup", "ok", null, "Account created."));
    }

    // The box with this code becomes a gateway owned by the connection's user, in the time zone
    // the app sends; the reply lists all the user's gateways.
    private void activateGateway(WebSocket conn, JSONObject request) {
        JSONObject box = findBox(request.get("code"));
        if (box == null) {
            send(conn, reply("activateGateway", "error", null, "Unknown box code."));
            return;
        }
        if ("offline".equals(box.get("status"))) {
            send(conn, reply("activateGateway", "error", null, "Offline"));
            return;
        }
        boxes.remove(box);
        JSONObject gateway = copy(box, new String[]{"id", "name", "kind", "vendor", "branch", "gagent_api"});
        gateway.put("location", "");
        gateway.put("connected", Instant.now().toString());
        gateway.put("status", "ready");
        gateway.put("mode", "home");
        gateway.put("gerver", "online");
        gateway.put("tz", request.get("tz"));
        gateway.put("tempUnit", "C");
        gateway.put("alert_contacts", new JSONArray());
        addLists(gateway);
        gateways.add(gateway);
        JSONObject user = conn.getAttachment();
        ((JSONObject) user.get("gateways")).put(gateway.get("id"), "owner");
        JSONObject data = new JSONObject();
        data.put("gateways", userGateways(user));
        send(conn, reply("activateGateway", "ok", (String) gateway.get("id"), data));
    }

    // Name, location, unit ("C"/"F") and time zone ("tz", a zone id) of a gateway the user has.
    // The reply's data is the gateway with its "id", as the app reads it; so is an error's.
    // Starts pairing a panel over the gateway's WiFi; the panel then reports itself ready.
    private void pairWiFi(WebSocket conn, JSONObject request) {
        String gatewayId = String.valueOf(request.get("gatewayId"));
        JSONObject gateway = findGateway(conn, gatewayId);
        if (gateway == null || !"ready".equals(gateway.get("status"))) {
            send(conn, reply("pairWiFi", "error", gatewayId, gateway == null ? "Unknown gateway." : "unreachable"));
            return;
        }
        send(conn, reply("pairWiFi", "ok", gatewayId, "Pairing started."));
        send(conn, reply("tabletReady", "ok", gatewayId, "Panel ready."));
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

    private void getRules(WebSocket conn, JSONObject request) {
        String gatewayId = String.valueOf(request.get("gatewayId"));
        JSONObject gateway = findGateway(conn, gatewayId);
        if (gateway == null) {
            send(conn, reply("getRules", "error", gatewayId, "Unknown gateway."));
            return;
        }
        send(conn, reply("getRules", "ok", gatewayId, gateway.get("rules")));
    }

    private void saveRule(WebSocket conn, JSONObject request) {
        String gatewayId = String.valueOf(request.get("gatewayId"));
        JSONObject gateway = findGateway(conn, gatewayId);
        if (gateway == null || !(request.get("rule") instanceof JSONObject)
                || ((JSONObject) request.get("rule")).get("id") == null) {
            send(conn, reply("saveRule", "error", gatewayId, gateway == null ? "Unknown gateway." : "Invalid rule."));
            return;
        }
        JSONObject rule = (JSONObject) request.get("rule");
        JSONArray rules = (JSONArray) gateway.get("rules");
        rules.removeIf(o -> rule.get("id").equals(((JSONObject) o).get("id")));
        rules.add(rule);
        send(conn, reply("saveRule", "ok", gatewayId, rule.get("id")));
    }

    // Device actions of the gateway named in the request. A command sets the attribute it drives
    // in the device's capabilities; every change is pushed as a "device" message.
    private void deviceAction(WebSocket conn, String action, JSONObject request) {
        String gatewayId = String.valueOf(request.get("gatewayId"));
        JSONObject gateway = findGateway(conn, gatewayId);
        if (gateway == null) {
            send(conn, reply(action, "error", gatewayId, "Unknown gateway."));
            return;
        }
        JSONArray devices = (JSONArray) gateway.get("devices");
        if (action.equals("createGroup")) {
            createGroup(conn, gatewayId, devices, request);
            return;
        }
        JSONObject target = request.get("device") instanceof JSONObject ? (JSONObject) request.get("device") : request;
        Object deviceId = target.containsKey("deviceId") ? target.get("deviceId") : target.get("id");
        if (action.equals("sendActionCmd") && "C38D".equals(request.get("clusterId"))) {
            // talk-back audio is played by the camera: nothing is kept or answered
            return;
        }
        if (action.equals("stopAlarmDevice") && SIREN_TYPE.equals(deviceId)) {
            silenceSirens(conn, gatewayId, gateway);
            return;
        }
        JSONObject device = findDevice(devices, deviceId);
        if (device == null) {
            send(conn, reply(action, "error", gatewayId, "Unknown device."));
            return;
        }
        Object endpoint = target.get("endpoint");
        switch (action) {
            case "deleteDevice":
                devices.remove(device);
                for (Object o : devices) {
                    JSONObject groupsCap = findCap((JSONObject) o, null, "0004");
                    if (groupsCap != null && groupsCap.get("groups") instanceof JSONArray && ((JSONArray) groupsCap.get("groups")).remove(deviceId)) {
                        push(conn, gatewayId, (JSONObject) o);
                    }
                }
                JSONObject deleted = reply("deleteDevice", "ok", gatewayId, "ok");
                deleted.put("deviceId", deviceId);
                send(conn, deleted);
                return;
            case "updateDevice":
                if (target.containsKey("name")) {
                    device.put("name", target.get("name"));
                }
                if (target.containsKey("groups")) {
                    attributes(device, endpoint, "0004").put("groups", target.get("groups"));
                }
                break;
            case "onDevice":
            case "offDevice":
                attributes(device, endpoint, "0006").put("state", action.equals("onDevice") ? "01" : "00");
                break;
            case "dimDevice":
                attributes(device, endpoint, "0008").put("level", String.valueOf(request.get("level")));
                break;
            case "lockDevice":
            case "unlockDevice":
                attributes(device, endpoint, "0101").put("state", action.equals("lockDevice") ? "01" : "02");
                break;
            case "emergencyAlarmDevice":
            case "stopAlarmDevice":
                attributes(device, endpoint, "0500").put("alarm1", action.equals("emergencyAlarmDevice") ? "01" : "00");
                break;
            case "sendActionCmd":
                // colour cluster, command 07 (move to colour): value "XXXX,YYYY,TTTT" in hex
                if ("0300".equals(request.get("clusterId")) && "07".equals(request.get("cmdId"))) {
                    String[] xy = String.valueOf(request.get("value")).split(",");
                    attributes(device, endpoint, "0300").put("0003", String.valueOf(Integer.parseInt(xy[0], 16)));
                    attributes(device, endpoint, "0300").put("0004", String.valueOf(Integer.parseInt(xy[1], 16)));
                }
                break;
            default:
                // blinkDevice: the device identifies itself and reports unchanged
        }
        push(conn, gatewayId, device);
    }

    // A group device holding the given children (their group lists gain its id): the reply with
    // its id and name, then the group and its children are pushed.
    private void createGroup(WebSocket conn, String gatewayId, JSONArray devices, JSONObject request) {
        String id = "G" + (1000 + devices.size());
        while (findDevice(devices, id) != null) {
            id = id + "0";
        }
        JSONObject group = new JSONObject();
        group.put("id", id);
        group.put("name", request.get("name"));
        group.put("profileId", "FFCE");
        group.put("status", "reachable");
        group.put("cached", "no");
        for (String key : new String[]{"lqi", "mac", "rssi", "genieCount"}) {
            group.put(key, key.equals("mac") ? id : "0");
        }
        group.put("attributes", new JSONObject());
        JSONArray incaps = new JSONArray();
        for (String cluster : new String[]{"0006", "0003"}) {
            JSONObject cap = new JSONObject();
            cap.put("cluster_id", cluster);
            incaps.add(cap);
        }
        ((JSONObject) incaps.get(0)).put("state", "00");
        JSONObject endpoint = new JSONObject();
        endpoint.put("endpoint", "01");
        endpoint.put("appID", "A000");
        endpoint.put("appVer", "1");
        endpoint.put("incaps", incaps);
        endpoint.put("outcaps", new JSONArray());
        JSONArray endpoints = new JSONArray();
        endpoints.add(endpoint);
        group.put("endpoints", endpoints);
        devices.add(group);

        JSONObject created = reply("createGroup", "ok", gatewayId, "ok");
        created.put("id", id);
        created.put("name", request.get("name"));
        send(conn, created);
        push(conn, gatewayId, group);
        for (Object o : (JSONArray) request.get("children")) {
            JSONObject child = (JSONObject) o;
            JSONObject device = findDevice(devices, child.get("deviceId"));
            if (device != null) {
                JSONObject groupsCap = attributes(device, child.get("endpoint"), "0004");
                if (!(groupsCap.get("groups") instanceof JSONArray)) {
                    groupsCap.put("groups", new JSONArray());
                }
                ((JSONArray) groupsCap.get("groups")).add(id);
                push(conn, gatewayId, device);
            }
        }
    }

    private void push(WebSocket conn, String gatewayId, JSONObject device) {
        JSONObject message = new JSONObject();
        message.put("info", "device");
        message.put("gatewayId", gatewayId);
        message.put("data", device);
        send(conn, message);
    }

    private static JSONObject findDevice(JSONArray devices, Object id) {
        for (Object o : devices) {
            if (((JSONObject) o).get("id").equals(id)) {
                return (JSONObject) o;
            }
        }
        return null;
    }

    // The capability (attributes) of a cluster on the given endpoint, or on any endpoint when none
    // is given; null when missing.
    private static JSONObject findCap(JSONObject device, Object endpointId, String clusterId) {
        for (Object e : (JSONArray) device.get("endpoints")) {
            JSONObject endpoint = (JSONObject) e;
            for (Object c : (JSONArray) endpoint.get("incaps")) {
                if ((endpointId == null || endpointId.equals(endpoint.get("endpoint"))) && clusterId.equals(((JSONObject) c).get("cluster_id"))) {
                    return (JSONObject) c;
                }
            }
        }
        return null;
    }

    // As findCap, but a missing capability is added to the (first) endpoint.
    private static JSONObject attributes(JSONObject device, Object endpointId, String clusterId) {
        JSONObject cap = findCap(device, endpointId, clusterId);
        if (cap == null) {
            cap = new JSONObject();
            cap.put("cluster_id", clusterId);
            for (Object e : (JSONArray) device.get("endpoints")) {
                if (endpointId == null || endpointId.equals(((JSONObject) e).get("endpoint"))) {
                    ((JSONArray) ((JSONObject) e).get("incaps")).add(cap);
                    break;
                }
            }
        }
        return cap;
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
            scheduler.schedule(() -> {
                synchronized (this) {
                    // the steps answer the pair request: they carry its rapp
                    rapp = request.get("rapp");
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
    // 100 % the device joins the gateway's devices. ts is in milliseconds.
    private void joinStep(WebSocket conn, JSONObject gateway, JSONObject device, int percent) {
        JSONObject entry = new JSONObject();
        entry.put("id", device.get("id"));
        entry.put("appId", ((JSONObject) ((JSONArray) device.get("endpoints")).get(0)).get("appID"));
        entry.put("pairState", String.valueOf(percent));
        entry.put("ts", String.valueOf(System.currentTimeMillis()));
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

    // invite adds the e-mail to the gateway's users with the given level (a new user when the
    // e-mail is unknown); disinvite takes a user other than the owner off the gateway.
    private void invite(WebSocket conn, JSONObject request, String action) {
        String gatewayId = String.valueOf(request.get("gatewayId"));
        Object username = request.get("username");
        JSONObject user = findUser(username);
        JSONObject levels = user == null ? null : (JSONObject) user.get("gateways");
        String error = null;
        if (!isOwner(conn, gatewayId)) {
            error = "Only the owner manages the users of this gateway.";
        } else if (action.equals("invite") && levels != null && levels.containsKey(gatewayId)) {
            error = username + " is already a user of this gateway.";
        } else if (action.equals("disinvite") && (levels == null || !levels.containsKey(gatewayId) || "owner".equals(levels.get(gatewayId)))) {
            error = username + " can't be removed from this gateway.";
        } else if (action.equals("disinvite")) {
            levels.remove(gatewayId);
        } else if (!String.valueOf(username).matches(EMAIL)) {
            error = "Not an e-mail address.";
        } else {
            if (user == null) {
                user = new JSONObject();
                user.put("username", username);
                user.put("gateways", new JSONObject());
                user.put("created", java.time.Instant.now().toString());
                users.add(user);
            }
            ((JSONObject) user.get("gateways")).put(gatewayId, request.get("level"));
        }
        send(conn, reply(action, error == null ? "ok" : "error", gatewayId, error == null ? action + " done for " + username + "." : error));
    }

    // The gateway's own functions; getLocalTime answers the time now in the gateway's zone.
    private void gatewayAction(WebSocket conn, JSONObject request) {
        String gatewayId = String.valueOf(request.get("gatewayId"));
        JSONObject gateway = findGateway(conn, gatewayId);
        if (gateway == null || !"getLocalTime".equals(request.get("function"))) {
            send(conn, reply("gatewayAction", "error", gatewayId, "Unknown gateway or function."));
            return;
        }
        // the gateway's clock counts whole seconds
        String time = java.time.ZonedDateTime.now(java.time.ZoneId.of(String.valueOf(gateway.getOrDefault("tz", "UTC"))))
                .truncatedTo(java.time.temporal.ChronoUnit.SECONDS).format(java.time.format.DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSSSSSZ"));
        send(conn, reply("gatewayAction", "ok", gatewayId, time));
    }

    // updateGateway takes name, location, timezone with tz, unit and alert_contacts; setTimezone
    // (timezone, tz) and setTempUnit (unit) change one setting each. Names and locations hold
    // up to 32 characters, phone numbers digits only, tz must be a zone id and unit C or F.
    private void updateGateway(WebSocket conn, JSONObject request, String action) {
        String gatewayId = String.valueOf(request.get("gatewayId"));
        JSONObject gateway = isOwner(conn, gatewayId) ? findGateway(conn, gatewayId) : null;
        String error = gateway == null ? "Only the owner changes this gateway." : null;
        for (String key : new String[]{"name", "location"}) {
            if (request.containsKey(key) && String.valueOf(request.get(key)).length() > 32) {
                error = "The " + key + " is longer than 32 characters.";
            }
        }
        JSONArray contacts = (JSONArray) request.get("alert_contacts");
        for (Object contact : contacts == null ? new JSONArray() : contacts) {
            if (!String.valueOf(((JSONObject) ((JSONObject) contact).get("phone")).get("number")).matches("[0-9]*")) {
                error = "Phone numbers hold digits only.";
            }
        }
        if (request.containsKey("tz") && !java.time.ZoneId.getAvailableZoneIds().contains(request.get("tz"))) {
            error = "Unknown time zone.";
        }
        if (request.containsKey("unit") && !"C".equals(request.get("unit")) && !"F".equals(request.get("unit"))) {
            error = "Unknown temperature unit.";
        }
        JSONObject data = new JSONObject();
        data.put("id", gatewayId);
        if (error != null) {
            data.put("error", error);
            send(conn, reply(action, "error", gatewayId, data));
            return;
        }
        for (String key : new String[]{"name", "location", "timezone", "tz", "alert_contacts"}) {
            if (request.containsKey(key)) {
                gateway.put(key, request.get(key));
            }
        }
        if (request.containsKey("unit")) {
            gateway.put("tempUnit", request.get("unit"));
        }
        JSONObject message = reply(action, "ok", gatewayId, action.equals("updateGateway") ? copy(gateway, new String[]{"id", "name", "location", "alert_contacts"}) : data);
        message.put("timezone", gateway.get("timezone"));
        message.put("unit", gateway.get("tempUnit"));
        send(conn, message);
    }

    // Changes the connection's user: username (a free e-mail address), name, country, region,
    // city, phone and password (md5).
    private void updateUser(WebSocket conn, JSONObject request) {
        JSONObject user = conn.getAttachment();
        Object username = request.get("username");
        if (username != null && (findUser(username) != null || !username.toString().matches(EMAIL))) {
            send(conn, reply("updateUser", "error", null, username + " is taken or not an e-mail address."));
            return;
        }
        for (String key : new String[]{"username", "name", "country", "region", "city", "phone", "md5password"}) {
            Object value = request.get(key.equals("md5password") ? "password" : key);
            if (value != null) {
                user.put(key, value);
            }
        }
        if (request.containsKey("password")) {
            user.remove("password");
        }
        send(conn, reply("updateUser", "ok", null, "User updated."));
    }

    private boolean isOwner(WebSocket conn, String gatewayId) {
        return "owner".equals(((JSONObject) ((JSONObject) conn.getAttachment()).get("gateways")).get(gatewayId));
    }

    // The gateway's alert or event list (key "alerts" or "events"), newest first.
    private void gatewayList(WebSocket conn, JSONObject request, String key) {
        String gatewayId = String.valueOf(request.get("gatewayId"));
        JSONObject gateway = findGateway(conn, gatewayId);
        String action = String.valueOf(request.get("action"));
        if (gateway == null) {
            send(conn, reply(action, "error", gatewayId, "Unknown gateway."));
            return;
        }
        send(conn, reply(action, "ok", gatewayId, gateway.get(key)));
    }

    private void retireAlerts(WebSocket conn, JSONObject request) {
        String gatewayId = String.valueOf(request.get("gatewayId"));
        JSONObject gateway = findGateway(conn, gatewayId);
        JSONArray alertIds = (JSONArray) request.get("alertIds");
        if (gateway == null || alertIds == null) {
            send(conn, reply("retireAlerts", "error", gatewayId, "Unknown gateway."));
            return;
        }
        for (Object o : (JSONArray) gateway.get("alerts")) {
            JSONObject alert = (JSONObject) o;
            if (alertIds.contains(alert.get("alertId"))) {
                alert.put("status", "retired");
            }
        }
        send(conn, reply("retireAlerts", "ok", gatewayId, alertIds));
    }

    // The alert's recordings; the reply's URL templates point at the media files served over HTTP.
    private void getSnapshots(WebSocket conn, JSONObject request) {
        String gatewayId = String.valueOf(request.get("gatewayId"));
        JSONObject gateway = findGateway(conn, gatewayId);
        Object alertId = request.get("alertId");
        JSONArray entries = gateway == null ? null : (JSONArray) ((JSONObject) gateway.get("snapshots")).get(alertId);
        if (entries == null) {
            send(conn, reply("getSnapshots", "error", gatewayId, "No recording for this alert."));
            return;
        }
        JSONObject message = reply("getSnapshots", "ok", gatewayId, entries);
        String mediaUrl = "http://127.0.0.1:" + media.getAddress().getPort() + "/media/";
        message.put("alertId", alertId);
        message.put("videoUrl", mediaUrl + "{VIDEO}");
        message.put("thumbnail", mediaUrl + "{THUMBNAIL}");
        send(conn, message);
    }

    private void startStreaming(WebSocket conn, JSONObject request) {
        String gatewayId = String.valueOf(request.get("gatewayId"));
        Object deviceId = request.get("deviceId");
        JSONObject camera = findCamera(conn, gatewayId, deviceId);
        JSONObject message = reply("startStreaming", camera == null ? "error" : "ok", gatewayId, camera == null ? "Unknown camera." : "streaming");
        message.put("deviceId", deviceId);
        if (camera != null) {
            message.put("sessionId", UUID.randomUUID().toString());
            message.put("url", camera.get("stream"));
        }
        send(conn, message);
    }

    // cameraMoveAbsolute sets pan and tilt; cameraMove "gohome" moves back to the camera's home.
    private void cameraMove(WebSocket conn, JSONObject request) {
        String action = String.valueOf(request.get("action"));
        String gatewayId = String.valueOf(request.get("gatewayId"));
        JSONObject camera = findCamera(conn, gatewayId, request.get("deviceId"));
        JSONObject device = camera == null ? null : findDevice((JSONArray) findGateway(conn, gatewayId).get("devices"), request.get("deviceId"));
        JSONObject position = action.equals("cameraMove") ? (camera == null ? null : (JSONObject) camera.get("home")) : request;
        JSONObject panTilt = device == null ? null : findCap(device, null, "C38B");
        if (panTilt == null || position == null || (action.equals("cameraMove") && !"gohome".equals(request.get("direction")))) {
            send(conn, reply(action, "error", gatewayId, "Camera cannot move."));
            return;
        }
        panTilt.put("pan", String.valueOf(position.get("pan")));
        panTilt.put("tilt", String.valueOf(position.get("tilt")));
        send(conn, reply(action, "ok", gatewayId, "moved"));
        pushToUsers(gatewayId, "device", device);
    }

    // Silences the gateway's sounding sirens (the alert screen names them all by the "Siren" type
    // id): its alerts no longer have a siren to turn off.
    private void silenceSirens(WebSocket conn, String gatewayId, JSONObject gateway) {
        for (Object o : (JSONArray) gateway.getOrDefault("alerts", new JSONArray())) {
            ((JSONObject) o).put("siren_set", "no");
        }
        for (Object o : (JSONArray) gateway.get("devices")) {
            JSONObject alarm = findCap((JSONObject) o, null, "0500");
            if (alarm != null && "0225".equals(alarm.get("zone_type")) && "01".equals(alarm.get("alarm1"))) {
                alarm.put("alarm1", "00");
                push(conn, gatewayId, (JSONObject) o);
            }
        }
    }

    /**
     * A sensor at home raises an alert: it heads the gateway's alert list and is pushed to the
     * gateway's users. Returns the alert's id.
     */
    public synchronized String raiseAlert(String gatewayId, String deviceId, String title) {
        JSONObject gateway = findGateway(gatewayId);
        JSONObject alert = new JSONObject();
        alert.put("alertId", "a" + UUID.randomUUID());
        alert.put("deviceId", deviceId);
        alert.put("deviceName", findDevice((JSONArray) gateway.get("devices"), deviceId).get("name"));
        alert.put("title", title);
        alert.put("notificationText", title);
        alert.put("status", "");
        alert.put("ts", String.valueOf(System.currentTimeMillis()));
        alert.put("camera_set", "no");
        alert.put("siren_set", "no");
        alert.put("smart_mode", gateway.get("mode"));
        ((JSONArray) gateway.get("alerts")).add(0, alert);
        pushToUsers(gatewayId, "alert", alert);
        return (String) alert.get("alertId");
    }

    /** A device reports a fact at home: the event heads the gateway's log and is pushed to its users. */
    public synchronized void logEvent(String gatewayId, String deviceId, String fact) {
        JSONObject gateway = findGateway(gatewayId);
        JSONObject event = new JSONObject();
        event.put("id", "e" + UUID.randomUUID());
        event.put("deviceId", deviceId);
        event.put("deviceName", findDevice((JSONArray) gateway.get("devices"), deviceId).get("name"));
        event.put("endpointId", "01");
        event.put("fact", fact);
        event.put("value", "");
        event.put("smart_mode", gateway.get("mode"));
        event.put("ts", String.valueOf(System.currentTimeMillis()));
        ((JSONArray) gateway.get("events")).add(0, event);
        pushToUsers(gatewayId, "event", event);
    }

    // Sends the message to every logged-in connection whose user has access to the gateway.
    private void pushToUsers(String gatewayId, String info, JSONObject data) {
        for (WebSocket conn : server.getConnections()) {
            JSONObject user = conn.getAttachment();
            if (user != null && ((JSONObject) user.get("gateways")).containsKey(gatewayId)) {
                send(conn, reply(info, "ok", gatewayId, data));
            }
        }
    }

    private JSONObject findCamera(WebSocket conn, String gatewayId, Object deviceId) {
        JSONObject gateway = findGateway(conn, gatewayId);
        return gateway == null ? null : (JSONObject) ((JSONObject) gateway.get("cameras")).get(deviceId);
    }

    private boolean loggedIn(WebSocket conn, String action) {
        if (conn.getAttachment() == null) {
            send(conn, reply(action, "error", null, "Not authorized."));
            return false;
        }
        return true;
    }

    public JSONObject findUser(Object username) {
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
        return findGateway(gatewayId);
    }

    private JSONObject findGateway(String gatewayId) {
        for (Object o : gateways) {
            if (gatewayId.equals(((JSONObject) o).get("id"))) {
                return (JSONObject) o;
            }
        }
        return null;
    }

    // A box of the seed's list, waiting to be activated, by its code ("ABC-123").
    private JSONObject findBox(Object code) {
        for (Object o : boxes) {
            if (String.valueOf(code).equalsIgnoreCase((String) ((JSONObject) o).get("code"))) {
                return (JSONObject) o;
            }
        }
        return null;
    }

    // The seed's passwords are plain; a signed-up or changed one is kept as its md5; an invited
    // user has none.
    private static String passwordMd5(JSONObject user) {
        return user.get("password") != null ? md5((String) user.get("password")) : (String) user.get("md5password");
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

    private void send(WebSocket conn, JSONObject message) {
        if (rapp != null) {
            message.put("rapp", rapp);
        }
        if (conn.isOpen()) {
            conn.send(message.toJSONString());
        }
    }

    /**
     * Asks again to write each connection that still holds a queued frame. Java-WebSocket's
     * selector thread, done writing, sets the connection back to read-only; a frame that another
     * thread queued just before that would otherwise wait for the next send.
     */
    private void flush() {
        for (WebSocket conn : server.getConnections()) {
            if (conn.hasBufferedData()) {
                server.onWriteDemand(conn);
            }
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
        volatile boolean stopping;

        Server() {
            super(new InetSocketAddress("127.0.0.1", 0),
                    List.of(new Draft_6455(Collections.emptyList(), List.of(new Protocol("superchat")))));
            setReuseAddr(true);
        }

        /**
         * While the server stops, a new connection is closed at once, as a stopped server refuses
         * it; taken by the closing server, it would stay open and never be answered.
         */
        @Override
        public boolean onConnect(SelectionKey key) {
            if (stopping) {
                try {
                    SocketChannel late;
                    while ((late = ((ServerSocketChannel) key.channel()).accept()) != null) {
                        late.close();
                    }
                } catch (IOException e) {
                    // the listening socket is closing too
                }
            }
            return true;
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
