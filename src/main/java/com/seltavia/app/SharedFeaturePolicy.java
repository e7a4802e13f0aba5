/*
 * Static checks and mappings used by SharedFeatureActivity. ownUrl decides whether a URL belongs
 * to the app's origin, while path and mimeTypes clean input from an intent and from file inputs.
 * pageForApi and pageForSection map app names to site paths and fall back to "/fonctionnalites".
 */
package com.seltavia.app;

import java.net.URI;
import java.util.LinkedHashSet;
import java.util.Locale;

public final class SharedFeaturePolicy {
  private SharedFeaturePolicy() {}
  public static boolean ownUrl(String url, String origin) {
    try { URI candidate = new URI(url); URI base = new URI(origin);
      return "https".equalsIgnoreCase(candidate.getScheme()) && base.getHost().equalsIgnoreCase(candidate.getHost()) && candidate.getPort() == base.getPort() && candidate.getUserInfo() == null; }
    catch (Exception ignored) { return false; }
  }
  public static String path(String raw) {
    String candidate = raw == null ? "" : raw;
    try { URI uri = new URI(candidate); if (candidate.startsWith("/") && !candidate.startsWith("//") && candidate.indexOf('\\') < 0 && !candidate.contains("\r") && !candidate.contains("\n") && uri.getHost() == null && !uri.isAbsolute()) return candidate; }
    catch (Exception ignored) {}
    return "/fonctionnalites";
  }
  /** Convertit les jetons input="file" vers les types MIME attendus par le sélecteur Android. */
  public static String[] mimeTypes(String[] accepted) {
    // The LinkedHashSet drops duplicates and keeps the order, and each token may hold a
    // comma-separated list.
    LinkedHashSet<String> out = new LinkedHashSet<>();
    if (accepted == null) return new String[0];
    for (String token : accepted) {
      if (token == null) continue;
      for (String raw : token.split(",")) {
        String value = raw.trim().toLowerCase(Locale.ROOT);
        if (".json".equals(value)) value = "application/json";
        else if (".pdf".equals(value)) value = "application/pdf";
        else if (".jpg".equals(value) || ".jpeg".equals(value)) value = "image/jpeg";
        else if (".png".equals(value)) value = "image/png";
        if (value.matches("[a-z0-9.+-]+/([a-z0-9.+-]+|\\*)")) out.add(value);
      }
    }
    return out.toArray(new String[0]);
  }

  /** Page web correspondant à un point d'API admin. */
  public static String pageForApi(String api) {
    // The query string is cut off first, so "/api/admins?page=2" maps to "/admin/administrateurs".
    // Unknown endpoints give "/fonctionnalites".
    String endpoint = api.split("\\?", 2)[0];
    switch (endpoint) {
      case "/api/admin-dashboard": return "/admin/statistiques";
      case "/api/admins": return "/admin/administrateurs";
      case "/api/admin-gamification": return "/admin/gamification";
      case "/api/admin-settings": return "/admin/parametres";
      case "/api/management": return "/admin/gestion";
      case "/api/commercial": return "/admin/commercial";
      case "/api/safety": return "/admin/securite";
      case "/api/admin-audit": return "/admin/historique";
      case "/api/arena": return "/admin/arena";
      case "/api/content": return "/admin/publications";
      default: return "/fonctionnalites";
    }
  }

  /** Page web correspondant à une section de l'app. */
  public static String pageForSection(String section) {
    // Labels are matched exactly and case-sensitively. "Live" and "Parties ouvertes" both map to
    // "/parties", and any other label gives "/fonctionnalites".
    switch (section) {
      case "Scénarios": return "/jeux";
      case "Parties ouvertes": return "/parties";
      case "Incidents": return "/admin/securite";
      case "Adhésions": return "/adhesions";
      case "Finance admin": return "/admin/comptabilite";
      case "Réservations": case "Nouvelle réservation": return "/reservations";
      case "Documents": return "/mon-espace";
      case "Tournois": return "/mon-espace/tournois";
      case "Arena": return "/arena";
      case "Stocks": return "/admin/stocks";
      case "Joueurs": return "/amis";
      case "Messages": return "/messages-app";
      case "Groupes": return "/groupes";
      case "Points": return "/progression";
      case "Galerie": return "/galerie";
      case "Live": return "/parties";
      case "Notifications": return "/notifications";
      case "Profil": return "/profil";
      case "Paramètres": return "/parametres";
      case "Admin": return "/admin";
      default: return "/fonctionnalites";
    }
  }
}
