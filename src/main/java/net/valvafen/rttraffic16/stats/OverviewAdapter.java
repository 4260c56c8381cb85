/*
 * Feeds a RecyclerView with two kinds of card, built from a pair of parallel arrays: one holds
 * response objects and the other holds the view type of each position. The type array sets the
 * item count and each position's type, and onCreateViewHolder inflates a summary or a
 * notifications card from that type. onBindViewHolder then casts the object at the same index to
 * the response class that matches the type. Both arrays must therefore line up index by index. A
 * static helper turns a millisecond span into an hours:minutes:seconds string for the summary
 * card.
 */
package net.valvafen.rttraffic16.stats;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.text.NumberFormat;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import net.valvafen.rttraffic16.R;

public class OverviewAdapter extends RecyclerView.Adapter<OverviewAdapter.ViewHolder> {

    private static final String TAG = "OverviewAdapter";
    private Object[] mDataSet;
    private int[] mDataSetTypes;

    /**
     * These view-type codes are stored in the type array; any value other than SUMMARY is handled
     * as a notifications card.
     */
    public static final int SUMMARY = 0;
    public static final int NOTIFS = 1;

    public static class ViewHolder extends RecyclerView.ViewHolder {
        public ViewHolder(View v) {
            super(v);
        }
    }

    public class SummaryViewHolder extends ViewHolder {
        TextView version;
        TextView distance;
        TextView avg_speed;
        TextView duration;

        public SummaryViewHolder(View v) {
            super(v);
            version = (TextView) v.findViewById(R.id.summary_version);
            distance = (TextView) v.findViewById(R.id.summary_distance);
            avg_speed = (TextView) v.findViewById(R.id.summary_avg_speed);
            duration = (TextView) v.findViewById(R.id.summary_duration);
        }
    }

    public class NotifsViewHolder extends ViewHolder {
        TextView total;
        TextView canceled;
        TextView confirmed;

        public NotifsViewHolder(View v) {
            super(v);
            total = (TextView) v.findViewById(R.id.notifs_total);
            canceled = (TextView) v.findViewById(R.id.notifs_canceled);
            confirmed = (TextView) v.findViewById(R.id.notifs_confirmed);
        }
    }

    public OverviewAdapter(Object[] dataSet, int[] dataSetTypes) {
        mDataSet = dataSet;
        mDataSetTypes = dataSetTypes;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        ViewHolder holder;
        if (viewType == SUMMARY) {
            View v = LayoutInflater.from(viewGroup.getContext())
                    .inflate(R.layout.stats_overview_summary_card, viewGroup, false);

            holder = new SummaryViewHolder(v);
        } else {
            View v = LayoutInflater.from(viewGroup.getContext())
                    .inflate(R.layout.stats_overview_notifs_card, viewGroup, false);

            holder = new NotifsViewHolder(v);
        }
        return holder;
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, final int position) {
        try {
            if (viewHolder.getItemViewType() == SUMMARY) {

                SummaryViewHolder holder = (SummaryViewHolder) viewHolder;

                // The cast relies on the type array marking this index as SUMMARY. A null entry
                // leaves the card's fields as inflated.
                StatsOverviewFragment.CredentialResponse TempCred = (StatsOverviewFragment.CredentialResponse) mDataSet[position];

                if (TempCred != null) {


                    holder.version.setText(TempCred.getVersion());
                    holder.distance.setText(TempCred.getTotalDistance());
                    // The average speed arrives as text and is parsed before locale formatting. If
                    // it is not a number, the parse throws, the catch below absorbs it and the
                    // duration field is left unset.
                    holder.avg_speed.setText(NumberFormat.getNumberInstance(Locale.getDefault())
                            .format(Double.parseDouble(TempCred.getAvgSpeed())));

                    // The total time is multiplied by 1000 to reach milliseconds, and the long
                    // literal keeps the product in long arithmetic.
                    holder.duration.setText(getDurationBreakdown(TempCred.getTotalTime() * 1000L));
                }
            } else {
                NotifsViewHolder holder = (NotifsViewHolder) viewHolder;

                StatsOverviewFragment.NotifsResponse TempNotif = (StatsOverviewFragment.NotifsResponse) mDataSet[position];

                // Only the nested notifs object is checked here; when it is null, the three
                // counters keep their inflated text.
                if (TempNotif.getNotifs() != null) {
                    holder.total.setText("" + TempNotif.getNotifs().getNotifsCount());
                    holder.canceled.setText("" + TempNotif.getNotifs().getCanceledCount());
                    holder.confirmed.setText("" + TempNotif.getNotifs().getConfirmedCount());
                }
            }
        }
        catch(Exception e)
        {

        }
    }

    @Override
    public int getItemCount() {
        return mDataSetTypes.length;
    }

    @Override
    public int getItemViewType(int position) {
        return mDataSetTypes[position];
    }

    /**
     * Removes whole hours, then whole minutes, then reads whole seconds, so leftover milliseconds
     * are dropped. For 3,725,000 ms, 1 hour leaves 125,000 ms, 2 minutes leave 5,000 ms and 5
     * seconds remain, giving "01:02:05". Zero gives "00:00:00" and negative input throws.
     */
    public static String getDurationBreakdown(long millis) {
        if(millis < 0) {
            throw new IllegalArgumentException("Duration must be greater than zero!");
        }

        long hours = TimeUnit.MILLISECONDS.toHours(millis);
        millis -= TimeUnit.HOURS.toMillis(hours);
        long minutes = TimeUnit.MILLISECONDS.toMinutes(millis);
        millis -= TimeUnit.MINUTES.toMillis(minutes);
        long seconds = TimeUnit.MILLISECONDS.toSeconds(millis);

        StringBuilder sb = new StringBuilder(64);
        // A single digit is padded with one zero. Hours are not capped, so 100 hours prints as
        // "100".
        sb.append(("" + hours).length() == 1 ? "0"+hours : ""+hours);
        sb.append(":");
        sb.append(("" + minutes).length() == 1 ? "0"+minutes : ""+minutes);
        sb.append(":");
        sb.append(("" + seconds).length() == 1 ? "0"+seconds : ""+seconds);

        return(sb.toString());
    }

}
