package com.seltavia.app;

/**
 * Decides whether ApiClient repeats a failed call. Only GET is repeated, at most twice, on a
 * network error or a temporary status; POST and PATCH never are, since SyncApi queues those.
 */
public final class NetworkRetryPolicy {
    private static final int MAX_RETRIES = 2;

    private NetworkRetryPolicy() {}

    public static boolean shouldRetry(String method, int retry, int status, boolean io) {
        if (!"GET".equals(method) || retry >= MAX_RETRIES) return false;
        return io || status == 408 || status == 425 || status == 429 || status >= 500;
    }
}
