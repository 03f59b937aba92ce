// Stands in for the app's backend, which is not part of this repository: the REST server at
// AppConfig.baseUrl (every endpoint of the app's ApiService), its Socket.IO server at AppConfig.socketUrl,
// the pushes it sends through Pushwoosh, the driver's chat messages it writes into the realtime database,
// and Google's web services at AppConfig.googleUrl (Distance Matrix, Directions, Places autocomplete and
// details). It also plays the driver and the admin through a control API (Java methods and POST
// /control/<action>). Started in-process by tests, or alone through main(). State is kept in memory.
package com.evvetix.server;

import com.corundumstudio.socketio.Configuration;
import com.corundumstudio.socketio.SocketIOServer;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSyntaxException;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

/**
 * Every HTTP request goes through serve. Uploads and the terms and privacy pages are answered
 * directly; any other request is looked up by method and path in the tables filled through route
 * and routeGet, read into one Request, and handled while holding the lock on store. The control
 * methods and the Socket.IO share_eta listener take the same lock, so no two handlers run at once.
 * Unauthorized becomes HTTP 401, ApiError becomes 200 with success false, argument or state errors
 * become code 109, and any other failure becomes 500. start must run before baseUrl, socketUrl or
 * a broadcast, since the servers exist only from there.
 */
public class ReplacementServer {
    static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

    /** A refusal: HTTP 200 with success false, error_code and the message. */
    static class ApiError extends RuntimeException {
        final int code;

        ApiError(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    /** An unknown or ended session: HTTP 401. */
    static class Unauthorized extends ApiError {
        Unauthorized() {
            super(401, "Your session has expired. Please sign in again.");
        }
    }

    /** A request: JSON body, multipart text fields or query parameters in one object; multipart files apart. */
    static class Request {
        final JsonObject body = new JsonObject();
        final Map<String, Multipart.FilePart> files = new HashMap<>();
    }

    interface Handler {
        JsonObject handle(Request request) throws IOException;
    }

    private final Store store = new Store();
    private final Billing billing = new Billing();
    private final Map<String, Handler> postRoutes = new HashMap<>();
    private final Map<String, Handler> getRoutes = new HashMap<>();
    private final Trips trips;
    private final Path uploadDir;
    private HttpServer http;
    private ExecutorService executor;
    private SocketIOServer socket;
    private int socketPort;

    private ReplacementServer() throws IOException {
        uploadDir = Files.createTempDirectory("replacement-server-uploads");
        writeSeedImages();
        new Accounts(this).register();
        trips = new Trips(this);
        trips.register();
        Google.register(this);
    }

    /** Starts the HTTP and Socket.IO servers on 127.0.0.1, each on a free port. */
    public static ReplacementServer start() throws IOException {
        ReplacementServer server = new ReplacementServer();
        server.startSocket(freePort());
        server.executor = Executors.newCachedThreadPool(runnable -> {
            Thread thread = new Thread(runnable, "replacement-server-http");
            thread.setDaemon(true);
            return thread;
        });
        server.http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.http.createContext("/", server::serve);
        server.http.setExecutor(server.executor);
        server.http.start();
        return server;
    }

    /** "http://127.0.0.1:&lt;port&gt;/", for AppConfig.baseUrl and AppConfig.googleUrl. */
    public String baseUrl() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/";
    }

    /** "http://127.0.0.1:&lt;port&gt;", for AppConfig.socketUrl. */
    public String socketUrl() {
        return "http://127.0.0.1:" + socketPort;
    }

    public void stop() {
        if (http != null) {
            http.stop(0);
            executor.shutdownNow();
        }
        if (socket != null) {
            socket.stop();
        }
    }

    public Store store() {
        return store;
    }

    public Billing billing() {
        return billing;
    }

    Trips trips() {
        return trips;
    }

    public static void main(String[] args) throws Exception {
        ReplacementServer server = start();
        System.out.println("Replacement server: " + server.baseUrl());
        System.out.println("Socket.IO server: " + server.socketUrl());
        System.out.println("Control API: POST " + server.baseUrl() + "control/<action>");
        Thread.currentThread().join();
    }

    // ---- control API: the driver and the admin ----

    /** The nearest free driver accepts the trip (status 1, push 203). */
    public void acceptTrip(String tripId) {
        synchronized (store) {
            trips.acceptTrip(tripId, null);
        }
    }

    public void acceptTrip(String tripId, String providerId) {
        synchronized (store) {
            trips.acceptTrip(tripId, providerId);
        }
    }

    /** 2 on the way (push 200), 4 arrived (push 204), 6 started (push 206); in this order. */
    public void setStatus(String tripId, int status) {
        synchronized (store) {
            trips.setStatus(tripId, status);
        }
    }

    public void pushLocation(String tripId, double lat, double lng, double bearing) {
        synchronized (store) {
            trips.pushLocation(tripId, lat, lng, bearing);
        }
    }

    /** Status 9: fare computed and charged, push 209 (and 240 when tips are on). */
    public void completeTrip(String tripId) {
        synchronized (store) {
            trips.completeTrip(tripId);
        }
    }

    /** The driver cancels before the trip started (push 214). */
    public void cancelByProvider(String tripId) {
        synchronized (store) {
            trips.cancelByProvider(tripId);
        }
    }

    /** No driver accepted the search (push 213). */
    public void expireSearch(String tripId) {
        synchronized (store) {
            trips.expireSearch(tripId);
        }
    }

    /** Status 6 only: false stops the live tracking, so the passenger may change the destination. */
    public void setRideActive(String tripId, boolean active) {
        synchronized (store) {
            trips.setRideActive(tripId, active);
        }
    }

    /** A driver chat message under /&lt;tripId&gt; of the realtime database; returns its key. */
    public String sendChat(String tripId, String text) {
        synchronized (store) {
            return trips.sendChat(tripId, text);
        }
    }

    /** The admin approves the account (push 215). */
    public void approveUser(String userId) {
        synchronized (store) {
            setApproved(userId, 1, 215, "Your account has been approved");
        }
    }

    /** The admin declines the account (push 216). */
    public void declineUser(String userId) {
        synchronized (store) {
            setApproved(userId, 0, 216, "Your account has been declined");
        }
    }

    private void setApproved(String userId, int approved, int code, String message) {
        Store.User user = store.users.get(userId);
        if (user == null) {
            throw new IllegalArgumentException("No user " + userId);
        }
        user.isApproved = approved;
        push(user, code, null, message, null);
    }

    // ---- shared services of the handlers ----

    void route(String path, Handler handler) {
        postRoutes.put(path, handler);
    }

    void routeGet(String path, Handler handler) {
        getRoutes.put(path, handler);
    }

    /** The user of the body's user_id and token, else 401. */
    Store.User auth(JsonObject body) {
        Store.User user = store.users.get(str(body, "user_id"));
        String token = str(body, "token");
        if (user == null || user.token == null || token.isEmpty() || !user.token.equals(token)) {
            throw new Unauthorized();
        }
        return user;
    }

    /** Sends a push to the user's device: push outbox, then the Pushwoosh stand-in's delivery hook. */
    void push(Store.User user, int code, String tripId, String message, String extraParam) {
        JsonObject customData = new JsonObject();
        customData.addProperty("status", String.valueOf(code));
        if (tripId != null) {
            customData.addProperty("trip_id", tripId);
        }
        if (extraParam != null) {
            customData.addProperty("extraParam", extraParam);
        }
        Store.Push push = new Store.Push();
        push.id = store.newId("n");
        push.userId = user.id;
        push.deviceToken = user.deviceToken;
        push.customData = GSON.toJson(customData);
        push.message = message;
        push.date = Store.now();
        store.pushes.add(push);
        // Unlike Pushwoosh's own service, which delivers through its remote API, delivery here is
        // a direct call into this JVM. When that hook is missing or fails, the push stays only in
        // store.pushes, where the state control action lists it.
        if (push.deviceToken != null && !push.deviceToken.isEmpty()) {
            try {
                com.pushwoosh.Pushwoosh.deliver(push.deviceToken, push.customData);
            } catch (RuntimeException | LinkageError e) {
                // Run alone, without an app in this JVM: the outbox keeps the push.
            }
        }
    }

    /** Socket.IO event '&lt;tripId&gt;' {is_trip_updated: true} to every socket. */
    void broadcastTripUpdated(String tripId) {
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("is_trip_updated", true);
        socket.getBroadcastOperations().sendEvent("'" + tripId + "'", data);
    }

    /** Socket.IO event '&lt;tripId&gt;' with the driver's location to every socket. */
    void broadcastLocation(String tripId, double lat, double lng, double bearing, double totalDistance) {
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("is_trip_updated", false);
        data.put("location", new double[]{lat, lng});
        data.put("bearing", bearing);
        data.put("total_distance", totalDistance);
        socket.getBroadcastOperations().sendEvent("'" + tripId + "'", data);
    }

    /** Stores an uploaded picture; returns its path relative to the base URL. */
    String saveUpload(Multipart.FilePart part) throws IOException {
        String name = UUID.randomUUID().toString().replace("-", "") + extension(part);
        Files.write(uploadDir.resolve(name), part.bytes);
        return "uploads/" + name;
    }

    // ---- JSON helpers ----

    static JsonObject ok(String message) {
        JsonObject out = new JsonObject();
        out.addProperty("success", true);
        out.addProperty("message", message);
        return out;
    }

    /** The value as text ("" when absent or null). */
    static String str(JsonObject body, String key) {
        JsonElement value = body.get(key);
        if (value == null || value.isJsonNull()) {
            return "";
        }
        return value.isJsonPrimitive() ? value.getAsString() : value.toString();
    }

    /** Trimmed and non-empty, else 101. */
    static String required(JsonObject body, String key) {
        String value = str(body, key).trim();
        if (value.isEmpty()) {
            throw new ApiError(101, key + " is required");
        }
        return value;
    }

    /** A number sent as a number or as text; {@code otherwise} when absent, else 101 when not a number. */
    static double num(JsonObject body, String key, double otherwise) {
        String value = str(body, key).trim();
        if (value.isEmpty()) {
            return otherwise;
        }
        try {
            return Double.parseDouble(value);
        } catch (NumberFormatException e) {
            throw new ApiError(101, key + " must be a number");
        }
    }

    static double requiredNum(JsonObject body, String key) {
        double value = num(body, key, Double.NaN);
        if (Double.isNaN(value)) {
            throw new ApiError(101, key + " is required");
        }
        return value;
    }

    static JsonArray pair(double first, double second) {
        JsonArray array = new JsonArray();
        array.add(new JsonPrimitive(first));
        array.add(new JsonPrimitive(second));
        return array;
    }

    // ---- HTTP ----

    private void serve(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().replaceFirst("^/+", "");
        String method = exchange.getRequestMethod().toUpperCase(Locale.ROOT);
        try {
            if (method.equals("GET") && path.startsWith("uploads/") && !path.contains("..")) {
                serveUpload(exchange, path.substring("uploads/".length()));
                return;
            }
            // Both pages are fixed placeholder HTML built here, answered for GET only and without
            // going through the route tables.
            if (method.equals("GET") && (path.equals("terms") || path.equals("privacy"))) {
                String html = "<html><body><h1>" + (path.equals("terms") ? "Terms and conditions" : "Privacy policy")
                        + "</h1><p>Replacement server page.</p></body></html>";
                send(exchange, 200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
                return;
            }
            Handler handler = (method.equals("GET") ? getRoutes : postRoutes).get(path);
            // A control action is routed only when no POST route has claimed the path. Like every
            // other handler, it then runs under the store lock.
            if (handler == null && method.equals("POST") && path.startsWith("control/")) {
                handler = request -> control(path.substring("control/".length()), request.body);
            }
            if (handler == null) {
                sendJson(exchange, 404, failure(404, "No such endpoint: " + method + " /" + path));
                return;
            }
            Request request = read(exchange);
            JsonObject answer;
            synchronized (store) {
                answer = handler.handle(request);
            }
            sendJson(exchange, 200, answer);
        } catch (Unauthorized e) {
            sendJson(exchange, 401, failure(e.code, e.getMessage()));
        } catch (ApiError e) {
            sendJson(exchange, 200, failure(e.code, e.getMessage()));
        } catch (IllegalStateException | IllegalArgumentException e) {
            sendJson(exchange, 200, failure(109, e.getMessage()));
        } catch (RuntimeException e) {
            e.printStackTrace();
            sendJson(exchange, 500, failure(500, String.valueOf(e)));
        } finally {
            exchange.close();
        }
    }

    private static JsonObject failure(int code, String message) {
        JsonObject out = new JsonObject();
        out.addProperty("success", false);
        out.addProperty("message", message);
        out.addProperty("error_code", code);
        out.addProperty("error_message", message);
        return out;
    }

    private Request read(HttpExchange exchange) throws IOException {
        Request request = new Request();
        String query = exchange.getRequestURI().getRawQuery();
        if (query != null) {
            for (String pair : query.split("&")) {
                int equals = pair.indexOf('=');
                String key = URLDecoder.decode(equals < 0 ? pair : pair.substring(0, equals), StandardCharsets.UTF_8);
                String value = equals < 0 ? "" : URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8);
                request.body.addProperty(key, value);
            }
        }
        byte[] bytes = readAll(exchange.getRequestBody());
        String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
        if (contentType != null && contentType.toLowerCase(Locale.ROOT).startsWith("multipart/form-data")) {
            Multipart.parse(bytes, contentType, request.body, request.files);
        } else if (bytes.length > 0) {
            try {
                JsonElement json = JsonParser.parseString(new String(bytes, StandardCharsets.UTF_8));
                if (json.isJsonObject()) {
                    for (Map.Entry<String, JsonElement> entry : json.getAsJsonObject().entrySet()) {
                        request.body.add(entry.getKey(), entry.getValue());
                    }
                }
            } catch (JsonSyntaxException e) {
                throw new ApiError(101, "The body is not JSON");
            }
        }
        return request;
    }

    private void serveUpload(HttpExchange exchange, String name) throws IOException {
        Path file = uploadDir.resolve(name);
        if (name.isEmpty() || name.contains("/") || !Files.isRegularFile(file)) {
            sendJson(exchange, 404, failure(404, "No such file"));
            return;
        }
        byte[] bytes = Files.readAllBytes(file);
        send(exchange, 200, imageType(name, bytes), bytes);
    }

    private static void sendJson(HttpExchange exchange, int status, JsonObject body) throws IOException {
        send(exchange, status, "application/json; charset=utf-8", GSON.toJson(body).getBytes(StandardCharsets.UTF_8));
    }

    static void send(HttpExchange exchange, int status, String contentType, byte[] bytes) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int read;
        while ((read = in.read(buffer)) > 0) {
            out.write(buffer, 0, read);
        }
        return out.toByteArray();
    }

    // ---- control over HTTP ----

    private JsonObject control(String action, JsonObject body) {
        String tripId = str(body, "trip_id");
        switch (action) {
            case "accept_trip":
                trips.acceptTrip(tripId, str(body, "provider_id").isEmpty() ? null : str(body, "provider_id"));
                break;
            case "set_status":
                trips.setStatus(tripId, (int) requiredNum(body, "status"));
                break;
            case "push_location":
                trips.pushLocation(tripId, requiredNum(body, "latitude"), requiredNum(body, "longitude"), num(body, "bearing", 0));
                break;
            case "complete_trip":
                trips.completeTrip(tripId);
                break;
            case "cancel_by_provider":
                trips.cancelByProvider(tripId);
                break;
            case "expire_search":
                trips.expireSearch(tripId);
                break;
            case "set_ride_active":
                trips.setRideActive(tripId, !str(body, "active").equals("false") && !str(body, "active").equals("0"));
                break;
            case "send_chat":
                JsonObject chat = ok("Message sent");
                chat.addProperty("id", trips.sendChat(tripId, required(body, "text")));
                return chat;
            case "approve_user":
                setApproved(required(body, "user_id"), 1, 215, "Your account has been approved");
                break;
            case "decline_user":
                setApproved(required(body, "user_id"), 0, 216, "Your account has been declined");
                break;
            case "last_otp":
                JsonObject otp = ok("Last OTP");
                otp.addProperty("otp", store.lastOtp(required(body, "phone")));
                return otp;
            case "state":
                JsonObject state = ok("State");
                state.add("trips", GSON.toJsonTree(store.trips.values()));
                state.add("pushes", GSON.toJsonTree(store.pushes));
                state.add("sms", GSON.toJsonTree(store.sms));
                state.add("emails", GSON.toJsonTree(store.emails));
                return state;
            default:
                throw new ApiError(101, "Unknown control action: " + action);
        }
        return ok("Done");
    }

    // ---- Socket.IO ----

    private void startSocket(int port) {
        Configuration config = new Configuration();
        config.setHostname("127.0.0.1");
        config.setPort(port);
        config.getSocketConfig().setReuseAddress(true);
        socket = new SocketIOServer(config);
        socket.addEventListener("share_eta", Map.class, (client, data, ackRequest) -> {
            JsonObject body = GSON.toJsonTree(data).getAsJsonObject();
            synchronized (store) {
                Store.User user;
                try {
                    user = auth(body);
                } catch (Unauthorized e) {
                    return;
                }
                Store.Trip trip = store.trip(str(body, "trip_id"));
                if (trip != null && trip.userId.equals(user.id)) {
                    broadcastTripUpdated(trip.id);
                }
            }
        });
        socket.start();
        socketPort = port;
    }

    private static int freePort() throws IOException {
        try (ServerSocket probe = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            return probe.getLocalPort();
        }
    }

    // ---- images ----

    private static String extension(Multipart.FilePart part) {
        String name = part.fileName == null ? "" : part.fileName.toLowerCase(Locale.ROOT);
        for (String extension : new String[]{".png", ".jpg", ".jpeg", ".gif", ".webp"}) {
            if (name.endsWith(extension)) {
                return extension;
            }
        }
        String type = imageType("", part.bytes);
        return type.equals("image/png") ? ".png" : type.equals("image/gif") ? ".gif" : type.equals("image/webp") ? ".webp" : ".jpg";
    }

    /** From the file name, else the first bytes; JPEG when neither tells. */
    private static String imageType(String name, byte[] bytes) {
        String lower = name.toLowerCase(Locale.ROOT);
        if (lower.endsWith(".png") || startsWith(bytes, new byte[]{(byte) 0x89, 'P', 'N', 'G'})) return "image/png";
        if (lower.endsWith(".gif") || startsWith(bytes, new byte[]{'G', 'I', 'F', '8'})) return "image/gif";
        if (lower.endsWith(".webp") || (bytes.length > 12 && bytes[8] == 'W' && bytes[9] == 'E' && bytes[10] == 'B' && bytes[11] == 'P')) {
            return "image/webp";
        }
        return "image/jpeg";
    }

    private static boolean startsWith(byte[] bytes, byte[] prefix) {
        if (bytes.length < prefix.length) return false;
        for (int i = 0; i < prefix.length; i++) {
            if (bytes[i] != prefix[i]) return false;
        }
        return true;
    }

    /** The seed pictures: driver photos, the car marker, the seed users' document. */
    private void writeSeedImages() throws IOException {
        int[] colours = {0x3F51B5, 0x009688, 0xE91E63};
        int i = 0;
        for (Store.Driver driver : store.drivers.values()) {
            Files.write(uploadDir.resolve(driver.photoPath.substring("uploads/".length())), png(64, 64, colours[i++ % colours.length]));
        }
        Files.write(uploadDir.resolve("vehicle.png"), png(32, 32, 0x212121));
        Files.write(uploadDir.resolve("document_seed.png"), png(120, 80, 0x9E9E9E));
    }

    /** A PNG of one colour with a darker border. */
    private static byte[] png(int width, int height, int rgb) throws IOException {
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        for (int y = 0; y < height; y++) {
            raw.write(0); // filter: none
            for (int x = 0; x < width; x++) {
                boolean border = x < 2 || y < 2 || x >= width - 2 || y >= height - 2;
                int colour = border ? (rgb >> 1) & 0x7F7F7F : rgb;
                raw.write(colour >> 16);
                raw.write(colour >> 8 & 0xFF);
                raw.write(colour & 0xFF);
            }
        }
        ByteArrayOutputStream compressed = new ByteArrayOutputStream();
        try (DeflaterOutputStream deflater = new DeflaterOutputStream(compressed)) {
            raw.writeTo(deflater);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n'});
        ByteArrayOutputStream header = new ByteArrayOutputStream();
        writeInt(header, width);
        writeInt(header, height);
        header.write(new byte[]{8, 2, 0, 0, 0}); // 8-bit RGB
        chunk(out, "IHDR", header.toByteArray());
        chunk(out, "IDAT", compressed.toByteArray());
        chunk(out, "IEND", new byte[0]);
        return out.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
        writeInt(out, data.length);
        byte[] typeBytes = type.getBytes(StandardCharsets.US_ASCII);
        out.write(typeBytes);
        out.write(data);
        CRC32 crc = new CRC32();
        crc.update(typeBytes);
        crc.update(data);
        writeInt(out, (int) crc.getValue());
    }

    private static void writeInt(ByteArrayOutputStream out, int value) {
        out.write(value >>> 24);
        out.write(value >>> 16 & 0xFF);
        out.write(value >>> 8 & 0xFF);
        out.write(value & 0xFF);
    }
}
