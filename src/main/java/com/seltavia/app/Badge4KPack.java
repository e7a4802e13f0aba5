/*
 * Manages one downloadable pack of 24 badge images stored under the app's files directory,
 * identified by the fixed ID, checksum and size constants. install hands these to PackInstaller
 * together with a cache zip path, the target dir() and a check that inspects the unpacked files,
 * then reports status(). installed() and openBadge only read from dir(), while remove deletes it
 * under PackInstaller.LOCK.
 */
package com.seltavia.app;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONObject;

public final class Badge4KPack {
    public static final String ID = "profile-badges-4k-v2";
    public static final String URL = System.getProperty("seltavia.packsUrl", "https://packs.example") + "/downloads/profile4k/badges-4k-v2.zip";
    public static final String SHA256 = "0afa48fdad729e586531cb73728d0e1d53fdbe1cfa170d940814b142f61aa79e";
    public static final long BYTES = 31_273_949L;
    private final Context appContext;

    public Badge4KPack(Context context) { appContext = context.getApplicationContext(); }
    public File dir() { return new File(appContext.getFilesDir(), "profile4k/" + ID); }
    /**
     * Both the manifest and the ".verified" marker must exist; a manifest alone counts as not
     * installed.
     */
    public boolean installed() { return new File(dir(), "manifest.json").isFile() && new File(dir(), ".verified").isFile(); }

    public InputStream openBadge(String id) throws IOException {
        // The pattern limits ids to letters, digits, "_" and "-", so the path stays a single file
        // name inside badges/; the caller must close the returned stream.
        if (id == null || !id.matches("[a-zA-Z0-9_-]+")) throw new FileNotFoundException();
        File file = new File(dir(), "badges/" + id + ".png");
        if (!file.isFile()) throw new FileNotFoundException();
        return new FileInputStream(file);
    }

    public JSONObject status() throws Exception {
        return new JSONObject().put("installed", installed()).put("id", ID).put("bytes", BYTES)
                .put("resolution", 4096).put("url", URL);
    }

    public JSONObject install() throws Exception {
        return install((label, current, total) -> {});
    }

    public JSONObject install(PackInstaller.Progress progress) throws Exception {
        PackInstaller.install(URL, SHA256, BYTES, new File(appContext.getCacheDir(), ID + ".zip"), dir(), source -> {
            JSONObject manifest = new JSONObject(new String(Files.readAllBytes(new File(source, "manifest.json").toPath()), StandardCharsets.UTF_8));
            // The check rejects the pack by throwing IOException on a wrong id or a resolution
            // other than 4096, a badge count other than 24, a badge id outside the pattern
            // openBadge accepts, or a PNG that is missing or whose SHA-256 differs from its
            // manifest entry, compared case-insensitively.
            if (!ID.equals(manifest.optString("id")) || manifest.optInt("resolution") != 4096) throw new IOException("Manifest incorrect.");
            JSONArray badges = manifest.getJSONArray("badges");
            if (badges.length() != 24) throw new IOException("Badges incomplets.");
            for (int i = 0; i < badges.length(); i++) {
                JSONObject badge = badges.getJSONObject(i);
                String id = badge.getString("id");
                if (!id.matches("[a-zA-Z0-9_-]+")) throw new IOException("Badge invalide.");
                File png = new File(source, "badges/" + id + ".png");
                if (!png.isFile() || !badge.getString("sha256").equalsIgnoreCase(PackInstaller.sha256(png))) throw new IOException("Badge incorrect.");
            }
        }, progress);
        return status();
    }

    public JSONObject remove() throws Exception {
        synchronized (PackInstaller.LOCK) { PackInstaller.delete(dir()); return status(); }
    }
}
