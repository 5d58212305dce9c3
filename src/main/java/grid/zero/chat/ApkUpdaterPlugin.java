/*
 * Downloads an APK update over HTTPS from one allowed host family, checks it, and hands it to the
 * system package installer. downloadAndInstall validates the URL and the expected SHA-256, claims
 * the isDownloading flag, and queues downloadAndInstallTask on a single background thread. That
 * task follows redirects by hand and streams the body to a cache file while hashing it. It then
 * requires both the digest and the signing-certificate set to match the installed app before
 * calling installApk. Progress, completion and failure go out as downloadProgress,
 * downloadComplete and downloadError events, and the verified file is remembered so
 * installDownloadedApk can re-check it and relaunch the installer later.
 */
package grid.zero.chat;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import androidx.core.content.FileProvider;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

@CapacitorPlugin(name = "ApkUpdater")
public class ApkUpdaterPlugin extends Plugin {
    private static final String TAG = "ApkUpdaterPlugin";

    // Security limits: block malformed/hostile streams and excessive redirect loops.
    private static final long MAX_APK_BYTES = 268435456L; // 256 MiB
    private static final int MAX_REDIRECTS = 3;

    /**
     * One worker thread, so at most one download task runs at a time; it is shut down in
     * handleOnDestroy.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Claimed with compareAndSet in downloadAndInstall and cleared only in the task's finally
     * block, so a second request made while a download runs is turned away instead of being queued
     * behind it.
     */
    private final AtomicBoolean isDownloading = new AtomicBoolean(false);
    /**
     * Written by the worker thread after both checks pass and read by installDownloadedApk on the
     * caller's thread, hence volatile; it stays null until a download has fully verified.
     */
    private volatile File lastDownloadedApk = null;

    private static boolean isTrustedOtaUrl(String rawUrl) {
        if (rawUrl == null || rawUrl.trim().isEmpty()) return false;
        try {
            URL u = new URL(rawUrl.trim());
            String proto = u.getProtocol();
            if (proto == null || !"https".equalsIgnoreCase(proto)) return false;
            String host = u.getHost();
            if (host == null) return false;
            host = host.toLowerCase(java.util.Locale.ROOT);
            // Allow only the update host or its subdomains over HTTPS.
            return host.equals("ota-updates.example") || host.endsWith(".ota-updates.example");
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * Writes each byte as two lowercase hex digits, the same form expectedSha256 is normalized to.
     * The 0xF masks undo sign extension: byte 0xAB is -85, so (-85 >> 4) & 0xF gives 10, written
     * as a, and -85 & 0xF gives 11, written as b.
     */
    private static String toHexLower(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            sb.append(Character.forDigit((b >> 4) & 0xF, 16));
            sb.append(Character.forDigit(b & 0xF, 16));
        }
        return sb.toString();
    }

    /**
     * Collect signing-cert SHA-256 hashes from the JAR signature of a downloaded APK archive.
     * Used as a fallback when PackageManager reports no signing certificates for the archive.
     */
    private static java.util.Set<String> extractCertSha256FromJar(File apk) {
        java.util.Set<String> out = new java.util.HashSet<>();
        if (apk == null || !apk.exists()) return out;
        // Opening with verification enabled makes JarFile check signatures as entries are read;
        // any exception lands in the catch below, and the method then returns whatever set was
        // built so far, normally empty.
        try (JarFile jar = new JarFile(apk, true)) {
            JarEntry je = jar.getJarEntry("AndroidManifest.xml");
            if (je == null) return out;
            // Certificates are populated after stream consumption.
            try (java.io.InputStream is = jar.getInputStream(je)) {
                byte[] buf = new byte[8192];
                while (is.read(buf) != -1) { /* drain */ }
            }
            java.security.cert.Certificate[] certs = je.getCertificates();
            if (certs == null) return out;
            MessageDigest sha = MessageDigest.getInstance("SHA-256");
            for (java.security.cert.Certificate c : certs) {
                if (c == null) continue;
                byte[] der = c.getEncoded();
                // Each certificate's DER encoding becomes one hex SHA-256 entry, so an entry
                // signed with several certificates yields several hashes.
                out.add(toHexLower(sha.digest(der)));
                sha.reset();
            }
        } catch (Exception e) {
            Log.w(TAG, "JarFile signing certificate fallback failed", e);
        }
        return out;
    }

    /**
     * Builds the same hex SHA-256 set from a PackageInfo. On API 28+ it reads signingInfo, which
     * is filled only when GET_SIGNING_CERTIFICATES was requested; otherwise it uses the older
     * signatures array. A null info, a null array or any exception gives an empty set, which
     * callers treat as unreadable.
     */
    private static java.util.Set<String> extractCertSha256Set(android.content.pm.PackageInfo info) {
        java.util.Set<String> out = new java.util.HashSet<>();
        if (info == null) return out;
        try {
            MessageDigest sha = MessageDigest.getInstance("SHA-256");
            android.content.pm.Signature[] sigs = null;
            if (android.os.Build.VERSION.SDK_INT >= 28 && info.signingInfo != null) {
                // Multiple signers: the current signers; single signer: its signing certificate history.
                if (info.signingInfo.hasMultipleSigners()) {
                    sigs = info.signingInfo.getApkContentsSigners();
                } else {
                    sigs = info.signingInfo.getSigningCertificateHistory();
                }
            } else {
                sigs = info.signatures;
            }
            if (sigs == null) return out;
            for (android.content.pm.Signature s : sigs) {
                if (s == null) continue;
                byte[] der = s.toByteArray();
                out.add(toHexLower(sha.digest(der)));
                sha.reset();
            }
        } catch (Exception e) {
            Log.e(TAG, "Failed to extract APK signing certificate hashes", e);
        }
        return out;
    }

    /**
     * Returns true only when the installed app and the downloaded archive both yield a non-empty
     * hash set and the two sets are equal. Each side first tries the newer flag and, on API 28+,
     * retries with GET_SIGNATURES if that gave nothing. The archive side also falls back to
     * reading the JAR signature directly. Any exception, such as the package not being found,
     * returns false.
     */
    private static boolean verifyApkSigningMatchesCurrentApp(Context context, File apk) {
        if (context == null || apk == null || !apk.exists()) return false;
        try {
            final android.content.pm.PackageManager pm = context.getPackageManager();
            final int flags;
            if (android.os.Build.VERSION.SDK_INT >= 28) {
                flags = android.content.pm.PackageManager.GET_SIGNING_CERTIFICATES;
            } else {
                flags = android.content.pm.PackageManager.GET_SIGNATURES;
            }

            // Installed app's signing cert(s)
            android.content.pm.PackageInfo installed =
                pm.getPackageInfo(context.getPackageName(), flags);
            java.util.Set<String> installedHashes = extractCertSha256Set(installed);
            if (installedHashes.isEmpty() && android.os.Build.VERSION.SDK_INT >= 28) {
                installed = pm.getPackageInfo(context.getPackageName(), android.content.pm.PackageManager.GET_SIGNATURES);
                installedHashes = extractCertSha256Set(installed);
            }

            // Downloaded APK archive signing cert(s) without installing it
            android.content.pm.PackageInfo archive =
                pm.getPackageArchiveInfo(apk.getAbsolutePath(), flags);
            java.util.Set<String> archiveHashes = extractCertSha256Set(archive);
            if (archiveHashes.isEmpty() && android.os.Build.VERSION.SDK_INT >= 28) {
                archive = pm.getPackageArchiveInfo(apk.getAbsolutePath(), android.content.pm.PackageManager.GET_SIGNATURES);
                archiveHashes = extractCertSha256Set(archive);
            }
            if (archiveHashes.isEmpty()) {
                archiveHashes = extractCertSha256FromJar(apk);
            }

            if (installedHashes.isEmpty() || archiveHashes.isEmpty()) {
                Log.e(TAG, "Unable to read signing certs: installed=" + installedHashes.size()
                    + " archive=" + archiveHashes.size());
                return false;
            }
            // Set equality means every hash must match: an archive with one extra or one different
            // certificate fails, as does a certificate history that differs from the installed
            // one.
            return installedHashes.equals(archiveHashes);
        } catch (Exception e) {
            Log.e(TAG, "Failed verifying APK signing certificates", e);
            return false;
        }
    }

    /**
     * Below Android O there is no per-app install permission to query, so the result stays true;
     * from O on it reflects whether this app may request package installs.
     */
    @PluginMethod
    public void canInstallUnknownApps(PluginCall call) {
        JSObject ret = new JSObject();
        boolean canInstall = true;
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            canInstall = getContext().getPackageManager().canRequestPackageInstalls();
        }
        ret.put("canInstall", canInstall);
        call.resolve(ret);
    }

    /**
     * Reads the URL, defaulting to the fixed update address, and the digest from expectedSha256
     * or, if that is empty, from sha256. The digest is trimmed and lowercased before it must match
     * exactly 64 hex characters, so uppercase input is accepted. Both checks run before the flag
     * is claimed, so a rejected request never blocks a later one.
     */
    @PluginMethod
    public void downloadAndInstall(PluginCall call) {
        String downloadUrl = call.getString("url", "https://ota-updates.example/app-pure.apk");
        String expectedSha256 = call.getString("expectedSha256", "");
        if (expectedSha256 == null || expectedSha256.isEmpty()) {
            expectedSha256 = call.getString("sha256", "");
        }
        expectedSha256 = expectedSha256 == null ? "" : expectedSha256.trim().toLowerCase(java.util.Locale.ROOT);

        if (!isTrustedOtaUrl(downloadUrl)) {
            call.reject("Untrusted OTA URL (must use https://ota-updates.example)", null, null);
            return;
        }
        if (!expectedSha256.matches("^[0-9a-f]{64}$")) {
            call.reject("Missing or invalid expectedSha256 digest", null, null);
            return;
        }

        if (!isDownloading.compareAndSet(false, true)) {
            call.reject("Download already in progress", null, null);
            return;
        }

        call.resolve(); // Resolve immediately; the download continues in the background
        // Copied to a final local for the lambda, since expectedSha256 is reassigned above.
        final String expectedDigest = expectedSha256;
        executor.execute(() -> downloadAndInstallTask(downloadUrl, expectedDigest));
    }

    /**
     * Runs on the executor thread. The stale file is removed first, the final URL is reached
     * through checked redirects, and the body is size-limited and hashed as it is written. Only
     * after the stream is closed do the digest and signing checks run, so the installer is never
     * launched on an unchecked file. The finally block closes everything, deletes the file unless
     * all checks passed, and releases isDownloading on every path.
     */
    private void downloadAndInstallTask(String urlStr, String expectedSha256) {
        HttpURLConnection conn = null;
        FileOutputStream fos = null;
        InputStream is = null;
        File apkFile = null;
        boolean completedSuccessfully = false;
        try {
            Context context = getContext();
            File dir = new File(context.getCacheDir(), "updates");
            // The directory lives under the app's cache dir; if it cannot be created, the task
            // aborts before any network work.
            if (!dir.exists() && !dir.mkdirs()) {
                throw new SecurityException("Unable to create private OTA update directory");
            }
            apkFile = new File(dir, "ZeroGrid-update.apk");
            // Both runs use the same path, so deleting the old file also means a lastDownloadedApk
            // left from an earlier run no longer exists, and installDownloadedApk refuses it until
            // this run succeeds.
            if (apkFile.exists() && !apkFile.delete()) {
                throw new SecurityException("Unable to clean stale OTA APK");
            }

            // Validate redirect targets explicitly instead of trusting URLConnection automatic redirects.
            String currentUrl = urlStr;
            int redirects = 0;
            while (true) {
                if (!isTrustedOtaUrl(currentUrl)) {
                    throw new SecurityException("Untrusted OTA redirect target rejected");
                }
                URL url = new URL(currentUrl);
                conn = (HttpURLConnection) url.openConnection();
                // Automatic following is off, so every hop goes back through isTrustedOtaUrl at
                // the top of the loop.
                conn.setInstanceFollowRedirects(false);
                conn.setConnectTimeout(15000);
                conn.setReadTimeout(45000);
                conn.setRequestProperty("User-Agent", "ZeroGrid-Android-OTA");
                conn.connect();
                int code = conn.getResponseCode();
                if (code == HttpURLConnection.HTTP_MOVED_PERM
                    || code == HttpURLConnection.HTTP_MOVED_TEMP
                    || code == HttpURLConnection.HTTP_SEE_OTHER
                    || code == 307
                    || code == 308) {
                    String location = conn.getHeaderField("Location");
                    conn.disconnect();
                    conn = null;
                    // The post-increment compares the old value, so with MAX_REDIRECTS at 3 the
                    // counts 0, 1 and 2 pass and a fourth redirect is refused.
                    if (location == null || location.isEmpty() || redirects++ == MAX_REDIRECTS) {
                        throw new SecurityException("Invalid or excessive OTA HTTP redirects");
                    }
                    // Resolving against the current URL turns a relative Location such as
                    // /files/app.apk into a full https URL on the same host, which the next
                    // iteration checks again.
                    currentUrl = new URL(url, location).toString();
                    continue;
                }
                // Any other status, including a 3xx not listed above, ends the task as an error.
                if (code != HttpURLConnection.HTTP_OK) {
                    throw new Exception("HTTP error code: " + code);
                }
                break;
            }

            // The length is -1 when the server sends none, and before API 24 the int variant also
            // gives -1 for bodies too large for an int. This header check is only a quick reject;
            // the running total below enforces the limit.
            long fileLength = android.os.Build.VERSION.SDK_INT >= 24
                ? conn.getContentLengthLong()
                : conn.getContentLength();
            if (fileLength > MAX_APK_BYTES) {
                throw new SecurityException("OTA APK exceeds maximum permitted size");
            }

            java.security.MessageDigest sha256 = java.security.MessageDigest.getInstance("SHA-256");
            is = conn.getInputStream();
            fos = new FileOutputStream(apkFile);

            byte data[] = new byte[16384];
            long total = 0;
            int count;
            long lastUpdate = 0;

            while ((count = is.read(data)) != -1) {
                total += count;
                if (total > MAX_APK_BYTES) {
                    throw new SecurityException("OTA APK stream exceeds maximum permitted size");
                }
                sha256.update(data, 0, count);
                fos.write(data, 0, count);

                // Fire progress events at most every ~150ms, plus once when the known length is reached
                long now = System.currentTimeMillis();
                // The first chunk always fires an event because lastUpdate starts at 0.
                if (now - lastUpdate > 150 || (fileLength > 0 && total == fileLength)) {
                    lastUpdate = now;
                    int progress = 0;
                    // A percent is computed only from a positive known length. For example,
                    // 5,000,000 of 20,000,000 bytes gives 5,000,000 * 100 / 20,000,000 = 25, while
                    // a missing length keeps percent at 0 and sends totalBytes as -1.
                    if (fileLength > 0) {
                        progress = (int) (total * 100 / fileLength);
                    }
                    JSObject progressData = new JSObject();
                    progressData.put("percent", progress);
                    progressData.put("bytesRead", total);
                    progressData.put("totalBytes", fileLength);
                    notifyListeners("downloadProgress", progressData);
                }
            }
            // Closing here and nulling fos leaves the file complete on disk for the certificate
            // readers and keeps the finally block from closing it twice.
            fos.flush();
            fos.close();
            fos = null;

            String actualSha256 = toHexLower(sha256.digest());
            // expectedSha256 was lowercased in downloadAndInstall and toHexLower emits lowercase,
            // so a plain equals compare is enough.
            if (!expectedSha256.equals(actualSha256)) {
                throw new SecurityException("OTA APK SHA-256 mismatch");
            }
            if (!verifyApkSigningMatchesCurrentApp(context, apkFile)) {
                throw new SecurityException("OTA APK signing certificate does not match current app");
            }

            // Set before the events and the install so the finally block keeps the file; a failure
            // inside installApk is caught there and reported, but the verified file stays.
            completedSuccessfully = true;
            lastDownloadedApk = apkFile;
            Log.i(TAG, "Verified APK download complete: " + apkFile.getName() + " (" + total + " bytes)");
            JSObject completeData = new JSObject();
            completeData.put("filePath", apkFile.getAbsolutePath());
            completeData.put("totalBytes", total);
            notifyListeners("downloadComplete", completeData);

            // Trigger installation
            installApk(context, apkFile);

        } catch (Throwable e) {
            Log.e(TAG, "Failed to verify/download or install APK", e);
            JSObject errorData = new JSObject();
            String msg = e.getMessage() != null ? e.getMessage() : "Unknown download error";
            errorData.put("error", msg);
            notifyListeners("downloadError", errorData);
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (Exception ignored) {
                }
            }
            if (is != null) {
                try {
                    is.close();
                } catch (Exception ignored) {
                }
            }
            if (conn != null) {
                try {
                    conn.disconnect();
                } catch (Exception ignored) {
                }
            }
            if (!completedSuccessfully && apkFile != null && apkFile.exists()) {
                // Remove partial or unverified downloads.
                apkFile.delete();
            }
            isDownloading.set(false);
        }
    }

    /**
     * Shares the file under the authority packageName.fileprovider, which has to match a provider
     * declared for this app, and grants the installer read access to that URI. Failures are sent
     * as downloadError events instead of being thrown, so callers carry on normally.
     */
    private void installApk(Context context, File file) {
        try {
            // Provide a secure URI for the file
            String authority = context.getPackageName() + ".fileprovider";
            Uri uri = FileProvider.getUriForFile(context, authority, file);

            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(uri, "application/vnd.android.package-archive");
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
            Log.i(TAG, "Launched package installer for: " + uri);
        } catch (Exception e) {
            Log.e(TAG, "Failed to launch package installer", e);
            JSObject errorData = new JSObject();
            errorData.put("error", "Install launch failed: " + e.getMessage());
            notifyListeners("downloadError", errorData);
        }
    }

    /**
     * The settings intent targets this package, so the user lands on its own unknown-sources
     * toggle; below Android O nothing is opened, yet the call ends the same way.
     */
    @PluginMethod
    public void openInstallPermissionSettings(PluginCall call) {
        try {
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                Intent intent = new Intent("android.settings.MANAGE_UNKNOWN_APP_SOURCES");
                intent.setData(Uri.parse("package:" + getContext().getPackageName()));
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                getContext().startActivity(intent);
                call.resolve();
            } else {
                call.resolve();
            }
        } catch (Exception e) {
            Log.e(TAG, "Failed to open install settings", e);
            call.reject("Failed to open install permission settings: " + e.getMessage(), null, null);
        }
    }

    /**
     * Only the host check applies here; the browser downloads the file itself, so no digest or
     * signing check runs on this path.
     */
    @PluginMethod
    public void openBrowserDownload(PluginCall call) {
        String downloadUrl = call.getString("url", "https://ota-updates.example/app-pure.apk");
        if (!isTrustedOtaUrl(downloadUrl)) {
            call.reject("Untrusted download URL (must use https://ota-updates.example)", null, null);
            return;
        }
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(downloadUrl));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getContext().startActivity(intent);
            call.resolve();
        } catch (Exception e) {
            call.reject("Failed to open browser: " + e.getMessage(), null, null);
        }
    }

    /**
     * Re-runs only the signing-certificate comparison on the remembered file before launching the
     * installer. On a mismatch the file is deleted and the reference is cleared, so later calls
     * get the no-file error.
     */
    @PluginMethod
    public void installDownloadedApk(PluginCall call) {
        if (lastDownloadedApk != null && lastDownloadedApk.exists()) {
            if (!verifyApkSigningMatchesCurrentApp(getContext(), lastDownloadedApk)) {
                lastDownloadedApk.delete();
                lastDownloadedApk = null;
                call.reject("Cached APK signing certificate verification failed", null, null);
                return;
            }
            installApk(getContext(), lastDownloadedApk);
            call.resolve();
        } else {
            call.reject("No downloaded APK found to install", null, null);
        }
    }

    /**
     * shutdownNow interrupts the worker and drops any queued task; whenever the running task ends,
     * its finally block releases isDownloading and removes unverified output.
     */
    @Override
    public void handleOnDestroy() {
        executor.shutdownNow();
        super.handleOnDestroy();
    }
}
