package com.seltavia.app;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Downloads an optional pack as a zip, checks its size and SHA-256, unpacks it beside its final
 * folder, lets the pack check the content, marks it .verified and only then puts it in place.
 */
public final class PackInstaller {
    /** Held for a whole install and by the packs while removing, so the two never overlap. */
    public static final Object LOCK = new Object();

    /** Phase label (Téléchargement, Vérification, Installation) and how far it has gone. */
    public interface Progress { void update(String label, long current, long total); }

    /** Throws, IOException for instance, to refuse the unpacked folder. */
    public interface Check { void check(File extracted) throws Exception; }

    private PackInstaller() {}

    public static void install(String url, String sha256, long bytes, File zipFile, File dir, Check check, Progress progress) throws Exception {
        synchronized (LOCK) {
            try {
                download(url, zipFile, bytes, progress);
                progress.update("Vérification", 0, bytes);
                if (zipFile.length() != bytes) throw new IOException("Taille du pack incorrecte.");
                if (!sha256(zipFile).equalsIgnoreCase(sha256)) throw new IOException("Empreinte du pack incorrecte.");
                progress.update("Vérification", bytes, bytes);
                File parent = dir.getParentFile();
                if (parent != null && !parent.isDirectory() && !parent.mkdirs()) throw new IOException("Dossier du pack inaccessible.");
                File staging = new File(parent, dir.getName() + ".tmp");
                delete(staging);
                try {
                    unzip(zipFile, staging, progress);
                    check.check(staging);
                    new FileOutputStream(new File(staging, ".verified")).close();
                    delete(dir);
                    if (!staging.renameTo(dir)) throw new IOException("Installation du pack impossible.");
                } finally {
                    delete(staging);
                }
            } finally {
                zipFile.delete();
            }
        }
    }

    private static void download(String url, File zipFile, long bytes, Progress progress) throws IOException {
        File parent = zipFile.getParentFile();
        if (parent != null) parent.mkdirs();
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        try {
            c.setConnectTimeout(20000);
            c.setReadTimeout(60000);
            c.setRequestProperty("User-Agent", "SeltaVia-Android/" + AppConfig.APP_VERSION);
            int status = c.getResponseCode();
            if (status < 200 || status >= 300) throw new IOException("Téléchargement refusé (HTTP " + status + ").");
            long done = 0, reported = 0;
            progress.update("Téléchargement", 0, bytes);
            try (InputStream in = c.getInputStream(); OutputStream out = new FileOutputStream(zipFile)) {
                byte[] buffer = new byte[65536];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    done += read;
                    // More than announced can only be refused, so the download stops there.
                    if (done > bytes) throw new IOException("Taille du pack incorrecte.");
                    out.write(buffer, 0, read);
                    if (done - reported >= 1 << 20) { reported = done; progress.update("Téléchargement", done, bytes); }
                }
            }
            progress.update("Téléchargement", done, bytes);
        } finally {
            c.disconnect();
        }
    }

    private static void unzip(File zipFile, File target, Progress progress) throws IOException {
        String base = target.getCanonicalPath() + File.separator;
        try (ZipFile zip = new ZipFile(zipFile)) {
            int total = zip.size(), done = 0;
            Enumeration<? extends ZipEntry> entries = zip.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                File out = new File(target, entry.getName());
                if (!out.getCanonicalPath().startsWith(base)) throw new IOException("Entrée de pack invalide : " + entry.getName());
                if (entry.isDirectory()) {
                    out.mkdirs();
                } else {
                    out.getParentFile().mkdirs();
                    try (InputStream in = zip.getInputStream(entry); OutputStream os = new FileOutputStream(out)) {
                        byte[] buffer = new byte[65536];
                        int read;
                        while ((read = in.read(buffer)) != -1) os.write(buffer, 0, read);
                    }
                }
                progress.update("Installation", ++done, total);
            }
        }
    }

    /** Removes a file or a whole folder; a missing one is fine. */
    public static void delete(File file) {
        if (file == null || !file.exists()) return;
        File[] children = file.isDirectory() ? file.listFiles() : null;
        if (children != null) for (File child : children) delete(child);
        file.delete();
    }

    /** Lower-case hex SHA-256 of a file. */
    public static String sha256(File file) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        try (InputStream in = new FileInputStream(file)) {
            byte[] buffer = new byte[65536];
            int read;
            while ((read = in.read(buffer)) != -1) digest.update(buffer, 0, read);
        }
        StringBuilder hex = new StringBuilder();
        for (byte b : digest.digest()) hex.append(String.format("%02x", b));
        return hex.toString();
    }
}
