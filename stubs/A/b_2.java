/*
 * Stand-in for AndroidX's biometric manager: f() is the platform BiometricManager's
 * canAuthenticate for the given authenticators (0 means they can be used).
 */
package A;

import android.hardware.biometrics.BiometricManager;

public class b_2 {

    private final c_2 injector;

    public b_2(c_2 injector) {
        this.injector = injector;
    }

    public int f(int authenticators) {
        return injector.context.getSystemService(BiometricManager.class).canAuthenticate(authenticators);
    }
}
