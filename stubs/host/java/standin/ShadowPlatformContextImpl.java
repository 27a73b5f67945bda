/*
 * Host setting: Robolectric's ContextImpl shadow refuses every implicit service intent, while the
 * platform refuses them only for apps that target API 21 or later. This shadow keeps the
 * platform's rule, so that the app (which targets an older API) can bind to the market's billing
 * service and start the push service by their actions.
 */
package standin;

import android.content.Intent;
import android.os.Build;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;

@Implements(className = ShadowContextImpl.CLASS_NAME)
public class ShadowPlatformContextImpl extends ShadowContextImpl {

    @Override
    protected void validateServiceIntent(Intent service) {
        // Below Lollipop Android only warns; here nothing happens.
        if (RuntimeEnvironment.getApplication().getApplicationInfo().targetSdkVersion >= Build.VERSION_CODES.LOLLIPOP)
            super.validateServiceIntent(service);
    }
}
