/*
 * Stand-in for AndroidX's handler executor: runs each task by posting it to the handler.
 */
package androidx.core.os;

import android.os.Handler;

import java.util.concurrent.Executor;
import java.util.concurrent.RejectedExecutionException;

public final class ExecutorCompat {

    private ExecutorCompat() {}

    public static Executor create(Handler handler) {
        return command -> {
            if (!handler.post(command)) {
                throw new RejectedExecutionException(handler + " is shutting down");
            }
        };
    }
}
