/*
 * Shows one thread and lets the user post to it. The thread node is found from three extras. A
 * one-time read fills the title and first post. A child listener on posts appends each post as
 * "name: message", first for the existing posts and then for new ones. Sending pushes a post node
 * and relies on that same listener to display it.
 */
package inseq.adopterandroid.GroupChat;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.ValueEventListener;

import inseq.adopterandroid.R;
import inseq.adopterandroid.Singleton;

import java.util.HashMap;
import java.util.Map;

/**
 * One thread's title, first post and posts, the posts as they arrive. Reads the bundle keys
 * subjectForUserType, subjectKey, threadId and isAnonymous; with isAnonymous a post is sent as
 * "Anonymous", else under the user's name.
 */
public class ThreadChatActivity extends AppCompatActivity {

    private DatabaseReference mThreadDb;
    private boolean isAnonymous;
    private ArrayAdapter<String> mPosts;
    private EditText mMessage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_thread_chat);

        Bundle b = getIntent().getExtras();
        // With no isAnonymous extra, posts go out under the user's name.
        isAnonymous = b.getBoolean("isAnonymous", false);
        // subjectForUserType, subjectKey and threadId must all be present; this path must match
        // the one AddThreadActivity writes.
        mThreadDb = Singleton.getBaseDatabaseReference()
                .child(b.getString("subjectForUserType"))
                .child(b.getString("subjectKey"))
                .child("threads")
                .child(b.getString("threadId"));

        // The adapter starts empty and owns its own list; onChildAdded is the only place that
        // fills it.
        mPosts = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
        ((ListView) findViewById(R.id.posts)).setAdapter(mPosts);
        mMessage = findViewById(R.id.message);
        Button send = findViewById(R.id.send);
        send.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sendPost();
            }
        });

        // The header read and the posts listener run independently, so posts can appear before the
        // title does.
        showThread();
        // onChildAdded fires once for each existing post and then for each new one. Posts come in
        // key order, which for push() keys is creation order. Edits, deletions and moves are not
        // reflected, because the other callbacks are empty.
        mThreadDb.child("posts").addChildEventListener(new ChildEventListener() {
            @Override
            public void onChildAdded(DataSnapshot dataSnapshot, String s) {
                // String concatenation turns a missing field into "null". A post with userName
                // "Anonymous" and message "hi" shows as "Anonymous: hi".
                mPosts.add(dataSnapshot.child("userName").getValue() + ": " + dataSnapshot.child("message").getValue());
            }

            @Override
            public void onChildChanged(DataSnapshot dataSnapshot, String s) {
            }

            @Override
            public void onChildRemoved(DataSnapshot dataSnapshot) {
            }

            @Override
            public void onChildMoved(DataSnapshot dataSnapshot, String s) {
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
        });
    }

    private void showThread() {
        mThreadDb.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if (dataSnapshot.exists()) {
                    ((TextView) findViewById(R.id.threadTitle)).setText(dataSnapshot.child("threadTitle").getValue().toString());
                    if (dataSnapshot.hasChild("threadFirstPost")) {
                        ((TextView) findViewById(R.id.previewText)).setText(dataSnapshot.child("threadFirstPost").getValue().toString());
                    }
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
        });
    }

    private void sendPost() {
        String message = mMessage.getText().toString();
        // An empty message is dropped without feedback, and the field is left as it is.
        if (message.isEmpty()) {
            return;
        }
        Map<String, Object> post = new HashMap<>();
        post.put("userId", Singleton.getUid());
        // Only the displayed name is hidden; the poster's userId is still written with each post.
        post.put("userName", isAnonymous ? "Anonymous" : Singleton.loggedInUserName);
        post.put("message", message);
        post.put("timestamp", Singleton.getInstance().getTimestamp());
        // The post is not added to the list here; it appears when the posts listener reports it.
        mThreadDb.child("posts").push().setValue(post);
        mMessage.setText("");
    }
}
