/*
 * Binds a list of ranked users to RecyclerView rows, one row per list entry. The list given to the
 * constructor is kept by reference and read on every bind, so the row count and contents follow
 * whatever the list holds when the view asks for them. Each row shows the rank, the pseudo and a
 * locale-formatted distance. The card of the entry whose rank reads "1" gets a distinct background
 * colour.
 */
package net.valvafen.rttraffic16.stats;

import android.graphics.Color;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Locale;

import net.valvafen.rttraffic16.R;

public class GlubberRankAdapter extends RecyclerView.Adapter<GlubberRankAdapter.ViewHolder> {

    private ArrayList<StatsTopTenFragment.GlubberRank> Ranks;

    public GlubberRankAdapter(ArrayList<StatsTopTenFragment.GlubberRank> data) {
        Ranks = data;
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        private TextView rank;
        private TextView pseudo;
        private TextView distance;
        private CardView rankCard;

        public ViewHolder(View v) {
            super(v);

            rank = (TextView) v.findViewById(R.id.rank);
            pseudo = (TextView) v.findViewById(R.id.pseudo);
            distance = (TextView) v.findViewById(R.id.distance);
            rankCard = (CardView)v.findViewById(R.id.rankCard);

        }
    }

    @Override
    public GlubberRankAdapter.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        View v = LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.stats_top_ten_row, viewGroup, false);

        return new GlubberRankAdapter.ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(GlubberRankAdapter.ViewHolder viewHolder, final int position) {
        try {

            // Concatenating with an empty string turns the rank into text before it is set on the
            // view.
            viewHolder.rank.setText(""+Ranks.get(position).getRank());
            viewHolder.pseudo.setText(Ranks.get(position).getPseudo());
            // The distance is grouped by the device locale, so 1234.5 shows as "1,234.5 km" in an
            // English locale and with a comma decimal in many others.
            viewHolder.distance.setText(NumberFormat.getNumberInstance(Locale.getDefault()).format(Ranks.get(position).getDistance())+" km");

            // Every other rank gets the second colour. The else branch is needed because a
            // recycled card keeps the colour of the row it last showed.
            if(("" + Ranks.get(position).getRank()).trim().equals("1"))
                viewHolder.rankCard.setCardBackgroundColor(Color.parseColor("#FF9900"));
            else
                viewHolder.rankCard.setCardBackgroundColor(Color.parseColor("#607D8B"));

        }
        catch(Exception e)
        {

        }
    }

    @Override
    public int getItemCount() {
        return Ranks.size();
    }
}
