/*
 * Stand-in for the API 30+ key-spec helper: every use of the key needs its own strong biometric
 * authentication.
 */
package G;

import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;

public final class f0_2 {

    private f0_2() {}

    public static void e(KeyGenParameterSpec.Builder builder) {
        builder.setUserAuthenticationParameters(0, KeyProperties.AUTH_BIOMETRIC_STRONG);
    }
}
