/*
 * Feeds a RecyclerView with one row per ThreadObject from a list it shares with its caller, so
 * entries the caller appends show up once the caller notifies the adapter. Each row shows the
 * thread's title, first post, author (or "Anonymous") and start time, the start time rewritten as
 * a span relative to now.
 */
package inseq.adopterandroid.GroupChat;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import inseq.adopterandroid.R;

import java.text.SimpleDateFormat;
import java.util.List;
import java.util.TimeZone;

/**
 * The recycler adapter, which adapts all of the thread objects
 * that will be present in the recycler view
 */

public class ThreadAdapter extends RecyclerView.Adapter<ThreadViewHolder> {

    private Context context;

    private List<ThreadObject> ThreadList;

    public ThreadAdapter(List<ThreadObject> ThreadList, Context context) {
        this.ThreadList = ThreadList;
        this.context = context;
    }


    @Override
    public ThreadViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflating with no parent drops the layout parameters of the XML root, so the next lines
        // set full width and content height explicitly.
        View layoutView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_thread, null,
                false);

        RecyclerView.LayoutParams lp = new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT,
                RecyclerView.LayoutParams.WRAP_CONTENT);
        layoutView.setLayoutParams(lp);

        return new ThreadViewHolder(layoutView);
    }

    @Override
    public void onBindViewHolder(ThreadViewHolder holder, int position) {
        //set some values
        holder.threadObject = ThreadList.get(position);
        // The holder keeps the bound object so that its click handler can later read the thread's
        // ids.
        holder.mThreadTitle.setText(holder.threadObject.threadTitle);
        holder.firstPost.setText(holder.threadObject.threadFirstPost);
        if (holder.threadObject.isAnonymous) {
            holder.startedByUserName.setText("Anonymous");
        } else {
            holder.startedByUserName.setText(holder.threadObject.startedByName);
        }

        String absTimestamp = holder.threadObject.startedTimestamp;
        String relativeTimestamp =absTimestamp;

        // show the start time relative to now; falls back to the raw timestamp if it can't be parsed
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        // The pattern treats Z as literal text, so without GMT the parser would read the time in
        // the device's own zone.
        sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
        try {
            long time = sdf.parse(absTimestamp).getTime();
            long now = System.currentTimeMillis();
            // With minute resolution, a start time 300000 ms before now renders as "5 minutes
            // ago".
            CharSequence ago =
                    DateUtils.getRelativeTimeSpanString(time, now, DateUtils.MINUTE_IN_MILLIS);
            relativeTimestamp = ago.toString();
        } catch (Exception e) {
            System.out.println("exception");
        }
        holder.startedTimestamp.setText(relativeTimestamp);
    }

    @Override
    public int getItemCount() {
        // Reads the live size of the list shared with the activity, so appended entries count once
        // notified.
        return this.ThreadList.size();
    }
}
