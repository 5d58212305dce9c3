/*
 * Stand-in for the API 28+ key-spec helpers.
 */
package D0;

import android.security.keystore.KeyGenParameterSpec;

public final class c_2 {

    private c_2() {}

    /** Asks for a StrongBox-backed key. */
    public static void p(KeyGenParameterSpec.Builder builder) {
        builder.setIsStrongBoxBacked(true);
    }

    /** The daemon reads its token while the device is locked. */
    public static void B(KeyGenParameterSpec.Builder builder) {
        builder.setUnlockedDeviceRequired(false);
    }
}
