/*
 * Runs the launch flow and the menu for the main screen. On a fresh creation onCreate checks the
 * stored privacy flag: if it is unset, GlobPrivacy is started for a result, and onActivityResult
 * either records agreement and goes on to startWizard or finishes the screen; if it is set,
 * startWizard runs at once and opens Wizard only while WizardFinish is false. Both services are
 * started on each fresh creation, whatever the privacy state. The biker-mode flag is kept in the
 * same preferences, read on each resume, and flipped from the menu.
 */
package net.valvafen.rttraffic16.gps;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;

import net.valvafen.rttraffic16.R;
import net.valvafen.rttraffic16.logic.Constants;
import net.valvafen.rttraffic16.logic.GlobAbout;
import net.valvafen.rttraffic16.logic.GlobPrivacy;
import net.valvafen.rttraffic16.logic.RTPreferences;
import net.valvafen.rttraffic16.logic.SlidingMenuFragment;
import net.valvafen.rttraffic16.logic.Wizard;
import net.valvafen.rttraffic16.service.GlobGcmRegistrationIntentService;
import net.valvafen.rttraffic16.service.RTTTS;
import net.valvafen.rttraffic16.stats.StatsActivity;

/**
 * Launcher screen: runs the privacy agreement and the help wizard on first use, starts the speech
 * service and the push registration, and hosts the sliding menu.
 */
public class GlobMap extends ActionBarActivity implements Constants,
		SlidingMenuFragment.OnMenuSelectedListener {

	private static final int PRIVACY_REQUEST = 1;

	private SharedPreferences settings;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.gps_main);
		// Opened before the early return so that onResume and the menu still have it after a
		// recreation.
		settings = getSharedPreferences("GlobSettings", Context.MODE_MULTI_PROCESS);

		// A restored instance skips the privacy, wizard and service starts, so a rotation does not
		// open them again.
		if (savedInstanceState != null)
			return;
		if (!settings.getBoolean(RTPreferences.KEY_PRIVACY, false))
			startActivityForResult(new Intent(this, GlobPrivacy.class), PRIVACY_REQUEST);
		else
			startWizard();

		startService(new Intent(this, RTTTS.class));
		startService(new Intent(this, GlobGcmRegistrationIntentService.class));
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Read on each resume so the menu matches the stored flag after returning from any other
		// screen.
		showBikerMode(settings.getBoolean(RTPreferences.KEY_BIKER_MODE, false));
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode != PRIVACY_REQUEST)
			return;
		if (resultCode == RESULT_OK) {
			// commit writes synchronously, so the flag is stored before the wizard opens.
			settings.edit().putBoolean(RTPreferences.KEY_PRIVACY, true).commit();
			startWizard();
		} else {
			// Any result other than RESULT_OK, including backing out of the agreement, closes this
			// screen.
			finish();
		}
	}

	private void startWizard() {
		if (!settings.getBoolean("WizardFinish", false))
			startActivity(new Intent(this, Wizard.class));
	}

	@Override
	public boolean onMenuSelected(int id) {
		switch (id) {
		case R.id.mnu_settings:
			startActivity(new Intent(this, RTPreferences.class));
			break;
		case R.id.mnu_stats:
			startActivity(new Intent(this, StatsActivity.class));
			break;
		case R.id.mnu_about:
			startActivity(new Intent(this, GlobAbout.class));
			break;
		case R.id.mnu_exit:
			finish();
			break;
		case R.id.mnu_bikerMode:
			// Toggles the stored value rather than a field, so the menu and onResume agree; stored
			// false becomes true, is committed, then shown.
			boolean bikerMode = !settings.getBoolean(RTPreferences.KEY_BIKER_MODE, false);
			settings.edit().putBoolean(RTPreferences.KEY_BIKER_MODE, bikerMode).commit();
			showBikerMode(bikerMode);
			break;
		default:
			// Ids not listed here report false; listed ones fall through to true.
			return false;
		}
		return true;
	}

	/**
	 * Expects both the sliding_menu fragment and the slidingmenu_view list in the current layout;
	 * the adapter refresh redraws the rows after the fragment switch.
	 */
	private void showBikerMode(boolean bikerMode) {
		((SlidingMenuFragment) getSupportFragmentManager().findFragmentById(R.id.sliding_menu))
				.SwitchBiker(bikerMode);
		((BaseExpandableListAdapter) ((ExpandableListView) findViewById(R.id.slidingmenu_view))
				.getExpandableListAdapter()).notifyDataSetChanged();
	}
}
