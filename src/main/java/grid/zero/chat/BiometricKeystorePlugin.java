/*
 * Seals one string secret under a 256-bit AES-GCM key in the Android Keystore that requires user
 * authentication, and decrypts it again only from an authentication-success callback. sealSecret
 * and unsealSecret first run their checks on the calling thread. Then, on the UI thread, they
 * ready a Cipher, pass it wrapped in a CryptoObject to biometricPrompt.authenticate, and run doFinal
 * inside onAuthenticationSucceeded on the cipher read back from result.getCryptoObject(). The
 * shared state is the Keystore entry under KEY_ALIAS plus a Base64 IV and ciphertext in one
 * SharedPreferences file.
 * deleteKeyAndCiphertext wipes both, and unsealSecret works only after a successful sealSecret.
 */
package grid.zero.chat;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.security.keystore.StrongBoxUnavailableException;
import android.util.Base64;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;
import androidx.biometric.BiometricManager;
import androidx.biometric.BiometricPrompt;
import androidx.core.content.ContextCompat;
import androidx.core.os.ExecutorCompat;
import androidx.fragment.app.FragmentActivity;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableEntryException;
import java.security.cert.CertificateException;
import java.util.concurrent.Executor;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

@CapacitorPlugin(name = "BiometricKeystore")
public class BiometricKeystorePlugin extends Plugin {

    private static final String TAG = "BiometricKeystore";
    /**
     * Key creation, lookup and deletion all use this alias. Changing it leaves any existing key
     * behind and makes stored ciphertext impossible to decrypt.
     */
    private static final String KEY_ALIAS = "zerogrid_vault_bio_aes_v1";
    private static final String PREFS_NAME = "zero_bio_keystore_prefs";
    /**
     * The IV and ciphertext are stored as Base64 under these two keys. hasSecret and unsealSecret
     * treat the secret as present only when both strings are non-empty.
     */
    private static final String KEY_IV = "sealed_iv";
    private static final String KEY_CT = "sealed_ct";
    private static final String ANDROID_KEYSTORE = "AndroidKeyStore";
    /**
     * This transformation must match the GCM block mode and no-padding setting in the key spec,
     * because the Keystore rejects Cipher.init for modes or paddings the key was not authorized
     * for.
     */
    private static final String TRANSFORMATION = "AES/GCM/NoPadding";

    /**
     * Writes a new key straight into the Keystore under KEY_ALIAS. tryStrongBox only adds the
     * StrongBox request, and only on API 28+. If the device cannot honour it, the failure surfaces
     * from init or generateKey, and getOrCreateKey retries with tryStrongBox false.
     */
    private SecretKey createFreshKey(boolean tryStrongBox)
            throws InvalidAlgorithmParameterException,
                   NoSuchAlgorithmException,
                   NoSuchProviderException {
        KeyGenerator keyGenerator = KeyGenerator.getInstance(
            KeyProperties.KEY_ALGORITHM_AES,
            ANDROID_KEYSTORE
        );

        KeyGenParameterSpec.Builder builder = new KeyGenParameterSpec.Builder(
            KEY_ALIAS,
            KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT
        )
            .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
            .setKeySize(256)
            .setUserAuthenticationRequired(true);

        // API 30+ sets per-use strong biometrics. Older versions set a validity of -1 seconds, which
        // for KeyGenParameterSpec means every single use of the key needs its own authentication.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            builder.setUserAuthenticationParameters(0, KeyProperties.AUTH_BIOMETRIC_STRONG);
        } else {
            builder.setUserAuthenticationValidityDurationSeconds(-1);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            builder.setInvalidatedByBiometricEnrollment(true);
        }

        if (tryStrongBox && Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // Request a StrongBox-backed key
            builder.setIsStrongBoxBacked(true);
        }

        keyGenerator.init(builder.build());
        return keyGenerator.generateKey();
    }

    /**
     * Clears the entire preferences file, not just the two sealed values, and then removes the
     * key. Each half swallows its own exceptions, so a Keystore failure still leaves the
     * preferences cleared, and the method never throws.
     */
    private void deleteKeyAndCiphertext() {
        try {
            Context ctx = getContext();
            ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().clear().apply();
        } catch (Exception ignored) {}
        try {
            KeyStore keyStore = KeyStore.getInstance(ANDROID_KEYSTORE);
            // An AndroidKeyStore instance must be loaded before it can be queried. It takes no
            // stream or password, hence null.
            keyStore.load(null);
            if (keyStore.containsAlias(KEY_ALIAS)) {
                keyStore.deleteEntry(KEY_ALIAS);
            }
        } catch (Exception ignored) {}
    }

    /**
     * Returns null both when the alias is absent and when its entry is not a secret key, so
     * callers cannot tell the two apart. Keystore errors propagate to the caller.
     */
    private SecretKey getExistingKey()
            throws IOException,
                   KeyStoreException,
                   NoSuchAlgorithmException,
                   UnrecoverableEntryException,
                   CertificateException {
        KeyStore keyStore = KeyStore.getInstance(ANDROID_KEYSTORE);
        keyStore.load(null);
        if (!keyStore.containsAlias(KEY_ALIAS)) {
            return null;
        }
        KeyStore.Entry entry = keyStore.getEntry(KEY_ALIAS, null);
        if (entry instanceof KeyStore.SecretKeyEntry) {
            return ((KeyStore.SecretKeyEntry) entry).getSecretKey();
        }
        return null;
    }

    /**
     * Reuses any key already under the alias. Otherwise, on API 28+ it tries StrongBox first and
     * falls back to a plain Keystore key. Below API 28 StrongBox is never requested.
     */
    private SecretKey getOrCreateKey()
            throws IOException,
                   InvalidAlgorithmParameterException,
                   KeyStoreException,
                   NoSuchAlgorithmException,
                   NoSuchProviderException,
                   UnrecoverableEntryException,
                   CertificateException {
        SecretKey existing = getExistingKey();
        if (existing != null) {
            return existing;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            try {
                return createFreshKey(true);
            } catch (Exception e) {
                // Only the exception itself and its direct cause are checked. A
                // StrongBoxUnavailableException nested deeper, or any other failure, is rethrown
                // unchanged.
                if (e instanceof StrongBoxUnavailableException ||
                    (e.getCause() instanceof StrongBoxUnavailableException)) {
                    Log.i(TAG, "StrongBox unavailable, falling back to TEE Keystore");
                    return createFreshKey(false);
                }
                throw e;
            }
        }
        return createFreshKey(false);
    }

    /**
     * isAvailable, sealSecret and unsealSecret all use this as their gate. Any result of
     * canAuthenticate(BIOMETRIC_STRONG) other than BIOMETRIC_SUCCESS counts as unavailable.
     */
    private boolean isStrongBiometricAvailable() {
        Context ctx = getContext();
        return BiometricManager.from(ctx).canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_STRONG) == BiometricManager.BIOMETRIC_SUCCESS;
    }

    /**
     * Always replies with ok true, even when nothing was stored or deletion failed, because
     * deleteKeyAndCiphertext swallows its errors.
     */
    @PluginMethod
    public void clearSecret(PluginCall call) {
        deleteKeyAndCiphertext();
        JSObject ret = new JSObject();
        ret.put("ok", true);
        call.resolve(ret);
    }

    /**
     * Looks only at the two stored strings and never consults the Keystore. A missing preference
     * falls back to the empty default and so counts as absent.
     */
    @PluginMethod
    public void hasSecret(PluginCall call) {
        Context ctx = getContext();
        SharedPreferences prefs = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String iv = prefs.getString(KEY_IV, "");
        String ct = prefs.getString(KEY_CT, "");
        boolean has = iv != null && !iv.isEmpty() && ct != null && !ct.isEmpty();
        JSObject ret = new JSObject();
        ret.put("hasSecret", has);
        call.resolve(ret);
    }

    @PluginMethod
    public void isAvailable(PluginCall call) {
        JSObject ret = new JSObject();
        ret.put("available", isStrongBiometricAvailable());
        call.resolve(ret);
    }

    /**
     * Checks run in a fixed order: non-empty secret, then biometric availability, then an activity
     * that is a FragmentActivity. The first failing check passes its message to call.reject and returns before any
     * key work. Key and cipher setup runs later inside runOnUiThread, so its failures reach the
     * call only through the catch at the end of the lambda.
     */
    @PluginMethod
    public void sealSecret(PluginCall call) {
        String secret = call.getString("secret", "");
        if (secret == null || secret.isEmpty()) {
            call.reject("Missing secret to seal", null, null);
            return;
        }

        if (!isStrongBiometricAvailable()) {
            call.reject("Strong hardware biometrics unavailable", null, null);
            return;
        }

        if (!(getActivity() instanceof FragmentActivity)) {
            call.reject("FragmentActivity unavailable for BiometricPrompt", null, null);
            return;
        }
        final AppCompatActivity fragmentActivity = getActivity();

        fragmentActivity.runOnUiThread(() -> {
            try {
                SecretKey key = getOrCreateKey();
                Cipher cipher = Cipher.getInstance(TRANSFORMATION);
                // If the key was permanently invalidated, it is deleted together with any earlier
                // ciphertext and a new key is made. Sealing then proceeds with the new key, so the
                // old secret is gone for good.
                try {
                    // Encrypt mode is initialised without parameters, so the Keystore picks a
                    // fresh random IV here; it is read back later with getIV.
                    cipher.init(Cipher.ENCRYPT_MODE, key);
                } catch (android.security.keystore.KeyPermanentlyInvalidatedException e) {
                    deleteKeyAndCiphertext();
                    key = getOrCreateKey();
                    cipher = Cipher.getInstance(TRANSFORMATION);
                    cipher.init(Cipher.ENCRYPT_MODE, key);
                }

                // Prompt title, subtitle, negative button text and allowed authenticators (strong biometrics)
                BiometricPrompt.PromptInfo.Builder builder = new BiometricPrompt.PromptInfo.Builder();
                builder.setTitle(call.getString("title", "ZeroGrid Vault"));
                builder.setSubtitle(call.getString("subtitle", "Verify biometrics to protect your vault key"));
                builder.setNegativeButtonText("Cancel");
                builder.setAllowedAuthenticators(BiometricManager.Authenticators.BIOMETRIC_STRONG);

                BiometricPrompt.PromptInfo promptInfo = builder.build();
                final Cipher finalCipher = cipher;

                // The executor is chosen by API level. Below API 28 it is built from a Handler on
                // the activity's main looper.
                Executor executor;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    executor = ContextCompat.getMainExecutor(fragmentActivity);
                } else {
                    Handler handler = new Handler(fragmentActivity.getMainLooper());
                    executor = ExecutorCompat.create(handler);
                }

                BiometricPrompt biometricPrompt = new BiometricPrompt(
                    fragmentActivity,
                    executor,
                    new BiometricPrompt.AuthenticationCallback() {
                        // Any error ends the call with errString appended to the message, and no
                        // preferences are written.
                        @Override
                        public void onAuthenticationError(int errorCode, CharSequence errString) {
                            call.reject("Biometric authentication failed: " + errString, null, null);
                        }

                        @Override
                        public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult result) {
                            // The cipher used for doFinal is the one read back through the result's
                            // crypto object, not finalCipher. If either the crypto object or its
                            // cipher is null, the call ends with a message instead.
                            try {
                                BiometricPrompt.CryptoObject authenticatedCrypto = result.getCryptoObject();
                                Cipher authenticatedCipher = authenticatedCrypto != null ? authenticatedCrypto.getCipher() : null;
                                if (authenticatedCipher == null) {
                                    call.reject("Biometric CryptoObject cipher missing", null, null);
                                    return;
                                }

                                byte[] iv = authenticatedCipher.getIV();
                                // The output is the encrypted bytes followed by the 16-byte GCM
                                // tag, which matches the 128-bit tag length unsealSecret passes to
                                // GCMParameterSpec. For example, the 3-byte secret "abc" becomes
                                // 19 bytes of ciphertext.
                                byte[] ciphertext = authenticatedCipher.doFinal(
                                    secret.getBytes(StandardCharsets.UTF_8)
                                );

                                Context ctx = getContext();
                                SharedPreferences prefs = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
                                // IV and ciphertext go into a single edit, so the preferences
                                // never hold a new IV next to an old ciphertext. apply() writes to
                                // disk in the background.
                                prefs.edit()
                                    .putString(KEY_IV, Base64.encodeToString(iv, Base64.NO_WRAP))
                                    .putString(KEY_CT, Base64.encodeToString(ciphertext, Base64.NO_WRAP))
                                    .apply();

                                JSObject ret = new JSObject();
                                ret.put("ok", true);
                                call.resolve(ret);
                            } catch (Exception e) {
                                call.reject("Failed to seal secret: " + e.getMessage(), null, null);
                            }
                        }
                    }
                );

                // From here on, the call completes only from the callbacks above, which run on the
                // chosen executor.
                biometricPrompt.authenticate(promptInfo, new BiometricPrompt.CryptoObject(finalCipher));
            } catch (Exception e) {
                // Covers key lookup or creation, Cipher setup, and construction of the prompt
                // objects. Failures inside the callbacks are caught separately there.
                call.reject("Failed initializing biometric seal: " + e.getMessage(), null, null);
            }
        });
    }

    /**
     * Unlike sealSecret, the stored strings are read and Base64-decoded on the calling thread
     * before switching to the UI thread. The key is only looked up, never created, because a new
     * key could not decrypt the stored ciphertext.
     */
    @PluginMethod
    public void unsealSecret(PluginCall call) {
        if (!isStrongBiometricAvailable()) {
            call.reject("Strong hardware biometrics unavailable", null, null);
            return;
        }

        Context ctx = getContext();
        SharedPreferences prefs = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String ivB64 = prefs.getString(KEY_IV, "");
        String ctB64 = prefs.getString(KEY_CT, "");
        // An empty IV or an empty ciphertext counts as nothing sealed. The empty-string default of
        // getString covers keys that were never written.
        if (ivB64 == null || ivB64.isEmpty() || ctB64 == null || ctB64.isEmpty()) {
            call.reject("No biometric secret sealed", null, null);
            return;
        }

        if (!(getActivity() instanceof FragmentActivity)) {
            call.reject("FragmentActivity unavailable for BiometricPrompt", null, null);
            return;
        }

        final byte[] iv = Base64.decode(ivB64, Base64.NO_WRAP);
        final byte[] ciphertext = Base64.decode(ctB64, Base64.NO_WRAP);

        final AppCompatActivity fragmentActivity = getActivity();

        fragmentActivity.runOnUiThread(() -> {
            try {
                SecretKey key = getExistingKey();
                if (key == null) {
                    call.reject("Keystore biometric key missing", null, null);
                    return;
                }

                Cipher cipher = Cipher.getInstance(TRANSFORMATION);
                try {
                    // Decryption needs the exact IV stored at sealing time and the 128-bit tag
                    // length. With a different IV, doFinal fails its tag check instead of
                    // returning wrong bytes.
                    cipher.init(
                        Cipher.DECRYPT_MODE,
                        key,
                        new GCMParameterSpec(128, iv)
                    );
                } catch (android.security.keystore.KeyPermanentlyInvalidatedException e) {
                    // On invalidation the key and ciphertext are both deleted before the call
                    // fails. The secret cannot be recovered here afterwards and must be sealed
                    // again.
                    deleteKeyAndCiphertext();
                    call.reject("Biometric key invalidated due to enrollment change", null, null);
                    return;
                }

                // Prompt title, subtitle, negative button text and allowed authenticators (strong biometrics)
                BiometricPrompt.PromptInfo.Builder builder = new BiometricPrompt.PromptInfo.Builder();
                builder.setTitle(call.getString("title", "ZeroGrid Vault"));
                builder.setSubtitle(call.getString("subtitle", "Verify biometrics to unlock vault"));
                builder.setNegativeButtonText("Use Password");
                builder.setAllowedAuthenticators(BiometricManager.Authenticators.BIOMETRIC_STRONG);

                BiometricPrompt.PromptInfo promptInfo = builder.build();
                final Cipher finalCipher = cipher;

                Executor executor;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    executor = ContextCompat.getMainExecutor(fragmentActivity);
                } else {
                    Handler handler = new Handler(fragmentActivity.getMainLooper());
                    executor = ExecutorCompat.create(handler);
                }

                BiometricPrompt biometricPrompt = new BiometricPrompt(
                    fragmentActivity,
                    executor,
                    new BiometricPrompt.AuthenticationCallback() {
                        @Override
                        public void onAuthenticationError(int errorCode, CharSequence errString) {
                            call.reject("Biometric unlock rejected: " + errString, null, null);
                        }

                        @Override
                        public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult result) {
                            try {
                                BiometricPrompt.CryptoObject authenticatedCrypto = result.getCryptoObject();
                                Cipher authenticatedCipher = authenticatedCrypto != null ? authenticatedCrypto.getCipher() : null;
                                if (authenticatedCipher == null) {
                                    call.reject("Biometric CryptoObject cipher missing", null, null);
                                    return;
                                }

                                // doFinal verifies the GCM tag and throws on a mismatch, which the
                                // catch below reports. On success the bytes are decoded as UTF-8,
                                // the reverse of how sealSecret encoded them.
                                byte[] plain = authenticatedCipher.doFinal(ciphertext);
                                JSObject ret = new JSObject();
                                ret.put("secret", new String(plain, StandardCharsets.UTF_8));
                                call.resolve(ret);
                            } catch (Exception e) {
                                call.reject("Failed unsealing secret: " + e.getMessage(), null, null);
                            }
                        }
                    }
                );

                biometricPrompt.authenticate(promptInfo, new BiometricPrompt.CryptoObject(finalCipher));
            } catch (Exception e) {
                call.reject("Failed initializing biometric unseal: " + e.getMessage(), null, null);
            }
        });
    }
}
