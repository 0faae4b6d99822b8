/*
 * Every request goes through the one synchronized handle, so the token set, the device, queue and
 * report maps and the request log share the instance lock with queue, device, reports and log, and
 * the last two return copies of their lists. A GET on a device's queue returns all its actions and
 * empties the queue, so each queued action is delivered once. queue numbers operations 1, 2, 3 and
 * so on from a counter and marks an action PENDING unless it already has a state. A
 * pre-registration keeps an already known device's record and answers GOOGLE when either the sent
 * record or the stored one has a non-empty googleId, while any other device PUT replaces the
 * record. Unparseable JSON bodies give 400, every request is logged with its final status before
 * the reply, and an empty answer is sent with no body.
 */
package com.velnenor.mx.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the app's backend server, a server that commands other machines and so is not
 * rebuilt: it keeps devices, queued actions and reports in memory and answers the calls the app
 * makes, on 127.0.0.1 and a free port.
 *
 * POST /oauthv2/accesstoken (Basic client credentials, grant_type=client_credentials) issues a
 * token; every /myxperia call needs an issued Bearer token, else 401.
 * PUT /myxperia/cc/devices/{id} keeps the device; a pre-registration is answered with its
 * accountCreationType. GET /myxperia/mxservice/{id} hands out the actions queued for the device.
 * PUT /myxperia/mxservice/{id}/{type}/{operationId} keeps a report. POST /myxperia/mxservice/{id}
 * queues an action for the device, as an operator does.
 *
 * Alone: java -cp target/test-classes:$(android-all jar) com.velnenor.mx.stub.MxServer [port]
 */
public class MxServer {

    private static final String PREFIX = "/myxperia";

    private final HttpServer mServer;
    private final Set<String> mTokens = new HashSet<String>();
    private final Map<String, JSONObject> mDevices = new HashMap<String, JSONObject>();
    private final Map<String, List<JSONObject>> mQueued = new HashMap<String, List<JSONObject>>();
    private final Map<String, List<JSONObject>> mReports = new HashMap<String, List<JSONObject>>();
    private final List<String> mLog = new ArrayList<String>();
    private final AtomicLong mOperations = new AtomicLong();

    private MxServer(int port) throws IOException {
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        mServer.createContext("/", this::handle);
    }

    public static MxServer start() throws IOException {
        return start(0);
    }

    public static MxServer start(int port) throws IOException {
        MxServer server = new MxServer(port);
        server.mServer.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        MxServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("Server stand-in at " + server.url());
    }

    public String url() {
        return "http://127.0.0.1:" + mServer.getAddress().getPort();
    }

    public void stop() {
        mServer.stop(0);
    }

    /** Queues an action (its JSON) for a device, as an operator does; returns its operationId. */
    public synchronized String queue(String deviceId, JSONObject action) throws JSONException {
        String operationId = Long.toString(mOperations.incrementAndGet());
        action.put("operationId", operationId).put("deviceId", deviceId);
        if (!action.has("state")) {
            action.put("state", "PENDING");
        }
        queued(deviceId).add(action);
        return operationId;
    }

    public synchronized JSONObject device(String deviceId) {
        return mDevices.get(deviceId);
    }

    public synchronized List<JSONObject> reports(String deviceId) {
        return new ArrayList<JSONObject>(list(mReports, deviceId));
    }

    /** "METHOD path?query status" of every request, in order. */
    public synchronized List<String> log() {
        return new ArrayList<String>(mLog);
    }

    private List<JSONObject> queued(String deviceId) {
        return list(mQueued, deviceId);
    }

    private static List<JSONObject> list(Map<String, List<JSONObject>> map, String key) {
        List<JSONObject> l = map.get(key);
        if (l == null) {
            l = new ArrayList<JSONObject>();
            map.put(key, l);
        }
        return l;
    }

    private synchronized void handle(HttpExchange ex) throws IOException {
        String method = ex.getRequestMethod();
        String path = ex.getRequestURI().getPath();
        String body = read(ex.getRequestBody());
        int status;
        String answer = "";
        try {
            if (path.equals("/oauthv2/accesstoken") && method.equals("POST")) {
                if (!validClient(ex.getRequestHeaders().getFirst("Authorization"))) {
                    status = 401;
                } else if (!body.contains("grant_type=client_credentials")) {
                    status = 400;
                } else {
                    String token = UUID.randomUUID().toString();
                    mTokens.add(token);
                    status = 200;
                    answer = new JSONObject().put("access_token", token).toString();
                }
            } else if (!path.startsWith(PREFIX + "/")) {
                status = 404;
            } else if (!mTokens.contains(bearer(ex.getRequestHeaders().getFirst("Authorization")))) {
                status = 401;
            } else {
                String[] parts = path.substring(PREFIX.length() + 1).split("/");
                status = 200;
                if (parts.length == 3 && parts[0].equals("cc") && parts[1].equals("devices")
                        && method.equals("PUT")) {
                    answer = putDevice(parts[2], new JSONObject(body));
                } else if (parts.length == 2 && parts[0].equals("mxservice") && method.equals("GET")) {
                    JSONArray actions = new JSONArray();
                    for (JSONObject a : queued(parts[1])) {
                        actions.put(a);
                    }
                    queued(parts[1]).clear();
                    answer = actions.toString();
                } else if (parts.length == 2 && parts[0].equals("mxservice") && method.equals("POST")) {
                    answer = new JSONObject().put("operationId", queue(parts[1], new JSONObject(body)))
                            .toString();
                } else if (parts.length == 4 && parts[0].equals("mxservice") && method.equals("PUT")) {
                    JSONObject report = new JSONObject(body);
                    report.put("type", parts[2]).put("operationId", parts[3]);
                    list(mReports, parts[1]).add(report);
                } else {
                    status = 404;
                }
            }
        } catch (JSONException e) {
            status = 400;
            answer = "";
        }
        mLog.add(method + " " + ex.getRequestURI() + " " + status);
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().add("Content-Type", "application/json");
        ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) {
            try (OutputStream os = ex.getResponseBody()) {
                os.write(bytes);
            }
        }
        ex.close();
    }

    /** Keeps the device; a pre-registration learns how the account was made. */
    private String putDevice(String deviceId, JSONObject info) throws JSONException {
        JSONObject known = mDevices.get(deviceId);
        if ("yes".equals(info.optString("preRegister"))) {
            boolean google = info.optString("googleId").length() > 0
                    || (known != null && known.optString("googleId").length() > 0);
            if (known == null) {
                mDevices.put(deviceId, info);
            }
            return new JSONObject().put("accountCreationType", google ? "GOOGLE" : "OTHER").toString();
        }
        mDevices.put(deviceId, info);
        return "";
    }

    private static boolean validClient(String header) {
        if (header == null || !header.startsWith("Basic ")) {
            return false;
        }
        try {
            String[] pair = new String(Base64.getDecoder().decode(header.substring(6).trim()),
                    StandardCharsets.UTF_8).split(":", 2);
            return pair.length == 2 && pair[0].length() > 0 && pair[1].length() > 0;
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    private static String bearer(String header) {
        return header != null && header.startsWith("Bearer ") ? header.substring(7) : null;
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }
}
