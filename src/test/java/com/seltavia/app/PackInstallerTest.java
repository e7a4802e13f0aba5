/*
 * Checks PackInstaller's download, verify and install pipeline against the stub server, along with
 * the two pack classes built on it. `install` downloads the zip to a cache file, checks size and
 * SHA-256, unpacks to a staging folder, runs the caller's check, and then moves the result into
 * place. `assertRefused` checks that every refusal leaves no zip, no staging `.tmp` folder and no
 * target folder. The last test writes pack files by hand to check that reads stay inside each
 * pack's own directory.
 */
package com.seltavia.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.seltavia.stub.StubBackend;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;

public class PackInstallerTest extends StubTestBase {
    /**
     * Server path of the avatar pack zip that the stub serves.
     */
    private static final String URL_PATH = "/downloads/avatar4k/avatar-4k-v1.zip";

    /**
     * Hashes with SHA-256 and writes each byte as two lowercase hex digits, giving 64 characters.
     */
    private static String sha256(byte[] bytes) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(bytes)) hex.append(String.format("%02x", b));
        return hex.toString();
    }

    private File dir() { return new File(app.getFilesDir(), "packs/test"); }
    private File zip() { return new File(app.getCacheDir(), "test.zip"); }

    /**
     * The install must throw an IOException whose message starts with `message`. A prefix is
     * enough because some refusals add detail, such as the bad entry name. Afterwards the target
     * folder, the downloaded zip and the sibling staging folder `test.tmp` must all be gone.
     */
    private void assertRefused(String url, String sha, long bytes, PackInstaller.Check check, String message) throws Exception {
        try {
            PackInstaller.install(url, sha, bytes, zip(), dir(), check, (label, current, total) -> {});
            fail("installed");
        } catch (IOException refused) {
            assertTrue(refused.getMessage(), refused.getMessage().startsWith(message));
        }
        assertFalse(dir().exists());
        assertFalse(zip().exists());
        assertFalse(new File(dir().getParentFile(), "test.tmp").exists());
    }

    @Test public void installsAZipServedUnderItsTrueHash() throws Exception {
        byte[] served = StubBackend.avatarPack();
        List<String> phases = new ArrayList<>();
        List<File> checked = new ArrayList<>();
        // The expected size and hash come from the bytes the stub serves, so every check passes.
        // The progress callback records each phase label once, in first-seen order.
        PackInstaller.install(AppConfig.BASE_URL + URL_PATH, sha256(served), served.length, zip(), dir(),
                folder -> { checked.add(folder); assertTrue(new File(folder, "manifest.json").isFile()); },
                (label, current, total) -> { if (!phases.contains(label)) phases.add(label); });
        assertEquals(List.of("Téléchargement", "Vérification", "Installation"), phases);
        // The check runs exactly once, on a folder that already holds `manifest.json`. That folder
        // no longer exists after install, so the check sees the staging copy before it is moved.
        assertEquals(1, checked.size());
        assertTrue(new File(dir(), ".verified").isFile());
        assertTrue(new File(dir(), "theme-13/metallic.jpg").isFile());
        assertFalse(zip().exists());
        assertFalse(checked.get(0).exists());
        // `PackInstaller.sha256` on a file returns the same 64-character hex form as the local
        // helper.
        assertEquals(64, PackInstaller.sha256(new File(dir(), "manifest.json")).length());
    }

    @Test public void refusesWrongSizeWrongHashEscapingEntriesAndFailedChecks() throws Exception {
        byte[] served = StubBackend.avatarPack();
        String url = AppConfig.BASE_URL + URL_PATH;
        // One byte too many in the expected size is refused before the hash is compared.
        assertRefused(url, sha256(served), served.length + 1, folder -> {}, "Taille du pack incorrecte.");
        assertRefused(url, sha256(new byte[]{1}), served.length, folder -> {}, "Empreinte du pack incorrecte.");
        // An exception thrown by the caller's check is passed on with its own message, and the
        // partial install is rolled back.
        assertRefused(url, sha256(served), served.length, folder -> { throw new IOException("Manifest incorrect."); }, "Manifest incorrect.");

        // A zip whose entry climbs two levels up with `../../` must be refused, and nothing may be
        // written outside the target.
        byte[] evil = StubBackend.zip(Map.of("ok.txt", new byte[]{1}, "../../escape.txt", new byte[]{2}));
        stub.handle("/t/evil.zip", exchange -> {
            // The length is sent up front so the response has a fixed Content-Length, which the
            // size check can compare against.
            exchange.sendResponseHeaders(200, evil.length);
            exchange.getResponseBody().write(evil);
            exchange.close();
        });
        try {
            assertRefused(AppConfig.BASE_URL + "/t/evil.zip", sha256(evil), evil.length, folder -> {}, "Entrée de pack invalide");
        } finally {
            stub.unhandle("/t/evil.zip");
        }
        assertFalse(new File(app.getFilesDir(), "escape.txt").exists());
    }

    @Test public void packsOwnInstallsEndInTheirChecksumRefusal() throws Exception {
        for (Object pack : new Object[]{new Avatar4KPack(app), new Badge4KPack(app)}) {
            try {
                // The packs' own install methods both fail with the size refusal against the stub,
                // and neither ends up installed.
                if (pack instanceof Avatar4KPack) ((Avatar4KPack) pack).install(); else ((Badge4KPack) pack).install();
                fail("installed");
            } catch (IOException refused) {
                assertEquals("Taille du pack incorrecte.", refused.getMessage());
            }
        }
        assertFalse(new Avatar4KPack(app).installed());
        assertFalse(new Badge4KPack(app).installed());
    }

    @Test public void installedPacksReadOnlyTheirOwnFiles() throws Exception {
        Avatar4KPack avatar = new Avatar4KPack(app);
        new File(avatar.dir(), "theme-1").mkdirs();
        Files.write(new File(avatar.dir(), "theme-1/basecolor.jpg").toPath(), "jpg".getBytes(StandardCharsets.UTF_8));
        // A file placed next to the pack folder, outside it, must not be reachable through `open`.
        Files.write(new File(avatar.dir().getParentFile(), "secret.txt").toPath(), "x".getBytes(StandardCharsets.UTF_8));
        try (InputStream in = avatar.open("theme-1/basecolor.jpg")) { assertArrayEquals("jpg".getBytes(StandardCharsets.UTF_8), in.readAllBytes()); }
        // Parent traversal, an absolute path, a directory, a missing file and null are each
        // refused with FileNotFoundException.
        for (String bad : new String[]{"../secret.txt", "/etc/hostname", "theme-1", "missing.jpg", null}) {
            try { avatar.open(bad).close(); fail(bad); } catch (FileNotFoundException refused) { }
        }

        Badge4KPack badges = new Badge4KPack(app);
        new File(badges.dir(), "badges").mkdirs();
        Files.write(new File(badges.dir(), "badges/badge_1.png").toPath(), new byte[]{7});
        // `openBadge` takes a bare name and reads `badges/<name>.png`, so `badge_1` opens
        // `badges/badge_1.png`.
        try (InputStream in = badges.openBadge("badge_1")) { assertEquals(7, in.read()); }
        // A name with traversal, a name that already has `.png`, a missing name and null are all
        // refused.
        for (String bad : new String[]{"../badges/badge_1", "badge_1.png", "missing", null}) {
            try { badges.openBadge(bad).close(); fail(bad); } catch (FileNotFoundException refused) { }
        }
    }
}
