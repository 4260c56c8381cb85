package net.valvafen.rttraffic16.start_flow;

import android.app.Activity;
import android.content.Intent;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

/**
 * Host behaviour Robolectric lacks: up navigation brings the named parent screen back to the front
 * and closes the screen it was called from.
 */
@Implements(Activity.class)
public class UpNavigation extends ShadowActivity {

	@Implementation
	protected boolean navigateUpTo(Intent upIntent) {
		realActivity.startActivity(new Intent(upIntent).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
		realActivity.finish();
		return true;
	}
}
