/*
 * Encrypts and decrypts short string tokens with a 256-bit AES-GCM key kept in the Android
 * Keystore under a single alias. The key is created on first use and has no user-authentication
 * requirement. sealToken builds the prefixed IV-and-ciphertext string. unsealToken reads a value
 * from the given preferences, decrypts prefixed values, and seals unprefixed ones, writing them
 * back under the same preference key. Both methods return an empty string on any failure instead
 * of throwing.
 */
package grid.zero.chat;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;
import android.util.Log;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableEntryException;
import java.security.cert.CertificateException;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

/**
 * App-wide credential sealing helper backed by Android Keystore AES-GCM.
 * Stored format: zg_ks_v1:&lt;base64iv&gt;:&lt;base64ciphertext&gt;
 */
final class PhantomCredentialVault {
    private static final String TAG = "PhantomCredVault";
    private static final String KEY_ALIAS = "zerogrid_phantom_token_aes_v1";
    private static final String ANDROID_KEYSTORE = "AndroidKeyStore";
    /**
     * unsealToken treats any stored value without this prefix as plaintext.
     */
    private static final String ENC_PREFIX = "zg_ks_v1:";

    private PhantomCredentialVault() {}

    /**
     * Returns the existing secret-key entry when there is one. If the alias is missing or holds
     * another entry type, a new key is generated under the same alias. On API 28+ the builder also
     * allows the key's use while the device is locked.
     */
    private static SecretKey getOrCreateKey()
        throws IOException, InvalidAlgorithmParameterException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableEntryException, CertificateException {
        KeyStore keyStore = KeyStore.getInstance(ANDROID_KEYSTORE);
        keyStore.load(null);

        if (keyStore.containsAlias(KEY_ALIAS)) {
            KeyStore.Entry entry = keyStore.getEntry(KEY_ALIAS, null);
            if (entry instanceof KeyStore.SecretKeyEntry) {
                return ((KeyStore.SecretKeyEntry) entry).getSecretKey();
            }
        }

        KeyGenerator keyGenerator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, ANDROID_KEYSTORE);
        KeyGenParameterSpec.Builder builder = new KeyGenParameterSpec.Builder(
            KEY_ALIAS,
            KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT
        )
            .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
            .setKeySize(256);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            builder.setUnlockedDeviceRequired(false);
        }
        keyGenerator.init(builder.build());
        return keyGenerator.generateKey();
    }

    /**
     * Null or empty input returns an empty string, which looks the same as a failed seal. Example:
     * a 5-byte token gets a 12-byte Keystore-chosen IV and 21 bytes of ciphertext (5 plus the
     * 16-byte tag). These encode as the prefix, 16 Base64 characters, a colon, and 28 Base64
     * characters.
     */
    public static String sealToken(String token) {
        if (token == null || token.isEmpty()) return "";
        try {
            SecretKey key = getOrCreateKey();
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, key);
            byte[] iv = cipher.getIV();
            byte[] ct = cipher.doFinal(token.getBytes(StandardCharsets.UTF_8));
            return ENC_PREFIX + Base64.encodeToString(iv, Base64.NO_WRAP) + ":" + Base64.encodeToString(ct, Base64.NO_WRAP);
        } catch (Throwable t) {
            Log.e(TAG, "Failed sealing daemon auth token", t);
            return "";
        }
    }

    /**
     * Returns an empty string when the preference is missing or empty, when the payload does not
     * split into exactly two parts, or when decoding or decryption fails. Standard Base64 never
     * contains ':', so the split is unambiguous.
     */
    public static String unsealToken(Context context, SharedPreferences prefs, String key) {
        String stored = prefs.getString(key, "");
        if (stored == null || stored.isEmpty()) return "";
        // A legacy plaintext value is sealed and written back only if sealing succeeded, and the
        // plaintext is returned either way. If sealing fails, the value stays plaintext and is
        // tried again on the next read.
        if (!stored.startsWith(ENC_PREFIX)) {
            // Legacy plaintext value: seal it in place and return it as is
            String migrated = sealToken(stored);
            if (!migrated.isEmpty()) {
                prefs.edit().putString(key, migrated).apply();
            }
            return stored;
        }

        try {
            String payload = stored.substring(ENC_PREFIX.length());
            String[] parts = payload.split(":");
            if (parts.length != 2) return "";
            byte[] iv = Base64.decode(parts[0], Base64.NO_WRAP);
            byte[] ct = Base64.decode(parts[1], Base64.NO_WRAP);
            // If the alias is gone, this creates a fresh key. Decryption with it then fails the
            // tag check and an empty string is returned.
            SecretKey key_handle = getOrCreateKey();
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // The 128-bit tag length matches the Keystore default that sealToken got when it
            // initialised encryption without parameters.
            GCMParameterSpec gcm = new GCMParameterSpec(128, iv);
            cipher.init(Cipher.DECRYPT_MODE, key_handle, gcm);
            byte[] pt = cipher.doFinal(ct);
            return new String(pt, StandardCharsets.UTF_8);
        } catch (Throwable t) {
            Log.w(TAG, "Failed unsealing daemon auth token");
            return "";
        }
    }
}
