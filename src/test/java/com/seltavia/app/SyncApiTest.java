/*
 * Checks SyncApi's queue of pending site mutations against a /t/sync handler on the test backend.
 * serve() records each request body in received and takes the response status from the body's
 * "mode" field, so each test decides every request's outcome. snapshot, pendingCount and
 * blockedCount read the queue, and flush sends it. The queue is kept in
 * pending-site-mutations.json in the app's files directory, which the last test corrupts directly.
 * The @After hook removes the handler so no test inherits another's.
 */
package com.seltavia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;

public class SyncApiTest extends StubTestBase {
    /**
     * Every body the handler received, in arrival order. The flush test clears it so it counts
     * only what flush sends.
     */
    private final List<String> received = new ArrayList<>();

    /**
     * /t/sync answers by the body's "mode": drop closes the connection, else a status number; the
     * other bodies get the default status.
     */
    private void serve(int otherwise) {
        stub.handle("/t/sync", exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            received.add(body);
            // Yields the mode value only when the body holds "mode":"…" made of lowercase letters
            // and digits. Otherwise replaceAll returns the whole body, which is neither "drop" nor
            // all digits, so the default status applies. For example, "mode":"429" gives 429,
            // while "mode":"q400" gives "q400" and so the default.
            String mode = body.replaceAll(".*\"mode\":\"([a-z0-9]+)\".*", "$1");
            if (mode.equals("drop")) { exchange.close(); return; }
            int status = mode.matches("\\d+") ? Integer.parseInt(mode) : otherwise;
            // A body below 300 says ok; otherwise it carries "Refus <status>", which the tests
            // later find as an item's lastError.
            ApiClientTest.respond(exchange, status, "application/json", status < 300 ? "{\"ok\":true}" : "{\"error\":\"Refus " + status + "\"}");
        });
    }

    @After public void removeHandler() { stub.unhandle("/t/sync"); }

    private static JSONObject body(String action, String key, String value) throws Exception {
        return new JSONObject().put("action", action).put(key, value);
    }

    private File queueFile() { return new File(app.getFilesDir(), "pending-site-mutations.json"); }

    @Test public void networkErrorsAndRetryableStatusesAreQueuedOthersThrown() throws Exception {
        serve(200);
        // Closing the connection unanswered is a network error, and the call is expected to return
        // a marker with _queued true instead of throwing.
        JSONObject queued = SyncApi.post(app, "/t/sync", "c", body("save_profile", "mode", "drop"));
        assertTrue(queued.getBoolean("_queued"));
        assertTrue(SyncApi.post(app, "/t/sync", "c", body("team_score", "teamId", "t1").put("mode", "429")).getBoolean("_queued"));
        try {
            // 400 is expected to throw ApiException and not be queued, so the queue holds only the
            // dropped and 429 items. The key of the 429 item ends with its teamId, t1.
            SyncApi.post(app, "/t/sync", "c", body("other", "mode", "400"));
            fail("queued");
        } catch (ApiClient.ApiException refused) {
            assertEquals(400, refused.status);
        }
        JSONArray items = SyncApi.snapshot(app);
        assertEquals(2, items.length());
        assertEquals("POST|/t/sync|team_score|t1", items.getJSONObject(1).getString("dedupeKey"));
        assertEquals("Refus 429", items.getJSONObject(1).getString("lastError"));
    }

    @Test public void dedupeKeepsOneItemPerKeyWithTheNewestBody() throws Exception {
        // With 503 everywhere, every post is queued. Of the five posts, only the two for n1 merge:
        // the item keeps its first position and takes the later body (at = 2). The two identical
        // "other" bodies stay separate, giving 4 items.
        serve(503);
        SyncApi.post(app, "/t/sync", "c", body("read_notification", "notificationId", "n1").put("at", 1));
        SyncApi.post(app, "/t/sync", "c", body("read_notification", "notificationId", "n2"));
        SyncApi.post(app, "/t/sync", "c", body("read_notification", "notificationId", "n1").put("at", 2));
        SyncApi.post(app, "/t/sync", "c", body("other", "x", "1"));
        SyncApi.post(app, "/t/sync", "c", body("other", "x", "1"));
        JSONArray items = SyncApi.snapshot(app);
        assertEquals(4, items.length());
        assertEquals(2, items.getJSONObject(0).getJSONObject("body").getInt("at"));
        assertEquals("POST|/t/sync|read_notification|n1", items.getJSONObject(0).getString("dedupeKey"));
    }

    @Test public void flushSendsInOrderWithinMaxBacksOffAndBlocksRefusals() throws Exception {
        serve(503);
        String[][] items0 = {{"a", "200"}, {"b", "400"}, {"c", "503"}};
        // Under serve(503), modes such as "q200" are not all digits, so all three items are
        // queued. The handler below reads the number after q instead: a gets 200, b gets 400 and c
        // gets 503.
        for (String[] item : items0) SyncApi.post(app, "/t/sync", "c", body("read_notification", "notificationId", item[0]).put("mode", "q" + item[1]));
        stub.unhandle("/t/sync");
        received.clear();
        stub.handle("/t/sync", exchange -> {
            String sent = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            received.add(sent);
            int status = Integer.parseInt(sent.replaceAll(".*\"mode\":\"q([0-9]+)\".*", "$1"));
            ApiClientTest.respond(exchange, status, "application/json", status < 300 ? "{}" : "{\"error\":\"Refus " + status + "\"}");
        });
        // An empty cookie is expected to send nothing, as the later count of exactly 3 requests
        // confirms.
        assertEquals(0, SyncApi.flush(app, "", 10));
        // A limit of 1 sends only a, which succeeds, leaving b and c.
        assertEquals(1, SyncApi.flush(app, "c", 1));
        assertEquals(2, SyncApi.pendingCount(app));
        // b's 400 blocks it, and c's 503 counts one retry. Neither succeeds, so 0.
        assertEquals(0, SyncApi.flush(app, "c", 10));
        assertEquals(3, received.size());
        assertTrue(received.get(0).contains("\"a\"") && received.get(1).contains("\"b\"") && received.get(2).contains("\"c\""));
        JSONArray items = SyncApi.snapshot(app);
        assertTrue(items.getJSONObject(0).getBoolean("blocked"));
        assertEquals("Refus 400", items.getJSONObject(0).getString("lastError"));
        assertFalse(items.getJSONObject(1).getBoolean("blocked"));
        assertEquals(1, items.getJSONObject(1).getInt("retries"));
        assertEquals(1, SyncApi.blockedCount(app));

        // Within the backoff the retryable item waits, and a blocked one is never sent.
        assertEquals(0, SyncApi.flush(app, "c", 10));
        assertEquals(3, received.size());

        assertEquals(1, SyncApi.retryBlocked(app));
        assertEquals(0, SyncApi.blockedCount(app));
        stub.unhandle("/t/sync");
        // b's mode "q400" is not all digits under serve(200), so it now succeeds. c is still
        // inside its backoff and stays the one pending item.
        serve(200);
        int before = received.size();
        assertEquals(1, SyncApi.flush(app, "c", 10));
        assertEquals(before + 1, received.size());
        assertTrue(received.get(before).contains("\"b\""));
        assertEquals(1, SyncApi.pendingCount(app));
        SyncApi.clear(app);
        assertEquals(0, SyncApi.pendingCount(app));
        assertFalse(queueFile().exists());
    }

    @Test public void corruptQueueIsRecoveredFromItsBackupAndNeverTakenAsEmpty() throws Exception {
        serve(503);
        SyncApi.post(app, "/t/sync", "c", body("save_profile", "name", "A"));
        File backup = new File(app.getFilesDir(), "pending-site-mutations.json.bak");
        // Keeps a valid copy as the .bak file before the main file is broken.
        Files.copy(queueFile().toPath(), backup.toPath());
        Files.write(queueFile().toPath(), "[{broken".getBytes(StandardCharsets.UTF_8));
        // Reading a corrupt queue is expected to recover the item from the backup and rewrite the
        // main file with it.
        assertEquals(1, SyncApi.pendingCount(app));
        assertEquals(1, new JSONArray(new String(Files.readAllBytes(queueFile().toPath()), StandardCharsets.UTF_8)).length());

        Files.write(queueFile().toPath(), "[{broken".getBytes(StandardCharsets.UTF_8));
        try {
            // With the main file corrupt again, a post is expected to throw rather than write over
            // it. The flush is expected to send nothing, and the broken bytes to stay untouched.
            SyncApi.post(app, "/t/sync", "c", body("save_profile", "name", "B"));
            fail("a corrupt queue was overwritten");
        } catch (Exception expected) { }
        assertEquals(0, SyncApi.flush(app, "c", 10));
        assertEquals("[{broken", new String(Files.readAllBytes(queueFile().toPath()), StandardCharsets.UTF_8));
    }
}
