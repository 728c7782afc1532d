/*
 * Builds a new subject from the title and category fields and writes it under the subject node
 * that Singleton picks for the user's sex. The record is written as a map whose keys match
 * SubjectObject's fields, with starter and last-post details both set to the current user and
 * time. The activity finishes straight after the write is queued, so the list screen picks up the
 * subject through its own database listener.
 */
package inseq.adopterandroid.Subjects;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import inseq.adopterandroid.R;
import inseq.adopterandroid.Singleton;

import java.util.HashMap;
import java.util.Map;

/**
 * Starts a subject for the user's side with a title and a category. It is written with every
 * field SubjectListActivity reads, its counts at 0; the list's listener then shows it.
 */
public class AddSubjectActivity extends AppCompatActivity {

    private EditText mTitle, mCategory;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_subject);

        mTitle = findViewById(R.id.title);
        mCategory = findViewById(R.id.category);
        Button add = findViewById(R.id.add);
        add.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                addSubject();
            }
        });
    }

    /**
     * Only the title is required; an empty category is written as an empty string.
     */
    private void addSubject() {
        String title = mTitle.getText().toString();
        if (title.isEmpty()) {
            Singleton.showToast(this, "Enter a title");
            return;
        }
        String uid = Singleton.getUid();
        // A single timestamp fills both startedTimestamp and lastPostTimestamp, so a new subject
        // shows the same start and last-activity time.
        String timestamp = Singleton.getInstance().getTimestamp();
        Map<String, Object> subject = new HashMap<>();
        subject.put("subjectTitle", title);
        subject.put("subjectCategory", mCategory.getText().toString());
        subject.put("startedByUserId", uid);
        subject.put("startedByName", Singleton.loggedInUserName);
        subject.put("startedTimestamp", timestamp);
        // With no posts yet, the last post is credited to the starter.
        subject.put("lastPostUserId", uid);
        subject.put("lastPostName", Singleton.loggedInUserName);
        subject.put("lastPostTimestamp", timestamp);
        subject.put("numPosts", 0);
        subject.put("numThreads", 0);
        // Any value other than exactly "Female", including null or "female", becomes "Male". For
        // example, a null loggedInUserSex writes the subject under the node for "Male".
        String sex = "Female".equals(Singleton.loggedInUserSex) ? "Female" : "Male";
        // push() gives the subject a new unique key under that node. setValue runs asynchronously
        // and its result is not awaited.
        Singleton.getBaseDatabaseReference().child(Singleton.getSubjectDbNameForUserSex(sex)).push().setValue(subject);
        finish();
    }
}
