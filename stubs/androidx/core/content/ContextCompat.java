/*
 * Stand-in for AndroidX's context helper: the executor of the main thread (API 28+).
 */
package androidx.core.content;

import android.content.Context;

import java.util.concurrent.Executor;

public final class ContextCompat {

    private ContextCompat() {}

    public static Executor getMainExecutor(Context context) {
        return context.getMainExecutor();
    }
}
