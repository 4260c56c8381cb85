/*
 * Feeds a fixed navigation-drawer menu to an Android list view: the entries are resource ids in a
 * static array, and getView maps each id to a label string and icon bitmap, or to a section
 * header. Every icon is decoded once in the constructor and reused for each row. The biker-mode
 * flag given at construction decides which toggle label and icon the BikerMode row shows; it
 * cannot change afterwards, so a new adapter is needed when the mode changes. Rows are recycled
 * through a ViewHolder stored as the view tag.
 */
package net.valvafen.rttraffic16.logic;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import net.valvafen.rttraffic16.R;

public class DrawerAdapter extends BaseAdapter {

	private static final String TAG = "DrawerAdapter";

	/**
	 * Caches the three child views of an inflated drawer_item so a recycled row skips the
	 * findViewById lookups.
	 */
	static class ViewHolder {
		TextView label;
		TextView separator;
		ImageView icon;
	}

	/**
	 * Display order of the drawer, sixteen entries; R.id.general and R.id.other become section
	 * headers and the rest are menu rows. getItem returns these ids, so click handling can compare
	 * against them. A new entry here also needs a branch in getView, or a recycled row keeps
	 * whatever label and icon it last showed.
	 */
	private static final Integer[] mData = {
			R.id.general,
			R.id.BikerMode, R.id.Search, R.id.NightDayMode, R.id.help,
			R.id.MapPreference, R.id.MyNotifications, R.id.ShowHide, R.id.Exit,
			R.id.other,
			R.id.Stats, R.id.NewTrip, R.id.Export, R.id.shareglob, R.id.Donate, R.id.About };

	private LayoutInflater mInflater;
	private Bitmap mBikerMode;
	private Bitmap mMapMode;
	private Bitmap mSearch;
	private Bitmap mNightDayMode;
	private Bitmap mMapPreference;
	private Bitmap mMyNotifications;
	private Bitmap mShowHide;
	private Bitmap mExit;
	private Bitmap mStats;
	private Bitmap mNewTrip;
	private Bitmap mExport;
	private Bitmap mshareglob;
	private Bitmap mDonate;
	private Bitmap mAbout;
	private Bitmap mHelp;
	/**
	 * When true, the BikerMode row offers switching back to map mode.
	 */
	private boolean mIsBikerMode;
	private Context mContext;

	/**
	 * IsBikerMode is unboxed on assignment, so a null Boolean throws NullPointerException here.
	 */
	public DrawerAdapter(Context context, Boolean IsBikerMode) {
		mIsBikerMode = IsBikerMode;
		mContext = context;
		mInflater = LayoutInflater.from(context);
		mBikerMode = BitmapFactory.decodeResource(
				context.getResources(), R.drawable.ic_menu_biker);
		mMapMode = BitmapFactory.decodeResource(
				context.getResources(), R.drawable.ic_menu_map);
		mSearch = BitmapFactory.decodeResource(
				context.getResources(), R.drawable.ic_menu_gps);
		mNightDayMode = BitmapFactory.decodeResource(
				context.getResources(), R.drawable.ic_menu_night_day);
		mMapPreference = BitmapFactory.decodeResource(
				context.getResources(), R.drawable.ic_menu_prefs);
		mMyNotifications = BitmapFactory.decodeResource(
				context.getResources(), R.drawable.ic_menu_list);
		mShowHide = BitmapFactory.decodeResource(
				context.getResources(), R.drawable.ic_menu_show_hide);
		mExit = BitmapFactory.decodeResource(
				context.getResources(), R.drawable.ic_menu_exit);
		mStats = BitmapFactory.decodeResource(
				context.getResources(), R.drawable.ic_menu_stats);
		mNewTrip = BitmapFactory.decodeResource(
				context.getResources(), R.drawable.ic_menu_trip);
		mExport = BitmapFactory.decodeResource(
				context.getResources(), R.drawable.ic_menu_send);
		mshareglob = BitmapFactory.decodeResource(
				context.getResources(), R.drawable.ic_menu_share);
		mDonate = BitmapFactory.decodeResource(
				context.getResources(), R.drawable.ic_menu_donate);
		mAbout = BitmapFactory.decodeResource(
				context.getResources(), R.drawable.ic_menu_about);
		mHelp = BitmapFactory.decodeResource(
				context.getResources(), R.drawable.ic_menu_help);
	}

	public void addItem(final int string) {
	}

	@Override
	public int getCount() {
		return mData.length;
	}

	@Override
	public Object getItem(int position) {
		// Returns the boxed resource id; a position outside 0 to 15 throws
		// ArrayIndexOutOfBoundsException.
		return mData[position];
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the id, which stays stable only because mData never changes.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;

		// Inflates with a null parent, so the layout params in drawer_item are not applied against
		// the list.
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.drawer_item, null);
			holder = new ViewHolder();
			holder.label = (TextView) convertView.findViewById(R.id.text);
			holder.separator = (TextView) convertView
					.findViewById(R.id.textSeparator);
			holder.icon = (ImageView) convertView.findViewById(R.id.icon);
			holder.separator.setVisibility(TextView.GONE);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// Visibility is reset on every call because a recycled view may last have been a header
		// row, which hides the label and icon and shows the separator.
		holder.separator.setVisibility(TextView.GONE);
		holder.label.setVisibility(TextView.VISIBLE);
		holder.icon.setVisibility(View.VISIBLE);
		// The Integer element is unboxed and compared by value with the int id. The row names the
		// mode the user can switch to, not the current one: in biker mode it shows the map-mode
		// title and map icon.
		if (mData[position] == R.id.BikerMode) {
			if (mIsBikerMode) {
				holder.label.setText(mContext.getText(R.string.map_mode_title).toString());
				holder.icon.setImageBitmap(mMapMode);
			} else {
				holder.label.setText(mContext.getText(R.string.biker_mode_title).toString());
				holder.icon.setImageBitmap(mBikerMode);
			}
		} else if (mData[position] == R.id.Search) {
			holder.label.setText(mContext.getText(R.string.mnu_search).toString());
			holder.icon.setImageBitmap(mSearch);
		} else if (mData[position] == R.id.NightDayMode) {
			holder.label.setText(mContext.getText(R.string.night_day_mode).toString());
			holder.icon.setImageBitmap(mNightDayMode);
		} else if (mData[position] == R.id.MapPreference) {
			holder.label.setText(mContext.getText(R.string.Preferences).toString());
			holder.icon.setImageBitmap(mMapPreference);
		} else if (mData[position] == R.id.MyNotifications) {
			holder.label.setText(mContext.getText(R.string.mnu_my_notifications).toString());
			holder.icon.setImageBitmap(mMyNotifications);
		} else if (mData[position] == R.id.ShowHide) {
			holder.label.setText(mContext.getText(R.string.show_hide).toString());
			holder.icon.setImageBitmap(mShowHide);
		} else if (mData[position] == R.id.Exit) {
			holder.label.setText(mContext.getText(R.string.Exit).toString());
			holder.icon.setImageBitmap(mExit);
		} else if (mData[position] == R.id.Stats) {
			holder.label.setText(mContext.getText(R.string.mnu_stats).toString());
			holder.icon.setImageBitmap(mStats);
		} else if (mData[position] == R.id.NewTrip) {
			holder.label.setText(mContext.getText(R.string.new_trip).toString());
			holder.icon.setImageBitmap(mNewTrip);
		} else if (mData[position] == R.id.Export) {
			holder.label.setText(mContext.getText(R.string.mnu_export).toString());
			holder.icon.setImageBitmap(mExport);
		} else if (mData[position] == R.id.shareglob) {
			holder.label.setText(mContext.getText(R.string.share_glob).toString());
			holder.icon.setImageBitmap(mshareglob);
		} else if (mData[position] == R.id.Donate) {
			holder.label.setText(mContext.getText(R.string.donate).toString());
			holder.icon.setImageBitmap(mDonate);
		} else if (mData[position] == R.id.About) {
			holder.label.setText(mContext.getText(R.string.mnu_about).toString());
			holder.icon.setImageBitmap(mAbout);
		} else if (mData[position] == R.id.general) {
			// Header rows show only the separator text; the label and icon are gone so the header
			// fills the row alone.
			holder.separator.setText(mContext.getText(R.string.mnu_general).toString());
			holder.separator.setVisibility(TextView.VISIBLE);
			holder.label.setVisibility(TextView.GONE);
			holder.icon.setVisibility(View.GONE);
		}else if (mData[position] == R.id.other) {
			holder.separator.setText(mContext.getText(R.string.mnu_other).toString());
			holder.separator.setVisibility(TextView.VISIBLE);
			holder.label.setVisibility(TextView.GONE);
			holder.icon.setVisibility(View.GONE);
		}else if (mData[position] == R.id.help) {
			holder.label.setText(mContext.getText(R.string.mnu_help).toString());
			holder.icon.setImageBitmap(mHelp);
		}

		return convertView;
	} //getView

} //DrawerAdapter
