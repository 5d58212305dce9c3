/*
 * Stand-in for AndroidX's fragment activity: the activity type that a biometric prompt needs.
 */
package androidx.fragment.app;

import android.app.Activity;

public class FragmentActivity extends Activity {
}
