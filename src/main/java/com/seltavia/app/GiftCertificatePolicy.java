/*
 * Validates gift-voucher input: code extracts a voucher code from a bare code or a link, returning
 * "" when nothing acceptable is found, while validateEffect and validateDate throw
 * IllegalArgumentException with a user-facing message.
 */
package com.seltavia.app;

import java.net.URI;
import java.net.URLDecoder;
import java.time.LocalDate;
import java.util.Locale;

public final class GiftCertificatePolicy {
    private GiftCertificatePolicy() {}

    public static String code(String rawValue, String apiBaseUrl) {
        String value = rawValue == null ? "" : rawValue.trim();
        if (value.matches("UP-[A-Fa-f0-9]{24}")) return value.toUpperCase(Locale.ROOT);
        try {
            URI uri = new URI(value);
            URI base = new URI(apiBaseUrl);
            // Ports must match exactly and an absent port is -1, so a link naming :443 fails
            // against a base URL without one; a missing host or query throws and ends as "".
            if (!"https".equalsIgnoreCase(uri.getScheme())
                    || !base.getHost().equalsIgnoreCase(uri.getHost())
                    || uri.getPort() != base.getPort() || uri.getUserInfo() != null
                    || !"/bon-cadeau".equals(uri.getPath())) return "";
            // Only the first "code" parameter decides; other parameters are skipped.
            for (String param : uri.getRawQuery().split("&")) {
                String[] parts = param.split("=", 2);
                if (parts.length != 2 || !"code".equals(parts[0])) continue;
                String decoded = URLDecoder.decode(parts[1], "UTF-8");
                if (decoded.matches("UP-[A-Fa-f0-9]{24}")) return decoded.toUpperCase(Locale.ROOT);
                return "";
            }
        } catch (Exception ignored) { return ""; }
        return "";
    }

    public static void validateEffect(String type, int value) {
        if ("custom".equals(type) || "three_plus_one".equals(type)) return;
        // Limits are 1–100 for percent, 1–40 for free_players and 1–100000 for amount; any other
        // type is rejected, with 100000 quoted in the message.
        int max = "percent".equals(type) ? 100 : "free_players".equals(type) ? 40 : 100_000;
        if ((!"amount".equals(type) && !"percent".equals(type) && !"free_players".equals(type))
                || value < 1 || value > max) {
            throw new IllegalArgumentException("Valeur invalide pour cet avantage (1 à " + max + ").");
        }
    }

    public static void validateDate(String value) {
        if (value.isEmpty()) return;
        try {
            // Strict ISO parsing rejects a day beyond the month's length, and the catch replaces
            // any inner exception with the user message.
            if (!value.matches("\\d{4}-\\d{2}-\\d{2}") || !LocalDate.parse(value).toString().equals(value)) {
                throw new IllegalArgumentException();
            }
        } catch (Exception ignored) {
            throw new IllegalArgumentException("Date invalide : utilise AAAA-MM-JJ ou laisse vide.");
        }
    }
}
