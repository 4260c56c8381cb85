/*
 * Builds a two-section navigation menu, shows it fully expanded in an ExpandableListView and
 * reports row taps to the host activity. onAttach binds the activity as the
 * OnMenuSelectedListener. onCreateView builds the Section and SectionItem model with createMenu,
 * hands it to SectionListAdapter and then expands each group. Child clicks forward the
 * adapter-supplied row id to the callback. SwitchBiker edits items of the first section in place,
 * so it depends on onCreateView having run and on the item order fixed in createMenu.
 */
package net.valvafen.rttraffic16.logic;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.ExpandableListView.OnChildClickListener;
import android.widget.ExpandableListView.OnGroupClickListener;

import java.util.ArrayList;
import java.util.List;

import net.valvafen.rttraffic16.R;

public class SlidingMenuFragment extends Fragment implements
		OnChildClickListener {

	/**
	 * Set in onAttach and used by onChildClick to report every menu row tap.
	 */
	OnMenuSelectedListener mCallback;
	/**
	 * Null until onCreateView runs createMenu, so SwitchBiker must not be called before the view
	 * exists.
	 */
	private List<Section> sectionList;

	private ExpandableListView sectionListView;

	// Container Activity must implement this interface
	public interface OnMenuSelectedListener {
		boolean onMenuSelected(int id);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// This makes sure that the container activity has implemented
		// the callback interface. If not, it throws an exception
		try {
			mCallback = (OnMenuSelectedListener) activity;
		} catch (ClassCastException e) {
			// Rethrows with the activity's name in the message so the missing interface is
			// identified at attach time rather than on the first click.
			throw new ClassCastException(activity.toString()
					+ " must implement OnMenuSelectedListener");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// Fill menu items
		sectionList = createMenu();

		View layout = inflater
				.inflate(R.layout.slidingmenu_fragment, container, false);

		sectionListView = (ExpandableListView) layout
				.findViewById(R.id.slidingmenu_view);
		// The group arrow is removed because groups are kept permanently expanded and cannot be
		// toggled.
		sectionListView.setGroupIndicator(null);
		SectionListAdapter sectionListAdapter = new SectionListAdapter(
				getActivity(), sectionList);

		sectionListView.setAdapter(sectionListAdapter);
		// Returning true marks the header tap as handled, which stops the list from collapsing the
		// section on a header tap.
		sectionListView
				.setOnGroupClickListener(new OnGroupClickListener() {
					@Override
					public boolean onGroupClick(ExpandableListView parent,
							View v, int groupPosition, long id) {
						return true;
					}
				});
		sectionListView.setOnChildClickListener(this);

		// Expands every group after the adapter is set, since the group count comes from the
		// adapter.
		int groupCount = sectionListAdapter.getGroupCount();
		for (int i = 0; i < groupCount; i++)
			sectionListView.expandGroup(i);

		return layout;
	}
	
	/**
	 * Indexes follow createMenu's order: item 0 of section 0 is the biker mode entry and item 5 is
	 * the show/hide list entry. With bikerMode true, item 0 offers the map mode title and icon,
	 * and item 5 gets the disabled show/hide icon. With bikerMode false, item 0 offers biker mode
	 * and item 5 gets the normal icon. Only the model objects are changed here.
	 */
	public void SwitchBiker(boolean bikerMode)
	{
		if(bikerMode){
			// Switch > map mode
			sectionList.get(0).getSectionItems().get(0).setIcon("ic_menu_map");
			sectionList.get(0).getSectionItems().get(0).setTitle(getResources().getText(R.string.map_mode_title).toString());
			sectionList.get(0).getSectionItems().get(5).setIcon("ic_menu_show_hide_disabled");
			
		}else{
			// Switch > biker mode
			sectionList.get(0).getSectionItems().get(0).setIcon("ic_menu_biker");
			sectionList.get(0).getSectionItems().get(0).setTitle(getResources().getText(R.string.biker_mode_title).toString());
			sectionList.get(0).getSectionItems().get(5).setIcon("ic_menu_show_hide");
		}
	}

	/**
	 * The order of addSectionItem calls sets the row positions that SwitchBiker addresses by
	 * index. Reordering the general section breaks those indexes.
	 */
	private List<Section> createMenu() {
		List<Section> sectionList = new ArrayList<Section>();

		// Section 1 ---------------------
		Section oGeneralSection = new Section(getResources().getText(
				R.string.mnu_general).toString());

		oGeneralSection.addSectionItem(R.id.mnu_bikerMode, getResources()
				.getText(R.string.biker_mode_title).toString(),
				"ic_menu_biker");
		oGeneralSection.addSectionItem(R.id.gps_filter, getResources()
				.getText(R.string.mnu_search).toString(), "ic_menu_gps");
		oGeneralSection.addSectionItem(R.id.mnu_night_day, getResources()
				.getText(R.string.night_day_mode).toString(),
				"ic_menu_night_day");
		oGeneralSection.addSectionItem(R.id.mnu_settings, getResources()
				.getText(R.string.Preferences).toString(), "ic_menu_prefs");
		oGeneralSection.addSectionItem(R.id.mnu_stats, getResources().getText(
				R.string.mnu_stats).toString(), "ic_menu_stats");
		oGeneralSection.addSectionItem(R.id.mnu_ShowHideList, getResources()
				.getText(R.string.show_hide).toString(), "ic_menu_show_hide");
		oGeneralSection.addSectionItem(R.id.mnu_exit, getResources().getText(
				R.string.Exit).toString(), "ic_menu_exit");

		// Section 2 ---------------------
		Section oOtherSection = new Section(getResources().getText(
				R.string.mnu_other).toString());

		oOtherSection.addSectionItem(R.id.mnu_new_trip, getResources()
				.getText(R.string.new_trip).toString(), "ic_menu_trip");
		oOtherSection.addSectionItem(R.id.mnu_export, getResources().getText(
				R.string.mnu_export).toString(), "ic_menu_send");
		oOtherSection.addSectionItem(R.id.mnu_share, getResources().getText(
				R.string.share_glob).toString(), "ic_menu_share");
		oOtherSection.addSectionItem(R.id.mnu_donate, getResources().getText(
				R.string.donate).toString(), "ic_menu_donate");
		oOtherSection.addSectionItem(R.id.mnu_about, getResources().getText(
				R.string.mnu_about).toString(), "ic_menu_about");

		sectionList.add(oGeneralSection);
		sectionList.add(oOtherSection);
		return sectionList;
	}

	@Override
	public boolean onChildClick(ExpandableListView parent, View v,
			int groupPosition, int childPosition, long id) {
		// The id is the adapter's child id narrowed to int, so a value outside int range would be
		// truncated.
		mCallback.onMenuSelected((int) id);
		return false;
	}

	/**
	 * One menu group: a header title plus an ordered item list. getSectionItems hands out the live
	 * list, which SwitchBiker edits directly.
	 */
	public class Section {
		private List<SectionItem> sectionItems = new ArrayList<SectionItem>();
		private String title;

		public Section(String title) {
			this.title = title;
		}

		public void addSectionItem(long id, String title, String icon) {
			this.sectionItems.add(new SectionItem(id, title, icon));
		}

		public String getTitle() {
			return this.title;
		}

		public void setTitle(String title) {
			this.title = title;
		}

		public List<SectionItem> getSectionItems() {
			return this.sectionItems;
		}

		public void setSectionItems(List<SectionItem> sectionItems) {
			this.sectionItems = sectionItems;
		}
	}

	/**
	 * One menu row. The id is the resource id given in createMenu. The icon is held as a name
	 * string rather than a resource id.
	 */
	public class SectionItem {
		private long id;
		private String title;
		private String icon;

		public SectionItem(long id, String title, String icon) {
			this.id = id;
			this.title = title;
			this.icon = icon;
		}

		public String getTitle() {
			return this.title;
		}

		public void setTitle(String title) {
			this.title = title;
		}

		public String getIcon() {
			return this.icon;
		}

		public void setIcon(String icon) {
			this.icon = icon;
		}

		public long getId() {
			return this.id;
		}

		public void setId(long id) {
			this.id = id;
		}
	}

}
