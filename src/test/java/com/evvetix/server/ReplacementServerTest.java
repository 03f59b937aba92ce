package com.evvetix.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import io.socket.client.IO;
import io.socket.client.Socket;

/** Smoke test of the replacement server over HTTP and Socket.IO, without the app. */
public class ReplacementServerTest {
    private final HttpClient client = HttpClient.newHttpClient();
    private ReplacementServer server;
    private Socket socket;

    @Before
    public void setUp() throws Exception {
        server = ReplacementServer.start();
    }

    @After
    public void tearDown() {
        if (socket != null) {
            socket.disconnect();
        }
        server.stop();
    }

    @Test
    public void registerLoginAndRideATrip() throws Exception {
        JsonObject otp = post("send_otp", "{\"phone\":\"5550123456\",\"country_phone_code\":\"+1\"}");
        assertEquals(otp.get("otp").getAsString(), server.store().lastOtp("5550123456"));

        String boundary = "b0undary";
        StringBuilder form = new StringBuilder();
        String[][] parts = {{"first_name", "Ann"}, {"last_name", "Lee"}, {"email", "ann@example.com"},
                {"phone", "5550123456 "}, {"country_phone_code", "+1"}, {"country", "US"}, {"password", "secret99"},
                {"login_by", "manual"}, {"social_unique_id", ""}, {"device_type", "android"}, {"device_token", "dev-1"}};
        for (String[] part : parts) {
            form.append("--").append(boundary).append("\r\nContent-Disposition: form-data; name=\"").append(part[0])
                    .append("\"\r\nContent-Type: text/plain; charset=utf-8\r\n\r\n").append(part[1]).append("\r\n");
        }
        form.append("--").append(boundary).append("--\r\n");
        JsonObject registered = send(HttpRequest.newBuilder(URI.create(server.baseUrl() + "register"))
                .header("Content-Type", "multipart/form-data; boundary=" + boundary)
                .POST(HttpRequest.BodyPublishers.ofString(form.toString())).build(), 200);
        assertTrue(registered.get("success").getAsBoolean());
        assertEquals("5550123456", registered.get("phone").getAsString());

        JsonObject wrong = post("login", "{\"email\":\"5550123456\",\"password\":\"nope123\",\"country_phone_code\":\"+1\"}");
        assertEquals(104, wrong.get("error_code").getAsInt());
        JsonObject login = post("login", "{\"email\":\"5550123456\",\"password\":\"secret99\",\"country_phone_code\":\"+1\",\"device_token\":\"dev-1\"}");
        String auth = "\"user_id\":\"" + login.get("user_id").getAsString() + "\",\"token\":\"" + login.get("token").getAsString() + "\"";
        send(request("get_cards", "{\"user_id\":\"" + login.get("user_id").getAsString() + "\",\"token\":\"old\"}"), 401);

        JsonObject created = post("create_trip", "{" + auth + ",\"latitude\":37.7793,\"longitude\":-122.4193,"
                + "\"source_address\":\"City Hall\",\"d_latitude\":37.7955,\"d_longitude\":-122.3937,"
                + "\"destination_address\":\"Ferry Building\",\"payment_type\":1}");
        String tripId = created.get("trip_id").getAsString();

        BlockingQueue<JSONObject> events = new LinkedBlockingQueue<>();
        BlockingQueue<Boolean> connected = new LinkedBlockingQueue<>();
        socket = IO.socket(server.socketUrl());
        socket.on(Socket.EVENT_CONNECT, args -> connected.add(true));
        socket.on("'" + tripId + "'", args -> events.add((JSONObject) args[0]));
        socket.connect();
        assertNotNull("socket connected", connected.poll(10, TimeUnit.SECONDS));

        server.acceptTrip(tripId);
        JSONObject update = events.poll(10, TimeUnit.SECONDS);
        assertNotNull("socket event after accept", update);
        assertTrue(update.getBoolean("is_trip_updated"));
        JsonObject status = post("get_trip_status", "{" + auth + "}").getAsJsonObject("trip");
        assertEquals(1, status.get("trip_status").getAsInt());
        assertEquals("p1", status.get("provider_id").getAsString());

        server.setStatus(tripId, 2);
        server.setStatus(tripId, 4);
        server.setStatus(tripId, 6);
        server.pushLocation(tripId, 37.7800, -122.4100, 45);
        server.pushLocation(tripId, 37.7900, -122.4000, 45);
        JSONObject location;
        do { // status updates may still be on their way
            location = events.poll(10, TimeUnit.SECONDS);
            assertNotNull("location event", location);
        } while (location.getBoolean("is_trip_updated"));
        assertEquals(37.78, location.getJSONArray("location").getDouble(0), 1e-9);

        server.completeTrip(tripId);
        JsonObject ended = post("get_trip_status", "{" + auth + "}").getAsJsonObject("trip");
        assertEquals(9, ended.get("trip_status").getAsInt());
        assertEquals(1, ended.get("is_trip_ended").getAsInt());
        assertEquals(1, ended.get("tip_status").getAsInt());
        assertTrue(ended.get("total_fare").getAsDouble() >= server.store().settings.minFare);
        List<String> codes = new ArrayList<>();
        for (Store.Push push : server.store().pushesOf(login.get("user_id").getAsString())) {
            assertEquals("dev-1", push.deviceToken);
            codes.add(JsonParser.parseString(push.customData).getAsJsonObject().get("status").getAsString());
        }
        assertEquals(List.of("203", "200", "204", "206", "209"), codes);

        assertTrue(post("give_rating", "{" + auth + ",\"trip_id\":\"" + tripId + "\",\"rating\":4.5,\"review\":\"\"}")
                .get("success").getAsBoolean());
        assertEquals(109, post("get_trip_status", "{" + auth + "}").get("error_code").getAsInt());
    }

    private JsonObject post(String path, String json) throws Exception {
        return send(request(path, json), 200);
    }

    private HttpRequest request(String path, String json) {
        return HttpRequest.newBuilder(URI.create(server.baseUrl() + path)).header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(json, StandardCharsets.UTF_8)).build();
    }

    private JsonObject send(HttpRequest request, int expectedStatus) throws Exception {
        HttpResponse<String> response = client.send(request, HttpResponse.BodyHandlers.ofString());
        assertEquals(response.body(), expectedStatus, response.statusCode());
        return JsonParser.parseString(response.body()).getAsJsonObject();
    }
}
