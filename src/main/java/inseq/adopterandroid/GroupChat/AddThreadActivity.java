/*
 * Collects a title, first post and anonymous choice, writes them as one new thread node, and
 * returns the new key to the caller. The target path comes from the launching intent's
 * subjectForUserType and subjectKey extras, and both must be present. Besides the content, the
 * node carries the starter, the last poster, timestamps and a reply count of zero.
 */
package inseq.adopterandroid.GroupChat;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

import com.google.firebase.database.DatabaseReference;

import inseq.adopterandroid.R;
import inseq.adopterandroid.Singleton;

import java.util.HashMap;
import java.util.Map;

/**
 * Starts a thread under subjectForUserType/subjectKey/threads with a title, a first post and an
 * anonymous choice, written with every field ThreadListActivity reads. Returns RESULT_OK with
 * "newThreadKey" and "isAnonymous".
 */
public class AddThreadActivity extends AppCompatActivity {

    private EditText mTitle, mFirstPost;
    private CheckBox mAnonymous;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_thread);

        mTitle = findViewById(R.id.title);
        mFirstPost = findViewById(R.id.firstPost);
        mAnonymous = findViewById(R.id.anonymous);
        Button add = findViewById(R.id.add);
        add.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                addThread();
            }
        });
    }

    private void addThread() {
        String title = mTitle.getText().toString();
        // Only an empty title is refused; a title of spaces passes. The first post may be empty.
        if (title.isEmpty()) {
            Singleton.showToast(this, "Enter a title");
            return;
        }
        boolean isAnonymous = mAnonymous.isChecked();
        String uid = Singleton.getUid();
        // One timestamp serves as both the start time and the last-post time, so a fresh thread's
        // last activity equals its start.
        String timestamp = Singleton.getInstance().getTimestamp();
        Map<String, Object> thread = new HashMap<>();
        thread.put("threadTitle", title);
        thread.put("threadFirstPost", mFirstPost.getText().toString());
        thread.put("startedByUserId", uid);
        // Singleton.loggedInUserName must already be set by the time a thread is created, since it
        // is stored as both starter and last poster.
        thread.put("startedByUserName", Singleton.loggedInUserName);
        thread.put("startedTimestamp", timestamp);
        thread.put("lastPostUserId", uid);
        thread.put("lastPostName", Singleton.loggedInUserName);
        thread.put("lastPostTimestamp", timestamp);
        thread.put("isAnonymous", isAnonymous);
        thread.put("numReplies", 0);

        // push() makes a new key under threads, so threads never overwrite one another.
        DatabaseReference threadDb = Singleton.getBaseDatabaseReference()
                .child(getIntent().getStringExtra("subjectForUserType"))
                .child(getIntent().getStringExtra("subjectKey"))
                .child("threads").push();
        // The write is asynchronous. The key is generated on the device by push(), so it can be
        // returned below before the write is confirmed.
        threadDb.setValue(thread);

        Intent data = new Intent();
        // The caller receives the key and the anonymous choice, which is enough to open the new
        // thread.
        data.putExtra("newThreadKey", threadDb.getKey());
        data.putExtra("isAnonymous", isAnonymous);
        setResult(RESULT_OK, data);
        finish();
    }
}
