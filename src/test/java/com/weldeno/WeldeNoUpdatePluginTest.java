/*
 * Exercises the update plugin's download, open and settings calls against a local HTTPS server
 * started once for the class. Each test launches a fresh activity and marks the app as installed
 * at version code 1 with the release certificate. Downloads send the served file's URL, SHA-256
 * and size, and their answers come back through Host. The tests then change the installed version,
 * signer or downloaded file to show which changes make verification or opening fail.
 */
package com.weldeno;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.provider.Settings;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.lang.ProcessBuilder.Redirect;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class WeldeNoUpdatePluginTest {
    /**
     * The file the server hands out. URL's path names the same file, and the size and digest sent
     * with downloads are taken from here.
     */
    private static final Path SERVED = Path.of("target/update/site/downloads/weldeno-2.0-release-2.apk");
    private static final String URL = "https://updates.example/downloads/weldeno-2.0-release-2.apk";
    private static Process server;
    private MainActivity activity;
    private Host page;

    /** Starts the stand-in update server as README says; it prints a line once it listens. */
    @BeforeClass
    public static void serve() throws Exception {
        // Reuses the running JVM's launcher when it is known, so the server script runs on the
        // same Java.
        server = new ProcessBuilder(ProcessHandle.current().info().command().orElse("java"), "stubs/UpdateServer.java",
            "target/update/site", "target/update/tls.jks", "weldeno").redirectError(Redirect.INHERIT).start();
        // Blocks until the server's first output line, so no test connects before it listens.
        new BufferedReader(new InputStreamReader(server.getInputStream())).readLine();
    }

    @AfterClass
    public static void stop() {
        server.destroy();
    }

    @Before
    public void launch() throws Exception {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        page = Shadow.extract(activity.getBridge().getWebView());
        install(1, "release");
    }

    /** Gives the installed app, as a device would, its version and its signing certificate. */
    private void install(int versionCode, String key) throws Exception {
        // Each key name is both the keystore file's base name and the alias of its certificate.
        KeyStore keys = KeyStore.getInstance(new File("target/update/" + key + ".jks"), "weldeno".toCharArray());
        // Edits the package manager's own record, so the plugin reads the changed version and
        // signature on its next lookup.
        PackageInfo installed = shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo("com.weldeno");
        installed.versionCode = versionCode;
        installed.signatures = new Signature[] {new Signature(keys.getCertificate(key).getEncoded())};
    }

    private JSONObject call(String id, String method) throws Exception {
        return page.answer(page.post(id, "WeldeNoUpdate", method, "{}"));
    }

    private String download(String id, String url, String sha256) throws Exception {
        return page.post(id, "WeldeNoUpdate", "download",
            "{\"url\":\"" + url + "\",\"sha256\":\"" + sha256 + "\",\"size\":" + Files.size(SERVED) + "}");
    }

    private File updates() {
        return new File(activity.getCacheDir(), "weldeno-update");
    }

    private static String sha256() throws Exception {
        // Lower-case hex of the served file's digest, the form that download sends.
        return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(Files.readAllBytes(SERVED)));
    }

    @Test
    public void downloadReportsProgressAndVerifiesTheUpdateAndASecondOneIsBusy() throws Exception {
        page.post("progress", "WeldeNoUpdate", "addListener", "{\"eventName\":\"progress\"}");
        // Not awaited: the second download is posted while this one is still running, so it must
        // be refused as busy.
        download("first", URL, sha256());
        assertEquals("update_busy", Host.error(page.answer(download("second", URL, sha256()))));
        assertNull(Host.error(page.answer("first")));
        // The listener's answers carry the callback id progress, and the last one must report 100
        // percent.
        List<JSONObject> events = page.answers("progress");
        assertEquals(100, events.get(events.size() - 1).getJSONObject("data").getInt("percent"));
        // Exactly one file is left in the update folder after the verified download.
        assertEquals(1, updates().list().length);
    }

    @Test
    public void downloadThatFailsVerificationIsRejectedAndLeavesNoFile() throws Exception {
        String failed = "update_verification_failed";
        // Same length, but every hex digit is zero, so the digest cannot match.
        assertEquals(failed, Host.error(page.answer(download("hash", URL, sha256().replaceAll(".", "0")))));
        // Swaps release for debug in the file name while still sending the release file's digest
        // and size.
        assertEquals(failed, Host.error(page.answer(download("url", URL.replace("release", "debug"), sha256()))));
        // With version code 2 installed, the same file is refused.
        install(2, "release");
        assertEquals(failed, Host.error(page.answer(download("version", URL, sha256()))));
        // The installed app now carries the certificate from the TLS keystore, which the update's
        // signer does not match.
        install(1, "tls");
        assertEquals(failed, Host.error(page.answer(download("certificate", URL, sha256()))));
        // Failed downloads leave nothing behind in the update folder.
        assertEquals(0, updates().list().length);
    }

    @Test
    public void openStartsTheInstallerOnlyWithPermissionForTheUnchangedUpdate() throws Exception {
        // With nothing downloaded, open fails.
        assertEquals("update_open_failed", Host.error(call("nothing", "open")));
        page.answer(download("download", URL, sha256()));
        // Without permission to install packages, open answers that permission is needed and
        // starts no activity.
        assertTrue(call("asks", "open").getJSONObject("data").getBoolean("permissionRequired"));
        assertNull(shadowOf(activity).getNextStartedActivity());

        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
        assertFalse(call("opens", "open").getJSONObject("data").getBoolean("permissionRequired"));
        Intent installer = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, installer.getAction());
        assertEquals("application/vnd.android.package-archive", installer.getType());
        assertEquals("com.weldeno.fileprovider", installer.getData().getAuthority());
        // The installer gets a content URI from the app's file provider, with read access granted.
        assertTrue((installer.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);

        // Appending one byte changes the downloaded file, so open refuses it even with permission.
        try (FileOutputStream changed = new FileOutputStream(new File(updates(), "weldeno-2.0-release-2.apk"), true)) {
            changed.write(0);
        }
        assertEquals("update_open_failed", Host.error(call("changed", "open")));
    }

    @Test
    public void settingsOpensTheUnknownAppSourcesScreen() throws Exception {
        assertNull(Host.error(call("settings", "settings")));
        Intent screen = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, screen.getAction());
        // The settings screen opens on this package's own entry.
        assertEquals("package:com.weldeno", screen.getDataString());
    }
}
