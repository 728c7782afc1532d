/*
 * A RecyclerView adapter that keeps a reference to the caller's list, not a copy, so rows the
 * caller appends show up after notifyDataSetChanged. Each row is inflated from
 * R.layout.item_matches and filled from the MatchesObject at its position. The photo goes through
 * arrayAdapter.setImage.
 */
package inseq.adopterandroid.Matches;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import inseq.adopterandroid.Cards.arrayAdapter;
import inseq.adopterandroid.R;

import java.util.List;

/**
 * Adapts the caller's own list of matches, so rows it appends show after notifyDataSetChanged.
 */
public class MatchesAdapter extends RecyclerView.Adapter<MatchesViewHolder> {

    private List<MatchesObject> matchesList;

    public MatchesAdapter(List<MatchesObject> matchesList, Context context) {
        this.matchesList = matchesList;
    }

    @Override
    public MatchesViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View layoutView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_matches, parent, false);
        return new MatchesViewHolder(layoutView);
    }

    @Override
    public void onBindViewHolder(MatchesViewHolder holder, int position) {
        // Every view in the holder is set on each bind, so a recycled row never keeps text or a
        // photo from its previous match.
        MatchesObject match = matchesList.get(position);
        holder.mName.setText(match.name);
        holder.mCityState.setText(match.cityState);
        holder.mDistance.setText(match.distance);
        holder.mMessage.setText(match.message);
        arrayAdapter.setImage(holder.mImage, match.profileImageUrl);
    }

    @Override
    public int getItemCount() {
        // The count is read live from the shared list, so it always matches what the caller holds.
        return matchesList.size();
    }
}
