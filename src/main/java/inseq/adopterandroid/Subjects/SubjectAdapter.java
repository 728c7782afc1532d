/*
 * Shows each SubjectObject in a list as a row with title and category. It keeps a reference to the
 * caller's list rather than a copy, so count and rows always reflect that list at bind time, and
 * each bound holder keeps the object it shows for its tap handler.
 */
package inseq.adopterandroid.Subjects;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import inseq.adopterandroid.R;

import java.util.List;

/**
 * Adapts the caller's own list of subjects, so subjects it appends show after
 * notifyDataSetChanged.
 */
public class SubjectAdapter extends RecyclerView.Adapter<SubjectViewHolder> {

    private List<SubjectObject> subjectList;

    public SubjectAdapter(List<SubjectObject> subjectList, Context context) {
        this.subjectList = subjectList;
    }

    @Override
    public SubjectViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View layoutView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_subject, parent, false);
        return new SubjectViewHolder(layoutView);
    }

    @Override
    public void onBindViewHolder(SubjectViewHolder holder, int position) {
        // Stored on the holder so a tap opens the subject bound most recently, even after the row
        // view is recycled.
        holder.subjectObject = subjectList.get(position);
        holder.mSubjectTitle.setText(holder.subjectObject.subjectTitle);
        holder.mSubjectCategory.setText(holder.subjectObject.subjectCategory);
    }

    @Override
    public int getItemCount() {
        // Read live from the shared list; appending without notifying leaves the RecyclerView out
        // of step with this count.
        return this.subjectList.size();
    }
}
