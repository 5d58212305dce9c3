/*
 * Stand-in for AndroidX's biometric manager injector: the context whose BiometricManager is asked.
 */
package A;

import android.content.Context;

public class c_2 {

    final Context context;

    public c_2(Context context, int kind) {
        this.context = context;
    }
}
