/*
 * Stand-in for AndroidX's biometric authentication callback.
 */
package androidx.biometric;

public abstract class r_2 {

    public void onAuthenticationError(int errorCode, CharSequence errString) {
    }

    public void onAuthenticationSucceeded(s_2 result) {
    }
}
