package inseq.adopterandroid.GroupChat;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import inseq.adopterandroid.R;

/**
 * The view holder for the individual thread item displays. It holds the thread object
 * and presents its title, preview text, author and start time.
 */

public class ThreadViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

    public TextView mThreadTitle;
    public TextView firstPost;
    public TextView startedByUserName;
    public TextView startedTimestamp;

    /**
     * Set in onBindViewHolder and replaced on every rebind, so a tap always refers to the item
     * currently shown. It is null before the first bind.
     */
    public ThreadObject threadObject;

    public ThreadViewHolder(View itemView) {
        super(itemView);
        // The whole row is the tap target.
        itemView.setOnClickListener(this);
        mThreadTitle = itemView.findViewById(R.id.threadTitle);
        firstPost = itemView.findViewById(R.id.previewText);
        startedByUserName = itemView.findViewById(R.id.startedByUserName);
        startedTimestamp = itemView.findViewById(R.id.startedTimestamp);
    }

    /**
     * Present the chat activity, with the appropriate data about the selected thread
     * @param view   the tapped item view
     */
    @Override
    public void onClick(View view) {
        // Opens the chat with the thread's subject path and id taken from the bound item.
        Intent intent = new Intent(view.getContext(), ThreadChatActivity.class);
        Bundle b = new Bundle();
        b.putString("subjectForUserType", this.threadObject.subjectForUserType);
        b.putString("subjectKey", this.threadObject.subjectKey);
        b.putString("threadId", this.threadObject.threadId);
        intent.putExtras(b);
        view.getContext().startActivity(intent);
    }
}
