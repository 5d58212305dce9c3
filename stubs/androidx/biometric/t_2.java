/*
 * Stand-in for AndroidX's biometric prompt info and its builder: a title, b subtitle, c negative
 * button text, d allowed authenticators; a() builds it.
 */
package androidx.biometric;

public class t_2 {

    public CharSequence a;
    public CharSequence b;
    public CharSequence c;
    public int d;

    public t_2 a() {
        return this;
    }
}
