package grid.zero.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.hardware.biometrics.BiometricManager;
import android.hardware.biometrics.BiometricPrompt;
import android.util.Base64;

import com.getcapacitor.PluginCall;

import java.security.Key;
import java.security.KeyStore;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBiometricManager;
import org.robolectric.shadows.ShadowBiometricPrompt;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class BiometricKeystorePluginTest {

    private static final String ALIAS = "zerogrid_vault_bio_aes_v1";
    private MainActivity activity;

    @Before
    public void setUp() {
        activity = Phone.launch().get();
        enrolled(true);
    }

    @After
    public void tearDown() {
        Phone.closeAll();
    }

    private static void enrolled(boolean strongBiometrics) {
        BiometricManager manager = Phone.app().getSystemService(BiometricManager.class);
        ShadowBiometricManager shadow = Shadow.extract(manager);
        shadow.setCanAuthenticate(strongBiometrics);
        shadow.setAuthenticatorType(BiometricManager.Authenticators.BIOMETRIC_STRONG);
    }

    private PluginCall call(String method, String json) throws Exception {
        PluginCall call = Phone.call(activity, "BiometricKeystore", method, json);
        ShadowLooper.idleMainLooper();
        return call;
    }

    /** A finger on the sensor: the shown prompt passes, or fails with an error. */
    private static void finger(boolean passes) {
        if (passes) {
            ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        } else {
            ShadowBiometricPrompt.authenticateCurrentSessionWithError(BiometricPrompt.BIOMETRIC_ERROR_LOCKOUT, "Too many attempts");
        }
        ShadowLooper.idleMainLooper();
    }

    private PluginCall seal(String secret) throws Exception {
        PluginCall call = call("sealSecret", new JSONObject().put("secret", secret).put("title", "Vault").put("subtitle", "Protect key").toString());
        finger(true);
        return call;
    }

    private static SharedPreferences prefs() {
        return Phone.app().getSharedPreferences("zero_bio_keystore_prefs", 0);
    }

    private static KeyStore keystore() throws Exception {
        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        keyStore.load(null);
        return keyStore;
    }

    @Test
    public void availabilityFollowsStrongBiometrics() throws Exception {
        assertTrue(Phone.answer(call("isAvailable", "{}")).getBoolean("available"));
        enrolled(false);
        assertFalse(Phone.answer(call("isAvailable", "{}")).getBoolean("available"));
        assertEquals("Strong hardware biometrics unavailable", call("sealSecret", "{\"secret\":\"abc\"}").rejected);
        assertEquals("Strong hardware biometrics unavailable", call("unsealSecret", "{}").rejected);
        // The secret is checked before the hardware.
        assertEquals("Missing secret to seal", call("sealSecret", "{\"secret\":\"\"}").rejected);
    }

    @Test
    public void sealThenUnsealThroughThePrompt() throws Exception {
        PluginCall sealing = call("sealSecret", "{\"secret\":\"abc\",\"title\":\"Vault\",\"subtitle\":\"Protect key\"}");
        BiometricPrompt prompt = ShadowBiometricPrompt.getCurrentPrompt();
        assertEquals("Vault", prompt.getTitle().toString());
        assertEquals("Protect key", prompt.getSubtitle().toString());
        assertEquals("Cancel", prompt.getNegativeButtonText().toString());
        finger(true);
        assertTrue(Phone.answer(sealing).getBoolean("ok"));
        assertEquals(12, Base64.decode(prefs().getString("sealed_iv", ""), Base64.NO_WRAP).length);
        byte[] ct = Base64.decode(prefs().getString("sealed_ct", ""), Base64.NO_WRAP);
        assertEquals(19, ct.length);
        assertFalse(new String(ct).contains("abc"));
        assertTrue(Phone.answer(call("hasSecret", "{}")).getBoolean("hasSecret"));

        PluginCall unsealing = call("unsealSecret", "{}");
        assertEquals("Use Password", ShadowBiometricPrompt.getCurrentPrompt().getNegativeButtonText().toString());
        finger(true);
        assertEquals("abc", Phone.answer(unsealing).getString("secret"));

        // A second seal reuses the key and replaces the secret.
        Key key = keystore().getKey(ALIAS, null);
        assertTrue(Phone.answer(seal("xyz")).getBoolean("ok"));
        assertEquals(key, keystore().getKey(ALIAS, null));
        PluginCall again = call("unsealSecret", "{}");
        finger(true);
        assertEquals("xyz", Phone.answer(again).getString("secret"));
    }

    @Test
    public void promptErrorsWriteNothing() throws Exception {
        PluginCall sealing = call("sealSecret", "{\"secret\":\"abc\"}");
        finger(false);
        assertEquals("Biometric authentication failed: Too many attempts", sealing.rejected);
        assertFalse(prefs().contains("sealed_ct"));

        seal("abc");
        String stored = prefs().getString("sealed_ct", "");
        PluginCall unsealing = call("unsealSecret", "{}");
        finger(false);
        assertEquals("Biometric unlock rejected: Too many attempts", unsealing.rejected);
        assertTrue(unsealing.resolved.isEmpty());
        assertEquals(stored, prefs().getString("sealed_ct", ""));
    }

    @Test
    public void clearSecretRemovesCiphertextAndKey() throws Exception {
        seal("abc");
        assertTrue(Phone.answer(call("clearSecret", "{}")).getBoolean("ok"));
        assertFalse(Phone.answer(call("hasSecret", "{}")).getBoolean("hasSecret"));
        assertFalse(keystore().containsAlias(ALIAS));
        assertEquals("No biometric secret sealed", call("unsealSecret", "{}").rejected);

        seal("abc");
        keystore().deleteEntry(ALIAS);
        assertNotEquals("", prefs().getString("sealed_ct", ""));
        assertEquals("Keystore biometric key missing", call("unsealSecret", "{}").rejected);
    }
}
