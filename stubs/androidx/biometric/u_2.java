/*
 * Stand-in for AndroidX's BiometricPrompt: a() shows the platform BiometricPrompt with the prompt
 * info and authenticates with the crypto object. The negative button ends it as an error, as the
 * AndroidX prompt does.
 */
package androidx.biometric;

import android.hardware.biometrics.BiometricPrompt;
import android.os.CancellationSignal;

import androidx.fragment.app.y_2;

import java.util.concurrent.Executor;

import l1.v_2;

public class u_2 {

    private static final int ERROR_NEGATIVE_BUTTON = 13;

    private final y_2 activity;
    private final Executor executor;
    private final r_2 callback;

    public u_2(y_2 activity, Executor executor, r_2 callback) {
        this.activity = activity;
        this.executor = executor;
        this.callback = callback;
    }

    public void a(t_2 info, v_2 crypto) {
        BiometricPrompt prompt = new BiometricPrompt.Builder(activity)
            .setTitle(info.a)
            .setSubtitle(info.b)
            .setNegativeButton(info.c, executor,
                (dialog, which) -> callback.onAuthenticationError(ERROR_NEGATIVE_BUTTON, info.c))
            .setAllowedAuthenticators(info.d)
            .build();
        prompt.authenticate(new BiometricPrompt.CryptoObject(crypto.b), new CancellationSignal(), executor,
            new BiometricPrompt.AuthenticationCallback() {
                @Override
                public void onAuthenticationError(int errorCode, CharSequence errString) {
                    callback.onAuthenticationError(errorCode, errString);
                }

                @Override
                public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult result) {
                    // The authentication unlocks the crypto object that it was given.
                    callback.onAuthenticationSucceeded(new s_2(crypto));
                }
            });
    }
}
