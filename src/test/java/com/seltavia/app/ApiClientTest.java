package com.seltavia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;

public class ApiClientTest extends StubTestBase {
    private final List<String> paths = new ArrayList<>();

    /** Serves a path with answers given in turn; the last one repeats. */
    private AtomicInteger serve(String path, int[] statuses, String type, String body) {
        AtomicInteger calls = new AtomicInteger();
        paths.add(path);
        stub.handle(path, exchange -> {
            int call = calls.getAndIncrement();
            respond(exchange, statuses[Math.min(call, statuses.length - 1)], type, body);
        });
        return calls;
    }

    static void respond(HttpExchange exchange, int status, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    @After public void removeHandlers() { for (String path : paths) stub.unhandle(path); }

    private static ApiClient.ApiException failure(ThrowingCall call) {
        try { call.run(); } catch (ApiClient.ApiException e) { return e; } catch (Exception e) { throw new AssertionError(e); }
        fail("no ApiException");
        return null;
    }

    private interface ThrowingCall { void run() throws Exception; }

    @Test public void getIsRetriedAfter503ButPostIsNot() throws Exception {
        AtomicInteger gets = serve("/t/get", new int[]{503, 200}, "application/json", "{\"ok\":true}");
        assertTrue(ApiClient.get("/t/get", "").getBoolean("ok"));
        assertEquals(2, gets.get());

        AtomicInteger posts = serve("/t/post", new int[]{503, 200}, "application/json", "{\"error\":\"Maintenance\"}");
        assertEquals(503, failure(() -> ApiClient.post("/t/post", "", new JSONObject())).status);
        assertEquals(1, posts.get());
    }

    @Test public void retriesStopAfterTwoAndSkipOtherStatuses() {
        AtomicInteger busy = serve("/t/busy", new int[]{429}, "application/json", "{\"error\":\"Trop de requêtes\"}");
        ApiClient.ApiException error = failure(() -> ApiClient.get("/t/busy", ""));
        assertEquals("Trop de requêtes", error.getMessage());
        assertEquals(3, busy.get());

        AtomicInteger missing = serve("/t/missing", new int[]{404}, "application/json", "{}");
        assertEquals("Erreur HTTP 404", failure(() -> ApiClient.get("/t/missing", "")).getMessage());
        assertEquals(1, missing.get());
    }

    @Test public void bodiesOtherThanJsonObjects() throws Exception {
        serve("/t/html", new int[]{200}, "text/html", "<html>Maintenance</html>");
        ApiClient.ApiException html = failure(() -> ApiClient.get("/t/html", ""));
        assertEquals(200, html.status);
        assertEquals("Le serveur a renvoyé une page Web au lieu de données JSON.", html.getMessage());

        serve("/t/expired", new int[]{401}, "text/html", "<html>Connexion</html>");
        assertEquals("Session expirée.", failure(() -> ApiClient.get("/t/expired", "")).getMessage());

        serve("/t/refused", new int[]{401}, "application/json", "{\"error\":\"Compte suspendu\"}");
        ApiClient.ApiException refused = failure(() -> ApiClient.get("/t/refused", ""));
        assertEquals(401, refused.status);
        assertEquals("Compte suspendu", refused.getMessage());

        serve("/t/empty", new int[]{204}, "application/json", "");
        assertEquals(0, ApiClient.post("/t/empty", "", new JSONObject()).length());
    }

    @Test public void multipartSendsOneSafelyNamedFilePart() throws Exception {
        StringBuilder received = new StringBuilder();
        paths.add("/t/upload");
        stub.handle("/t/upload", exchange -> {
            received.append(exchange.getRequestHeaders().getFirst("Content-Type")).append('\n')
                    .append(exchange.getRequestHeaders().getFirst("Cookie")).append('\n')
                    .append(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            respond(exchange, 201, "application/json", "{\"id\":\"f1\"}");
        });
        JSONObject answer = ApiClient.postMultipart("/t/upload", "up_session=abc", "PNG".getBytes(StandardCharsets.UTF_8), "a\"b\r\nc.png", "image/png");
        assertEquals("f1", answer.getString("id"));
        String request = received.toString();
        assertTrue(request.startsWith("multipart/form-data; boundary=----SeltaVia"));
        assertTrue(request.contains("up_session=abc"));
        assertTrue(request.contains("Content-Disposition: form-data; name=\"file\"; filename=\"abc.png\"\r\nContent-Type: image/png\r\n\r\nPNG\r\n"));

        received.setLength(0);
        ApiClient.postMultipart("/t/upload", "", new byte[]{1}, null, null);
        assertTrue(received.toString().contains("filename=\"photo.jpg\"\r\nContent-Type: application/octet-stream\r\n"));
    }
}
