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

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.net.ConnectException;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class WeldeNoUpdatePluginTest {
    private static final Path SERVED = Path.of("target/update/site/downloads/weldeno-2.0-release-2.apk");
    private static final String URL = "https://updates.example/downloads/weldeno-2.0-release-2.apk";
    private static Process server;
    private MainActivity activity;
    private Host page;

    /** Starts the stand-in update server, as README says, and waits until it listens. */
    @BeforeClass
    public static void serve() throws Exception {
        server = new ProcessBuilder(ProcessHandle.current().info().command().orElse("java"), "stubs/UpdateServer.java",
            "target/update/site", "target/update/tls.jks", "weldeno").inheritIO().start();
        for (int attempt = 0; ; attempt++) {
            try (Socket ignored = new Socket("127.0.0.1", 443)) {
                return;
            } catch (ConnectException notYet) {
                if (attempt == 300) throw notYet;
                Thread.sleep(100);
            }
        }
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
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (FileInputStream input = new FileInputStream("target/update/" + key + ".jks")) {
            keys.load(input, "weldeno".toCharArray());
        }
        PackageInfo installed = shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo("com.weldeno");
        installed.versionCode = versionCode;
        installed.signatures = new Signature[] {new Signature(keys.getCertificate(key).getEncoded())};
    }

    private JSONObject call(String id, String method, String options) throws Exception {
        return page.call(id, "WeldeNoUpdate", method, options);
    }

    private static String download(String url, String sha256) throws Exception {
        return "{\"url\":\"" + url + "\",\"sha256\":\"" + sha256 + "\",\"size\":" + Files.size(SERVED) + "}";
    }

    private static String sha256() throws Exception {
        return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(Files.readAllBytes(SERVED)));
    }

    private File[] updateFiles() {
        File[] files = new File(activity.getCacheDir(), "weldeno-update").listFiles();
        return files == null ? new File[0] : files;
    }

    private static void assertRejected(JSONObject answer, String message) throws Exception {
        assertFalse(answer.getBoolean("success"));
        assertEquals(message, answer.getJSONObject("error").getString("message"));
    }

    @Test
    public void downloadReportsProgressAndVerifiesTheUpdate() throws Exception {
        page.post("progress", "WeldeNoUpdate", "addListener", "{\"eventName\":\"progress\"}");
        assertTrue(call("download", "download", download(URL, sha256())).getBoolean("success"));
        List<JSONObject> events = page.answers("progress");
        assertEquals(100, events.get(events.size() - 1).getJSONObject("data").getInt("percent"));
        assertEquals(1, updateFiles().length);
    }

    @Test
    public void downloadThatFailsVerificationIsRejectedAndLeavesNoFile() throws Exception {
        String wrongHash = sha256().replaceAll("[0-9a-f]", "0");
        assertRejected(call("hash", "download", download(URL, wrongHash)), "update_verification_failed");
        assertRejected(call("url", "download", download(URL.replace("release", "debug"), sha256())),
            "update_verification_failed");
        install(2, "release");
        assertRejected(call("version", "download", download(URL, sha256())), "update_verification_failed");
        install(1, "tls");
        assertRejected(call("certificate", "download", download(URL, sha256())), "update_verification_failed");
        assertEquals(0, updateFiles().length);
    }

    @Test
    public void secondDownloadWhileOneRunsIsBusy() throws Exception {
        page.post("first", "WeldeNoUpdate", "download", download(URL, sha256()));
        page.post("second", "WeldeNoUpdate", "download", download(URL, sha256()));
        assertRejected(page.answer("second"), "update_busy");
        assertTrue(page.answer("first").getBoolean("success"));
    }

    @Test
    public void openStartsTheInstallerOnlyWithPermissionForTheUnchangedUpdate() throws Exception {
        assertRejected(call("nothing", "open", "{}"), "update_open_failed");
        call("download", "download", download(URL, sha256()));

        assertTrue(call("asks", "open", "{}").getJSONObject("data").getBoolean("permissionRequired"));
        assertNull(shadowOf(activity).getNextStartedActivity());

        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
        assertFalse(call("opens", "open", "{}").getJSONObject("data").getBoolean("permissionRequired"));
        Intent installer = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, installer.getAction());
        assertEquals("application/vnd.android.package-archive", installer.getType());
        assertEquals("com.weldeno.fileprovider", installer.getData().getAuthority());
        assertTrue((installer.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);

        try (FileOutputStream changed = new FileOutputStream(updateFiles()[0], true)) {
            changed.write(0);
        }
        assertRejected(call("changed", "open", "{}"), "update_open_failed");
    }

    @Test
    public void settingsOpensTheUnknownAppSourcesScreen() throws Exception {
        assertTrue(call("settings", "settings", "{}").getBoolean("success"));
        Intent screen = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, screen.getAction());
        assertEquals("package:com.weldeno", screen.getDataString());
    }
}
