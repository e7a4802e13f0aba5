/*
 * Sends HTTP requests to the backend at AppConfig.BASE_URL and returns each reply body as a
 * JSONObject. get, post and patch go through request, which calls requestOnce again for as long as
 * NetworkRetryPolicy allows. postMultipart uploads one file in a single attempt with no retry.
 * Both paths read the body from the input or error stream, parse it with parseJson, and turn any
 * non-2xx status into an ApiException carrying that status and the server's "error" text.
 */
package com.seltavia.app;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

public final class ApiClient {
    private ApiClient() {}

    /**
     * Holds the HTTP status so request can pass it to the retry policy. For a reply that is not
     * JSON, the status is the one parseJson was given.
     */
    public static final class ApiException extends Exception { public final int status; public ApiException(int status, String message) { super(message); this.status = status; } }

    public static JSONObject get(String path, String cookie) throws Exception { return request("GET", path, cookie, null); }
    public static JSONObject post(String path, String cookie, JSONObject body) throws Exception { return request("POST", path, cookie, body); }
    public static JSONObject patch(String path, String cookie, JSONObject body) throws Exception { return request("PATCH", path, cookie, body); }


    /**
     * Builds a single part named "file" between boundary lines, using fixed 20 s connect and 120 s
     * read timeouts. A null or empty mime becomes application/octet-stream, and the filename is
     * cleaned by safeFileName.
     */
    public static JSONObject postMultipart(String path, String cookie, byte[] bytes, String filename, String mime) throws Exception {
        String boundary = "----SeltaVia" + System.currentTimeMillis();
        URL url = new URL(AppConfig.BASE_URL + path); HttpURLConnection c = (HttpURLConnection) url.openConnection(); c.setRequestMethod("POST"); c.setConnectTimeout(20000); c.setReadTimeout(120000); c.setDoOutput(true);
        try{ c.setRequestProperty("Accept","application/json"); c.setRequestProperty("User-Agent","SeltaVia-Android/" + AppConfig.APP_VERSION); c.setRequestProperty("Content-Type","multipart/form-data; boundary="+boundary); if(cookie!=null&&!cookie.isEmpty())c.setRequestProperty("Cookie",cookie);
        // The disposition line is written as UTF-8 bytes because writeBytes keeps only the low
        // byte of each char, and the filename may hold any character.
        try(OutputStream os=c.getOutputStream(); DataOutputStream out=new DataOutputStream(os)){ out.writeBytes("--"+boundary+"\r\n"); out.write(("Content-Disposition: form-data; name=\"file\"; filename=\""+safeFileName(filename)+"\"\r\n").getBytes(StandardCharsets.UTF_8)); out.writeBytes("Content-Type: "+(mime==null||mime.isEmpty()?"application/octet-stream":mime)+"\r\n\r\n"); out.write(bytes); out.writeBytes("\r\n--"+boundary+"--\r\n"); out.flush(); }
        // A 3xx reply is read from the input stream but still throws, because only 200–299
        // returns. For example, a 302 with no body gives {} and then ApiException(302, "Erreur
        // HTTP 302").
        int st=c.getResponseCode(); JSONObject json=parseJson(readAll(st>=200&&st<400?c.getInputStream():c.getErrorStream()),st); if(st<200||st>=300) throw new ApiException(st,json.optString("error","Erreur HTTP "+st)); return json;
        } finally { c.disconnect(); }
    }

    /**
     * An empty or blank body yields {}, so an error status with no body falls back to "Erreur HTTP
     * n". Any body not starting with "{", such as an HTML page or a JSON array, throws at once
     * with the given status.
     */
    private static JSONObject parseJson(String source, int status) throws Exception {
        if (source == null || source.trim().isEmpty()) return new JSONObject();
        String clean = source.trim();
        if (!clean.startsWith("{")) throw new ApiException(status, status == 401 ? "Session expirée." : "Le serveur a renvoyé une page Web au lieu de données JSON.");
        return new JSONObject(clean);
    }

    /**
     * A null or empty name becomes photo.jpg. Quotes and CR/LF are removed so the name cannot end
     * the quoted filename or split the header line.
     */
    private static String safeFileName(String name) { String source = name == null || name.isEmpty() ? "photo.jpg" : name; return source.replace("\"", "").replace("\r", "").replace("\n", ""); }

    /**
     * retry counts the failed attempts already made. The policy receives the method, that count,
     * the ApiException status (0 for any other error) and whether the error was an IOException;
     * when it declines, the last error is rethrown.
     */
    private static JSONObject request(String method,String path,String cookie,JSONObject body) throws Exception {
        int retry=0;
        while(true){try{return requestOnce(method,path,cookie,body);}
            catch(Exception error){ boolean io=error instanceof IOException;
                int status=error instanceof ApiException?((ApiException)error).status:0;
                if(!NetworkRetryPolicy.shouldRetry(method,retry,status,io))throw error; retry++;}
        }
    }

    private static JSONObject requestOnce(String method, String path, String cookie, JSONObject body) throws Exception {
        URL url = new URL(AppConfig.BASE_URL + path);
        HttpURLConnection c = (HttpURLConnection) url.openConnection();
        try {
            c.setRequestMethod(method);
            // Paths under /api/admin-backups or /api/account-merge get 30 s connect and 180 s
            // read; every other path gets 15 s and 20 s.
            boolean heavyEndpoint = path.startsWith("/api/admin-backups") || path.startsWith("/api/account-merge");
            c.setConnectTimeout(heavyEndpoint ? 30000 : 15000);
            c.setReadTimeout(heavyEndpoint ? 180000 : 20000);
            c.setRequestProperty("Accept", "application/json");
            c.setRequestProperty("User-Agent", "SeltaVia-Android/" + AppConfig.APP_VERSION);
            if (cookie != null && !cookie.isEmpty()) c.setRequestProperty("Cookie", cookie);
            // Only a non-null body opens the output stream; get always passes null.
            if (body != null) {
                c.setDoOutput(true);
                c.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                try (OutputStream os = c.getOutputStream()) { os.write(body.toString().getBytes(StandardCharsets.UTF_8)); }
            }
            int st = c.getResponseCode();
            String text = readAll(st >= 200 && st < 400 ? c.getInputStream() : c.getErrorStream());
            JSONObject json = parseJson(text, st);
            if (st < 200 || st >= 300) throw new ApiException(st, json.optString("error", "Erreur HTTP " + st));
            return json;
        } finally {
            c.disconnect();
        }
    }

    /**
     * Returns "" for a null stream, which getErrorStream can give. Lines are joined without
     * separators.
     */
    private static String readAll(InputStream in) throws IOException {
        if (in == null) return "";
        try (BufferedReader r = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
            StringBuilder sb = new StringBuilder(); String line; while ((line = r.readLine()) != null) sb.append(line); return sb.toString();
        }
    }
}
