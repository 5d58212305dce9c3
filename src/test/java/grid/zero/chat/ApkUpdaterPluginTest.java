package grid.zero.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.Signature;
import android.net.Uri;

import com.getcapacitor.PluginCall;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.HexFormat;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipFile;

import jdk.security.jarsigner.JarSigner;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.UpdateHost;

@RunWith(RobolectricTestRunner.class)
public class ApkUpdaterPluginTest {

    private static final File SIGNERS = new File(System.getProperty("standin.dir"), "signers.p12");
    private UpdateHost host;
    private String base;
    private MainActivity activity;
    private KeyStore signers;
    private byte[] apk;
    private PluginCall complete;
    private PluginCall error;
    private PluginCall progress;

    @Before
    public void setUp() throws Exception {
        host = new UpdateHost();
        base = "https://ota-updates.example:" + host.port();
        signers = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(SIGNERS)) {
            signers.load(in, "changeit".toCharArray());
        }
        // The installed app is signed with the "app" key, as the phone reports it.
        shadowOf(Phone.app().getPackageManager()).getInternalMutablePackageInfo("grid.zero.chat").signatures =
            new Signature[] {new Signature(signers.getCertificate("app").getEncoded())};
        apk = signedApk(signers, "app");
        host.serve("/app-pure.apk", apk);
        activity = Phone.launch().get();
        progress = listen("downloadProgress");
        complete = listen("downloadComplete");
        error = listen("downloadError");
    }

    @After
    public void tearDown() {
        Phone.closeAll();
        host.stop();
    }

    /** A JAR holding an AndroidManifest.xml entry, signed with the given key by jarsigner's API. */
    static byte[] signedApk(KeyStore signers, String alias) throws Exception {
        File unsigned = File.createTempFile("unsigned", ".apk");
        try (JarOutputStream jar = new JarOutputStream(new java.io.FileOutputStream(unsigned))) {
            jar.putNextEntry(new JarEntry("AndroidManifest.xml"));
            jar.write(new byte[64 * 1024]);
            jar.closeEntry();
        }
        X509Certificate cert = (X509Certificate) signers.getCertificate(alias);
        JarSigner signer = new JarSigner.Builder((PrivateKey) signers.getKey(alias, "changeit".toCharArray()),
            CertificateFactory.getInstance("X.509").generateCertPath(Collections.singletonList(cert))).build();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipFile zip = new ZipFile(unsigned)) {
            signer.sign(zip, out);
        }
        unsigned.delete();
        return out.toByteArray();
    }

    private PluginCall listen(String event) throws Exception {
        return Phone.call(activity, "ApkUpdater", "addListener", new JSONObject().put("eventName", event).toString());
    }

    private PluginCall download(String url, byte[] expected) throws Exception {
        String digest = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(expected)).toUpperCase();
        String request = new JSONObject().put("url", url).put("expectedSha256", digest).toString();
        PluginCall call = Phone.call(activity, "ApkUpdater", "downloadAndInstall", request);
        // An earlier download may still be finishing on the worker thread.
        while ("Download already in progress".equals(call.rejected)) {
            Thread.sleep(20);
            call = Phone.call(activity, "ApkUpdater", "downloadAndInstall", request);
        }
        return call;
    }

    private JSONObject awaitEvent(PluginCall listener) throws InterruptedException {
        Phone.await("event", () -> !listener.resolved.isEmpty());
        return listener.resolved.get(0);
    }

    private String downloadError(String url, byte[] expected) throws Exception {
        Phone.answer(download(url, expected));
        Phone.await("download end", () -> !error.resolved.isEmpty() || !complete.resolved.isEmpty());
        assertTrue(complete.resolved.isEmpty());
        String message = error.resolved.remove(0).getString("error");
        Phone.await("no file left", () -> !new File(Phone.app().getCacheDir(), "updates/ZeroGrid-update.apk").exists());
        return message;
    }

    private static void assertInstallerStarted() throws InterruptedException {
        Phone.await("installer", () -> shadowOf(Phone.app()).peekNextStartedActivity() != null);
        Intent installer = shadowOf(Phone.app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, installer.getAction());
        assertEquals("application/vnd.android.package-archive", installer.getType());
        assertEquals(Uri.parse("content://grid.zero.chat.fileprovider/updates/ZeroGrid-update.apk"), installer.getData());
        assertTrue((installer.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    @Test
    public void verifiedDownloadStartsTheInstaller() throws Exception {
        PluginCall call = download(base + "/app-pure.apk", apk);
        assertEquals(1, call.resolved.size());
        JSONObject done = awaitEvent(complete);
        assertEquals(apk.length, done.getLong("totalBytes"));
        File file = new File(done.getString("filePath"));
        assertTrue(java.util.Arrays.equals(apk, Files.readAllBytes(file.toPath())));
        JSONObject last = progress.resolved.get(progress.resolved.size() - 1);
        assertEquals(100, last.getInt("percent"));
        assertEquals(apk.length, last.getLong("bytesRead"));
        assertEquals(apk.length, last.getLong("totalBytes"));
        assertInstallerStarted();

        Phone.answer(Phone.call(activity, "ApkUpdater", "installDownloadedApk", "{}"));
        assertInstallerStarted();
    }

    @Test
    public void redirectsOnTheSameHostAreFollowedUpToThree() throws Exception {
        host.redirect("/r1", "/r2");
        host.redirect("/r2", base + "/r3");
        host.redirect("/r3", "app-pure.apk");
        Phone.answer(download(base + "/r1", apk));
        awaitEvent(complete);
        complete.resolved.clear();

        host.redirect("/r0", "/r1");
        assertEquals("Invalid or excessive OTA HTTP redirects", downloadError(base + "/r0", apk));
        host.redirect("/away", "https://elsewhere.example/app-pure.apk");
        assertEquals("Untrusted OTA redirect target rejected", downloadError(base + "/away", apk));
    }

    @Test
    public void wrongDigestOrSignerIsRefused() throws Exception {
        assertEquals("OTA APK SHA-256 mismatch", downloadError(base + "/app-pure.apk", new byte[] {1}));

        byte[] foreign = signedApk(signers, "other");
        host.serve("/foreign.apk", foreign);
        assertEquals("OTA APK signing certificate does not match current app", downloadError(base + "/foreign.apk", foreign));
        assertEquals("No downloaded APK found to install",
            Phone.call(activity, "ApkUpdater", "installDownloadedApk", "{}").rejected);
    }

    @Test
    public void untrustedUrlsAndBadDigestsAreRejectedAtOnce() throws Exception {
        for (String url : new String[] {"http://ota-updates.example/app-pure.apk", "https://evil.example/app-pure.apk",
                "https://ota-updates.example.evil.example/a.apk"}) {
            assertEquals("Untrusted OTA URL (must use https://ota-updates.example)", download(url, apk).rejected);
        }
        for (String digest : new String[] {"", "abc", "g".repeat(64)}) {
            PluginCall call = Phone.call(activity, "ApkUpdater", "downloadAndInstall",
                new JSONObject().put("url", base + "/app-pure.apk").put("sha256", digest).toString());
            assertEquals("Missing or invalid expectedSha256 digest", call.rejected);
        }
        assertTrue(complete.resolved.isEmpty() && error.resolved.isEmpty());
    }

    @Test
    public void installPermissionAndBrowserDownload() throws Exception {
        shadowOf(Phone.app().getPackageManager()).setCanRequestPackageInstalls(false);
        assertFalse(Phone.answer(Phone.call(activity, "ApkUpdater", "canInstallUnknownApps", "{}")).getBoolean("canInstall"));
        shadowOf(Phone.app().getPackageManager()).setCanRequestPackageInstalls(true);
        assertTrue(Phone.answer(Phone.call(activity, "ApkUpdater", "canInstallUnknownApps", "{}")).getBoolean("canInstall"));

        Phone.answer(Phone.call(activity, "ApkUpdater", "openInstallPermissionSettings", "{}"));
        Intent settings = shadowOf(Phone.app()).getNextStartedActivity();
        assertEquals("android.settings.MANAGE_UNKNOWN_APP_SOURCES", settings.getAction());
        assertEquals(Uri.parse("package:grid.zero.chat"), settings.getData());

        Phone.answer(Phone.call(activity, "ApkUpdater", "openBrowserDownload", "{\"url\":\"https://ota-updates.example/app.apk\"}"));
        Intent browser = shadowOf(Phone.app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(Uri.parse("https://ota-updates.example/app.apk"), browser.getData());
        assertEquals("Untrusted download URL (must use https://ota-updates.example)",
            Phone.call(activity, "ApkUpdater", "openBrowserDownload", "{\"url\":\"https://evil.example/a.apk\"}").rejected);
    }
}
