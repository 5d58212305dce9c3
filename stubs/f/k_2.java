/*
 * Stand-in for AndroidX's compat activity, the base of the bridge activity.
 */
package f;

import androidx.fragment.app.y_2;

public class k_2 extends y_2 {
}
