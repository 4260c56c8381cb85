/*
 * Walks a fresh install from start to end. GlobMap asks for the privacy agreement, the agreement's
 * result is handed back by hand, and the wizard is paged through until it stores WizardFinish. A
 * second GlobMap then starts nothing and opens settings from its menu. Each step depends on the
 * preferences the previous one wrote, so the order matters.
 */
package net.valvafen.rttraffic16;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.ExpandableListView;

import net.valvafen.rttraffic16.gps.GlobMap;
import net.valvafen.rttraffic16.logic.GlobPrivacy;
import net.valvafen.rttraffic16.logic.RTPreferences;
import net.valvafen.rttraffic16.logic.Wizard;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Test
	public void freshInstallAgreesFinishesWizardThenMenuOpensSettings() {
		GlobMap map = Robolectric.buildActivity(GlobMap.class).setup().get();
		ShadowActivity.IntentForResult privacy = shadowOf(map).getNextStartedActivityForResult();
		assertEquals(GlobPrivacy.class.getName(), privacy.intent.getComponent().getClassName());

		GlobPrivacy agreement = Robolectric.buildActivity(GlobPrivacy.class, privacy.intent).setup().get();
		((ViewGroup) ((ViewGroup) agreement.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0).performClick();
		// Robolectric does not deliver the result itself; the agreement screen's result code is
		// passed to GlobMap.onActivityResult here.
		shadowOf(map).receiveResult(privacy.intent, shadowOf(agreement).getResultCode(), null);

		Intent help = shadowOf(map).getNextStartedActivity();
		assertEquals(Wizard.class.getName(), help.getComponent().getClassName());
		Activity wizard = Robolectric.buildActivity(Wizard.class, help).setup().get();
		// Five next clicks, idling the main looper after each so that posted work runs before the
		// flag is checked.
		for (int page = 0; page < 5; page++) {
			wizard.findViewById(R.id.wiz_next).performClick();
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(wizard.getSharedPreferences("GlobSettings", 0).getBoolean("WizardFinish", false));

		// Cleared so that the assertNull below sees only what the second GlobMap starts.
		shadowOf(map.getApplication()).clearNextStartedActivities();
		map = Robolectric.buildActivity(GlobMap.class).setup().get();
		assertNull(shadowOf(map).getNextStartedActivity());
		ExpandableListView menu = (ExpandableListView) map.findViewById(R.id.slidingmenu_view);
		// Group 0, child 3 is the settings entry in the menu order; it is turned into a flat
		// position because performItemClick takes one.
		int settings = menu.getFlatListPosition(ExpandableListView.getPackedPositionForChild(0, 3));
		menu.performItemClick(null, settings, menu.getItemIdAtPosition(settings));
		assertEquals(RTPreferences.class.getName(), shadowOf(map).getNextStartedActivity().getComponent().getClassName());
	}
}
