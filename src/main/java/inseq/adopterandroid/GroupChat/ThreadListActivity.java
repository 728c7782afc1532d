/*
 * Lists the discussion threads of one subject and opens them. onCreate reads subjectForUserType
 * and subjectKey from the launching intent, binds a ThreadAdapter to threadList, and subscribes to
 * the database path subjectForUserType/subjectKey/threads; each child that arrives becomes a
 * ThreadObject appended to that list. The add button opens AddThreadActivity for a result and, on
 * success, jumps straight into ThreadChatActivity for the new thread. onDestroy detaches the
 * listener from the same path, so both keys and threadsListener must already be set by then.
 */
package inseq.adopterandroid.GroupChat;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;

import inseq.adopterandroid.R;
import inseq.adopterandroid.Singleton;

import java.util.ArrayList;
import java.util.List;

public class ThreadListActivity extends AppCompatActivity {

    /**
     * Both values come from the intent extras and together select the database node whose threads
     * are listed.
     */
    String subjectForUserType, subjectKey;
    private String currentUserID;
    FloatingActionButton mAddButton;
    /**
     * The adapter holds this same list object, so rows appear only after an append is followed by
     * a notify call.
     */
    private ArrayList<ThreadObject> threadList= new ArrayList<>();

    private RecyclerView mRecyclerView;
    private RecyclerView.Adapter mThreadAdapter;
    private RecyclerView.LayoutManager mThreadListLayoutManager;
    private ChildEventListener threadsListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_thread_list);

        // The extras bundle must be present and carry both keys, since they form the database path
        // used here and in onDestroy.
        subjectForUserType = getIntent().getExtras().getString("subjectForUserType");
        subjectKey = getIntent().getExtras().getString("subjectKey");

        // Requires a signed-in user; getCurrentUser returns null otherwise and this line would
        // throw.
        currentUserID = FirebaseAuth.getInstance().getCurrentUser().getUid();
        mRecyclerView= findViewById(R.id.recyclerView);
        mRecyclerView.setNestedScrollingEnabled(false);
        // Declares that adapter changes never change the RecyclerView's own size, which lets it
        // skip relayout of itself.
        mRecyclerView.setHasFixedSize(true);
        mThreadListLayoutManager= new LinearLayoutManager(this);
        mRecyclerView.setLayoutManager(mThreadListLayoutManager);
        mThreadAdapter= new ThreadAdapter(getThreadList(), this);
        mRecyclerView.setAdapter(mThreadAdapter);

        setupAddButton();
        // Runs after the adapter is attached, because the listener's callbacks call
        // notifyDataSetChanged on it.
        downloadThreadsForSubject();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Must build the same path as downloadThreadsForSubject, or the listener stays attached to
        // the original node.
        Singleton.getBaseDatabaseReference().child(this.subjectForUserType).child(this.subjectKey).child("threads").removeEventListener(threadsListener);
    }

    void setupAddButton() {
        mAddButton = findViewById(R.id.add);
        mAddButton.setAlpha(0.75f);
        mAddButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //launch the add thread activity
                Intent intent = new Intent(ThreadListActivity.this, AddThreadActivity.class);
                intent.putExtra("subjectForUserType", subjectForUserType);
                intent.putExtra("subjectKey", subjectKey);
                // Request code 1 is the value onActivityResult checks for.
                startActivityForResult(intent, 1);
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled or unrelated result opens nothing.
        if (requestCode == 1 && resultCode == RESULT_OK) {
            String newThreadKey = data.getStringExtra("newThreadKey");
            // Falls back to false when AddThreadActivity returns no such extra.
            boolean isAnonymous = data.getBooleanExtra("isAnonymous", false);
            presentGroupChatActivity(newThreadKey, isAnonymous);
        }
    }

    /**
     * Unlike the row click in ThreadViewHolder, this launch also passes isAnonymous along with the
     * three path keys.
     */
    public void presentGroupChatActivity(String threadId, boolean isAnonymous) {
        Intent intent = new Intent(this, ThreadChatActivity.class);
        Bundle b = new Bundle();
        b.putString("subjectForUserType", this.subjectForUserType);
        b.putString("subjectKey", this.subjectKey);
        b.putString("threadId", threadId);
        b.putBoolean("isAnonymous", isAnonymous);
        intent.putExtras(b);
        startActivity(intent);
    }

    private List<ThreadObject> getThreadList() {
        return this.threadList;
    }

    public void makeSnackbarForView(String message) {
        Singleton.makeSnackBar(findViewById(android.R.id.content), message, "Ok");
    }

    /**
     * Fills the list with placeholder rows and refreshes the adapter; every value is a literal.
     */
    public void addDummyTopics() {
        ThreadObject obj = new ThreadObject("",
                "subjectKey",
                "tid1",
                "topic title 1",
                "firstPostText",
                "uid1",
                "name 1",
                "timestamp1",
                "uid2",
                "name2",
                "time2",
                3,
                false
        );
        // The same instance is added three times, so all three rows share one object.
        this.threadList.add(obj);
        this.threadList.add(obj);
        this.threadList.add(obj);

        this.mThreadAdapter.notifyDataSetChanged();
    }

    public void downloadThreadsForSubject() {
        // onChildAdded fires once for each existing thread and then for each thread added later,
        // until onDestroy removes the listener. Rows are appended in the order it delivers them.
        threadsListener = Singleton.getBaseDatabaseReference()
                .child(this.subjectForUserType)
                .child(this.subjectKey)
                .child("threads")
                .addChildEventListener(new ChildEventListener() {
                    @Override
                    public void onChildAdded(DataSnapshot dataSnapshot, String s) {
                        // Only snapshots that exist produce a row.
                        if (dataSnapshot.exists()) {
                            // A child without a title is skipped entirely and gets no row.
                            if (!dataSnapshot.hasChild("threadTitle")) {
                                return;
                            }
                            String threadTitle = dataSnapshot.child("threadTitle").getValue().toString();

                            // The first post is optional and shows as empty text when absent.
                            String threadFirstPost = "";
                            if (dataSnapshot.hasChild("threadFirstPost")) {
                                threadFirstPost = dataSnapshot.child("threadFirstPost").getValue().toString();
                            }
                            // These fields are read without a presence check, so each must be
                            // stored on the child or getValue() yields null and toString throws.
                            String startedByUserId = dataSnapshot.child("startedByUserId").getValue().toString();
                            String startedByUserName = dataSnapshot.child("startedByUserName").getValue().toString();
                            String startedTimestamp = dataSnapshot.child("startedTimestamp").getValue().toString();
                            String lastPostUserId = dataSnapshot.child("lastPostUserId").getValue().toString();
                            String lastPostName = dataSnapshot.child("lastPostName").getValue().toString();
                            String lastPostTimestamp = dataSnapshot.child("lastPostTimestamp").getValue().toString();
                            // The stored value must be a boolean for this cast and unboxing to
                            // succeed.
                            boolean isAnonymous = (Boolean)dataSnapshot.child("isAnonymous").getValue();

                            // The database returns whole numbers as Long; intValue narrows to int,
                            // keeping only the low 32 bits.
                            Long numR = (Long)dataSnapshot.child("numReplies").getValue();
                            int numReplies = numR.intValue();

                            // The child's key becomes the threadId, which later selects the thread
                            // in ThreadChatActivity.
                            ThreadObject obj = new ThreadObject(
                                    subjectForUserType,
                                    subjectKey,
                                    dataSnapshot.getKey(),
                                    threadTitle,
                                    threadFirstPost,
                                    startedByUserId,
                                    startedByUserName,
                                    startedTimestamp,
                                    lastPostUserId,
                                    lastPostName,
                                    lastPostTimestamp,
                                    numReplies,
                                    isAnonymous);
                            threadList.add(obj);
                            // Each append triggers a full rebind of all visible rows.
                            mThreadAdapter.notifyDataSetChanged();

                        }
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

    /**
     * Create the options menu for the toolbar, including the back button.
     * @param     menu   given menu
     * @return    true so that the menu is displayed
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflates the back item handled in onOptionsItemSelected.
        getMenuInflater().inflate(R.menu.menu_with_back, menu);
        return true;
    }

    /**
     * Handle taps on the toolbar items such as back.
     *
     * @param menuItem   item that was selected
     * @return    whether the item selected is handled
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean ret = false;
        switch (menuItem.getItemId()) {
            case R.id.back:
                // Closing the activity also runs onDestroy, which detaches the threads listener.
                this.finish();
                ret = true;
                break;
            default:
                // Any other item goes to the default handling, whose result is returned unchanged.
                ret = super.onOptionsItemSelected(menuItem);
                break;
        }
        return ret;
    }
}
