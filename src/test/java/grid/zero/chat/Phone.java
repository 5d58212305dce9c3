package grid.zero.chat;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Intent;

import com.getcapacitor.PluginCall;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import standin.AndroidKeyStoreProvider;

/** Starts the app as the phone does and makes the page's calls through the bridge. */
final class Phone {

    private static final List<ActivityController<MainActivity>> launched = new ArrayList<>();

    private Phone() {}

    static Application app() {
        AndroidKeyStoreProvider.install();
        return RuntimeEnvironment.getApplication();
    }

    static Intent launcherIntent() {
        Application app = app();
        return app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
    }

    static ActivityController<MainActivity> launch() {
        return launch(launcherIntent());
    }

    static ActivityController<MainActivity> launch(Intent intent) {
        app();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        launched.add(controller);
        return controller;
    }

    /** Ends what the tests launched, as the system ends the app's activities. */
    static void closeAll() {
        for (ActivityController<MainActivity> controller : launched) {
            if (!controller.get().isDestroyed()) controller.pause().stop().destroy();
        }
        launched.clear();
    }

    /** The app processes that the device lists as running, each in the foreground. */
    static void processes(String... suffixes) {
        List<ActivityManager.RunningAppProcessInfo> list = new ArrayList<>();
        for (String suffix : suffixes) {
            ActivityManager.RunningAppProcessInfo info = new ActivityManager.RunningAppProcessInfo();
            info.processName = app().getPackageName() + suffix;
            info.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
            list.add(info);
        }
        shadowOf(app().getSystemService(ActivityManager.class)).setProcesses(list);
    }

    static PluginCall call(MainActivity activity, String plugin, String method, String json) throws Exception {
        return activity.getBridge().call(plugin, method, new JSONObject(json));
    }

    /** The first answer of a call that must have resolved. */
    static JSONObject answer(PluginCall call) {
        if (call.rejected != null) throw new AssertionError("rejected: " + call.rejected);
        if (call.resolved.isEmpty()) throw new AssertionError("no answer");
        return call.resolved.get(0);
    }

    /** Waits, running the main looper, until the condition holds. */
    static void await(String what, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 15_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
    }

    /** Waits as await does, moving the device clock on so that delayed work comes due. */
    static void awaitAdvancing(String what, BooleanSupplier condition) throws InterruptedException {
        await(what, () -> {
            ShadowLooper.idleMainLooper(100, java.util.concurrent.TimeUnit.MILLISECONDS);
            return condition.getAsBoolean();
        });
    }
}
