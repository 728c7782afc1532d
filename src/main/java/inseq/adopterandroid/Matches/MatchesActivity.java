/*
 * Shows the signed-in user's matches as a scrolling list, backed by one shared list that the
 * adapter reads. A Singleton flag picks one of two database layouts. In one, each conversation id
 * under "chatsUsersToConvos" triggers a chain of fetches: the other user's profile, the
 * conversation's last message, then the photo download URL. In the other, the "matches" node is
 * read once and each user's profile is fetched. Each path appends a MatchesObject to
 * resultsMatches and notifies the adapter, so rows appear in callback completion order rather than
 * database order. Photo URL requests pass through a queue that caps how many run at once.
 */
package inseq.adopterandroid.Matches;

import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.storage.StorageReference;

import inseq.adopterandroid.R;
import inseq.adopterandroid.Singleton;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class MatchesActivity extends AppCompatActivity {

    /**
     * Built in onCreate around the same list instance the callbacks append to, so
     * notifyDataSetChanged picks up every new row.
     */
    private RecyclerView.Adapter mMatchesAdapter;
    private RecyclerView.LayoutManager mMatchesLayoutManager;

    /**
     * Set once in onCreate from FirebaseAuth and used for the conversation path and for removing
     * the listener in onDestroy.
     */
    private String currentUserID;
    private ChildEventListener convosListener;
    /**
     * Holds ImageStorageRunnableObject entries in the order they were added, both running and
     * waiting; each entry's downloadStarted flag tells the two apart. An entry leaves the queue
     * only when its URL request succeeds or fails.
     */
    LinkedList runningDownloadQueue;
    /**
     * A new entry starts at once only while the queue holds fewer entries than this. With 30
     * entries queued, the 31st is added unstarted and waits for a completion to start it.
     */
    int queueCapacity = 30;
    int numConvosAdded = 0;

    private RecyclerView mRecyclerView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_matches);

        // Requires a signed-in user; getCurrentUser() returns null otherwise, and this line would
        // throw.
        currentUserID = FirebaseAuth.getInstance().getCurrentUser().getUid();

        mRecyclerView = findViewById(R.id.recyclerView);
        mRecyclerView.setNestedScrollingEnabled(false);
        mRecyclerView.setHasFixedSize(true);
        mMatchesLayoutManager = new LinearLayoutManager(MatchesActivity.this);
        mRecyclerView.setLayoutManager(mMatchesLayoutManager);
        // getDataSetMatches hands the adapter the live resultsMatches list, not a copy, so later
        // appends show up after a notify.
        mMatchesAdapter = new MatchesAdapter(getDataSetMatches(), MatchesActivity.this);
        mRecyclerView.setAdapter(mMatchesAdapter);

        // The queue must exist before any loadImage call. loadImage is reached only from database
        // callbacks, never directly from here.
        getUserMatchId();
        runningDownloadQueue = new LinkedList();
    }
    
    /**
     * Shows the message on the activity's root content view with an "Ok" action, through the
     * shared Singleton helper.
     */
    public void makeSnackbarForView(String message) {
        Singleton.makeSnackBar(findViewById(android.R.id.content), message, "Ok");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The listener is only assigned in the conversation-based branch of getUserMatchId, so it
        // stays null for the other layout.
        if (convosListener != null) {
            Singleton.getBaseDatabaseReference().child("chatsUsersToConvos").child(currentUserID).removeEventListener(convosListener);
        }
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu_with_back, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        switch (item.getItemId()) {
            // The back item closes this screen and returns to the previous activity.
            case R.id.back:
                finish();
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }
    
    private void getUserMatchId() {
        // The flag selects the database layout: conversation ids keyed by user, or a per-user
        // "matches" node.
        if (Singleton.useIosDb) {
            // Get the conversations associated with the current user.
            DatabaseReference convosDb = Singleton.getBaseDatabaseReference().child("chatsUsersToConvos").child(currentUserID);
            // A child listener fires once for each existing conversation and again for each one
            // added while the activity lives, so the list keeps growing. Changes and removals are
            // not reflected. onDestroy removes the listener.
            convosListener = convosDb.addChildEventListener(new ChildEventListener() {
                @Override
                public void onChildAdded(@NonNull DataSnapshot dataSnapshot, String s) {

                    if (dataSnapshot.exists()) {
                        FetchMatchInformationIosDb(dataSnapshot.getKey());
                    }
                }

                @Override
                public void onChildChanged(@NonNull DataSnapshot dataSnapshot, String s) {
                }

                @Override
                public void onChildRemoved(@NonNull DataSnapshot dataSnapshot) {

                }

                @Override
                public void onChildMoved(@NonNull DataSnapshot dataSnapshot, String s) {

                }

                @Override
                public void onCancelled(@NonNull DatabaseError databaseError) {

                }
            });
        }
        else {
            // A single-value read, so no listener stays attached and onDestroy has nothing to
            // remove for this branch.
            DatabaseReference matchDb = Singleton.getCurrentUserDb(currentUserID).child("connections").child("matches");
            matchDb.addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(@NonNull DataSnapshot dataSnapshot) {

                    // If they exist then you've got matches. Get their information and put them in your 'matches' page.
                    if (dataSnapshot.exists()) {
                        // Each child's key is taken as a user id and fetched separately, so rows
                        // arrive in whatever order those reads finish.
                        for (DataSnapshot match : dataSnapshot.getChildren()) {
                            // For each match, call FetchMatchInformation, a function to get information about a single match
                            // and then add it into the Matches' list of results to show on the Matches page.
                            FetchMatchInformationAndroidDb(match.getKey());
                        }
                    } else {
                        // Shown only when the "matches" node is missing entirely; an existing node
                        // whose users all fail to load shows no message.
                        makeSnackbarForView("You don't have any matches yet.");
                    }
                }

                @Override
                public void onCancelled(@NonNull DatabaseError databaseError) {

                }
            });
        }
    }

    /**
     * Turns one conversation id into a row by finding the other participant, reading their profile
     * once, then handing off to loadLastMessage.
     */
    void FetchMatchInformationIosDb(String convoId) {
        // Each val is a userId
        // Splits on underscore and is expecting the two IDs in the convoId.
        String[] convoArr = convoId.split("_");

        // Ids that do not split into exactly two parts are skipped silently. An id such as "a_b_c"
        // splits into three parts and produces no row.
        if (convoArr.length == 2) {
            // The match is tested against Singleton.loggedInUserId, not the currentUserID field
            // taken from FirebaseAuth.
            String myUserId = Singleton.loggedInUserId;
            String otherUserId = "";
            
            // If the first id is the current user's id then the other user id is the second id in the array.
            if (myUserId.equals(convoArr[0])) {
                otherUserId = convoArr[1];
            }
            else {
                // Reached when the first part is not the logged-in id, including when neither part
                // matches. For "abc_xyz" with logged-in id "xyz", the other user is "abc".
                otherUserId = convoArr[0];
            }

            // Get the other user's information once.
            DatabaseReference otherUserDb = Singleton.getCurrentUserDb(otherUserId);
            otherUserDb.addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(@NonNull DataSnapshot dataSnapshot) {

                    // As long as the user exists, grab their name, city/state and distance
                    if (dataSnapshot.exists()) {
                        String userId = dataSnapshot.getKey();
                        String displayedName1 = "";
                        String displayedName2 = "";
                        String displayedCityState = "";
                        String distanceFinal = "";

                        if (dataSnapshot.child("displayedName1").getValue() != null) {
                            displayedName1 = dataSnapshot.child("displayedName1").getValue().toString();
                        }
                        if (dataSnapshot.child("displayedName2").getValue() != null) {
                            displayedName2 = dataSnapshot.child("displayedName2").getValue().toString();
                        }
                        // Missing name parts become empty strings, so a profile with neither part
                        // still yields the single-space name " ".
                        String name = displayedName1 + " " + displayedName2;
                        if (dataSnapshot.child("displayedCityState").getValue() != null) {
                            // Cast directly, so the stored value must be a string.
                            displayedCityState = (String) dataSnapshot.child("displayedCityState").getValue();
                        }
                        if (dataSnapshot.child("location").exists()) {
                            String locationString = dataSnapshot.child("location").getValue().toString();
                            // The distance text is derived by the Singleton helper from the stored
                            // location's string form. It stays empty when there is no location.
                            distanceFinal = Singleton.getDistanceStringUsingLocationString(locationString);
                        }

                        // The whole profile snapshot is passed on so loadImage can read its
                        // imageVec entries later.
                        loadLastMessage(convoId, currentUserID, displayedCityState, name, userId, distanceFinal, dataSnapshot);

                    }
                }

                @Override
                public void onCancelled(@NonNull DatabaseError databaseError) {

                }
            });
        }
    }

    private void loadLastMessage(String convoIdFinal,
                                 String currentUserID,
                                 String cityState,
                                 String nameFinal,
                                 String userIdFinal,
                                 String distance,
                                 DataSnapshot otherUserDataSnapshot) {
        DatabaseReference chatMessagesDb = Singleton.getBaseDatabaseReference().child("chatMessages").child(convoIdFinal);
        // Orders messages by their timestamp child and keeps only the last, so the result has at
        // most one child, the newest message.
        Query lastMessageQuery = chatMessagesDb.orderByChild("timestamp").limitToLast(1);
        lastMessageQuery.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {

                // Conversations with no messages take the else branch and still produce a row,
                // with an empty timestamp and message.
                if (dataSnapshot.exists()) {
                    if (dataSnapshot.hasChildren()) {
                        if (dataSnapshot.getChildren().iterator().hasNext()) {
                            DataSnapshot convoChild = dataSnapshot.getChildren().iterator().next();
                            if (convoChild.exists()) {
                                String ts = "";
                                String message = "";
                                if (convoChild.hasChild("timestamp")) {
                                    // Kept as the raw string form of whatever the timestamp holds;
                                    // no formatting is applied here.
                                    ts = convoChild.child("timestamp").getValue().toString();
                                }
                                if (convoChild.hasChild("message")) {
                                    message = convoChild.child("message").getValue().toString();
                                }
                                
                                // After we get last message we get the most recent photo of the user we're currently on.
                                loadImage(convoIdFinal, currentUserID, cityState, nameFinal, userIdFinal, distance, otherUserDataSnapshot, ts, message);
                            }
                        }
                    }
                }
                else {
                    // No timestamp or message.
                    loadImage(convoIdFinal, currentUserID, cityState, nameFinal, userIdFinal, distance, otherUserDataSnapshot, "", "");
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {

            }
        });
    }
    
    public void loadImage(
            String convoIdFinal,
            String currentUserID,
            String cityStateFinal,
            String nameFinal,
            String userIdFinal,
            String distanceFinal,
            DataSnapshot dataSnapshot,
            String ts,
            String message) {

        // Only the first imageVec entry is used, and only when it has an imagePath; otherwise the
        // row gets the "default" image directly.
        if (dataSnapshot.child("imageVec").exists()
                && dataSnapshot.child("imageVec").child("0").exists()
                && dataSnapshot.child("imageVec").child("0").child("imagePath").exists()) {
            String childUrl = dataSnapshot.child("imageVec").child("0").child("imagePath").getValue().toString();
            // Get the profile photo from firebase storage
            // Set the images on the MatchesObject
            // Add the object to the resultsMatches

            StorageReference imageStorageRef = Singleton.getStorageRef().child(childUrl);

            ImageStorageRunnableObject imageRunnableObject = new ImageStorageRunnableObject(cityStateFinal, nameFinal, userIdFinal, convoIdFinal, imageStorageRef, distanceFinal, ts, message);
            // Size counts waiting entries too, so once the queue reaches capacity every new entry
            // waits, even if fewer than that are still downloading.
            if (runningDownloadQueue.size() < queueCapacity) {
                runningDownloadQueue.add(imageRunnableObject);
                imageRunnableObject.downloadStarted = true;
                imageRunnableObject.downloadImage(imageRunnableObject);
            } else {
                // Add to queue but don't run until the existing runnable objects are done.
                runningDownloadQueue.add(imageRunnableObject);
            }
        } else {
            // No photo lookup is needed here, so the row is added at once without touching the
            // download queue.
            MatchesObject obj = new MatchesObject(userIdFinal, nameFinal, "default", cityStateFinal, convoIdFinal, distanceFinal, ts, message);
            resultsMatches.add(obj);
            mMatchesAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Carries one row's data while its photo URL is requested. downloadStarted marks entries whose
     * request has been issued, so completions start only entries still waiting.
     */
    class ImageStorageRunnableObject {
        boolean downloadStarted = false;
        String cityStateFinal = "";
        String nameFinal = "";
        String userIdFinal = "";
        String convoIdFinal = "";
        StorageReference imageStorageRef;
        String distanceFinal = "";
        String timestamp = "";
        String message = "";

        public ImageStorageRunnableObject(String cityStateFinal, String nameFinal, String userIdFinal, String convoId, StorageReference imageStorageRef, String distanceFinal, String ts, String message) {
            this.cityStateFinal = cityStateFinal;
            this.nameFinal = nameFinal;
            this.userIdFinal = userIdFinal;
            this.convoIdFinal = convoId;
            this.imageStorageRef = imageStorageRef;
            this.distanceFinal = distanceFinal;
            this.timestamp = ts;
            this.message = message;
        }

        /**
         * The caller passes this object itself so the success callback can find and remove it from
         * the queue. A failed fetch shows the row with the "default" image and frees its slot too.
         */
        public void downloadImage(ImageStorageRunnableObject currentRunnable) {
            // getDownloadUrl resolves the storage path into a URL asynchronously; both listeners
            // below run when the task settles.
            Task<Uri> currentTask = imageStorageRef.getDownloadUrl();
            final OnSuccessListener<Uri> showRow = new OnSuccessListener<Uri>() {
                @Override
                public void onSuccess(Uri uri) {

                    String profileImageUrlNew = uri.toString();
                    MatchesObject obj = new MatchesObject(
                            userIdFinal, 
                            nameFinal, 
                            profileImageUrlNew,
                            cityStateFinal,
                            convoIdFinal,
                            distanceFinal,
                            timestamp,
                            message);

                    // Appended in completion order, so rows follow whichever URL request finishes
                    // first.
                    resultsMatches.add(obj);

                    mMatchesAdapter.notifyDataSetChanged();

                    // Remove the current runnable from the queue after adding it to results in onSuccess function.
                    if (runningDownloadQueue.contains(currentRunnable)) {
                        runningDownloadQueue.remove(currentRunnable);
                    }

                    // Async function in onSuccess that starts the runnable that was added to the queue earlier and marked to not start when
                    // there are too many downloading already.
                    if (runningDownloadQueue.size() > 0) {
                        // Queue with running downloads and new Queued runnable objects.
                        Iterator runnableObjectIterator = runningDownloadQueue.iterator();
                        // Start the download for the next file on the queue that hasn't started the downloadImage function yet.
                        while (runnableObjectIterator.hasNext()) {
                            ImageStorageRunnableObject currentRun = (ImageStorageRunnableObject) runnableObjectIterator.next();
                            if (!currentRun.downloadStarted) {
                                currentRun.downloadStarted = true;
                                currentRun.downloadImage(currentRun);
                                break;
                            }
                        }
                    }
                }
            };
            currentTask.addOnSuccessListener(showRow);
            currentTask.addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure(@NonNull Exception e) {
                    // A failed lookup reuses the success handler with a "default" URI. The row
                    // still appears, and the next waiting download is still started.
                    showRow.onSuccess(Uri.parse("default"));
                }
            });
        }
    }



    /**
     * Builds a row for the per-user matches layout. It has no conversation data, so the id,
     * distance, timestamp and message fields are empty strings.
     */
    private void FetchMatchInformationAndroidDb(String key) {
        // Init the db to the user db
        DatabaseReference userDb = Singleton.getUsersDb().child(key);
        userDb.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {

                // If the user exists then get their name, profileImageUrl and city/state
                if (dataSnapshot.exists()) {
                    String userId = dataSnapshot.getKey();
                    String name = "";
                    String profileImageUrl = "";
                    String cityState = "";

                    if (dataSnapshot.child("name").getValue() != null) {
                        name = dataSnapshot.child("name").getValue().toString();
                    }
                    // Prefers profileImageUrl0 and falls back to profileImageUrl; if both are
                    // absent the URL stays empty.
                    if(dataSnapshot.child("profileImageUrl0").getValue() != null) {
                        profileImageUrl = dataSnapshot.child("profileImageUrl0").getValue().toString();
                    }
                    else if (dataSnapshot.child("profileImageUrl").getValue() != null) {
                        profileImageUrl = dataSnapshot.child("profileImageUrl").getValue().toString();
                    }
                    if (dataSnapshot.child("locationData").getValue() != null) {
                        if (dataSnapshot.child("locationData").child("city").exists()) {
                            // City and state are joined only when both exist. For example, city
                            // "Springfield" and state "IL" give "Springfield, IL"; with either
                            // missing, cityState stays empty.
                            if (dataSnapshot.child("locationData").child("state").exists()) {
                                String city = (String) dataSnapshot.child("locationData").child("city").getValue();
                                String state = (String) dataSnapshot.child("locationData").child("state").getValue();
                                cityState = city + ", " + state;
                            }
                        }
                    }

                    // Create a new MatchesObject to add to the matches list.
                    MatchesObject obj = new MatchesObject(userId, name, profileImageUrl, cityState, "", "", "", "");
                    resultsMatches.add(obj);
                    mMatchesAdapter.notifyDataSetChanged();

                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {

            }
        });
    }

    private List<MatchesObject> getDataSetMatches() {
        return resultsMatches;
    }
    
    /**
     * Instance field initializers run when the object is constructed, before onCreate, so
     * declaring the list here at the end still gives the adapter a non-null list.
     */
    private ArrayList<MatchesObject> resultsMatches = new ArrayList<MatchesObject>();
}
