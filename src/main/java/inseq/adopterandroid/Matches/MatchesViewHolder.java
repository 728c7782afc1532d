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
        mName = (TextView) itemView.findViewById(R.id.name);
        mCityState = (TextView) itemView.findViewById(R.id.cityState);
        mDistance = (TextView) itemView.findViewById(R.id.distance);
        mMessage = (TextView) itemView.findViewById(R.id.message);
        mImage = (ImageView) itemView.findViewById(R.id.image);
    }
}
