/*
 * Stand-in for AndroidX's biometric crypto object: field b is its cipher.
 */
package l1;

import javax.crypto.Cipher;

public class v_2 {

    public final Cipher b;

    public v_2(Cipher cipher) {
        this.b = cipher;
    }
}
