// Stand-in for the chat server that CloudClient talks to, which can't be had here: a small in-memory
// server of the REST API under /wp-json/chat/v1, written from CloudClient's calls alone. It keeps
// profiles, messages, uploaded files and calls in memory and loses them when it stops.
// Run: mvn test-compile, then mvn exec:java -Dexec.classpathScope=test -Dexec.mainClass=chatserver.ChatServer -Dexec.args=8080
package chatserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

public final class ChatServer {
    static final String BASE = "/wp-json/chat/v1";
    static final long RING_MILLIS = 45000;
    static final String[] CONTACT_FIELDS = { "display_name", "phone", "email", "identity", "about", "profile_privacy",
        "profile_photo_url", "status_type", "status_text", "status_url", "status_name", "status_at", "last_seen" };

    private final HttpServer server;
    private final Map<String, JSONObject> profiles = new HashMap<>();
    private final Map<String, JSONObject> messages = new LinkedHashMap<>();
    private final Map<String, Set<String>> delivered = new HashMap<>();
    private final Map<String, byte[]> files = new HashMap<>();
    private final Map<String, String> fileTypes = new HashMap<>();
    private final Map<String, JSONObject> calls = new LinkedHashMap<>();
    private JSONObject release = new JSONObject();

    static final class Failure extends Exception {
        final int status;

        Failure(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    public ChatServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext(BASE + "/", this::handle);
        server.start();
    }

    public static void main(String[] args) throws Exception {
        ChatServer server = new ChatServer(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("Chat server stand-in at " + server.url());
        Thread.currentThread().join();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + BASE;
    }

    public void stop() {
        server.stop(0);
    }

    /** The release that /native/app-update answers. */
    public synchronized void setRelease(int versionCode, String versionName, String url) throws Exception {
        release = new JSONObject().put("version_code", versionCode).put("version_name", versionName).put("url", url);
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().substring(BASE.length());
        String type = "application/json";
        int status = 200;
        byte[] body;
        try {
            if (exchange.getRequestMethod().equals("GET") && path.startsWith("/native/files/")) {
                String id = path.substring("/native/files/".length());
                body = files.get(id);
                if (body == null) throw new Failure(404, "No such file");
                type = fileTypes.get(id);
            } else {
                byte[] sent = exchange.getRequestBody().readAllBytes();
                JSONObject in = sent.length == 0 ? new JSONObject() : new JSONObject(new String(sent, StandardCharsets.UTF_8));
                body = route(path, in, exchange).toString().getBytes(StandardCharsets.UTF_8);
            }
        } catch (Exception exception) {
            status = exception instanceof Failure ? ((Failure) exception).status : 400;
            body = ("{\"error\": " + JSONObject.quote(String.valueOf(exception.getMessage())) + "}").getBytes(StandardCharsets.UTF_8);
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream output = exchange.getResponseBody()) {
            output.write(body);
        }
    }

    private JSONObject route(String path, JSONObject in, HttpExchange exchange) throws Exception {
        if (path.equals("/native/register")) return register(in);
        if (path.equals("/native/app-update")) return release;
        JSONObject me = authorise(exchange);
        switch (path) {
            case "/native/sync": return sync(me, in);
            case "/native/bootstrap": return bootstrap(me);
            case "/native/resolve": return resolve(in);
            case "/native/upload": return upload(in);
            case "/native/profile-delete": return deleteProfile(me, in);
            case "/native/calls/start": return startCall(me, in);
            case "/native/calls/poll": return pollCalls(me);
            case "/native/calls/respond": return respondCall(me, in);
            case "/native/calls/candidate": return addCandidate(me, in);
            default: throw new Failure(404, "No route " + path);
        }
    }

    private JSONObject authorise(HttpExchange exchange) throws Exception {
        JSONObject profile = profiles.get(exchange.getRequestHeaders().getFirst("X-ATNVC-Device"));
        String token = exchange.getRequestHeaders().getFirst("X-ATNVC-Token");
        if (profile == null || !profile.getString("token").equals(token)) throw new Failure(401, "Unknown device or token");
        profile.put("last_seen", String.valueOf(System.currentTimeMillis()));
        return profile;
    }

    private JSONObject register(JSONObject in) throws Exception {
        String phone = digits(in.optString("phone"));
        String email = email(in.optString("email"));
        if (phone.isEmpty() && email.isEmpty()) throw new Failure(400, "A phone or an email is needed");
        JSONObject profile = new JSONObject(in.toString());
        profile.put("identity", phone.isEmpty() ? "email:" + email : "phone:" + phone);
        profile.put("token", UUID.randomUUID().toString());
        profiles.put(in.optString("device_uuid"), profile);
        return new JSONObject().put("token", profile.get("token")).put("identity", profile.get("identity"))
            .put("device_uuid", in.optString("device_uuid"));
    }

    private JSONObject sync(JSONObject me, JSONObject in) throws Exception {
        String device = me.optString("device_uuid");
        Set<String> had = delivered.computeIfAbsent(device, key -> new HashSet<>());
        JSONArray sent = in.optJSONArray("messages");
        for (int i = 0; sent != null && i < sent.length(); i++) {
            JSONObject message = sent.getJSONObject(i);
            messages.putIfAbsent(message.optString("uuid"), message);
            had.add(message.optString("uuid"));
        }
        String read = in.optString("read_conversation_uuid");
        JSONArray incoming = new JSONArray();
        for (JSONObject message : messages.values()) {
            if (device.equals(message.optString("device_uuid")) || !isFor(message, me)) continue;
            if (in.optBoolean("read_receipts_enabled") && read.equals(message.optString("conversation_uuid"))) {
                message.put("status", "read");
            }
            if (had.add(message.optString("uuid"))) incoming.put(message);
        }
        return new JSONObject().put("messages", incoming);
    }

    private JSONObject bootstrap(JSONObject me) throws Exception {
        String device = me.optString("device_uuid");
        Set<String> had = delivered.computeIfAbsent(device, key -> new HashSet<>());
        JSONArray all = new JSONArray();
        for (JSONObject message : messages.values()) {
            if (device.equals(message.optString("device_uuid")) || isFor(message, me)) {
                all.put(message);
                had.add(message.optString("uuid"));
            }
        }
        return new JSONObject().put("profile", me).put("messages", all);
    }

    private JSONObject resolve(JSONObject in) throws Exception {
        JSONArray found = new JSONArray();
        JSONArray sent = in.optJSONArray("contacts");
        for (int i = 0; sent != null && i < sent.length(); i++) {
            JSONObject entry = sent.getJSONObject(i);
            String phone = digits(entry.optString("phone"));
            String email = email(entry.optString("email"));
            for (JSONObject profile : profiles.values()) {
                boolean samePhone = !phone.isEmpty() && phone.equals(digits(profile.optString("phone")));
                boolean sameEmail = !email.isEmpty() && email.equals(email(profile.optString("email")));
                if (!samePhone && !sameEmail) continue;
                JSONObject contact = new JSONObject().put("source_name", entry.optString("name")).put("source", "server");
                for (String field : CONTACT_FIELDS) contact.put(field, profile.opt(field));
                found.put(contact);
                break;
            }
        }
        return new JSONObject().put("contacts", found);
    }

    private JSONObject upload(JSONObject in) throws Exception {
        byte[] bytes;
        try {
            bytes = Base64.getDecoder().decode(in.optString("content_base64").replaceAll("\\s", ""));
        } catch (IllegalArgumentException exception) {
            throw new Failure(400, "content_base64 is not base64");
        }
        if (bytes.length == 0) throw new Failure(400, "content_base64 is missing");
        String id = UUID.randomUUID().toString();
        String mimeType = in.optString("mime_type", "application/octet-stream");
        files.put(id, bytes);
        fileTypes.put(id, mimeType);
        return new JSONObject().put("url", url() + "/native/files/" + id).put("file_name", in.optString("file_name"))
            .put("mime_type", mimeType).put("size", bytes.length);
    }

    private JSONObject deleteProfile(JSONObject me, JSONObject in) throws Exception {
        if (!"delete-profile".equals(in.optString("confirm"))) throw new Failure(400, "confirm must be delete-profile");
        profiles.remove(me.optString("device_uuid"));
        return new JSONObject().put("deleted", true);
    }

    private JSONObject startCall(JSONObject me, JSONObject in) throws Exception {
        String callee = in.optString("target_identity");
        if (profileOf(callee) == null) throw new Failure(404, "No registered user " + callee);
        long now = System.currentTimeMillis();
        JSONObject call = new JSONObject()
            .put("call_uuid", UUID.randomUUID().toString())
            .put("call_type", in.optString("call_type", "voice"))
            .put("status", "ringing")
            .put("caller_identity", me.getString("identity"))
            .put("callee_identity", callee)
            .put("offer_sdp", in.optString("offer_sdp"))
            .put("answer_sdp", "")
            .put("created_at", now)
            .put("updated_at", now)
            .put("expires_at", now + RING_MILLIS)
            .put("ended_at", 0)
            .put("reason", "")
            .put("caller_candidates", new JSONArray())
            .put("callee_candidates", new JSONArray());
        calls.put(call.getString("call_uuid"), call);
        return new JSONObject().put("call", view(call, me));
    }

    private JSONObject pollCalls(JSONObject me) throws Exception {
        JSONArray mine = new JSONArray();
        for (JSONObject call : calls.values()) {
            if (call.getLong("ended_at") != 0 || side(call, me) == null) continue;
            if (call.getString("status").equals("ringing") && System.currentTimeMillis() > call.getLong("expires_at")) {
                call.put("status", "missed");
            }
            mine.put(view(call, me));
        }
        return new JSONObject().put("calls", mine);
    }

    private JSONObject respondCall(JSONObject me, JSONObject in) throws Exception {
        JSONObject call = callOf(me, in);
        String action = in.optString("action");
        long now = System.currentTimeMillis();
        if (action.equals("accept") && "callee".equals(side(call, me))) {
            call.put("status", "active").put("answer_sdp", in.optString("answer_sdp"));
        } else if (action.equals("decline")) {
            call.put("status", "declined");
        } else if (action.equals("end")) {
            call.put("status", "ended").put("ended_at", now).put("reason", "ended by " + side(call, me));
        } else {
            throw new Failure(400, "Action not allowed: " + action);
        }
        call.put("updated_at", now);
        return new JSONObject().put("call", view(call, me));
    }

    private JSONObject addCandidate(JSONObject me, JSONObject in) throws Exception {
        JSONObject call = callOf(me, in);
        call.getJSONArray(side(call, me) + "_candidates").put(in.optJSONObject("candidate"));
        call.put("updated_at", System.currentTimeMillis());
        return new JSONObject().put("call", view(call, me));
    }

    private JSONObject callOf(JSONObject me, JSONObject in) throws Exception {
        JSONObject call = calls.get(in.optString("call_uuid"));
        if (call == null || side(call, me) == null) throw new Failure(404, "No such call");
        return call;
    }

    /** "caller" or "callee" for the profile's side of the call, null when it takes no part. */
    private static String side(JSONObject call, JSONObject me) {
        String identity = me.optString("identity");
        if (identity.equals(call.optString("caller_identity"))) return "caller";
        return identity.equals(call.optString("callee_identity")) ? "callee" : null;
    }

    /** The call as one side sees it: its role, the other side as peer, and whose candidates are whose. */
    private JSONObject view(JSONObject call, JSONObject me) throws Exception {
        String role = side(call, me);
        String peer = role.equals("caller") ? "callee" : "caller";
        JSONObject peerProfile = profileOf(call.getString(peer + "_identity"));
        return new JSONObject(call.toString())
            .put("role", role)
            .put("peer_identity", call.getString(peer + "_identity"))
            .put("peer_name", peerProfile == null ? "" : peerProfile.optString("display_name"))
            .put("local_candidates", call.getJSONArray(role + "_candidates"))
            .put("remote_candidates", call.getJSONArray(peer + "_candidates"));
    }

    private JSONObject profileOf(String identity) {
        for (JSONObject profile : profiles.values()) {
            if (profile.optString("identity").equals(identity)) return profile;
        }
        return null;
    }

    private static boolean isFor(JSONObject message, JSONObject me) {
        String target = message.optString("target_identity");
        return target.isEmpty() || target.equals(me.optString("identity"));
    }

    private static String email(String value) {
        return value.trim().toLowerCase(Locale.ROOT);
    }

    private static String digits(String value) {
        return value.replaceAll("\\D", "");
    }
}
