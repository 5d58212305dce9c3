/*
 * Stand-in for AndroidX's biometric authentication result: field a is the crypto object that the
 * authentication unlocked.
 */
package androidx.biometric;

import l1.v_2;

public class s_2 {

    public final v_2 a;

    s_2(v_2 cryptoObject) {
        this.a = cryptoObject;
    }
}
