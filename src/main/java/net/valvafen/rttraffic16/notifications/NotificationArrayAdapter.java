/*
 * Renders each entry of the shared NotificationContent.ITEMS list as a row showing location text,
 * timestamp text and an icon. The constructor decodes every icon bitmap once, so getView only
 * chooses among preloaded bitmaps. getCount and getView both read the static list directly, so
 * rows show whatever that list holds when the list view asks for them. getView reuses recycled
 * rows through a ViewHolder stored as the view tag, then picks the icon from the item's numeric
 * type string, its source prefix and, last, its speed string.
 */
package net.valvafen.rttraffic16.notifications;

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

public class NotificationArrayAdapter extends BaseAdapter {
    /**
     * Built from the constructor's context and used only to inflate new rows.
     */
    private LayoutInflater mInflater;

    private Bitmap mPolice;
    private Bitmap mOtherAccident;
    private Bitmap mTraffic;
    private Bitmap mSpeed;

    private Bitmap mSegment;
    private Bitmap mTempRadar;
    private Bitmap mTempTraffic;
    private Bitmap mRoadWork;
    private Bitmap mAccident;

    private Bitmap mError;
    private Bitmap mEmpty;

    public NotificationArrayAdapter(Context context) {
        mInflater = LayoutInflater.from(context);

        mPolice = BitmapFactory.decodeResource(context.getResources(), R.drawable.ico_radar_mobile);
        mOtherAccident = BitmapFactory.decodeResource(context.getResources(), R.drawable.ico_incident_other);
        mTraffic = BitmapFactory.decodeResource(context.getResources(), R.drawable.ico_radar_feu);
        mSpeed = BitmapFactory.decodeResource(context.getResources(), R.drawable.ico_radar);

        mSegment = BitmapFactory.decodeResource(context.getResources(), R.drawable.ico_segment);
        // Decodes the same drawable as mSpeed, and mTempTraffic the same as mTraffic, but each
        // field holds its own Bitmap.
        mTempRadar = BitmapFactory.decodeResource(context.getResources(), R.drawable.ico_radar);
        mTempTraffic = BitmapFactory.decodeResource(context.getResources(), R.drawable.ico_radar_feu);
        mRoadWork = BitmapFactory.decodeResource(context.getResources(), R.drawable.ico_incident_roadwork);
        mAccident = BitmapFactory.decodeResource(context.getResources(), R.drawable.ico_incident_accident);

        // mError is shown when a type or speed string is not an integer; mEmpty is shown when no
        // icon applies.
        mError = BitmapFactory.decodeResource(context.getResources(), R.drawable.cancel_notif);
        mEmpty = BitmapFactory.decodeResource(context.getResources(), R.drawable.blank_tile);
    }

    @Override
    public int getCount() {
        // The count is read live from the static list, so getView's get(position) relies on the
        // list not shrinking between the two calls.
        return NotificationContent.ITEMS.size();
    }

    @Override
    public Object getItem(int position) {
        // Returns the boxed position, not the NotificationItem, so callers must look the item up
        // in ITEMS themselves.
        return position;
    }

    @Override
    public long getItemId(int position) {
        // The id is just the position, so it does not stay with an item when the list changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            // Inflated with a null parent, so the row is not attached here; the list view attaches
            // the returned view itself.
            convertView = mInflater.inflate(R.layout.activity_notification_list_item, null);
            holder = new ViewHolder();
            holder.location = (TextView) convertView.findViewById(R.id.notification_location);
            holder.timestamp = (TextView) convertView.findViewById(R.id.notification_timestamp);
            holder.icon = (ImageView) convertView.findViewById(R.id.notification_type_icon);

            // Storing the holder as the tag lets a recycled view skip the findViewById lookups in
            // the else branch.
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        holder.location.setText(NotificationContent.ITEMS.get(position).location);
        holder.timestamp.setText(NotificationContent.ITEMS.get(position).timestamp);
        // Visibility is reset because a recycled row may have been hidden by the catch branch
        // below.
        holder.icon.setVisibility(View.VISIBLE);
        try {
            // Type is parsed again in each branch and the first match wins; for example "13" fails
            // the 11, 10, 1, 2 and 12 checks and gets mTempRadar.
            if (Integer.parseInt(NotificationContent.ITEMS.get(position).type) == 11) {
                holder.icon.setImageBitmap(mPolice);
            } else if (Integer.parseInt(NotificationContent.ITEMS.get(position).type) == 10) {
                holder.icon.setImageBitmap(mOtherAccident);
            } else if ((Integer.parseInt(NotificationContent.ITEMS.get(position).type) == 1) && (NotificationContent.ITEMS.get(position).source.startsWith("SCDB"))) {
                holder.icon.setImageBitmap(mTraffic);
            } else if ((Integer.parseInt(NotificationContent.ITEMS.get(position).type) == 2) && (NotificationContent.ITEMS.get(position).source.startsWith("speedcamerapoi"))) {
                // Type 2 with a "speedcamerapoi" source gets the same mTraffic bitmap as the type
                // 1 case.
                holder.icon.setImageBitmap(mTraffic);
            }
            else if (Integer.parseInt(NotificationContent.ITEMS.get(position).type) == 12){
                holder.icon.setImageBitmap(mSegment);
            }
            else if (Integer.parseInt(NotificationContent.ITEMS.get(position).type) == 13){
                holder.icon.setImageBitmap(mTempRadar);
            }
            else if (Integer.parseInt(NotificationContent.ITEMS.get(position).type) == 14){
                holder.icon.setImageBitmap(mTempTraffic);
            }
            else if (Integer.parseInt(NotificationContent.ITEMS.get(position).type) == 15){
                holder.icon.setImageBitmap(mRoadWork);
            }
            else if (Integer.parseInt(NotificationContent.ITEMS.get(position).type) == 16){
                holder.icon.setImageBitmap(mAccident);
            }
            else {
                // Fall back on the speed value
                if (Integer.parseInt(NotificationContent.ITEMS.get(position).speed) > 0) {
                    // For example speed "50" gives mSpeed, while "0" or a negative value gives
                    // mEmpty.
                    holder.icon.setImageBitmap(mSpeed);
                }
                else {
                    holder.icon.setImageBitmap(mEmpty);
                }
            }
        } catch (NumberFormatException e) {
            // Reached when type or speed is not an integer, including null strings; for example
            // type "" with id "7" gets mError, while an empty id hides the icon.
            if (NotificationContent.ITEMS.get(position).id.equals("")) {
                holder.icon.setVisibility(View.GONE);
                holder.icon.setImageBitmap(mEmpty);
            } else {
                holder.icon.setImageBitmap(mError);
            }
        }
        return convertView;
    }

    /*
     * Static class for keeping component references and avoid findViewById call each time an item is added into the list view
     */
    static class ViewHolder {
        TextView location;
        TextView timestamp;
        ImageView icon;
    }
}
