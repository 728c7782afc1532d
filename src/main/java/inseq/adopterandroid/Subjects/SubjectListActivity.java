/*
 * Shows a scrolling list of discussion subjects loaded live from a Firebase node chosen by the
 * logged-in user's sex, and gives its menu and back button different behaviour depending on the
 * app's configured type. The RecyclerView adapter and the database listener share one list: the
 * adapter is given resultSubjects in onCreate, and each child the listener reads is appended to
 * that list before the adapter is told to redraw. Because of this, onCreate creates the adapter
 * before it attaches the listener. onDestroy detaches the listener using the reference and
 * listener stored at attach time.
 */
package inseq.adopterandroid.Subjects;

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
import com.google.firebase.database.DatabaseReference;

import inseq.adopterandroid.Constants;
import inseq.adopterandroid.R;
import inseq.adopterandroid.SettingsActivity;
import inseq.adopterandroid.Singleton;
import inseq.adopterandroid.Startup.ChooseLoginRegistrationActivity;

import java.util.ArrayList;
import java.util.List;

public class SubjectListActivity extends AppCompatActivity {
    private RecyclerView mRecyclerView;
    private RecyclerView.Adapter mSubjectAdapter;
    private RecyclerView.LayoutManager mSubjectLayoutManager;

    FloatingActionButton mAddButton;

    /**
     * This same list object is handed to the adapter through getSubjects, so appending here is how
     * new rows reach the screen; replacing the list with a new instance would disconnect it from
     * the adapter.
     */
    private ArrayList<SubjectObject> resultSubjects = new ArrayList<SubjectObject>();
    /**
     * Both fields are kept so onDestroy can remove exactly the listener that was attached, from
     * the same node.
     */
    private DatabaseReference subjectsDb;
    private ChildEventListener subjectsListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_subjects);

        mRecyclerView = findViewById(R.id.recyclerView);
        mRecyclerView.setNestedScrollingEnabled(false);
        mRecyclerView.setHasFixedSize(true);
        mSubjectLayoutManager = new LinearLayoutManager(this);
        mRecyclerView.setLayoutManager(mSubjectLayoutManager);
        // The adapter has to exist before downloadSubjectsForUserType runs, because every
        // onChildAdded callback calls notifyDataSetChanged on it.
        mSubjectAdapter = new SubjectAdapter(getSubjects(), this);
        mRecyclerView.setAdapter(mSubjectAdapter);

        setupAddButton();

        downloadSubjectsForUserType();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The reference and listener are assigned during onCreate; removing the listener stops
        // later onChildAdded calls from adding rows to an activity that no longer exists.
        subjectsDb.removeEventListener(subjectsListener);
    }

    void setupAddButton() {
        mAddButton = findViewById(R.id.add);
        // The button starts at 75% opacity and hidden, so it cannot be tapped until something
        // makes it visible.
        mAddButton.setAlpha(0.75f);
        mAddButton.setVisibility(View.INVISIBLE);
        mAddButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(SubjectListActivity.this, AddSubjectActivity.class);
                // Request code 1 tags the result returned from AddSubjectActivity.
                startActivityForResult(intent, 1);
            }
        });
    }

    List<SubjectObject> getSubjects(){
        return resultSubjects;
    }


    public void downloadSubjectsForUserType() {
        final String subjectType;
        // Only the exact string "Female" selects the female node. A null sex, "female" in lower
        // case, or any other value falls through to the male node.
        if(Singleton.loggedInUserSex != null && Singleton.loggedInUserSex.equals("Female")){
            subjectType = Singleton.getSubjectDbNameForUserSex("Female");
        } else {
            // Default case to male
            subjectType = Singleton.getSubjectDbNameForUserSex("Male");
        }


        // onChildAdded runs once for every subject already under this node and again for each one
        // added later while the listener stays attached, until onDestroy removes it. Changes and
        // removals are not applied, so edited or deleted subjects keep their first-loaded values
        // until the screen is rebuilt.
        subjectsDb = Singleton.getBaseDatabaseReference().child(subjectType);
        subjectsListener = subjectsDb.addChildEventListener(new ChildEventListener() {
            @Override
            public void onChildAdded(DataSnapshot dataSnapshot, String s) {
                // Get all of the properties about the subject found in Firebase.
                if(dataSnapshot.exists() && dataSnapshot.hasChild("subjectTitle")) {
                    String subjectTitle = dataSnapshot.child("subjectTitle").getValue().toString();
                    String subjectCategory = "";
                    if(dataSnapshot.hasChild("subjectCategory")) {  // Not all subjects have a category. This is an optional value.
                        subjectCategory = dataSnapshot.child("subjectCategory").getValue().toString();
                    }
                    String startedByUserId = dataSnapshot.child("startedByUserId").getValue().toString();
                    String startedByName = dataSnapshot.child("startedByName").getValue().toString();
                    String startedTimestamp = dataSnapshot.child("startedTimestamp").getValue().toString();
                    String lastPostUserId = dataSnapshot.child("lastPostUserId").getValue().toString();
                    String lastPostName = dataSnapshot.child("lastPostName").getValue().toString();
                    String lastPostTimestamp = dataSnapshot.child("lastPostTimestamp").getValue().toString();
                    // Firebase returns whole numbers as Long, hence the cast; intValue keeps only
                    // the low 32 bits, so a count above Integer.MAX_VALUE would wrap.
                    Long numP = (Long)(dataSnapshot.child("numPosts").getValue());
                    int numPosts = numP.intValue();
                    Long numT = (Long)(dataSnapshot.child("numThreads").getValue());
                    int numThreads = numT.intValue();

                    // The node name and the child key are stored with the subject so the row
                    // records which database path it came from.
                    SubjectObject obj = new SubjectObject(subjectType, dataSnapshot.getKey(), subjectTitle, subjectCategory, startedByUserId, startedByName, startedTimestamp, lastPostUserId, lastPostName, lastPostTimestamp, numPosts, numThreads);

                    resultSubjects.add(obj);
                    // The whole list is redrawn for each added child, so an initial load of 50
                    // subjects triggers 50 full refreshes.
                    mSubjectAdapter.notifyDataSetChanged();
                }
            }

            @Override
            public void onChildChanged(DataSnapshot dataSnapshot, String s) { }

            @Override
            public void onChildRemoved(DataSnapshot dataSnapshot) { }

            @Override
            public void onChildMoved(DataSnapshot dataSnapshot, String s) { }

            // A cancelled read leaves the list with whatever had loaded by then, and says why.
            @Override
            public void onCancelled(DatabaseError databaseError) {
                Singleton.makeSnackBar(findViewById(android.R.id.content), databaseError.getMessage(), "Ok");
            }
        });
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // SUPPORT builds get the settings and sign-out menu; every other type gets a menu with a
        // back item.
        if(Constants.type == Constants.Type.SUPPORT) {
            getMenuInflater().inflate(R.menu.subjects_only_menu, menu);
        }
        else{
            getMenuInflater().inflate(R.menu.menu_with_back, menu);
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        if(Constants.type == Constants.Type.SUPPORT){
            switch (item.getItemId()) {
                case R.id.settingsMenuItem:
                    Intent intent = new Intent(this, SettingsActivity.class);
                    startActivity(intent);
                    return true;
                case R.id.signoutMenuItem:
                    // The sign-out happens before the login chooser starts, and finish removes
                    // this screen so it cannot be returned to.
                    FirebaseAuth.getInstance().signOut();

                    intent = new Intent(this, ChooseLoginRegistrationActivity.class);
                    startActivity(intent);
                    finish();
                    return true;
                default:
                    return super.onOptionsItemSelected(item);
            }
        }
        // This point is reached only outside SUPPORT mode: the back item closes the screen and any
        // other item goes to the default handling.
        switch (item.getItemId())
        {

            case R.id.back:
                finish();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // disable back button for support type
        if(Constants.type != Constants.Type.SUPPORT){
            super.onBackPressed();
        }
    }
}
