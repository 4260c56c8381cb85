package net.valvafen.rttraffic16.start_flow;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.NavUtils;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Host behaviour Robolectric lacks: its system side of up navigation does nothing, so this does
 * what the support library does where the system has none: start the parent screen on top of the
 * task and close the screen it was called from.
 */
@Implements(NavUtils.class)
public class UpNavigation {

	@Implementation
	public static void navigateUpTo(Activity sourceActivity, Intent upIntent) {
		upIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		sourceActivity.startActivity(upIntent);
		sourceActivity.finish();
	}
}
