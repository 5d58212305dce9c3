/*
 * Stand-in for AndroidX's compat activity, the base of the bridge activity.
 */
package androidx.appcompat.app;

import androidx.fragment.app.FragmentActivity;

public class AppCompatActivity extends FragmentActivity {
}
