package inseq.adopterandroid.Subjects;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import inseq.adopterandroid.GroupChat.ThreadListActivity;
import inseq.adopterandroid.R;

/**
 * One subject row, its title and category. A tap opens the subject's threads.
 */
public class SubjectViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

    public TextView mSubjectTitle;
    public TextView mSubjectCategory;

    /** Set in onBindViewHolder, so a tap always refers to the subject currently shown. */
    public SubjectObject subjectObject;

    public SubjectViewHolder(View itemView) {
        super(itemView);
        itemView.setOnClickListener(this);
        mSubjectTitle = itemView.findViewById(R.id.subjectTitle);
        mSubjectCategory = itemView.findViewById(R.id.subjectCategory);
    }

    @Override
    public void onClick(View view) {
        Intent intent = new Intent(view.getContext(), ThreadListActivity.class);
        intent.putExtra("subjectForUserType", subjectObject.subjectForUserType);
        intent.putExtra("subjectKey", subjectObject.subjectKey);
        view.getContext().startActivity(intent);
    }
}
