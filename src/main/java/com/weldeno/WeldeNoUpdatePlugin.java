/*
 * Downloads an APK update, checks it, and opens the system installer on it, in response to three
 * JavaScript calls. download checks the request, then fetches the file on a worker thread into a
 * cache folder while sending progress events. It records the file in prepared and preparedHash
 * only after the size, SHA-256 and package checks pass. open checks that recorded file again
 * before handing it to the installer, or reports that the user must first allow installs from this
 * app, a setting that settings opens. The downloading flag and the prepared fields are shared by
 * the plugin calls and the worker thread, and they are read and written under the plugin instance
 * lock.
 */
package com.weldeno;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import androidx.core.content.FileProvider;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.security.MessageDigest;
import java.util.Arrays;

import javax.net.ssl.HttpsURLConnection;

@CapacitorPlugin(name = "WeldeNoUpdate")
public class WeldeNoUpdatePlugin extends Plugin {
    /**
     * True from the moment a download is accepted until its worker finishes; a second download in
     * that time is rejected with update_busy.
     */
    private boolean downloading;
    /**
     * The checked file and its lowercase hash, both null unless the last download succeeded.
     */
    private File prepared;
    private String preparedHash;

    @PluginMethod
    public synchronized void download(PluginCall call) {
        if (downloading) {
            call.reject("update_busy");
            return;
        }
        downloading = true;
        // The work runs on a thread of its own, off the plugin thread, so later calls are not held
        // up; the call is resolved or rejected later from there.
        new Thread(() -> {
        HttpsURLConnection connection = null;
        File target = null;
        try {
            String address = call.getString("url");
            String expectedHash = call.getString("sha256");
            Integer declaredSize = call.getInt("size");
            // The size must be 1 to 100,000,000 bytes and the hash exactly 64 hex digits; a
            // missing or bad value is rejected with the same update_verification_failed code as
            // any other failure.
            if (address == null || declaredSize == null || declaredSize <= 0 || declaredSize > 100000000 ||
                expectedHash == null || !expectedHash.matches("[a-fA-F0-9]{64}")) throw new Exception();
            URL url = new URL(address);
            // Only an https URL on one fixed host is accepted, with the default port, no user
            // info, query or fragment, and a path such as /downloads/weldeno-1.2.0-release-42.apk.
            if (!"https".equals(url.getProtocol()) || !"updates.example".equals(url.getHost()) ||
                url.getPort() != -1 || url.getUserInfo() != null || url.getQuery() != null ||
                url.getRef() != null || !url.getPath().matches("/downloads/weldeno-[0-9.]+-release-[0-9]+\\.apk")) {
                throw new Exception();
            }
            File updateDir = new File(getContext().getCacheDir(), "weldeno-update");
            if (!updateDir.exists() && !updateDir.mkdirs()) throw new Exception();
            // Old files are deleted and the prepared state cleared before anything new is written,
            // so open cannot offer an older file while this download runs.
            synchronized (WeldeNoUpdatePlugin.this) {
                File[] existing = updateDir.listFiles();
                if (existing != null) {
                    for (File file : existing) {
                        if (file.isFile()) file.delete();
                    }
                }
                prepared = null;
                preparedHash = null;
            }
            // The file name is the last path segment, for example weldeno-1.2.0-release-42.apk.
            target = new File(updateDir, url.getPath().substring(url.getPath().lastIndexOf('/') + 1));
            connection = (HttpsURLConnection) url.openConnection();
            // Redirects are not followed, so a 3xx response fails the 200 check instead of
            // fetching from another address.
            connection.setInstanceFollowRedirects(false);
            connection.setConnectTimeout(20000);
            connection.setReadTimeout(30000);
            if (connection.getResponseCode() != 200) throw new Exception();
            long started = System.nanoTime();
            long total = 0;
            int lastPercent = -1;
            byte[] buffer = new byte[32768];
            try (InputStream input = connection.getInputStream(); FileOutputStream output = new FileOutputStream(target)) {
                int read;
                while ((read = input.read(buffer)) != -1) {
                    total += read;
                    // Abort when the body exceeds the declared size or the download runs longer than five minutes
                    if (total > declaredSize || System.nanoTime() - started > 300000000000L) throw new Exception();
                    output.write(buffer, 0, read);
                    // The percent is computed in long before the cast; a total of 50,000 of a
                    // declared 200,000 gives 25. total never exceeds declaredSize here, so the
                    // percent stays between 0 and 100, and an event is sent only when it changes,
                    // at most 101 events in all.
                    int percent = (int) ((total * 100) / declaredSize);
                    if (percent != lastPercent) {
                        JSObject event = new JSObject();
                        event.put("percent", percent);
                        notifyListeners("progress", event);
                        lastPercent = percent;
                    }
                }
            }
            // A body shorter than declared also fails, so together with the check inside the loop
            // the length must match exactly.
            if (total != declaredSize) throw new Exception();
            // The expected hash is lowercased to match hash(), which writes lowercase hex; the
            // file is already closed when this reads it.
            validate(target, expectedHash.toLowerCase());
            synchronized (WeldeNoUpdatePlugin.this) {
                prepared = target;
                preparedHash = expectedHash.toLowerCase();
            }
            call.resolve();
        } catch (Exception error) {
            // Any failure clears the prepared state and deletes the partial file, and every
            // failure gives the same code.
            synchronized (WeldeNoUpdatePlugin.this) {
                prepared = null;
                preparedHash = null;
            }
            if (target != null) target.delete();
            call.reject("update_verification_failed");
        } finally {
            if (connection != null) connection.disconnect();
            synchronized (WeldeNoUpdatePlugin.this) {
                downloading = false;
            }
        }
        }).start();
    }

    @PluginMethod
    public synchronized void open(PluginCall call) {
        try {
            // The file is hashed and checked again just before install, so a cached file that
            // changed since the download is refused.
            if (prepared == null || preparedHash == null) throw new Exception();
            validate(prepared, preparedHash);
            // From API 26 (O) this app must be allowed to install packages; until it is, nothing
            // is launched and permissionRequired comes back true.
            boolean permissionRequired = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
                !getContext().getPackageManager().canRequestPackageInstalls();
            JSObject result = new JSObject();
            result.put("permissionRequired", permissionRequired);
            if (!permissionRequired) {
                // The file is shared through the FileProvider with the authority package name plus
                // ".fileprovider"; the read grant lets the installer open it.
                Uri contentUri = FileProvider.getUriForFile(
                    getContext(),
                    getContext().getPackageName() + ".fileprovider",
                    prepared
                );
                Intent installer = new Intent(Intent.ACTION_VIEW)
                    .setDataAndType(contentUri, "application/vnd.android.package-archive")
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                getActivity().startActivity(installer);
            }
            call.resolve(result);
        } catch (Exception error) {
            call.reject("update_open_failed");
        }
    }

    @PluginMethod
    public void settings(PluginCall call) {
        try {
            // Below API 26 there is no per-app setting, so the call resolves without opening
            // anything.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                getActivity().startActivity(new Intent(
                    Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                    Uri.parse("package:" + getContext().getPackageName())
                ));
            }
            call.resolve();
        } catch (Exception error) {
            call.reject("update_settings_failed");
        }
    }

    private String hash(File file) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        try (FileInputStream input = new FileInputStream(file)) {
            byte[] data = new byte[32768];
            int read;
            while ((read = input.read(data)) != -1) digest.update(data, 0, read);
        }
        StringBuilder hex = new StringBuilder();
        // Masking with 0xff gives 0 to 255, so each byte becomes two lowercase hex digits (-1
        // gives ff), and the 32-byte digest gives 64 characters.
        for (byte current : digest.digest()) hex.append(String.format("%02x", current & 0xff));
        return hex.toString();
    }

    // Accepts only a newer build of this package, signed with the same single certificate
    private void validate(File file, String expectedHash) throws Exception {
        if (!hash(file).equals(expectedHash)) throw new Exception();
        PackageManager manager = getContext().getPackageManager();
        PackageInfo archive = manager.getPackageArchiveInfo(
            file.getAbsolutePath(),
            PackageManager.GET_SIGNATURES
        );
        PackageInfo installed = manager.getPackageInfo(
            getContext().getPackageName(),
            PackageManager.GET_SIGNATURES
        );
        // archive is null when the file cannot be read as a package; the version code must be
        // strictly greater, so with 42 installed, 43 passes and 42 fails.
        if (archive == null || !installed.packageName.equals(archive.packageName) ||
            archive.versionCode <= installed.versionCode ||
            archive.signatures == null ||
            installed.signatures == null ||
            archive.signatures.length != 1 ||
            installed.signatures.length != 1 ||
            !Arrays.equals(archive.signatures[0].toByteArray(), installed.signatures[0].toByteArray())) {
            throw new Exception();
        }
    }
}
