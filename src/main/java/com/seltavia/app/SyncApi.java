/*
 * Sends site mutations through ApiClient and, when a call fails with a network-type exception or a
 * retryable HTTP status, stores it in a JSON array file under the app files directory so it can be
 * replayed later. post and patch go through mutate, which returns either the server response or a
 * synthetic queued result. flush later replays queued items with a per-item exponential backoff
 * and marks items blocked on non-retryable statuses. Counting, snapshot, retryBlocked and clear
 * inspect or reset the same file. Every write goes through write, which stages a temporary file
 * and keeps a backup so read can recover from a corrupt primary.
 */
package com.seltavia.app;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Offline queue of site mutations, kept as a JSON array in the app files directory. Public methods
 * and enqueue are synchronized on the class, so read-modify-write cycles on the file never interleave within
 * this process.
 */
public final class SyncApi {
    /**
     * Base name shared by the primary file and by the .tmp and .bak siblings that write, read and
     * clear use.
     */
    private static final String FILE_NAME = "pending-site-mutations.json";

    private SyncApi() {
    }

    public static JSONObject post(Context context, String path, String token, JSONObject payload) throws Exception {
        return mutate(context, "POST", path, token, payload);
    }

    public static JSONObject patch(Context context, String path, String token, JSONObject payload) throws Exception {
        return mutate(context, "PATCH", path, token, payload);
    }

    /**
     * Tries the request once. An ApiException with a retryable status is queued and reported as
     * success through queuedResult, and so is any other exception. An ApiException with any other
     * status is rethrown unchanged. If enqueue itself throws, that exception reaches the caller
     * instead.
     */
    private static JSONObject mutate(Context context, String method, String path, String token, JSONObject payload) throws Exception {
        try {
            if ("PATCH".equals(method)) {
                return ApiClient.patch(path, token, payload);
            }
            return ApiClient.post(path, token, payload);
        } catch (ApiClient.ApiException error) {
            if (!isRetryable(error.status)) throw error;
            enqueue(context, method, path, payload, error.getMessage());
            return queuedResult();
        } catch (Exception error) {
            enqueue(context, method, path, payload, error.getMessage());
            return queuedResult();
        }
    }

    /**
     * The _queued flag lets callers tell a deferred write from a real server response, since ok is
     * true in both cases.
     */
    private static JSONObject queuedResult() throws Exception {
        return new JSONObject()
                .put("_queued", true)
                .put("ok", true)
                .put("message", "Enregistré sur le téléphone · envoi au site en attente");
    }

    /**
     * A read failure is reported as an empty queue rather than thrown.
     */
    public static synchronized int pendingCount(Context context) {
        try {
            return read(context).length();
        } catch (Exception ignored) {
            return 0;
        }
    }

    public static synchronized int blockedCount(Context context) {
        try {
            JSONArray pending = read(context);
            int count = 0;
            for (int i = 0; i < pending.length(); i += 1) {
                JSONObject item = pending.optJSONObject(i);
                if (item != null && item.optBoolean("blocked", false)) count += 1;
            }
            return count;
        } catch (Exception ignored) {
            return 0;
        }
    }

    /**
     * Replays at most max queued items in file order, rewrites the file with every item that was
     * not sent, and returns how many calls succeeded. A missing or empty token returns 0 without
     * reading or writing the file. Any failure that escapes the loop also returns 0 and leaves the
     * file as it was.
     */
    public static synchronized int flush(Context context, String token, int max) {
        if (token == null || token.isEmpty()) return 0;
        try {
            JSONArray pending = read(context);
            JSONArray remaining = new JSONArray();
            int processed = 0;
            int sent = 0;
            for (int i = 0; i < pending.length(); i += 1) {
                JSONObject item = pending.optJSONObject(i);
                if (item == null) continue;
                // Once max attempts have been made, the remaining items are copied through
                // untouched, so a max of 0 or less sends nothing.
                if (processed >= max) {
                    remaining.put(item);
                    continue;
                }
                // Blocked items stay queued until retryBlocked clears the flag.
                if (item.optBoolean("blocked", false)) {
                    remaining.put(item);
                    continue;
                }
                long lastTry = item.optLong("lastTry", 0);
                int previousRetries = item.optInt("retries", 0);
                // Backoff doubles per retry from 2 seconds and is capped at one minute. For
                // example, retries 1 gives 1000*2 = 2000 ms, retries 3 gives 8000 ms, and 6 or
                // more gives 64000 ms, clamped to 60000 ms. Items with zero retries, or a lastTry
                // of 0, never wait.
                long backoff = Math.min(60_000L, previousRetries > 0 ? 1000L * (1L << Math.min(6, previousRetries)) : 0L);
                if (lastTry > 0 && System.currentTimeMillis() - lastTry < backoff) {
                    remaining.put(item);
                    continue;
                }
                // Only items actually attempted count toward max; skipped and backed-off items do
                // not.
                processed += 1;
                try {
                    String method = item.optString("method", "POST");
                    String path = item.optString("path", "");
                    JSONObject body = item.optJSONObject("body");
                    if (body == null) body = new JSONObject();
                    if ("PATCH".equals(method)) ApiClient.patch(path, token, body);
                    else ApiClient.post(path, token, body);
                    // Sent items are not added to remaining, which is how they leave the queue.
                    sent += 1;
                } catch (ApiClient.ApiException error) {
                    item.put("retries", item.optInt("retries", 0) + 1);
                    item.put("lastError", safe(error.getMessage()));
                    item.put("lastTry", System.currentTimeMillis());
                    if (!isRetryable(error.status)) {
                        // Non-retryable errors must not be replayed forever.
                        // The item is preserved for inspection instead of clogging the queue.
                        item.put("blocked", true);
                    }
                    remaining.put(item);
                } catch (Exception error) {
                    item.put("retries", item.optInt("retries", 0) + 1);
                    item.put("lastError", safe(error.getMessage()));
                    item.put("lastTry", System.currentTimeMillis());
                    remaining.put(item);
                }
            }
            // The file is replaced once, after the loop, so a failure before this point keeps the
            // previous contents.
            write(context, remaining);
            return sent;
        } catch (Exception ignored) {
            return 0;
        }
    }

    /**
     * Returns a deep copy made by reparsing the serialized array, so callers cannot alter the
     * queue's objects; on failure it returns an empty array.
     */
    public static synchronized JSONArray snapshot(Context context) {
        try {
            return new JSONArray(read(context).toString());
        } catch (Exception ignored) {
            return new JSONArray();
        }
    }

    /**
     * Unblocks every blocked item and resets its retry state so the next flush attempts it without
     * waiting. The file is rewritten only when something changed, and the result is the number of
     * items unblocked.
     */
    public static synchronized int retryBlocked(Context context) {
        try {
            JSONArray pending = read(context);
            int count = 0;
            for (int i = 0; i < pending.length(); i += 1) {
                JSONObject item = pending.optJSONObject(i);
                if (item != null && item.optBoolean("blocked", false)) {
                    item.put("blocked", false);
                    item.put("retries", 0);
                    item.put("lastTry", 0);
                    item.put("lastError", "");
                    count += 1;
                }
            }
            if (count > 0) write(context, pending);
            return count;
        } catch (Exception ignored) {
            return 0;
        }
    }

    /**
     * Deletes the primary, backup and temporary files; failures are swallowed, so a file may
     * survive if deletion fails.
     */
    public static synchronized void clear(Context context) {
        try {
            File file = file(context);
            if (file.exists()) file.delete();
            File backup = new File(context.getFilesDir(), FILE_NAME + ".bak");
            if (backup.exists()) backup.delete();
            File temporary = new File(context.getFilesDir(), FILE_NAME + ".tmp");
            if (temporary.exists()) temporary.delete();
        } catch (Exception ignored) {
        }
    }

    /**
     * Appends a new item, or overwrites the body of the first queued item carrying the same dedupe
     * key. The payload is copied by reparsing its text, so later changes by the caller do not
     * reach the queue; a null payload becomes an empty object.
     */
    private static synchronized void enqueue(Context context, String method, String path, JSONObject payload, String error) throws Exception {
        JSONArray pending = read(context);
        JSONObject bodyCopy = new JSONObject(payload == null ? "{}" : payload.toString());
        String dedupeKey = dedupeKey(method, path, bodyCopy);
        if (!dedupeKey.isEmpty()) {
            for (int i = 0; i < pending.length(); i += 1) {
                JSONObject item = pending.optJSONObject(i);
                if (item == null || !dedupeKey.equals(item.optString("dedupeKey", ""))) continue;
                // Keep one queued item per dedupe key; a newer body replaces the older one.
                item.put("body", bodyCopy);
                item.put("lastError", safe(error));
                // The match is unblocked and its lastTry cleared so flush can try it at once. Its
                // retries count is kept, and its method and path need no update because they are
                // part of the key.
                item.put("blocked", false);
                item.put("lastTry", 0);
                write(context, pending);
                return;
            }
        }
        JSONObject item = new JSONObject();
        item.put("id", UUID.randomUUID().toString());
        item.put("method", method);
        item.put("path", path);
        item.put("body", bodyCopy);
        item.put("createdAt", System.currentTimeMillis());
        item.put("retries", 0);
        item.put("lastError", safe(error));
        item.put("blocked", false);
        // Items whose action yields no key are never merged, so each such call adds a separate
        // item.
        if (!dedupeKey.isEmpty()) item.put("dedupeKey", dedupeKey);
        pending.put(item);
        write(context, pending);
    }

    /**
     * Builds a merge key from method, path, the body's action and, for most listed actions, one
     * identifying field. For example, POST to /x with action team_score and teamId 7 gives
     * POST|/x|team_score|7. Unlisted actions return the empty string, which disables
     * deduplication.
     */
    private static String dedupeKey(String method, String path, JSONObject body) {
        String action = body.optString("action", "");
        if ("read_channel".equals(action)) {
            return method + "|" + path + "|read_channel|" + body.optString("channel", "");
        }
        if ("read_notifications".equals(action)) {
            return method + "|" + path + "|read_notifications";
        }
        if ("read_notification".equals(action)) {
            return method + "|" + path + "|read_notification|" + body.optString("notificationId", "");
        }
        if ("save_profile".equals(action)) {
            return method + "|" + path + "|save_profile";
        }
        if ("session_status".equals(action)) {
            return method + "|" + path + "|session_status|" + body.optString("sessionId", "");
        }
        if ("team_score".equals(action)) {
            return method + "|" + path + "|team_score|" + body.optString("teamId", "");
        }
        return "";
    }

    private static String safe(String value) {
        return value == null ? "" : value;
    }

    private static File file(Context context) {
        return new File(context.getFilesDir(), FILE_NAME);
    }

    /**
     * Falls back to the backup only when reading or parsing the primary throws. A recovered backup
     * is written back as the primary when possible, and a failure reading the backup itself
     * propagates.
     */
    private static JSONArray read(Context context) throws Exception {
        File primary = file(context);
        File backup = new File(context.getFilesDir(), FILE_NAME + ".bak");
        try {
            return readArrayFile(primary);
        } catch (Exception primaryError) {
            if (backup.isFile() && backup.length() > 0) {
                JSONArray recovered = readArrayFile(backup);
                try {
                    write(context, recovered);
                } catch (Exception ignored) {
                    // Keep the valid backup untouched if the primary write cannot be repaired now.
                }
                return recovered;
            }
            // With no usable backup, a non-empty primary that failed to parse is an error rather
            // than an empty queue, so callers do not overwrite data they could not read.
            if (primary.isFile() && primary.length() != 0) throw primaryError;
            return new JSONArray();
        }
    }

    /**
     * A missing or empty file, or one holding only whitespace, reads as an empty array. The loop
     * keeps reading until the buffer is full or the stream ends, since one read call may return
     * fewer bytes.
     */
    private static JSONArray readArrayFile(File file) throws Exception {
        if (!file.isFile() || file.length() == 0) return new JSONArray();
        byte[] buffer = new byte[(int) file.length()];
        try (FileInputStream input = new FileInputStream(file)) {
            int offset = 0;
            while (offset < buffer.length) {
                int read = input.read(buffer, offset, buffer.length - offset);
                if (read <= 0) break;
                offset += read;
            }
        }
        String raw = new String(buffer, StandardCharsets.UTF_8).trim();
        return raw.isEmpty() ? new JSONArray() : new JSONArray(raw);
    }

    /**
     * Commits in steps: write and fsync a temporary file, move the current primary to .bak, rename
     * the temporary file over the primary, then drop the backup. Between these steps a complete
     * array remains in the primary, the backup or the temporary file.
     */
    private static void write(Context context, JSONArray pending) throws Exception {
        File file = file(context);
        File temporary = new File(context.getFilesDir(), FILE_NAME + ".tmp");
        File backup = new File(context.getFilesDir(), FILE_NAME + ".bak");
        try (FileOutputStream output = new FileOutputStream(temporary)) {
            output.write(pending.toString().getBytes(StandardCharsets.UTF_8));
            output.getFD().sync();
        }
        if (backup.exists()) backup.delete();
        boolean hadPrevious = file.exists();
        // If the primary cannot be moved aside, the staged data is discarded and the old primary
        // stays in place.
        if (hadPrevious && !file.renameTo(backup)) {
            temporary.delete();
            throw new IOException("Impossible de sauvegarder la file de synchronisation");
        }
        if (!temporary.renameTo(file)) {
            // Restore the previous committed file if the final swap fails.
            if (hadPrevious && backup.exists()) backup.renameTo(file);
            throw new IOException("Impossible de finaliser la file de synchronisation");
        }
        if (backup.exists()) backup.delete();
    }

    /**
     * Treats 408 Request Timeout, 425 Too Early, 429 Too Many Requests and every 5xx status as
     * temporary; any other status leads to a rethrow in mutate or a block in flush.
     */
    private static boolean isRetryable(int status) {
        return status == 408 || status == 425 || status == 429 || status >= 500;
    }
}
