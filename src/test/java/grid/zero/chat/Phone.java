package grid.zero.chat;

import android.app.Application;
import android.content.Intent;

import com.getcapacitor.F_2;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import standin.AndroidKeyStoreProvider;

/** Starts the app as the phone does and makes the page's calls through the bridge. */
final class Phone {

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
        return Robolectric.buildActivity(MainActivity.class, intent).setup();
    }

    static F_2 call(MainActivity activity, String plugin, String method, String json) throws Exception {
        return activity.getBridge().call(plugin, method, new JSONObject(json));
    }

    /** The first answer of a call that must have resolved. */
    static JSONObject answer(F_2 call) {
        if (call.rejected != null) throw new AssertionError("rejected: " + call.rejected);
        if (call.resolved.isEmpty()) throw new AssertionError("no answer");
        return call.resolved.get(0);
    }
}
