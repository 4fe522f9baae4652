// Host shim, not app code: lets the real framework TabHost.TabSpec run instead of Robolectric's recorder.
package host;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;

@Implements(TabHost.TabSpec.class)
public class ShadowTabSpec {
}
