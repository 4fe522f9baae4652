// Host shim, not app code: Robolectric's own TabHost shadow only records tabs. This one has no
// methods, so the real framework TabHost runs and starts each tab's activity, as on a device.
package host;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

@Implements(TabHost.class)
public class ShadowTabHost extends ShadowViewGroup {
}
