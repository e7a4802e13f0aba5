/*
 * Fetches a color palette from the server, reduces it to a fixed set of validated "#RRGGBB" keys,
 * stores it in shared preferences and writes it into the static fields of NeonPalette. syncNow is
 * the network path: fetch, normalize, require four core colors, persist with a timestamp, then
 * apply. applyCached replays the stored JSON without the network. Both paths end in
 * applyThemeObject, which sets every palette field and uses derived or default colors for any key
 * missing from the object.
 */
package com.seltavia.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;

import org.json.JSONObject;

public final class SiteThemeManager {
    public static final String ENDPOINT = "/api/app-theme";
    private static final String PREFS = "up_site_theme";
    private static final String KEY_JSON = "theme_json";
    /**
     * Holds epoch milliseconds of the last successful syncNow.
     */
    private static final String KEY_UPDATED = "theme_updated_at";

    private SiteThemeManager() {}

    /**
     * Returns false when nothing is stored, the stored text is blank, or it fails to parse.
     * Otherwise it applies the stored palette and returns true when the parsed object has at least
     * one key.
     */
    public static boolean applyCached(Context context) {
        String raw = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY_JSON, "");
        if (raw == null || raw.trim().isEmpty()) return false;
        try {
            return applyThemeObject(new JSONObject(raw));
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * Errors from ApiClient.get propagate, and nothing is stored or applied in that case. A null
     * token is sent as an empty string. Returns true only when the new stored string differs from
     * the previous one, so the caller can tell whether the palette changed.
     */
    public static boolean syncNow(Context context, String token) throws Exception {
        JSONObject response = ApiClient.get(ENDPOINT, token == null ? "" : token);
        // The palette may be wrapped under "theme" or "colors". If neither is present, the whole
        // response is read as the palette.
        JSONObject raw = response.optJSONObject("theme");
        if (raw == null) raw = response.optJSONObject("colors");
        if (raw == null) raw = response;
        JSONObject normalized = normalize(raw);
        // A missing or invalid core color throws before preferences are touched, so a partial
        // palette never replaces the cached one.
        if (!normalized.has("primary") || !normalized.has("background") || !normalized.has("surface") || !normalized.has("text")) {
            throw new IllegalArgumentException("Palette site incomplète");
        }
        String packed = normalized.toString();
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String old = prefs.getString(KEY_JSON, "");
        prefs.edit().putString(KEY_JSON, packed).putLong(KEY_UPDATED, System.currentTimeMillis()).apply();
        // Applying a fresh parse of the stored string makes the in-memory palette match what
        // applyCached will produce on the next launch.
        applyThemeObject(new JSONObject(packed));
        return !packed.equals(old);
    }

    /**
     * Returns 0 when no sync has ever completed.
     */
    public static long lastUpdatedAt(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getLong(KEY_UPDATED, 0L);
    }

    /**
     * Builds an object with canonical keys only. For each key, the first alias holding a valid hex
     * color wins: {"background":"oops","bg":"#0a0b0c"} gives background "#0A0B0C". Keys with no
     * valid alias are left out. A failure partway keeps the keys written so far.
     */
    private static JSONObject normalize(JSONObject source) {
        JSONObject out = new JSONObject();
        try {
            put(out, "background", pick(source, "background", "bg", "theme_background"));
            put(out, "backgroundDeep", pick(source, "backgroundDeep", "background_deep", "bgDeep"));
            put(out, "surface", pick(source, "surface", "card", "theme_surface"));
            put(out, "surfaceAlt", pick(source, "surfaceAlt", "surface_alt", "card2"));
            put(out, "primary", pick(source, "primary", "green", "theme_primary"));
            put(out, "secondary", pick(source, "secondary", "cyan", "accent", "theme_secondary"));
            put(out, "secondaryBright", pick(source, "secondaryBright", "cyanBright", "cyan_bright"));
            put(out, "text", pick(source, "text", "theme_text"));
            put(out, "muted", pick(source, "muted", "theme_muted"));
            put(out, "stroke", pick(source, "stroke", "border", "theme_stroke"));
            put(out, "success", pick(source, "success"));
            put(out, "danger", pick(source, "danger"));
            put(out, "epic", pick(source, "epic"));
            put(out, "legendary", pick(source, "legendary"));
            put(out, "mythic", pick(source, "mythic"));
            put(out, "amber", pick(source, "amber"));
            put(out, "primaryText", pick(source, "primaryText", "primary_text"));
        } catch (Exception ignored) {}
        return out;
    }

    /**
     * Invalid or empty values are dropped, so the output never holds a malformed color. Valid
     * values are uppercased, so "#a1b2c3" becomes "#A1B2C3".
     */
    private static void put(JSONObject out, String key, String value) throws Exception {
        if (validHex(value)) out.put(key, value.toUpperCase());
    }

    /**
     * Each candidate is trimmed before it is checked. Returns "" when no alias matches, and put
     * then discards it.
     */
    private static String pick(JSONObject source, String... names) {
        for (String name : names) {
            String value = source.optString(name, "").trim();
            if (validHex(value)) return value;
        }
        return "";
    }

    /**
     * Accepts only '#' followed by six hex digits, so "#FFF", "#AARRGGBB" and color names fail.
     */
    private static boolean validHex(String value) {
        return value != null && value.matches("#[0-9a-fA-F]{6}");
    }

    /**
     * Falls back when the key is missing or not six-digit hex. Checking first means
     * Color.parseColor only receives strings it accepts.
     */
    private static int color(JSONObject source, String key, int fallback) {
        String value = source.optString(key, "");
        try {
            if (validHex(value)) return Color.parseColor(value);
        } catch (Exception ignored) {}
        return fallback;
    }

    /**
     * Order matters: BG and SURFACE are set before the colors derived from them, and CYAN before
     * the STROKE fallback. The primary color is copied into GREEN, CYAN and ORANGE.
     */
    private static boolean applyThemeObject(JSONObject theme) {
        if (theme == null || theme.length() == 0) return false;
        NeonPalette.BG = color(theme, "background", NeonPalette.DEFAULT_BG);
        // The default deep background scales each channel to 62%, so a channel of 100 (#64)
        // becomes 62 (#3E).
        NeonPalette.BG_DEEP = color(theme, "backgroundDeep", darken(NeonPalette.BG, 0.62f));
        NeonPalette.SURFACE = color(theme, "surface", NeonPalette.DEFAULT_SURFACE);
        NeonPalette.SURFACE_ALT = color(theme, "surfaceAlt", mix(NeonPalette.SURFACE, NeonPalette.BG, 0.22f));
        int primary = color(theme, "primary", NeonPalette.DEFAULT_GREEN);
        NeonPalette.GREEN = primary;
        NeonPalette.CYAN = primary;
        // The bright variant moves 25% toward white, so a channel of 0 becomes round(63.75) = 64.
        NeonPalette.CYAN_BRIGHT = lighten(primary, 0.25f);
        NeonPalette.ORANGE = primary;
        NeonPalette.TEXT = color(theme, "text", NeonPalette.DEFAULT_TEXT);
        NeonPalette.MUTED = color(theme, "muted", NeonPalette.DEFAULT_MUTED);
        // The default stroke lies 65% of the way from the primary color toward SURFACE.
        NeonPalette.STROKE = color(theme, "stroke", mix(NeonPalette.CYAN, NeonPalette.SURFACE, 0.65f));
        NeonPalette.SUCCESS = color(theme, "success", NeonPalette.DEFAULT_SUCCESS);
        NeonPalette.DANGER = color(theme, "danger", NeonPalette.DEFAULT_DANGER);
        NeonPalette.EPIC = color(theme, "epic", NeonPalette.DEFAULT_EPIC);
        NeonPalette.LEGENDARY = color(theme, "legendary", NeonPalette.DEFAULT_LEGENDARY);
        NeonPalette.MYTHIC = color(theme, "mythic", NeonPalette.DEFAULT_MYTHIC);
        NeonPalette.AMBER = color(theme, "amber", NeonPalette.DEFAULT_AMBER);
        // The common, uncommon and rare tiers reuse other palette entries and have no keys of
        // their own.
        NeonPalette.COMMON = NeonPalette.MUTED;
        NeonPalette.UNCOMMON = NeonPalette.SUCCESS;
        NeonPalette.RARE = NeonPalette.CYAN;
        // Without an explicit primaryText, the foreground for text on the primary color is chosen
        // from its brightness.
        NeonPalette.PRIMARY_TEXT = color(theme, "primaryText", bestForeground(NeonPalette.GREEN));
        return true;
    }

    /**
     * Weighted luma runs from 0 to 255, and above 155 it picks near-black, else white. Pure green
     * #00FF00 gives 149.7, so white; yellow #FFFF00 gives 225.9, so near-black.
     */
    private static int bestForeground(int color) {
        double luma = 0.299 * Color.red(color) + 0.587 * Color.green(color) + 0.114 * Color.blue(color);
        return luma > 155 ? Color.rgb(2, 6, 9) : Color.WHITE;
    }
    /**
     * Scales each channel by amount. Color.rgb always returns an opaque color.
     */
    private static int darken(int color, float amount) {
        return Color.rgb(
                Math.round(Color.red(color) * amount),
                Math.round(Color.green(color) * amount),
                Math.round(Color.blue(color) * amount));
    }
    private static int lighten(int color, float amount) { return mix(color, Color.WHITE, amount); }
    /**
     * Per-channel linear blend with ratio clamped to [0,1], where 0 returns first and 1 returns
     * second. Mixing channel 0 with 200 at 0.22 gives 44.
     */
    private static int mix(int first, int second, float ratio) {
        float clamped = Math.max(0f, Math.min(1f, ratio));
        return Color.rgb(
                Math.round(Color.red(first) * (1f - clamped) + Color.red(second) * clamped),
                Math.round(Color.green(first) * (1f - clamped) + Color.green(second) * clamped),
                Math.round(Color.blue(first) * (1f - clamped) + Color.blue(second) * clamped));
    }
}
