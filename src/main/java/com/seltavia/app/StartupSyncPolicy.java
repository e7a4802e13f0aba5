/*
 * Decides which startup API calls must succeed and when startup sync counts as finished. Endpoints
 * are matched as exact strings, query included.
 */
package com.seltavia.app;

public final class StartupSyncPolicy {
    private StartupSyncPolicy() {}

    public static boolean required(String endpoint) {
        return endpoint.equals("/api/platform")
                || endpoint.equals("/api/avatar/soldier")
                || endpoint.equals("/api/avatar")
                || endpoint.equals("/api/gamification?scope=profile");
    }

    /**
     * A 403 or 404 is tolerated only for optional endpoints, so a 404 on /api/platform still
     * counts as failure.
     */
    public static boolean failure(String endpoint, int status) {
        return status != 403 && status != 404 || required(endpoint);
    }

    public static boolean hasCompletedSync(long savedAt) {
        return savedAt > 0L;
    }

    /**
     * Ready only after a saved sync with no pending or failed calls.
     */
    public static boolean ready(boolean completedSync, int pending, int failed) {
        return completedSync && pending == 0 && failed == 0;
    }
}
