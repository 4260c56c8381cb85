/*
 * Feeds the sliding menu's expandable list from a list of sections, each holding its items. Group
 * positions index the section list directly, and child positions index that section's item list. A
 * row view is reused whenever the list hands one back and is refilled on each call. The list is
 * kept by reference, so changes to it show after notifyDataSetChanged.
 */
package net.valvafen.rttraffic16.logic;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import net.valvafen.rttraffic16.R;

/**
 * Sliding menu adapter: each section is a group titled by the section, each item a child with its icon.
 */
public class SectionListAdapter extends BaseExpandableListAdapter {

	private Context mContext;
	private LayoutInflater mInflater;
	private List<SlidingMenuFragment.Section> mSections;

	public SectionListAdapter(Context context, List<SlidingMenuFragment.Section> sections) {
		mContext = context;
		mInflater = LayoutInflater.from(context);
		mSections = sections;
	}

	@Override
	public int getGroupCount() {
		return mSections.size();
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		return mSections.get(groupPosition).getSectionItems().size();
	}

	@Override
	public Object getGroup(int groupPosition) {
		return mSections.get(groupPosition);
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		return mSections.get(groupPosition).getSectionItems().get(childPosition);
	}

	@Override
	public long getGroupId(int groupPosition) {
		// Group ids are positions, so they stay the same only while sections are not reordered or
		// removed.
		return groupPosition;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		// Child ids come from each item's own id; because hasStableIds reports true, the list
		// treats these ids as lasting across refreshes.
		return mSections.get(groupPosition).getSectionItems().get(childPosition).getId();
	}

	@Override
	public boolean hasStableIds() {
		return true;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
		if (convertView == null) {
			// Inflated without attaching, because the list adds the row itself.
			convertView = mInflater.inflate(R.layout.slidingmenu_section, parent, false);
		}
		TextView title = (TextView) convertView.findViewById(R.id.slidingmenu_section_title);
		title.setText(mSections.get(groupPosition).getTitle());
		return convertView;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.slidingmenu_item, parent, false);
		}
		SlidingMenuFragment.SectionItem item = mSections.get(groupPosition).getSectionItems().get(childPosition);
		TextView title = (TextView) convertView.findViewById(R.id.slidingmenu_item_title);
		ImageView icon = (ImageView) convertView.findViewById(R.id.slidingmenu_item_icon);
		title.setText(item.getTitle());
		// The icon is named by a string and looked up as a drawable of this package on every bind;
		// an unknown name gives id 0.
		icon.setImageResource(mContext.getResources().getIdentifier(item.getIcon(), "drawable", mContext.getPackageName()));
		return convertView;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}
}
