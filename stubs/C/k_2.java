/*
 * Stand-in for AndroidX's API-level helpers: each is the one platform call its caller names.
 */
package C;

import android.app.job.JobInfo;
import android.security.keystore.KeyGenParameterSpec;

public final class k_2 {

    private static final long PERIOD_MS = 15 * 60 * 1000L;
    private static final long FLEX_MS = 5 * 60 * 1000L;

    private k_2() {}

    /** API 24+: a periodic job with a flex window. */
    public static void p(JobInfo.Builder builder) {
        builder.setPeriodic(PERIOD_MS, FLEX_MS);
    }

    /** API 24+: a new biometric enrolment invalidates the key. */
    public static void t(KeyGenParameterSpec.Builder builder) {
        builder.setInvalidatedByBiometricEnrollment(true);
    }
}
