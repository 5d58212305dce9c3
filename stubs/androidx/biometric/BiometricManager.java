/*
 * Stand-in for AndroidX's biometric manager: canAuthenticate() is the platform BiometricManager's
 * answer for the given authenticators.
 */
package androidx.biometric;

import android.content.Context;

public class BiometricManager {

    public static final int BIOMETRIC_SUCCESS = android.hardware.biometrics.BiometricManager.BIOMETRIC_SUCCESS;

    public interface Authenticators {
        int BIOMETRIC_STRONG = android.hardware.biometrics.BiometricManager.Authenticators.BIOMETRIC_STRONG;
    }

    private final Context context;

    private BiometricManager(Context context) {
        this.context = context;
    }

    public static BiometricManager from(Context context) {
        return new BiometricManager(context);
    }

    public int canAuthenticate(int authenticators) {
        return context.getSystemService(android.hardware.biometrics.BiometricManager.class).canAuthenticate(authenticators);
    }
}
