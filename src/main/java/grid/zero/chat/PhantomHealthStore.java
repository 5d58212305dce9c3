/*
 * Keeps a JSON health snapshot of the :phantom service in the app's private files directory so
 * that later process runs and other components can see its connection and lifetime history. Every
 * public record method takes LOCK, reads the current snapshot, changes a few fields and writes the
 * whole object back through writeAtomic, so updates never interleave within this process.
 * readSnapshot falls back to a default object when the file is missing or unreadable. recordStart
 * is meant to run once per service start, and recordCleanShutdown before an orderly stop, because
 * the kill detection depends on the cleanShutdown flag left by the previous run.
 */
package grid.zero.chat;

import android.content.Context;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

final class PhantomHealthStore {
    private static final String TAG = "PhantomHealthStore";
    private static final String FILE_NAME = "phantom_health.json";
    /**
     * Single monitor shared by all read-modify-write cycles; Java monitors are reentrant, so
     * record methods can call readSnapshot while already holding it.
     */
    private static final Object LOCK = new Object();

    private PhantomHealthStore() {}

    /**
     * Reads the whole file into memory in 1 KB chunks, decodes it as UTF-8 and parses it; a
     * missing file or any failure, including malformed JSON, yields a fresh default snapshot
     * rather than an exception.
     */
    public static JSONObject readSnapshot(Context context) {
        synchronized (LOCK) {
            try {
                File file = new File(context.getFilesDir(), FILE_NAME);
                if (!file.exists()) {
                    return defaultSnapshot();
                }
                try (FileInputStream fis = new FileInputStream(file);
                     ByteArrayOutputStream baos = new ByteArrayOutputStream()) {
                    byte[] buffer = new byte[1024];
                    int read;
                    while ((read = fis.read(buffer)) != -1) {
                        baos.write(buffer, 0, read);
                    }
                    String raw = new String(baos.toByteArray(), StandardCharsets.UTF_8);
                    return new JSONObject(raw);
                }
            } catch (Throwable t) {
                // After a parse failure the caller gets defaults, and its next write replaces the
                // file, so earlier counters are reset to zero.
                Log.w(TAG, "readSnapshot fallback: " + t.getMessage());
                return defaultSnapshot();
            }
        }
    }

    /**
     * Marks a new run: counts unexpected deaths of the previous run, then stores the current pid,
     * bumps serviceStartCount and sets cleanShutdown to false until recordCleanShutdown flips it
     * back.
     */
    public static void recordStart(Context context, int dozeIntervalSec) {
        synchronized (LOCK) {
            JSONObject root = readSnapshot(context);
            try {
                int prevPid = root.optInt("pid", 0);
                boolean cleanShutdown = root.optBoolean("cleanShutdown", true);
                long lastHeartbeatAt = root.optLong("lastHeartbeatAt", 0L);
                int myPid = android.os.Process.myPid();
                long now = System.currentTimeMillis();

                // If previous run exists, wasn't clean, and had activity, it's an unexpected kill/crash
                if (!cleanShutdown && prevPid > 0 && prevPid != myPid && lastHeartbeatAt > 0) {
                    // Example: stored pid 1200, cleanShutdown false, lastHeartbeatAt nonzero,
                    // current pid 1450 makes unexpectedKillCount go from 2 to 3; a repeated start
                    // in the same pid 1200 counts nothing.
                    int kills = root.optInt("unexpectedKillCount", 0) + 1;
                    root.put("unexpectedKillCount", kills);
                    root.put("lastKillDetectedAt", now);
                    Log.w(TAG, "Detected unexpected :phantom termination (prevPid=" + prevPid + ", totalKills=" + kills + ")");
                }

                root.put("pid", myPid);
                root.put("serviceStartCount", root.optInt("serviceStartCount", 0) + 1);
                // Cleared on every start, so the next start reports a kill unless a clean shutdown
                // is recorded in between.
                root.put("cleanShutdown", false);
                root.put("dozeIntervalSec", dozeIntervalSec);
            } catch (Exception ignored) {}
            writeAtomic(context, root);
        }
    }

    /**
     * Always stamps lastHeartbeatAt; a pong also stamps lastPongAt and sets wsConnected, while a
     * missing pong leaves wsConnected unchanged.
     */
    public static void recordHeartbeat(Context context, boolean ponged) {
        synchronized (LOCK) {
            JSONObject root = readSnapshot(context);
            long now = System.currentTimeMillis();
            try {
                root.put("lastHeartbeatAt", now);
                if (ponged) {
                    root.put("lastPongAt", now);
                    root.put("wsConnected", true);
                }
            } catch (Exception ignored) {}
            writeAtomic(context, root);
        }
    }

    public static void recordConnected(Context context) {
        synchronized (LOCK) {
            JSONObject root = readSnapshot(context);
            long now = System.currentTimeMillis();
            try {
                root.put("wsConnected", true);
                // A successful connection resets any previous auth failure reason to an empty
                // string.
                root.put("authFailReason", "");
                root.put("lastConnectedAt", now);
                root.put("lastPongAt", now);
                root.put("lastHeartbeatAt", now);
                // Also clears cleanShutdown, so a connection made after a recorded clean shutdown
                // puts the run back under kill detection.
                root.put("cleanShutdown", false);
            } catch (Exception ignored) {}
            writeAtomic(context, root);
        }
    }

    public static void recordDisconnected(Context context) {
        synchronized (LOCK) {
            JSONObject root = readSnapshot(context);
            try {
                root.put("wsConnected", false);
            } catch (Exception ignored) {}
            writeAtomic(context, root);
        }
    }

    public static void recordAuthFail(Context context, String reason) {
        synchronized (LOCK) {
            JSONObject root = readSnapshot(context);
            try {
                root.put("wsConnected", false);
                // A null reason is stored as "auth_failed", so the field always holds a string.
                root.put("authFailReason", reason != null ? reason : "auth_failed");
            } catch (Exception ignored) {}
            writeAtomic(context, root);
        }
    }

    public static void recordCleanShutdown(Context context) {
        synchronized (LOCK) {
            JSONObject root = readSnapshot(context);
            try {
                root.put("cleanShutdown", true);
                root.put("wsConnected", false);
            } catch (Exception ignored) {}
            writeAtomic(context, root);
        }
    }

    /**
     * cleanShutdown starts true so a first-ever start cannot be counted as a kill; zero timestamps
     * mean the event has not happened yet.
     */
    private static JSONObject defaultSnapshot() {
        JSONObject root = new JSONObject();
        try {
            root.put("pid", 0);
            root.put("serviceStartCount", 0);
            root.put("unexpectedKillCount", 0);
            root.put("lastKillDetectedAt", 0L);
            root.put("lastHeartbeatAt", 0L);
            root.put("lastPongAt", 0L);
            root.put("lastConnectedAt", 0L);
            root.put("wsConnected", false);
            root.put("authFailReason", "");
            root.put("cleanShutdown", true);
            root.put("dozeIntervalSec", 75);
            root.put("updatedAt", 0L);
        } catch (Exception ignored) {}
        return root;
    }

    /**
     * Stamps updatedAt, writes to a ".tmp" sibling, forces it to disk and renames it over the
     * target so readers see either the old or the new file; callers must already hold LOCK, as
     * this method does not take it.
     */
    private static void writeAtomic(Context context, JSONObject root) {
        try {
            root.put("updatedAt", System.currentTimeMillis());
            File dir = context.getFilesDir();
            File tmp = new File(dir, FILE_NAME + ".tmp");
            File target = new File(dir, FILE_NAME);
            byte[] data = root.toString().getBytes(StandardCharsets.UTF_8);

            try (FileOutputStream fos = new FileOutputStream(tmp)) {
                fos.write(data);
                fos.flush();
                try { fos.getFD().sync(); } catch (Exception ignored) {}
            }

            // If the rename fails, the same bytes are written straight into the target without an
            // fsync and the temp file is removed; any error is only logged.
            if (!tmp.renameTo(target)) {
                try (FileOutputStream fos = new FileOutputStream(target)) {
                    fos.write(data);
                    fos.flush();
                }
                //noinspection ResultOfMethodCallIgnored
                tmp.delete();
            }
        } catch (Throwable t) {
            Log.w(TAG, "writeAtomic failed: " + t.getMessage());
        }
    }
}
