/*
 * Host setting: Robolectric's own TabHost and TabSpec shadows keep tabs in a list of its own and makes no tab
 * views, which the tab navigator's code needs. This shadow, with nothing of its own, lets the
 * platform's TabHost and TabSpec run instead.
 */
package standin;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

@Implements(TabHost.class)
public class ShadowPlatformTabHost extends ShadowViewGroup {

    @Implements(TabHost.TabSpec.class)
    public static class PlatformTabSpec {
    }
}
