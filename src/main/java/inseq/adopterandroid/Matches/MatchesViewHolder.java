package inseq.adopterandroid.Matches;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import inseq.adopterandroid.R;

/**
 * One row of the matches list: the other user's name, photo, city/state, distance and the
 * newest message.
 */
public class MatchesViewHolder extends RecyclerView.ViewHolder {

    public TextView mName, mCityState, mDistance, mMessage;
    public ImageView mImage;

    public MatchesViewHolder(View itemView) {
        super(itemView);
        mName = itemView.findViewById(R.id.name);
        mCityState = itemView.findViewById(R.id.cityState);
        mDistance = itemView.findViewById(R.id.distance);
        mMessage = itemView.findViewById(R.id.message);
        mImage = itemView.findViewById(R.id.image);
    }
}
