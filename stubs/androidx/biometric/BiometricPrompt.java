/*
 * Stand-in for AndroidX's BiometricPrompt: authenticate() shows the platform BiometricPrompt with
 * the prompt info and authenticates with the crypto object. The negative button ends it as an
 * error, as the AndroidX prompt does.
 */
package androidx.biometric;

import android.os.CancellationSignal;

import androidx.fragment.app.FragmentActivity;

import java.util.concurrent.Executor;

import javax.crypto.Cipher;

public class BiometricPrompt {

    private static final int ERROR_NEGATIVE_BUTTON = 13;

    private final FragmentActivity activity;
    private final Executor executor;
    private final AuthenticationCallback callback;

    public BiometricPrompt(FragmentActivity activity, Executor executor, AuthenticationCallback callback) {
        this.activity = activity;
        this.executor = executor;
        this.callback = callback;
    }

    public void authenticate(PromptInfo info, CryptoObject crypto) {
        android.hardware.biometrics.BiometricPrompt prompt = new android.hardware.biometrics.BiometricPrompt.Builder(activity)
            .setTitle(info.title)
            .setSubtitle(info.subtitle)
            .setNegativeButton(info.negativeButtonText, executor,
                (dialog, which) -> callback.onAuthenticationError(ERROR_NEGATIVE_BUTTON, info.negativeButtonText))
            .setAllowedAuthenticators(info.allowedAuthenticators)
            .build();
        prompt.authenticate(new android.hardware.biometrics.BiometricPrompt.CryptoObject(crypto.getCipher()),
            new CancellationSignal(), executor,
            new android.hardware.biometrics.BiometricPrompt.AuthenticationCallback() {
                @Override
                public void onAuthenticationError(int errorCode, CharSequence errString) {
                    callback.onAuthenticationError(errorCode, errString);
                }

                @Override
                public void onAuthenticationSucceeded(android.hardware.biometrics.BiometricPrompt.AuthenticationResult result) {
                    // The authentication unlocks the crypto object that it was given.
                    callback.onAuthenticationSucceeded(new AuthenticationResult(crypto));
                }
            });
    }

    public abstract static class AuthenticationCallback {

        public void onAuthenticationError(int errorCode, CharSequence errString) {
        }

        public void onAuthenticationSucceeded(AuthenticationResult result) {
        }
    }

    public static class AuthenticationResult {

        private final CryptoObject cryptoObject;

        AuthenticationResult(CryptoObject cryptoObject) {
            this.cryptoObject = cryptoObject;
        }

        public CryptoObject getCryptoObject() {
            return cryptoObject;
        }
    }

    public static class CryptoObject {

        private final Cipher cipher;

        public CryptoObject(Cipher cipher) {
            this.cipher = cipher;
        }

        public Cipher getCipher() {
            return cipher;
        }
    }

    public static class PromptInfo {

        CharSequence title;
        CharSequence subtitle;
        CharSequence negativeButtonText;
        int allowedAuthenticators;

        public static class Builder {

            private final PromptInfo info = new PromptInfo();

            public Builder setTitle(CharSequence title) {
                info.title = title;
                return this;
            }

            public Builder setSubtitle(CharSequence subtitle) {
                info.subtitle = subtitle;
                return this;
            }

            public Builder setNegativeButtonText(CharSequence negativeButtonText) {
                info.negativeButtonText = negativeButtonText;
                return this;
            }

            public Builder setAllowedAuthenticators(int allowedAuthenticators) {
                info.allowedAuthenticators = allowedAuthenticators;
                return this;
            }

            public PromptInfo build() {
                return info;
            }
        }
    }
}
