/*
 * Stand-in for AndroidX's context helper: the executor of the main thread (API 28+).
 */
package v;

import android.content.Context;

import java.util.concurrent.Executor;

public final class b_2 {

    private b_2() {}

    public static Executor a(Context context) {
        return context.getMainExecutor();
    }
}
