package net.valvafen.rttraffic16;

import android.content.Intent;
import android.os.Build;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;

/**
 * Host behaviour Robolectric lacks: Android refuses implicit service intents only for apps that
 * target 21 or later; this app targets 19, so its screens bind their service by action.
 */
@Implements(className = "android.app.ContextImpl", isInAndroidSdk = false)
public class LegacyContextImpl extends ShadowContextImpl {

	@Override
	protected void validateServiceIntent(Intent service) {
		if (RuntimeEnvironment.getApplication().getApplicationInfo().targetSdkVersion
				>= Build.VERSION_CODES.LOLLIPOP)
			super.validateServiceIntent(service);
	}
}
