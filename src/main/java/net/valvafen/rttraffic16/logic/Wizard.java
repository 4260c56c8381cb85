/*
 * Shows a five-step swipeable help wizard. A ViewPager is fed by a state pager adapter that builds
 * each page with WizardPageFragment.create. The on-screen buttons and the menu items both move the
 * pager. Finishing on the last page stores a "WizardFinish" flag in the "GlobSettings" preferences
 * and navigates up to the map. A "Help Screen" analytics view is sent on create and on resume, and
 * the remote registration service is bound while the activity is active. The remaining view
 * callbacks open external web or store pages.
 */
package net.valvafen.rttraffic16.logic;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.app.NavUtils;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import net.valvafen.rttraffic16.GlobApp;
import net.valvafen.rttraffic16.R;
import net.valvafen.rttraffic16.gps.GlobMap;

public class Wizard extends FragmentActivity implements Constants {
	/**
	 * The pager widget, which handles animation and allows swiping horizontally
	 * to access previous and next wizard steps.
	 */
	private ViewPager mPager;

	/**
	 * The pager adapter, which provides the pages to the view pager widget.
	 */
	private PagerAdapter mPagerAdapter;
	private static final String TAG = "Wizard";

	/**
	 * The number of pages (wizard steps) to show.
	 */
	private static final int NUM_PAGES = 5;
	private CheckBox tmpChk;
	private CheckBox tmpChk2;
	private Button prevButton;
	private Button nextButton;
	/**
	 * Created lazily by getConnectionManager so every bind and unbind uses the same object.
	 */
	private ConnectionManager mRemoteConnection;

	/**
	 * Retrieves the connection token, creates one if necessary
	 */
	private ConnectionManager getConnectionManager() {
		if (mRemoteConnection == null)
			mRemoteConnection = this.new ConnectionManager();
		return mRemoteConnection;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// get default tracker
		Tracker GlobTracker;

		GlobTracker = ((GlobApp) this.getApplication())
				.getTracker(GlobApp.TrackerName.APP_TRACKER);
		// The tracker returned for the "Help Screen" name is the one sent; a null result is logged
		// instead.
		GlobTracker = ((GlobApp) this.getApplication()).setTrackerScreen(
				GlobApp.TrackerName.APP_TRACKER, "Help Screen");

		if (GlobTracker != null)
			GlobTracker.send(new HitBuilders.AppViewBuilder().build());
		else
			Log.e(TAG, "Error init tracker");
		

		setContentView(R.layout.wizard_main);

		prevButton = (Button) findViewById(R.id.wiz_prev);
		nextButton = (Button) findViewById(R.id.wiz_next);

		// The pager starts at index 0, so there is no previous page.
		prevButton.setEnabled(false);

		// Connect to the service
		getBaseContext().bindService(
				new Intent("net.valvafen.rttraffic16.interfaces.IRemoteRegistration"),
				getConnectionManager(), Context.BIND_AUTO_CREATE);

		// Instantiate a ViewPager and a PagerAdapter.
		mPager = (ViewPager) findViewById(R.id.pager);
		mPagerAdapter = new ScreenSlidePagerAdapter(getSupportFragmentManager());
		mPager.setAdapter(mPagerAdapter);
		mPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			

			@Override
			public void onPageSelected(int position) {
				// When changing pages, reset the action bar actions since they
				// are dependent on which page is currently active, and update
				// the previous / next buttons.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
					invalidateOptionsMenu();
				// Previous is enabled from index 1 onward; with 5 pages, index 4 equals getCount()
				// - 1 and the button shows the finish label.
				prevButton.setEnabled(mPager
						.getCurrentItem() > 0);
				nextButton.setText((mPager
								.getCurrentItem() == mPagerAdapter
								.getCount() - 1) ? R.string.action_finish
								: R.string.action_next);
				
			}
		});
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		boolean handled = true;

		switch (item.getItemId()) {

		case R.id.action_finish:

			// SAVE WIZARD FINISHED FLAG
			SharedPreferences settings;
			
		    // The SDK string is parsed to an int; MODE_MULTI_PROCESS is used from Honeycomb on, so
		    // other processes reading "GlobSettings" see the new flag.
		    int AndroidLevel = Integer.parseInt(Build.VERSION.SDK);
			
		    if ( AndroidLevel < Build.VERSION_CODES.HONEYCOMB )
		    	settings = getSharedPreferences("GlobSettings", Context.MODE_PRIVATE);
			else                 
				settings = getSharedPreferences("GlobSettings", Context.MODE_MULTI_PROCESS);		    

			SharedPreferences.Editor editor = settings.edit();
			editor.putBoolean("WizardFinish", true);
            // apply writes in the background and exists only from Gingerbread, so older versions
            // use commit.
            if ( Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD )
        		editor.commit();
            else
            	editor.apply();
			
			NavUtils.navigateUpTo(this, new Intent(this, GlobMap.class));

			break;
		case R.id.action_next:
			// ViewPager clamps the index, so "next" on the last page and "previous" on the first
			// stay put.
			mPager.setCurrentItem(mPager.getCurrentItem() + 1);
			break;

		case R.id.action_previous:
			mPager.setCurrentItem(mPager.getCurrentItem() - 1);
			break;

		case android.R.id.home:
			NavUtils.navigateUpTo(this, new Intent(this, GlobMap.class));
			break;

		default:
			// Items not handled here are left to the activity's default handling.
			handled = super.onOptionsItemSelected(item);
			break;
		}

		return handled;
	}

	@Override
	protected void onResume() {

		super.onResume();

		// Connect to the service
		getBaseContext().bindService(
				new Intent("net.valvafen.rttraffic16.interfaces.IRemoteRegistration"),
				getConnectionManager(), Context.BIND_AUTO_CREATE);

		// get default tracker
		Tracker GlobTracker;

		GlobTracker = ((GlobApp) this.getApplication())
				.setTrackerScreen(GlobApp.TrackerName.APP_TRACKER, "Help Screen");

		if (GlobTracker != null)
			GlobTracker.send(new HitBuilders.AppViewBuilder().build());
		else
			Log.e(TAG, "Error init tracker");

	}

	/**
	 * Unbind activity from service
	 */
	@Override
	protected void onPause() {
		super.onPause();

		// Undoes the bind made in onResume with the same connection object.
		getBaseContext().unbindService(getConnectionManager());
	}

	/**
	 * Unbind activity from service. Same as pause but only call if pause was
	 * not performed yet.
	 */
	@Override
	protected void onDestroy() {
		try {

			// Throws when onPause has already unbound; the empty catch lets destruction continue.
			getBaseContext().unbindService(getConnectionManager());

		} catch (Exception e) {
		}

		super.onDestroy();
	}

	/**
	 * A simple pager adapter that represents 5 {@link WizardPageFragment}
	 * objects, in sequence.
	 */
	private class ScreenSlidePagerAdapter extends FragmentStatePagerAdapter {
		public ScreenSlidePagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			// A new fragment is built per position; the state adapter may destroy off-screen pages
			// and recreate them later.
			return WizardPageFragment.create(position, getBaseContext());
		}

		@Override
		public int getCount() {
			return NUM_PAGES;
		}
	}

	private class ConnectionManager implements ServiceConnection {

		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {

		}

		@Override
		public void onServiceDisconnected(ComponentName className) {

		}

	}

	// -----------------------------------------------
	// CALLBACK METHODS
	// -----------------------------------------------

	public void onCheck(View view) {

	}

	public void onFacebook(View view) {

		// Opens the page in whichever app handles ACTION_VIEW for this web address.
		Intent browserIntent = new Intent(Intent.ACTION_VIEW,
				Uri.parse("https://www.facebook.com/example-page/"));
		startActivity(browserIntent);

	}

	public void onGplus(View view) {
		Intent browserIntent = new Intent(
				Intent.ACTION_VIEW,
				Uri.parse("https://plus.google.com/communities/000000000000000000000"));
		startActivity(browserIntent);
	}

	public void onVip(View view) {
		Intent browserIntent = new Intent(
				Intent.ACTION_VIEW,
				Uri.parse("https://vip.example/#utm_source=android_app&utm_medium=wizard"));
		startActivity(browserIntent);
	}

	public void onRate(View view) {

		// Without an app for the market scheme, startActivity throws and the exception is ignored,
		// so the tap does nothing.
		try {
			startActivity(new Intent(
					Intent.ACTION_VIEW,
					Uri.parse("market://details?id=net.valvafen.rttraffic16")));
		} catch (Exception e) {
		}
	}
	
	public void onPrevious(View view) {

		mPager.setCurrentItem(mPager.getCurrentItem()
				- 1);
	}

	public void onNext(View view) {
		// On the last index (4 of 5 pages) the same finish steps as the menu's finish item run;
		// otherwise the pager advances one page.
		if (mPager.getCurrentItem() == mPagerAdapter
				.getCount() - 1) {
			// SAVE WIZARD FINISHED FLAG
			SharedPreferences settings;
			
		    int AndroidLevel = Integer.parseInt(Build.VERSION.SDK);
			
		    if ( AndroidLevel < Build.VERSION_CODES.HONEYCOMB )
		    	settings = getSharedPreferences("GlobSettings", Context.MODE_PRIVATE);
			else                 
				settings = getSharedPreferences("GlobSettings", Context.MODE_MULTI_PROCESS);

			SharedPreferences.Editor editor = settings.edit();
			editor.putBoolean("WizardFinish", true);
            if ( Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD )
        		editor.commit();
            else
            	editor.apply();
			
			NavUtils.navigateUpTo(this, new Intent(this, GlobMap.class));

		} else {
			mPager.setCurrentItem(mPager.getCurrentItem() + 1);
		}
	}
}
