// Stand-in for the club site's server (stubs/, see README): the real site can't be had here. A
// loopback HTTP server that keeps its accounts and data in memory and computes every answer from
// the request and that state. Tests and the start (AppStart) run the app against it.
package com.seltavia.stub;

import com.seltavia.app.GiftCertificatePolicy;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class StubBackend {
    public static final String COOKIE = "up_session";
    /** Inventory times are epoch milliseconds, as the app reads them. */
    private static final long SEEN = 1_767_225_600_000L;
    private static StubBackend shared;

    private final HttpServer server;
    private final SecureRandom random = new SecureRandom();
    private final Map<String, Account> sessions = new LinkedHashMap<>();
    private final Map<String, JSONObject> pushRegistrations = new LinkedHashMap<>();
    private final Map<String, JSONObject> gifts = new LinkedHashMap<>();
    private final Map<String, JSONObject> giftRequests = new LinkedHashMap<>();
    private final Map<String, JSONObject> studioPages = new LinkedHashMap<>();
    private JSONObject sitePalette;
    private int nextId = 1;

    /** Raised by a handler to answer an error status with {"error": message}. */
    private static final class Refusal extends Exception {
        final int status;
        Refusal(int status, String message) { super(message); this.status = status; }
    }

    private static final class Account {
        String id, name, role, token;
        boolean onboarded;
        int points = 120, silver = 40, gold = 3, diamonds = 0;
        JSONObject soldierConfig = new JSONObject();
        int soldierVersion = 1;
        int soldierSaves = 0;
        JSONObject avatarProfile;
        final JSONArray inventory = new JSONArray();
        final List<JSONObject> notifications = new ArrayList<>();
    }

    public StubBackend(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::dispatch);
        reset();
    }

    /** The one server of this JVM, on the port of the seltavia.baseUrl property. */
    public static synchronized StubBackend shared() throws IOException {
        if (shared == null) {
            shared = new StubBackend(URI.create(System.getProperty("seltavia.baseUrl", "http://127.0.0.1:18431")).getPort());
            shared.start();
        }
        return shared;
    }

    public void start() { server.start(); }

    /** Forgets every account, gift, page and registration. */
    public synchronized void reset() {
        sessions.clear(); pushRegistrations.clear(); gifts.clear(); giftRequests.clear(); studioPages.clear();
        sitePalette = new JSONObject();
        try {
            sitePalette.put("primary", "#9DFF35").put("secondary", "#20E5F3").put("background", "#0D2029")
                    .put("surface", "#102A34").put("text", "#EAFCFF").put("muted", "#A9C5CC").put("stroke", "#1D4B57");
        } catch (JSONException impossible) { throw new IllegalStateException(impossible); }
    }

    /** Serves one more path with a handler of a test's own, ahead of the site's paths. */
    public void handle(String path, HttpHandler handler) {
        unhandle(path);
        server.createContext(path, handler);
    }

    public void unhandle(String path) {
        try { server.removeContext(path); } catch (IllegalArgumentException notHandled) { }
    }

    /** The sign-in form's work without the form: the new account's cookie ("up_session=…"). */
    public synchronized String signIn(String name, String role, boolean onboarded) {
        Account account = new Account();
        account.id = "u" + nextId++;
        account.name = name;
        account.role = "admin".equals(role) ? "admin" : "player";
        account.onboarded = onboarded;
        account.token = hex(16);
        try {
            account.soldierConfig.put("costume", "recrue").put("primary", "#9DFF35").put("secondary", "#20E5F3");
            account.inventory.put(new JSONObject().put("itemId", "maillot-base").put("seenAt", SEEN).put("revokedAt", JSONObject.NULL));
            account.inventory.put(new JSONObject().put("itemId", "gants-neon").put("seenAt", JSONObject.NULL).put("revokedAt", JSONObject.NULL));
            account.inventory.put(new JSONObject().put("itemId", "gilet-tactique").put("seenAt", SEEN).put("revokedAt", JSONObject.NULL));
            account.inventory.put(new JSONObject().put("itemId", "casque-or").put("seenAt", SEEN).put("revokedAt", SEEN + 86_400_000L));
        } catch (JSONException impossible) { throw new IllegalStateException(impossible); }
        sessions.put(account.token, account);
        return COOKIE + "=" + account.token;
    }

    /** Adds a notification to the account behind a cookie; answers its id. */
    public synchronized String addNotification(String cookie, String title, String body, String category, String targetUrl, boolean urgent) {
        try {
            String id = "n" + nextId++;
            account(cookie).notifications.add(new JSONObject().put("id", id).put("title", title).put("body", body)
                    .put("category", category).put("targetUrl", targetUrl).put("urgent", urgent).put("read", false));
            return id;
        } catch (JSONException impossible) { throw new IllegalStateException(impossible); }
    }

    public synchronized JSONArray notifications(String cookie) { return new JSONArray(account(cookie).notifications); }

    /** The push registrations kept per installation id. */
    public synchronized Map<String, JSONObject> pushRegistrations() { return new LinkedHashMap<>(pushRegistrations); }

    private Account account(String cookie) {
        Account account = sessions.get(token(cookie));
        if (account == null) throw new IllegalArgumentException("Unknown session " + cookie);
        return account;
    }

    private static String token(String cookieHeader) {
        if (cookieHeader == null) return "";
        for (String part : cookieHeader.split(";")) {
            String[] pair = part.trim().split("=", 2);
            if (pair.length == 2 && COOKIE.equals(pair[0])) return pair[1];
        }
        return "";
    }

    private String hex(int bytes) {
        byte[] value = new byte[bytes];
        random.nextBytes(value);
        StringBuilder out = new StringBuilder();
        for (byte b : value) out.append(String.format("%02x", b));
        return out.toString();
    }

    // ----------------------------------------------------------------------------------------
    // HTTP

    private void dispatch(HttpExchange exchange) throws IOException {
        try {
            String method = exchange.getRequestMethod();
            String path = exchange.getRequestURI().getPath();
            Map<String, String> query = form(exchange.getRequestURI().getRawQuery());
            byte[] body = readAll(exchange.getRequestBody());
            if (path.equals("/mon-espace")) { signInPage(exchange, method, body); return; }
            if (path.startsWith("/downloads/")) { download(exchange, path); return; }
            Object answer;
            synchronized (this) {
                Account account = sessions.get(token(exchange.getRequestHeaders().getFirst("Cookie")));
                if (account == null) throw new Refusal(401, "Session expirée.");
                JSONObject json = body.length == 0 ? new JSONObject() : new JSONObject(new String(body, StandardCharsets.UTF_8));
                answer = route(account, method, path, query, json);
            }
            send(exchange, 200, "application/json; charset=utf-8", answer.toString().getBytes(StandardCharsets.UTF_8));
        } catch (Refusal refusal) {
            sendError(exchange, refusal.status, refusal.getMessage());
        } catch (JSONException | IllegalArgumentException bad) {
            sendError(exchange, 400, "Requête invalide : " + bad.getMessage());
        } catch (Exception error) {
            sendError(exchange, 500, "Erreur serveur : " + error);
        }
    }

    private Object route(Account account, String method, String path, Map<String, String> query, JSONObject body) throws Exception {
        boolean get = "GET".equals(method), post = "POST".equals(method);
        switch (path) {
            case "/api/platform": if (get) return platform(account); break;
            case "/api/avatar/soldier": if (get) return soldier(account); if (post) return saveSoldier(account, body); break;
            case "/api/avatar": if (get) return avatar(account); if (post) return changeAvatar(account, body); break;
            case "/api/gamification": if (get && "profile".equals(query.get("scope"))) return gamification(account); break;
            case "/api/app-theme": if (get) return new JSONObject().put("theme", sitePalette); break;
            case "/api/notifications": if (get) return new JSONObject().put("notifications", new JSONArray(account.notifications)); if (post) return readNotifications(account, body); break;
            case "/api/mobile-push": if (post) return mobilePush(account, body); break;
            case "/api/bons-cadeaux": return gifts(account, get, post, query, body);
            case "/api/studio": if (get) return studioList(account); if (post) return studio(account, body); break;
            default: throw new Refusal(404, "Introuvable : " + path);
        }
        throw new Refusal(405, "Méthode non prise en charge : " + method);
    }

    private void signInPage(HttpExchange exchange, String method, byte[] body) throws IOException {
        if ("POST".equals(method)) {
            Map<String, String> fields = form(new String(body, StandardCharsets.UTF_8));
            String name = fields.getOrDefault("name", "").trim();
            if (name.isEmpty()) { send(exchange, 400, "text/html; charset=utf-8", page("Le nom est obligatoire.")); return; }
            String cookie = signIn(name, fields.get("role"), !"0".equals(fields.get("onboarded")));
            exchange.getResponseHeaders().add("Set-Cookie", cookie + "; Path=/; HttpOnly");
            send(exchange, 200, "text/html; charset=utf-8", page("Bienvenue " + name + " !"));
            return;
        }
        send(exchange, 200, "text/html; charset=utf-8", page(""));
    }

    private static byte[] page(String message) {
        return ("<!doctype html><html><head><meta charset='utf-8'><title>Mon espace</title></head><body><h1>Mon espace</h1><p>" + message.replace("<", "&lt;")
                + "</p><form method='post' action='/mon-espace'><input name='name' placeholder='Nom'><select name='role'><option value='player'>Joueur</option><option value='admin'>Administrateur</option></select>"
                + "<input type='hidden' name='onboarded' value='1'><button>Connexion / inscription</button></form></body></html>").getBytes(StandardCharsets.UTF_8);
    }

    private static Map<String, String> form(String raw) {
        Map<String, String> out = new LinkedHashMap<>();
        if (raw == null || raw.isEmpty()) return out;
        for (String pair : raw.split("&")) {
            String[] parts = pair.split("=", 2);
            out.put(URLDecoder.decode(parts[0], StandardCharsets.UTF_8), parts.length > 1 ? URLDecoder.decode(parts[1], StandardCharsets.UTF_8) : "");
        }
        return out;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo(out);
        return out.toByteArray();
    }

    private static void sendError(HttpExchange exchange, int status, String message) throws IOException {
        String json;
        try { json = new JSONObject().put("error", message).toString(); } catch (JSONException e) { json = "{}"; }
        send(exchange, status, "application/json; charset=utf-8", json.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] bytes) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) { out.write(bytes); }
    }

    // ----------------------------------------------------------------------------------------
    // Account and avatar

    private static JSONObject platform(Account account) throws JSONException {
        return new JSONObject()
                .put("user", new JSONObject().put("id", account.id).put("name", account.name).put("role", account.role))
                .put("profile", new JSONObject().put("displayName", account.name)
                        .put("onboardingCompletedAt", account.onboarded ? "2026-01-01T10:00:00Z" : JSONObject.NULL));
    }

    private static JSONObject soldier(Account account) throws JSONException {
        JSONArray collection = new JSONArray();
        for (int i = 0; i < account.inventory.length(); i++) {
            JSONObject item = account.inventory.getJSONObject(i);
            if (item.isNull("revokedAt")) collection.put(item.getString("itemId"));
        }
        return new JSONObject().put("config", new JSONObject(account.soldierConfig.toString()))
                .put("version", account.soldierVersion).put("collection", collection);
    }

    private static JSONObject saveSoldier(Account account, JSONObject body) throws Exception {
        if (body.optInt("version", -1) != account.soldierVersion) throw new Refusal(409, "Version périmée : recharge l'armurerie avant d'enregistrer.");
        JSONObject config = body.optJSONObject("config");
        if (config == null) throw new Refusal(400, "Configuration absente.");
        account.soldierConfig = config;
        account.soldierVersion++;
        account.soldierSaves++;
        return soldier(account).put("saved", true);
    }

    private static JSONObject gamification(Account account) throws JSONException {
        JSONArray badges = new JSONArray().put(new JSONObject().put("id", "bienvenue").put("name", "Bienvenue"));
        if (account.avatarProfile != null) badges.put(new JSONObject().put("id", "avatar").put("name", "Avatar créé"));
        if (account.soldierSaves > 0) badges.put(new JSONObject().put("id", "armurerie").put("name", "Armurier"));
        return new JSONObject().put("points", account.points).put("badges", badges);
    }

    /** id, name, slot, rarity, collectionId, active, unlockType, unlockValue. */
    private static final String[][] CATALOG = {
            {"tenue-recrue", "Tenue recrue", "outfit", "common", "base", "true", "free", "0"},
            {"tenue-spectre", "Tenue spectre", "outfit", "legendary", "halloween", "true", "event", "Halloween"},
            {"maillot-base", "Maillot de base", "top", "common", "base", "true", "free", "0"},
            {"maillot-eclair", "Maillot éclair", "top", "epic", "neon", "true", "points", "800"},
            {"maillot-ancien", "Maillot ancien", "top", "rare", "base", "false", "points", "300"},
            {"gilet-tactique", "Gilet tactique", "vest", "rare", "base", "true", "points", "250"},
            {"gants-neon", "Gants néon", "gloves", "rare", "neon", "true", "points", "200"},
            {"pantalon-camo", "Pantalon camo", "pants", "common", "base", "true", "points", "100"},
            {"bottes-terrain", "Bottes de terrain", "boots", "common", "base", "true", "points", "100"},
            {"masque-crane", "Masque crâne", "mask", "epic", "halloween", "true", "event", "Halloween"},
            {"casque-or", "Casque d'or", "head", "supreme", "neon", "true", "diamonds", "5"},
    };

    private static JSONObject avatar(Account account) throws JSONException {
        JSONArray catalog = new JSONArray();
        for (String[] item : CATALOG) {
            catalog.put(new JSONObject().put("id", item[0]).put("name", item[1]).put("slot", item[2]).put("rarity", item[3])
                    .put("collectionId", item[4]).put("active", Boolean.parseBoolean(item[5])).put("unlockType", item[6]).put("unlockValue", item[7]));
        }
        JSONArray collections = new JSONArray()
                .put(new JSONObject().put("id", "base").put("name", "Collection de base"))
                .put(new JSONObject().put("id", "neon").put("name", "Néon"))
                .put(new JSONObject().put("id", "halloween").put("name", "Halloween"));
        return new JSONObject()
                .put("profile", account.avatarProfile == null ? JSONObject.NULL : new JSONObject(account.avatarProfile.toString()))
                .put("wallet", new JSONObject().put("points", account.points).put("silver", account.silver).put("gold", account.gold).put("diamonds", account.diamonds))
                .put("catalog", catalog).put("inventory", new JSONArray(account.inventory.toString()))
                .put("collections", collections).put("photoUrl", "");
    }

    private static boolean owns(Account account, String itemId) throws JSONException {
        for (int i = 0; i < account.inventory.length(); i++) {
            JSONObject item = account.inventory.getJSONObject(i);
            if (itemId.equals(item.getString("itemId")) && item.isNull("revokedAt")) return true;
        }
        return false;
    }

    private static JSONObject changeAvatar(Account account, JSONObject body) throws Exception {
        String action = body.optString("action");
        JSONObject avatarBody = body.optJSONObject("body");
        if ("create".equals(action)) {
            if (account.avatarProfile != null) throw new Refusal(409, "L'avatar existe déjà.");
            if (!owns(account, "tenue-recrue")) account.inventory.put(new JSONObject().put("itemId", "tenue-recrue").put("seenAt", JSONObject.NULL).put("revokedAt", JSONObject.NULL));
            account.avatarProfile = new JSONObject().put("version", 1).put("body", avatarBody == null ? new JSONObject() : avatarBody)
                    .put("loadout", new JSONObject().put("outfit", "tenue-recrue"));
            return avatar(account);
        }
        if (!"save".equals(action)) throw new Refusal(400, "Action inconnue : " + action);
        if (account.avatarProfile == null) throw new Refusal(409, "Crée d'abord ton avatar.");
        if (body.optInt("version", -1) != account.avatarProfile.getInt("version")) throw new Refusal(409, "Version périmée : recharge ton avatar.");
        JSONObject loadout = body.optJSONObject("loadout");
        if (loadout == null) loadout = new JSONObject();
        for (java.util.Iterator<String> slots = loadout.keys(); slots.hasNext(); ) {
            String itemId = loadout.getString(slots.next());
            if (!owns(account, itemId)) throw new Refusal(403, "Objet non débloqué : " + itemId);
        }
        account.avatarProfile.put("version", account.avatarProfile.getInt("version") + 1).put("loadout", loadout);
        if (avatarBody != null) account.avatarProfile.put("body", avatarBody);
        return avatar(account);
    }

    // ----------------------------------------------------------------------------------------
    // Notifications and push

    private static JSONObject readNotifications(Account account, JSONObject body) throws Exception {
        String action = body.optString("action");
        if (!"read_notifications".equals(action) && !"read_notification".equals(action)) throw new Refusal(400, "Action inconnue : " + action);
        int changed = 0;
        for (JSONObject notification : account.notifications) {
            boolean match = "read_notifications".equals(action)
                    || ("read_notification".equals(action) && notification.getString("id").equals(body.optString("notificationId")));
            if (match && !notification.getBoolean("read")) { notification.put("read", true); changed++; }
        }
        return new JSONObject().put("ok", true).put("updated", changed);
    }

    private JSONObject mobilePush(Account account, JSONObject body) throws Exception {
        String installation = body.optString("installationId");
        if (installation.isEmpty()) throw new Refusal(400, "Installation absente.");
        switch (body.optString("action")) {
            case "register":
                if (body.optString("token").isEmpty()) throw new Refusal(400, "Jeton absent.");
                pushRegistrations.put(installation, new JSONObject().put("account", account.id).put("token", body.getString("token"))
                        .put("platform", body.optString("platform")).put("appVersion", body.optString("appVersion")));
                return new JSONObject().put("ok", true);
            case "unregister":
                return new JSONObject().put("ok", true).put("removed", pushRegistrations.remove(installation) != null);
            default:
                throw new Refusal(400, "Action inconnue.");
        }
    }

    // ----------------------------------------------------------------------------------------
    // Gift certificates (admin accounts only)

    private Object gifts(Account account, boolean get, boolean post, Map<String, String> query, JSONObject body) throws Exception {
        if (!"admin".equals(account.role)) throw new Refusal(403, "Accès réservé aux administrateurs du site.");
        if (get && query.containsKey("code")) {
            JSONObject gift = gifts.get(query.get("code").toUpperCase());
            if (gift == null) throw new Refusal(404, "Bon cadeau introuvable.");
            return gift;
        }
        if (get) return new JSONObject().put("gifts", new JSONArray(gifts.values()));
        if (!post) throw new Refusal(405, "Méthode non prise en charge.");
        String action = body.optString("action");
        if ("create".equals(action)) return new JSONObject().put("gift", createGift(account, body));
        JSONObject gift = gifts.get(body.optString("code").toUpperCase());
        if (gift == null) throw new Refusal(404, "Bon cadeau introuvable.");
        String state = gift.getString("state");
        boolean expired = !gift.optString("expires_at").isEmpty() && gift.optString("expires_at").compareTo(LocalDate.now(ZoneId.of("Europe/Paris")).toString()) < 0;
        switch (action) {
            case "configure":
                if (!"active".equals(state) || expired) throw new Refusal(409, "Seul un bon disponible peut changer d'avantage.");
                gift.put("effect", effect(body.optJSONObject("effect")));
                break;
            case "redeem":
                if ((!"active".equals(state) && !"reserved".equals(state)) || expired) throw new Refusal(409, "Ce bon ne peut plus être utilisé.");
                gift.put("state", "redeemed").put("redeemed_by", account.name);
                break;
            case "cancel":
                if (!"active".equals(state)) throw new Refusal(409, "Seul un bon disponible peut être annulé.");
                if (body.optString("reason").trim().isEmpty()) throw new Refusal(400, "Le motif d'annulation est obligatoire.");
                gift.put("state", "cancelled").put("reason", body.getString("reason").trim());
                break;
            default:
                throw new Refusal(400, "Action inconnue : " + action);
        }
        return new JSONObject().put("ok", true).put("gift", gift);
    }

    private JSONObject createGift(Account account, JSONObject body) throws Exception {
        String requestId = body.optString("requestId");
        if (!requestId.isEmpty() && giftRequests.containsKey(requestId)) return giftRequests.get(requestId);
        String title = body.optString("title").trim(), benefit = body.optString("benefit").trim(), expires = body.optString("expires_at").trim();
        if (title.isEmpty() || benefit.isEmpty()) throw new Refusal(400, "Le titre et le cadeau sont obligatoires.");
        try { GiftCertificatePolicy.validateDate(expires); } catch (IllegalArgumentException invalid) { throw new Refusal(400, invalid.getMessage()); }
        String code = "UP-" + hex(12).toUpperCase();
        JSONObject gift = new JSONObject().put("code", code).put("title", title).put("benefit", benefit)
                .put("recipient", body.optString("recipient")).put("sender", body.optString("sender")).put("message", body.optString("message"))
                .put("conditions", body.optString("conditions")).put("expires_at", expires).put("state", "active")
                .put("effect", effect(body.optJSONObject("effect"))).put("created_by", account.name);
        gifts.put(code, gift);
        if (!requestId.isEmpty()) giftRequests.put(requestId, gift);
        return gift;
    }

    /** Checked by the same rules as the app (GiftCertificatePolicy); custom and 3 + 1 carry no value. */
    private static JSONObject effect(JSONObject effect) throws Exception {
        if (effect == null) throw new Refusal(400, "Avantage absent.");
        String kind = effect.optString("kind");
        boolean valued = !"custom".equals(kind) && !"three_plus_one".equals(kind);
        int value = valued ? effect.optInt("value", 0) : 0;
        try { GiftCertificatePolicy.validateEffect(kind, value); } catch (IllegalArgumentException invalid) { throw new Refusal(400, invalid.getMessage()); }
        return new JSONObject().put("kind", kind).put("value", value).put("equipment", effect.optBoolean("equipment"))
                .put("offerCode", effect.optString("offerCode"));
    }

    // ----------------------------------------------------------------------------------------
    // Studio pages

    private JSONObject studioList(Account account) throws JSONException {
        JSONArray pages = new JSONArray();
        for (JSONObject page : studioPages.values()) {
            if (!account.id.equals(page.getString("owner"))) continue;
            pages.put(new JSONObject().put("id", page.getString("id")).put("slug", page.getString("slug"))
                    .put("revision", page.getInt("revision")).put("draft", page.getString("draft")));
        }
        return new JSONObject().put("pages", pages);
    }

    private JSONObject studio(Account account, JSONObject body) throws Exception {
        String action = body.optString("action");
        if ("create".equals(action)) {
            String slug = body.optString("slug").trim();
            if (!slug.matches("[a-z0-9-]+")) throw new Refusal(400, "Adresse de page invalide.");
            JSONObject document = body.optJSONObject("document");
            if (document == null) throw new Refusal(400, "Document absent.");
            for (JSONObject page : studioPages.values()) if (page.getString("owner").equals(account.id) && page.getString("slug").equals(slug)) throw new Refusal(409, "Cette page existe déjà.");
            String id = "page-" + nextId++;
            studioPages.put(id, new JSONObject().put("id", id).put("owner", account.id).put("slug", slug).put("revision", 1)
                    .put("draft", document.toString()).put("published", 0));
            return new JSONObject().put("id", id).put("revision", 1);
        }
        JSONObject page = studioPages.get(body.optString("id"));
        if (page == null || !account.id.equals(page.getString("owner"))) throw new Refusal(404, "Page Studio introuvable.");
        if (body.optInt("revision", -1) != page.getInt("revision")) throw new Refusal(409, "Révision périmée : recharge le Studio.");
        switch (action) {
            case "save":
                JSONObject document = body.optJSONObject("document");
                if (document == null) throw new Refusal(400, "Document absent.");
                page.put("draft", document.toString()).put("revision", page.getInt("revision") + 1);
                return new JSONObject().put("id", page.getString("id")).put("revision", page.getInt("revision"));
            case "test":
                return new JSONObject().put("report", report(page.getString("draft")));
            case "publish":
                if (!body.optBoolean("confirmed")) throw new Refusal(400, "La publication doit être confirmée.");
                JSONObject report = report(page.getString("draft"));
                if (report.getInt("blockingErrors") > 0) throw new Refusal(409, "Publication refusée : " + report.getJSONArray("errors").join(" · "));
                page.put("published", page.getInt("revision"));
                return new JSONObject().put("published", true).put("revision", page.getInt("revision"));
            default:
                throw new Refusal(400, "Action inconnue : " + action);
        }
    }

    /** Reads the saved document back: blocks, the meta line and every chunked mode state. */
    private static JSONObject report(String draft) throws JSONException {
        JSONArray errors = new JSONArray(), warnings = new JSONArray();
        JSONArray blocks = null;
        try { blocks = new JSONObject(draft).optJSONArray("blocks"); } catch (JSONException unreadable) { errors.put("Document illisible."); }
        if (blocks == null && errors.length() == 0) errors.put("Document sans blocs.");
        Map<String, Map<Integer, String>> parts = new LinkedHashMap<>();
        Map<String, Integer> totals = new LinkedHashMap<>();
        boolean meta = false;
        for (int i = 0; blocks != null && i < blocks.length(); i++) {
            String text = blocks.optJSONObject(i) == null ? "" : blocks.getJSONObject(i).optString("text");
            if (text.startsWith("UPSTUDIO2|")) meta = true;
            if (!text.startsWith("UPSTUDIO2STATE|")) continue;
            String[] p = text.split("\\|", 5);
            try {
                parts.computeIfAbsent(p[1], k -> new LinkedHashMap<>()).put(Integer.parseInt(p[2]), p[4]);
                totals.put(p[1], Integer.parseInt(p[3]));
            } catch (RuntimeException malformed) { errors.put("Bloc d'état illisible."); }
        }
        if (blocks != null && !meta) errors.put("Ligne d'en-tête du Studio absente.");
        for (Map.Entry<String, Map<Integer, String>> mode : parts.entrySet()) {
            StringBuilder encoded = new StringBuilder();
            for (int i = 0; i < totals.get(mode.getKey()); i++) {
                String part = mode.getValue().get(i);
                if (part == null) { encoded = null; break; }
                encoded.append(part);
            }
            if (encoded == null) { errors.put("Mode " + mode.getKey() + " incomplet."); continue; }
            try {
                JSONObject state = new JSONObject(new String(Base64.getDecoder().decode(encoded.toString()), StandardCharsets.UTF_8));
                JSONArray nodes = state.optJSONArray("nodes"), links = state.optJSONArray("links");
                int count = nodes == null ? 0 : nodes.length();
                if (count == 0) warnings.put("Mode " + mode.getKey() + " sans bloc.");
                for (int l = 0; links != null && l < links.length(); l++) {
                    JSONArray link = links.optJSONArray(l);
                    if (link == null || link.optInt(0, -1) < 0 || link.optInt(1, -1) < 0 || link.optInt(0) >= count || link.optInt(1) >= count) warnings.put("Mode " + mode.getKey() + " : lien vers un bloc absent.");
                }
            } catch (RuntimeException | JSONException unreadable) { errors.put("Mode " + mode.getKey() + " illisible."); }
        }
        return new JSONObject().put("warnings", warnings).put("errors", errors).put("blockingErrors", errors.length());
    }

    // ----------------------------------------------------------------------------------------
    // Pack downloads

    private void download(HttpExchange exchange, String path) throws Exception {
        byte[] zip;
        if (path.equals("/downloads/avatar4k/avatar-4k-v1.zip")) zip = avatarPack();
        else if (path.equals("/downloads/profile4k/badges-4k-v2.zip")) zip = badgePack();
        else { sendError(exchange, 404, "Introuvable : " + path); return; }
        send(exchange, 200, "application/zip", zip);
    }

    /** 13 themes of four textures, each a small placeholder file. */
    public static byte[] avatarPack() throws Exception {
        Map<String, byte[]> files = new LinkedHashMap<>();
        JSONArray themes = new JSONArray();
        for (int i = 1; i <= 13; i++) {
            String id = "theme-" + i;
            themes.put(new JSONObject().put("id", id).put("name", "Thème " + i));
            for (String texture : new String[]{"basecolor.jpg", "normal.jpg", "roughness.jpg", "metallic.jpg"}) files.put(id + "/" + texture, (id + " " + texture).getBytes(StandardCharsets.UTF_8));
        }
        files.put("manifest.json", new JSONObject().put("id", "avatar-4k-v1").put("resolution", 4096).put("themes", themes).toString().getBytes(StandardCharsets.UTF_8));
        return zip(files);
    }

    /** 24 badges, each listed with the SHA-256 of its file. */
    public static byte[] badgePack() throws Exception {
        Map<String, byte[]> files = new LinkedHashMap<>();
        JSONArray badges = new JSONArray();
        java.security.MessageDigest digest = java.security.MessageDigest.getInstance("SHA-256");
        for (int i = 1; i <= 24; i++) {
            byte[] png = ("badge " + i).getBytes(StandardCharsets.UTF_8);
            StringBuilder hash = new StringBuilder();
            for (byte b : digest.digest(png)) hash.append(String.format("%02x", b));
            badges.put(new JSONObject().put("id", "badge_" + i).put("sha256", hash.toString()));
            files.put("badges/badge_" + i + ".png", png);
        }
        files.put("manifest.json", new JSONObject().put("id", "profile-badges-4k-v2").put("resolution", 4096).put("badges", badges).toString().getBytes(StandardCharsets.UTF_8));
        return zip(files);
    }

    public static byte[] zip(Map<String, byte[]> files) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (Map.Entry<String, byte[]> file : files.entrySet()) {
                zip.putNextEntry(new ZipEntry(file.getKey()));
                zip.write(file.getValue());
                zip.closeEntry();
            }
        }
        return bytes.toByteArray();
    }
}
