package com.seltavia.app;

/** Configuration Android : adresse du site et version de l'application. */
public final class AppConfig {
    /**
     * REST paths and the WebView page are appended directly, so this has no trailing slash and
     * paths start with "/". The JVM property seltavia.baseUrl replaces it (tests and the start).
     */
    public static final String BASE_URL = System.getProperty("seltavia.baseUrl", "https://app-backend.example");
    /**
     * Sent in the User-Agent of both API calls and the WebView.
     */
    public static final String APP_VERSION = "2.2.72-work-site-app-parity";

    public static final String FIREBASE_API_KEY = "";
    public static final String FIREBASE_APPLICATION_ID = "";
    public static final String FIREBASE_PROJECT_ID = "";
    public static final String FIREBASE_SENDER_ID = "";

    private AppConfig() {}
}
