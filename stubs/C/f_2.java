/*
 * Stand-in for AndroidX's handler executor: runs each task by posting it to the handler.
 */
package C;

import android.os.Handler;

import java.util.concurrent.Executor;
import java.util.concurrent.RejectedExecutionException;

public class f_2 implements Executor {

    private final Handler handler;

    public f_2(Handler handler, int kind) {
        this.handler = handler;
    }

    @Override
    public void execute(Runnable command) {
        if (!handler.post(command)) {
            throw new RejectedExecutionException(handler + " is shutting down");
        }
    }
}
