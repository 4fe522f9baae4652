// Host shim, not app code: lets the real framework TabActivity (and its LocalActivityManager) run.
package host;

import android.app.TabActivity;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

@SuppressWarnings("deprecation")
@Implements(TabActivity.class)
public class ShadowTabActivity extends ShadowActivity {
}
