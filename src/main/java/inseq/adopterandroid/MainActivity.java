/*
 * Shows a deck of other users' profile cards that the signed-in user swipes left (nope) or right
 * (like or chat request), and turns mutual likes into conversations for both users. onCreate
 * starts a chain of Firebase callbacks. checkUserSex sets the user's type and its opposite, loads
 * the front-card attribute names, then calls getNewMatches. That reads settings, may filter by a
 * GeoFire radius, and hands off through getUserLikedVec and getUserNopedVec to
 * getOppositeSexUsers_iOS_Db, which builds cards. A separate location path goes from the
 * permission request through the last known location and the geocoder to prohibition checks, then
 * uploads the location. Most shared state lives in Singleton fields read across these steps.
 */
package inseq.adopterandroid;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.Toast;

import com.firebase.geofire.GeoLocation;
import com.firebase.geofire.GeoQuery;
import com.firebase.geofire.GeoQueryEventListener;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.storage.StorageReference;
import com.lorentzos.flingswipe.SwipeFlingAdapterView;

import inseq.adopterandroid.Cards.arrayAdapter;
import inseq.adopterandroid.Cards.cards;
import inseq.adopterandroid.Details.DetailsActivity;
import inseq.adopterandroid.Matches.MatchesActivity;
import inseq.adopterandroid.Startup.ChooseLoginRegistrationActivity;
import inseq.adopterandroid.Subjects.SubjectListActivity;

import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity owns the deck and its listeners; all Firebase and Play Services callbacks here
 * arrive on the main thread, so rowItems and the adapter are only touched from that thread.
 */
public class MainActivity extends AppCompatActivity {

    /**
     * Adapter bound to rowItems. Every add or remove on rowItems is followed by
     * notifyDataSetChanged so the fling container redraws.
     */
    private arrayAdapter arrayAdapter;

    private cards[] cards_data;
    private int i;
    private String currentUid;
    SwipeFlingAdapterView flingContainer;
    private DatabaseReference usersDb;
    /**
     * Both listeners are kept so onDestroy can detach them; usersListener is replaced on every
     * card load, while likedByVecListener is registered once in onCreate.
     */
    private ChildEventListener likedByVecListener, usersListener;
    ListView listView;
    /**
     * Backing list of the deck; index 0 is the top card, which removeFirstObjectInAdapter drops
     * after each fling.
     */
    List<cards> rowItems;
    private FirebaseAuth mAuth;
    /**
     * Set only when the likeVec node exists, so a user with no likes leaves the previous value,
     * which is null on the first load.
     */
    DataSnapshot likedUsersSnapshot;
    DataSnapshot nopedUsersSnapshot;
    /**
     * Counts image cards whose download was started in the current load; reset to 0 at the start
     * of getNewMatches and compared with Singleton.numMatchesPerLoad.
     */
    int matchesAdded = 0;
    private LocationRequest mLocationRequest;
    private long UPDATE_INTERVAL = 100000;
    /**
     * Parsed contents of attributes.json and the section for the user type being browsed, filled
     * by loadDynamicFrontCardAttributes.
     */
    JSONObject objJsonForFlavor = null;
    JSONObject objJsonForUserType = null;
    /**
     * In-memory mirror of the uids that liked the current user, kept current by
     * startConnectionToLikedByVec; a right swipe checks it to spot a mutual like without another
     * read.
     */
    ArrayList<String> likedByVec = new ArrayList<String>();
    /**
     * Incremented once for every card added to rowItems, by both loaders.
     */
    private int matchesCount = 0;
    private FusedLocationProviderClient mFusedLocationClient;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // The users node and the uid must be ready before any step below, because checkUserSex and
        // the likedByVec listener build their paths from them; getCurrentUser must be non-null
        // here, so the activity expects a signed-in user.
        usersDb = Singleton.getUsersDb();
        mAuth = FirebaseAuth.getInstance();
        currentUid = mAuth.getCurrentUser().getUid();

        initializeFirebaseStorage();
        startConnectionToLikedByVec();
        // Starts the asynchronous chain that eventually fills the deck; its callback runs after
        // onCreate returns, so rowItems and the adapter created below exist by the time cards are
        // added.
        checkUserSex();

        rowItems = new ArrayList<cards>();
        arrayAdapter = new arrayAdapter(this, R.layout.item, rowItems );

        flingContainer = findViewById(R.id.frame);
        // Published on Singleton so code outside this activity can reach the same deck view.
        Singleton.getInstance().flingContainerGlobal = flingContainer;
        updateFirebaseNotificationToken();

        flingContainer.setAdapter(arrayAdapter);
        // The fling library calls removeFirstObjectInAdapter first, then the left or right exit
        // callback with the card that left, so getCount in those callbacks already excludes the
        // swiped card.
        flingContainer.setFlingListener(new SwipeFlingAdapterView.onFlingListener() {
            @Override
            public void removeFirstObjectInAdapter() {
                // Drops the card the user just flung; without this the same card would stay on
                // top.
                rowItems.remove(0);
                arrayAdapter.notifyDataSetChanged();
            }

            @Override
            public void onLeftCardExit(Object dataObject) {
                cards obj = (cards) dataObject;
                String cardUserId = obj.getUserId();
                // While the profile flag is unset the swipe records nothing, but the card has
                // already left the deck, so that user is skipped for this load.
                if (checkProfileNotEdited())
                {
                    makeSnackbarForView(Singleton.getInstance().uploadProfileMessage);
                    return;
                }
                // Two storage layouts: with useIosDb the nope goes under nopeVec/<me>/<them>,
                // which getUserNopedVec reads; otherwise it goes on the other user's
                // connections/nope node, the layout getOppositeSexUsersAndroidDb filters on.
                if (Singleton.useIosDb) {
                    Singleton.getBaseDatabaseReference().child("nopeVec").child(currentUid).child(cardUserId).setValue(true);
                }
                else
                {
                    usersDb.child(cardUserId).child("connections").child("nope").child(currentUid).setValue(true);
                }
                // An empty deck triggers a fresh load; getNewMatches replaces usersListener, so
                // the users node is read again with the updated seen lists.
                if (arrayAdapter.getCount() == 0) {
                    Toast.makeText(MainActivity.this, "loading more matches", Toast.LENGTH_SHORT).show();
                    getNewMatches();
                }
                Toast.makeText(MainActivity.this, "Left swipe means you do not wish to chat with this user", Toast.LENGTH_SHORT).show();

            }

            @Override
            public void onRightCardExit(Object dataObject) {
                cards obj = (cards) dataObject;
                String cardUserId = obj.getUserId();
                if (checkProfileNotEdited())
                {
                    makeSnackbarForView(Singleton.getInstance().uploadProfileMessage);
                    return;
                }
                // swipeIsChatRequest is a one-shot flag: it is cleared at once, so only this right
                // swipe counts as a chat request and the next one is an ordinary like. The
                // snackbar appears even if the rate limit then refuses the request.
                if (Singleton.getInstance().swipeIsChatRequest) {
                    makeSnackbarForView("You have sent a chat request to this user.");
                    Singleton.getInstance().swipeIsChatRequest = false;
                    // A chat request opens a conversation straight away without a like, but at
                    // most once per 300 seconds, as enforced by
                    // sufficientTimePassedSinceLastRequest.
                    boolean okToProceedWithRequest = sufficientTimePassedSinceLastRequest();
                    if (okToProceedWithRequest)
                    {
                        makeConnectionMatch(cardUserId);
                    }
                }
                else
                {
                    // The like is written in both directions: likeVec/<me>/<them> feeds this
                    // user's seen filter, and likedByVec/<them>/<me> feeds the other user's
                    // likedByVec listener, so either side can detect the mutual like later.
                    Singleton.getBaseDatabaseReference().child("likeVec").child(currentUid).child(cardUserId).setValue(true);
                    Singleton.getBaseDatabaseReference().child("likedByVec").child(cardUserId).child(currentUid).setValue(true);
                    Singleton.sendPushNotification(cardUserId, "Someone liked you", "Person who liked your profile: " + Singleton.loggedInUserName);
                    Toast.makeText(MainActivity.this, "Right swipe means you wish to chat with this user", Toast.LENGTH_SHORT).show();
                    // If the other user already liked this user, the right swipe completes a
                    // mutual like and opens the conversation now; otherwise the other side creates
                    // it when they swipe right.
                    if (likedByVec.contains(cardUserId))
                    {
                        makeConnectionMatch(cardUserId);
                    }
                }

                // Checked after the writes, so the last card's like is recorded before the reload
                // starts.
                if (arrayAdapter.getCount() == 0) {
                    Toast.makeText(MainActivity.this, "loading more matches", Toast.LENGTH_SHORT).show();
                    getNewMatches();
                }
            }

            @Override
            public void onAdapterAboutToEmpty(int itemsInAdapter) {
            }

            @Override
            public void onScroll(float scrollProgressPercent) {
            }
        });


        // Tapping a card, rather than flinging it, opens the details screen for that card's user
        // id, subject to the same profile gate.
        flingContainer.setOnItemClickListener(new SwipeFlingAdapterView.OnItemClickListener() {
            @Override
            public void onItemClicked(int itemPosition, Object dataObject) {
                cards obj = (cards) dataObject;
                String userId = obj.getUserId();
                goToDetails(userId);
            }
        });

    }

    /**
     * Rate-limits chat requests with a timestamp kept in the MyPrefsFile preferences as a UTC
     * string with milliseconds. Returns true and stores now when no timestamp exists or at least
     * 300 seconds have passed. Otherwise it shows a snackbar and returns false, leaving the stored
     * time as it is, so the wait counts from the last accepted request. Example: last
     * 10:00:00.000Z, now 10:03:20 gives 200 s, refused; at 10:05:00 it is 300 s, which is not
     * below 300, so it proceeds.
     */
    private boolean sufficientTimePassedSinceLastRequest() {
        Date currentTime = Calendar.getInstance().getTime();
        Locale loc = new Locale("en_US_POSIX");
        DateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'",loc);
        // Formatting in GMT with a literal Z keeps stored strings comparable whatever the device
        // time zone is; Singleton.getDate has to parse this same pattern back.
        sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
        String currentTimestampStr = sdf.format(currentTime);

        boolean okayToProceed;
        SharedPreferences settings = getSharedPreferences("MyPrefsFile", MODE_PRIVATE);
        String timestampOfLastRequest = settings.getString("timestampOfLastRequest","");
        if ((timestampOfLastRequest.isEmpty()) || (timestampOfLastRequest.equals("")))
        {
            // its first time making a request
            okayToProceed = true;
            // save value to memory and proceed
            SharedPreferences.Editor editor = settings.edit();
            // commit writes synchronously, so a second swipe right after this one already sees the
            // new timestamp.
            editor.putString("timestampOfLastRequest", currentTimestampStr);
            editor.commit();
        }
        else
        {
            // check time between requests against now and proceed if enough time has passed
            Date lastTimestampDate = Singleton.getInstance().getDate(timestampOfLastRequest);
            // If the device clock went backwards the difference is negative, which is below 300,
            // so the request is refused until the clock passes the stored time plus 5 minutes.
            long diff = currentTime.getTime() - lastTimestampDate.getTime();
            long diffSeconds = TimeUnit.MILLISECONDS.toSeconds(diff);
            if (diffSeconds < 300)
            {
                makeSnackbarForView("Less than 5 minutes since last chat request, try again in 5 minutes.");
                okayToProceed = false;
            }
            else
            {
                okayToProceed = true;
                SharedPreferences.Editor editor = settings.edit();
                editor.putString("timestampOfLastRequest", currentTimestampStr);
                editor.commit();
            }

        }
        return okayToProceed;
    }

    /**
     * Mirrors likedByVec/<currentUid> in memory. onChildAdded reports every existing child and
     * then new ones, and removals keep the list in step until onDestroy removes the listener.
     */
    private void startConnectionToLikedByVec() {
        likedByVecListener = Singleton.getBaseDatabaseReference().child("likedByVec").child(currentUid).addChildEventListener(new ChildEventListener() {
            @Override
            public void onChildAdded(DataSnapshot dataSnapshot, String previousChildKey) {
                String likedByUid = dataSnapshot.getKey();
                // Child keys under one node are unique, so a single listener does not add the same
                // uid twice.
                likedByVec.add(likedByUid);
            }

            @Override
            public void onChildChanged(DataSnapshot dataSnapshot, String previousChildKey) {}

            @Override
            public void onChildRemoved(DataSnapshot dataSnapshot) {
                String likedByUid = dataSnapshot.getKey();
                // remove with a String argument removes by value, not by index.
                likedByVec.remove(likedByUid);
            }

            @Override
            public void onChildMoved(DataSnapshot dataSnapshot, String previousChildKey) {}

            @Override
            public void onCancelled(DatabaseError databaseError) {}
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // useGeoFireDidToggle is set outside this activity; when it is set, the old deck and the
        // nearby-user list no longer match the filter, so both are emptied before reloading. The
        // flag is cleared right after the asynchronous load is started.
        if (Singleton.useGeoFireDidToggle)
        {
            rowItems.clear();
            arrayAdapter.notifyDataSetChanged();
            Singleton.getInstance().nearbyUsers.clear();
            getNewMatches();
            Singleton.useGeoFireDidToggle = false;
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Built from the same likedByVec/<uid> path used at registration, so the listener added in
        // onCreate is detached.
        Singleton.getBaseDatabaseReference().child("likedByVec").child(currentUid).removeEventListener(likedByVecListener);
        // usersListener stays null until a load reaches getOppositeSexUsers_iOS_Db, for example
        // when the user record has no userType.
        if (usersListener != null) {
            usersDb.removeEventListener(usersListener);
        }
    }

    /**
     * Registers the messaging token with push notifications and writes it to the user's
     * firebaseToken only when none is stored in default preferences or Singleton.tokenIsRefreshed
     * is set. Otherwise it just copies the current token into memory, which avoids a database
     * write on each launch.
     */
    public void updateFirebaseNotificationToken() {
        SharedPreferences sharedPreferences =
                PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        String storedToken = sharedPreferences.getString("firebaseNotificationToken", "");
        if (storedToken.isEmpty() || Singleton.tokenIsRefreshed)
        {
            Singleton.firebaseNotificationToken = FirebaseInstanceId.getInstance().getToken();
            Singleton.registerToSendPushNotifications(Singleton.firebaseNotificationToken, currentUid);
            Singleton.getLoggedInUserDb().child("firebaseToken").setValue(Singleton.firebaseNotificationToken);

            // Save token to memory for app
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putString("firebaseNotificationToken", Singleton.firebaseNotificationToken);
            editor.commit();
            // Clearing the flag means the next launch takes the in-memory-only branch unless the
            // token is refreshed again.
            Singleton.getInstance().tokenIsRefreshed = false;
        }
        else {
            // Token already stored and not refreshed: only update the in-memory copy
            Singleton.firebaseNotificationToken = FirebaseInstanceId.getInstance().getToken();
        }
    }

    /**
     * Reads the logged-in user's record once and caches it on Singleton along with uid and display
     * name. The name is displayedName1 and displayedName2 joined by a space, so with only "Ann"
     * present it becomes "Ann " with a trailing space. Push notifications sent before this
     * finishes use whatever loggedInUserName held before.
     */
    private void getDataSnapshotForUser() {
        Singleton.getLoggedInUserDb().addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if (dataSnapshot.exists()) {
                    Singleton.getInstance().loggedInUserObject = dataSnapshot;

                    if (dataSnapshot.hasChild("uid")) {
                        // loggedInUserId is what getOppositeSexUsers_iOS_Db compares against to
                        // keep the user's own card out of the deck.
                        Singleton.loggedInUserId = dataSnapshot.child("uid").getValue().toString();
                    }

                    String name1 = "";
                    String name2 = "";

                    if (dataSnapshot.child("displayedName1").exists()){
                        name1 = dataSnapshot.child("displayedName1").getValue().toString();
                    }

                    if (dataSnapshot.child("displayedName2").exists()){
                        name2 = dataSnapshot.child("displayedName2").getValue().toString();
                    }


                    String currentUserName = name1 + " " + name2;
                    Singleton.getInstance().loggedInUserName = currentUserName;
                }
            }
            @Override
            public void onCancelled(DatabaseError databaseError) {}
        });
    }

    @Override
    public boolean onMenuOpened(int featureId, Menu menu) {
        // Runs every time the options menu opens, so the edit-profile hint keeps appearing while
        // the profile flag is unset.
        showEditProfileInstructions();
        return super.onMenuOpened(featureId, menu);
    }

    /**
     * Reads the same editProfileMessage flag as checkProfileNotEdited; it only shows the hint and
     * never sets the flag.
     */
    private void showEditProfileInstructions() {
        SharedPreferences settings = getSharedPreferences("MyPrefsFile", MODE_PRIVATE);
        boolean editProfileMessageShown = settings.getBoolean("editProfileMessage", false);
        if (!editProfileMessageShown)
        {
            makeSnackbarForView(Singleton.getInstance().editProfile);
        }
    }

    /**
     * All snackbars go to the activity's root content view with an "Ok" action.
     */
    public void makeSnackbarForView(String message) {
        Singleton.makeSnackBar(findViewById(android.R.id.content),message,"Ok");
    }

    public void startMessageActivity(String message) {
        Intent intent = new Intent(this, InformationActivity.class);
        intent.putExtra("message", message);
        startActivity(intent);
    }

    /**
     * Reads Settings/familiesNeedApplication once. When it is true, it opens the information
     * screen with the application text, shows a short snackbar and sets
     * Singleton.familyNeedsApplication, which checkApplicationNecessary reads. The key comparison
     * only confirms the snapshot is that node.
     */
    private void showFamilyApplicationMessageIfNecessary() {
        Singleton.getBaseDatabaseReference().child("Settings").child("familiesNeedApplication").addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if ((dataSnapshot != null) && (dataSnapshot.getKey().compareTo("familiesNeedApplication") == 0))
                {
                    Boolean familiesNeedApplicationBoolean = (Boolean) dataSnapshot.getValue();
                    if (familiesNeedApplicationBoolean) {
                        // show the application message
                        final String applicationMsg = Singleton.getInstance().applicationMessage;
                        startMessageActivity(applicationMsg);
                        String shortMsg1 = "email: contact@mail.example -- for safety, please fill out an application.";
                        Singleton.makeSnackBar(findViewById(android.R.id.content),shortMsg1,"Ok");
                        Singleton.getInstance().familyNeedsApplication = true;
                    }
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main_menu, menu);
        return true;
    }
    private void initializeUserDb() {
    }

    private void initializeFirebaseStorage() {
        Singleton.getInstance().initFirebaseStorage(this);
    }

    /**
     * Most items open InformationActivity with one boolean extra whose key selects the text to
     * show; Constants.type picks the key, and a flavor not listed falls back to the default key in
     * that branch.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.familyMenuItem:
                Intent intent1 = new Intent(this, InformationActivity.class);
                String strInstructions = "userInstructions"; // default case
                if(Constants.type == Constants.Type.PET){
                    strInstructions = "petAdopterInstructions";
                }
                else if(Constants.type == Constants.Type.ROOM){
                    strInstructions = "ownerInstructions";
                }
                else if(Constants.type == Constants.Type.HUMAN){
                    strInstructions = "familyInstructions";
                }
                intent1.putExtra(strInstructions,true);

                startActivity(intent1);
                return true;
            case R.id.womanMenuItem:
                Intent intent3 = new Intent(this, InformationActivity.class);
                String strInstructions3 = "userInstructions";
                if(Constants.type == Constants.Type.PET){
                    strInstructions3 = "petAdopteeInstructions";
                }
                else if(Constants.type == Constants.Type.ROOM){
                    strInstructions3 = "renterInstructions";
                }
                else if(Constants.type == Constants.Type.HUMAN){
                    strInstructions3 = "womanInstructions";
                }
                intent3.putExtra(strInstructions3,true);
                startActivity(intent3);
                return true;
            // The location check comes before the profile check, so a user from a prohibited
            // location gets the location message even with an unedited profile.
            case R.id.matchesMenuItem:
                Singleton.getInstance().viewingGroupChat = false;
                if (checkLocationProhibited())
                {
                    startMessageActivity(Singleton.getInstance().locationMessage);
                }
                else
                {
                    if (checkProfileNotEdited()) {
                        makeSnackbarForView(Singleton.getInstance().uploadProfileMessage);
                        return true;
                    }
                    Singleton.getInstance().viewingGroupChat = false;
                    Intent intent4 = new Intent(this, MatchesActivity.class);
                    startActivity(intent4);
                }
                return true;
            case R.id.userAgreementMenuItem:
                Intent intent6 = new Intent(this, InformationActivity.class);
                if(Constants.type == Constants.Type.HUMAN){
                    intent6.putExtra("showUserAgreementAdopter",true);
                }
                else if(Constants.type == Constants.Type.SUPPORT){
                    intent6.putExtra("showUserAgreementForum",true);
                }
                else {
                    intent6.putExtra("showUserAgreementGeneral",true);
                }
                startActivity(intent6);
                return true;
            case R.id.privacyPolicyMenuItem:
                Intent intent7 = new Intent(this, InformationActivity.class);

                if(Constants.type == Constants.Type.HUMAN){
                    intent7.putExtra("showPrivacyPolicyAdopter",true);
                }
                else if(Constants.type == Constants.Type.SUPPORT){
                    intent7.putExtra("showPrivacyPolicyForum",true);
                }
                else {
                    intent7.putExtra("showPrivacyPolicyGeneral",true);
                }
                startActivity(intent7);
                return true;
            case R.id.settingsMenuItem:
                Intent intent8 = new Intent(this, SettingsActivity.class);
                startActivity(intent8);
                return true;
            case R.id.distanceMenuItem:
                Intent intent9 = new Intent(this, DistanceActivity.class);
                startActivity(intent9);
                return true;
            case R.id.groupChatMenuItem:
                startGroupChat();
                return true;
            case R.id.donationMenuItem:
                Intent intent10 = new Intent(this, DonateActivity.class);
                startActivity(intent10);
                return true;
            // finish removes this screen from the back stack, so Back from the login screen does
            // not return to a signed-out deck.
            case R.id.signoutMenuItem:
                mAuth.signOut();
                Intent intent11 = new Intent(MainActivity.this, ChooseLoginRegistrationActivity.class);
                startActivity(intent11);
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * viewingGroupChat tells the subject list and the chat screens they are in group mode, while
     * the matches item resets it to false.
     */
    void startGroupChat() {
        Singleton.getInstance().viewingGroupChat = true;
        Intent intent = new Intent(this, SubjectListActivity.class);
        startActivity(intent);
    }

    void pressLikeAndMakeConnectionIfNecessary(String cardUserId) {
    }

    /**
     * Creates a conversation named from both uids and lists it under chatsUsersToConvos for both
     * users, then notifies the other user. The ordering makes both sides agree on the name: a Male
     * user M and a non-Male user F both produce F_M, whoever triggers it. Writing the same key
     * twice just sets true again.
     */
    private void makeConnectionMatch(String cardUserId) {

        final String convoName;
        if (Singleton.loggedInUserSex.equals("Male"))
        {
            convoName = cardUserId + "_" + currentUid;
        }
        else
        {
            convoName = currentUid + "_" + cardUserId;
        }
        // add the conversation to both users' lists
        Singleton.getBaseDatabaseReference().child("chatsUsersToConvos").child(currentUid).child(convoName).setValue(true);
        Singleton.getBaseDatabaseReference().child("chatsUsersToConvos").child(cardUserId).child(convoName).setValue(true);
        Singleton.sendPushNotification(cardUserId, "New Connection", "New Connection: " + Singleton.loggedInUserName);
    }

    static void makeToast(Context ctx, String s){
        Toast.makeText(ctx, s, Toast.LENGTH_SHORT).show();
    }

    /**
     * Reads users/<uid> once. A userType equal to Singleton.maleType maps to "Male", any other
     * value to "Female", and the opposite is stored for the card filter. Card attributes load
     * before getNewMatches because constructCardItem reads the detail names they set. Without a
     * userType no cards load, though getDataSnapshotForUser still runs; without a record at all
     * only a log line is written.
     */
    public void checkUserSex(){
        final FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        DatabaseReference userDb = usersDb.child(user.getUid());
        userDb.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if (dataSnapshot.exists()) {
                    if (dataSnapshot.child("userType").getValue() != null){
                        String userType = dataSnapshot.child("userType").getValue().toString();
                        Singleton.loggedInUserSex = "";
                        if(userType.equals(Singleton.maleType)) {
                            Singleton.loggedInUserSex = "Male";
                        }
                        else{
                            Singleton.loggedInUserSex = "Female";
                        }
                        // loggedInUserSex was just set to one of the two values, so exactly one
                        // case runs and loggedInUserSexOpposite is always assigned.
                        switch (Singleton.loggedInUserSex){
                            case"Male":
                                Singleton.loggedInUserSexOpposite = "Female";
                                break;
                            case "Female":
                                Singleton.loggedInUserSexOpposite = "Male";
                                break;
                        }
                        String currentSex = Singleton.loggedInUserSex;
                        if (Constants.type == Constants.Type.SUPPORT && currentSex == "Female")
                        {
                            // In the SUPPORT flavor this user goes straight to the group-chat
                            // subject list, and the deck still loads behind it.
                            startGroupChat();
                        }
                        loadDynamicFrontCardAttributes();
                        getNewMatches();
                    }
                    getDataSnapshotForUser();
                } else {
                    Log.d("debug","new user not found in db");
                }
            }
            @Override
            public void onCancelled(DatabaseError databaseError) {}
        });
    }

    /**
     * Starts one card load. Without location permission it requests it and, when GeoFire is on,
     * stops; once permission is granted, the location path calls getAddressAndUpload, which calls
     * back here. With GeoFire on and no stored coordinates it fetches the location the same way.
     * With coordinates it queries GeoFire first; otherwise it goes straight to the
     * likes/nopes/users chain.
     */
    public void getNewMatches() {
        matchesAdded = 0;
        SharedPreferences settings = getSharedPreferences("MyPrefsFile", MODE_PRIVATE);
        boolean useGeoFireInSettings = settings.getBoolean("useGeoFire", false);
        // Assigned through getInstance() but read below as Singleton.useGeoFire; both name the
        // same static field.
        Singleton.getInstance().useGeoFire = useGeoFireInSettings;
        // The radius in km comes from the geoFireRadius preference, with the literal used only
        // when none was saved.
        Float geoFireRadiusKm = settings.getFloat("geoFireRadius", 8047.0F);
        Singleton.defaultRadius = geoFireRadiusKm.floatValue();

        boolean hasLocationPermissions = checkLocationPermission(getBaseContext());
        if (!hasLocationPermissions)
        {
            showPermissionDialog();
            if (Singleton.useGeoFire) {
                return;
            }
        }

        if ((Singleton.useGeoFire) && (checkLocationPermission(getBaseContext()))) {
            // A stored position of exactly 0,0 is treated as no location yet, which triggers the
            // fetch whose callback reloads matches.
            if ((Singleton.latitude == 0) && (Singleton.longitude == 0))
            {
                getLastLocationAndAddress();
            }
            else {
                GeoLocation geoLocation = new GeoLocation(Singleton.latitude, Singleton.longitude);
                // GeoFire's query radius is in kilometres, matching the km radius read from
                // preferences.
                GeoQuery geoQuery = Singleton.geoFire.queryAtLocation(geoLocation, Singleton.defaultRadius);
                geoQuery.addGeoQueryEventListener(new GeoQueryEventListener() {
                    @Override
                    public void onKeyEntered(String key, GeoLocation location) {
                        // Every key found inside the radius goes into nearbyUsers; the list is
                        // cleared in onResume, so keys from earlier queries in the same session
                        // stay in it.
                        Singleton.getInstance().nearbyUsers.add(key);
                    }

                    @Override
                    public void onKeyExited(String key) {

                    }

                    @Override
                    public void onKeyMoved(String key, GeoLocation location) {

                    }

                    @Override
                    public void onGeoQueryReady() {
                        // Fires after the query has reported every key initially inside the
                        // radius, so the nearby filter is complete before users are read.
                        getUserLikedVec();
                    }

                    @Override
                    public void onGeoQueryError(DatabaseError error) {

                    }
                });
            }
        }
        else
        {
            getUserLikedVec();
        }
    }

    /**
     * First step of a strict sequence: likes, then nopes, then users, each started from the
     * previous callback, so both seen snapshots are in place before the filter runs. A cancelled
     * read ends the chain and no cards load.
     */
    public void getUserLikedVec()
    {
        DatabaseReference userLikeVecDb = Singleton.getBaseDatabaseReference().child("likeVec").child(Singleton.getUid());
            userLikeVecDb.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if (dataSnapshot.exists())
                {
                    likedUsersSnapshot = dataSnapshot;
                }
                getUserNopedVec();
            }
            @Override
            public void onCancelled(DatabaseError databaseError) {}
        });
    }

    /**
     * Same pattern as getUserLikedVec: it keeps the previous snapshot when nopeVec has no entry
     * for this user, then hands off to the user listing.
     */
    public void getUserNopedVec()
    {
        DatabaseReference userNopeVecDb = Singleton.getBaseDatabaseReference().child("nopeVec").child(Singleton.getUid());
        userNopeVecDb.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if(dataSnapshot.exists()) {
                    nopedUsersSnapshot = dataSnapshot;
                }
                getOppositeSexUsers_iOS_Db();
            }
            @Override
            public void onCancelled(DatabaseError databaseError) {}
        });
    }



    /**
     * Builds cards from the users node for the type opposite to the logged-in user's: "Male" maps
     * to Singleton.maleType and anything else to femaleType. Uids under likeVec and nopeVec are
     * gathered into seenIds first, so hidden profiles can be skipped.
     */
    public void getOppositeSexUsers_iOS_Db(){
        String oppositeUserType;
        if (Singleton.loggedInUserSexOpposite.equals("Male"))
        {
            oppositeUserType = Singleton.maleType;
        }
        else
        {
            oppositeUserType = Singleton.femaleType;
        }
        final String oppositeUserTypeFinal = oppositeUserType;



        // seenIds is final and captured by the listener below, so it is the set built at this load
        // even though the listener keeps firing for users added later.
        final ArrayList<String> seenIds = new ArrayList<String>();
        if ((likedUsersSnapshot != null) && (likedUsersSnapshot.getChildrenCount() > 0)) {
            for (DataSnapshot matchId : likedUsersSnapshot.getChildren()) {
                if (matchId.exists()) {
                    String key = matchId.getKey();
                    seenIds.add(key);
                }
            }
        }

        if ((nopedUsersSnapshot != null) && (nopedUsersSnapshot.getChildrenCount() > 0)) {
            for (DataSnapshot matchId : nopedUsersSnapshot.getChildren()) {
                if (matchId.exists()) {
                    String key = matchId.getKey();
                    seenIds.add(key);
                }
            }
        }

        // onChildAdded fires once for every user already stored and again for each one added
        // later, until the next load or onDestroy replaces this listener. Each user passes the
        // seen filter, the GeoFire filter, a self check and a type check before a card is built.
        if (usersListener != null) {
            // Detaching the previous listener stops an earlier load from adding duplicate cards
            // when the deck is reloaded.
            usersDb.removeEventListener(usersListener);
        }
        usersListener = usersDb.addChildEventListener(new ChildEventListener() {
            @Override
            public void onChildAdded(DataSnapshot dataSnapshot, String previousChildKey) {
                // pass each user through a series of checks to decide which can be added to the deck view:
                if (dataSnapshot.exists()) {
                    if (dataSnapshot.child("userType").getValue() != null) {
                        if (dataSnapshot.child("uid").exists()) {
                            String matchUid = dataSnapshot.child("uid").getValue().toString();
                            if ((Singleton.hideSeenProfiles) && (seenIds.contains(matchUid)))
                                return;
                        }

                        // A user record without a uid child never reaches the card-building code,
                        // even though it has a userType.
                        if (dataSnapshot.child("uid").exists()) {
                            String matchUid = dataSnapshot.child("uid").getValue().toString();
                            if ((Singleton.useGeoFire) && (!Singleton.nearbyUsers.contains(matchUid)))
                            {
                                return;
                            }

                            // Keeps the user's own card out of the deck; this relies on
                            // loggedInUserId having been set by getDataSnapshotForUser.
                            if (!matchUid.equals(Singleton.loggedInUserId)) {
                                String snapUserType = dataSnapshot.child("userType").getValue().toString();
                                // all users for android flavor
                                if (snapUserType.equals(oppositeUserTypeFinal) || ((Singleton.getInstance().isGetAllUsersFlavor())))
                                {
                                    final String profileImageUrl;

                                    Log.d("debug", "matchUid: " + matchUid);
                                    // Kept when the record has no location string; otherwise
                                    // Singleton turns the stored "lat_..._lon_..." string into the
                                    // text shown on the card.
                                    String distanceStr = "unknown distance";
                                    if (dataSnapshot.child("location").exists()){
                                        String locationStr = dataSnapshot.child("location").getValue().toString();
                                        distanceStr= Singleton.getDistanceStringUsingLocationString(locationStr);
                                    }
                                    final String distanceStrFinal = distanceStr;

                                    if (dataSnapshot.child("imageVec").exists() &&
                                            dataSnapshot.child("imageVec").child("0").exists() &&
                                            dataSnapshot.child("imageVec").child("0").child("imagePath").exists()) {

                                        // Only the first image, imageVec/0/imagePath, is used; it
                                        // is a storage path, so it is turned into a download URL
                                        // before a card is built.
                                        final String imageGsPath = dataSnapshot.child("imageVec").child("0").child("imagePath").getValue().toString();
                                        final StorageReference imageStorageRef = Singleton.getStorageRef().child(imageGsPath);

                                        final DataSnapshot userSnapshot = dataSnapshot;
                                        // The per-load cap only counts users with an image. Users
                                        // without one are added uncounted by the else branch
                                        // below. Image cards appear in the order their download
                                        // URLs resolve, not in database order.
                                        if (matchesAdded < Singleton.numMatchesPerLoad) {
                                            matchesAdded = matchesAdded + 1;
                                            // The counter goes up before the URL resolves, so a
                                            // failed download still uses one of the per-load slots
                                            // but adds no card.
                                            Task<Uri> imageDownloadUri = imageStorageRef.getDownloadUrl();

                                            imageDownloadUri.addOnSuccessListener(new OnSuccessListener<Uri>() {
                                                @Override
                                                public void onSuccess(Uri uri) {

                                                    String profileImageUrlNew = uri.toString();
                                                    cards item = constructCardItem(userSnapshot, profileImageUrlNew, distanceStrFinal);
                                                    rowItems.add(item);
                                                    arrayAdapter.notifyDataSetChanged();
                                                    matchesCount = matchesCount + 1;
                                                }
                                            });

                                            imageDownloadUri.addOnFailureListener(new OnFailureListener() {
                                                @Override
                                                public void onFailure(@NonNull Exception e) {
                                                    Log.d("debug", e.toString());
                                                }
                                            });
                                        }

                                    } else {
                                        // The literal "default" is passed where a URL would go.
                                        profileImageUrl = "default";

                                        cards item = constructCardItem(dataSnapshot, profileImageUrl, distanceStrFinal);
                                        rowItems.add(item);
                                        arrayAdapter.notifyDataSetChanged();
                                        matchesCount = matchesCount + 1;
                                    }
                                }
                            }
                        }

                    }
                }
            }
            @Override
            public void onChildChanged(DataSnapshot dataSnapshot, String previousChildKey) {
            }
            @Override
            public void onChildRemoved(DataSnapshot dataSnapshot) {
            }
            @Override
            public void onChildMoved(DataSnapshot dataSnapshot, String previousChildKey) {
            }
            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
        });
    }

    /**
     * Builds one card from a user snapshot. The card id is the snapshot key, not the uid child.
     * The two detail lines read the attribute names chosen by loadDynamicFrontCardAttributes from
     * attributesDict and format them as "Title: value"; a missing or empty value gives "".
     * Example: cardDetail0 "age", title "Age", stored value 4 gives "Age: 4".
     */
    cards constructCardItem(DataSnapshot userSnapshot, String profileImageUrl, String distanceStr){
        String displayedName1 = "";
        String displayedName2 = "";
        if (userSnapshot.hasChild("displayedName1")) {
            displayedName1 = userSnapshot.child("displayedName1").getValue().toString();
        }
        if (userSnapshot.hasChild("displayedName2")) {
            displayedName2 = userSnapshot.child("displayedName2").getValue().toString();
        }
        final String displayedName = displayedName1 + " " + displayedName2;



        String attribute0 = Singleton.getInstance().cardDetail0;
        String attribute1 = Singleton.getInstance().cardDetail1;
        String att0str = "";
        String att1str = "";

        if (userSnapshot.child("attributesDict").child(attribute0).exists()){
            String attribute0_value = userSnapshot.child("attributesDict").child(attribute0).getValue().toString();
            if (!attribute0_value.equals(""))
            {
                att0str = Singleton.getInstance().cardDetailTitle0 + ": " + attribute0_value;
            }
        }
        if (userSnapshot.child("attributesDict").child(attribute1).exists()){
            String attribute1_value = userSnapshot.child("attributesDict").child(attribute1).getValue().toString();
            if (!attribute1_value.equals(""))
            {
                att1str = Singleton.getInstance().cardDetailTitle1 + ": " + attribute1_value;
            }
        }
        cards item = new cards(userSnapshot.getKey(), displayedName, profileImageUrl, distanceStr, att0str, att1str);

        return item;
    }


    /**
     * Loader for the users layout that stores sex, name and connections on each record. It skips
     * users whose connections/nope or connections/yeps already contain the current uid and keeps
     * those of the opposite sex. The image URL falls back from profileImageUrl0 to profileImageUrl
     * and then to "default". The listener is not stored, so onDestroy does not detach it.
     */
    public void getOppositeSexUsersAndroidDb() {
        usersDb.addChildEventListener(new ChildEventListener() {
            @Override
            public void onChildAdded(DataSnapshot dataSnapshot, String previousChildKey) {
                if (dataSnapshot.child("sex").getValue() != null) {
                    if (dataSnapshot.exists()){
                        if (!dataSnapshot.child("connections").child("nope").hasChild(currentUid)
                                && !dataSnapshot.child("connections").child("yeps").hasChild(currentUid)) {
                            String sex = dataSnapshot.child("sex").getValue().toString();
                            if (sex.equals(Singleton.getInstance().loggedInUserSexOpposite)) {
                                String profileImageUrl;
                                if (dataSnapshot.child("profileImageUrl0").getValue() != null) {
                                    profileImageUrl = dataSnapshot.child("profileImageUrl0").getValue().toString();
                                } else
                                {
                                    if (dataSnapshot.child("profileImageUrl").getValue() != null) {
                                        profileImageUrl = dataSnapshot.child("profileImageUrl").getValue().toString();
                                    }
                                    else
                                    {
                                        profileImageUrl = "default";
                                    }
                                }
                                cards item = new cards(dataSnapshot.getKey(), dataSnapshot.child("name").getValue().toString(), profileImageUrl, "unknown distance", "", "");
                                rowItems.add(item);
                                arrayAdapter.notifyDataSetChanged();
                                matchesCount = matchesCount + 1;
                            }
                        }
                    }
                }
            }
            @Override
            public void onChildChanged(DataSnapshot dataSnapshot, String previousChildKey) {
            }
            @Override
            public void onChildRemoved(DataSnapshot dataSnapshot) {
            }
            @Override
            public void onChildMoved(DataSnapshot dataSnapshot, String previousChildKey) {
            }
            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
        });
    }



    /**
     * Blocked by the same profile gate as swiping; otherwise the user id goes in the extras under
     * "userId" for DetailsActivity to read.
     */
    public void goToDetails(String userId)
    {
        if (checkProfileNotEdited())
        {
            makeSnackbarForView(Singleton.getInstance().uploadProfileMessage);
            return;
        }
        Intent intent = new Intent(this, DetailsActivity.class);
        Bundle b = new Bundle();
        b.putString("userId", userId); //Your id
        intent.putExtras(b); //Put your id to your next Intent
        startActivity(intent);
    }


    /**
     * The View parameter gives these methods the signature a layout onClick attribute needs;
     * sign-out here matches the menu item.
     */
    public void logoutUser(View view) {
        mAuth.signOut();
        Intent intent = new Intent(MainActivity.this, ChooseLoginRegistrationActivity.class);
        startActivity(intent);
        finish();
        return;
    }

    public void goToSettings(View view) {
        Intent intent = new Intent(this, SettingsActivity.class);
        startActivity(intent);
    }

    public void goToMatches(View view) {
        Intent intent = new Intent(this, MatchesActivity.class);
        startActivity(intent);
    }


    /**
     * Stores the coordinates on Singleton first; with GeoFire on, that lets the reload here run
     * the radius query. Then it geocodes the position, runs the country and state checks, and
     * uploads only if neither is prohibited. An IOException from the geocoder, or no address,
     * skips the upload.
     */
    public void getAddressAndUpload(double latitude, double longitude)
    {
        Singleton.getInstance().latitude = latitude;
        Singleton.getInstance().longitude = longitude;
        if (Singleton.getInstance().useGeoFire)
        {
            getNewMatches();
        }

        Geocoder geoCoder = new Geocoder(getBaseContext(), Locale.getDefault());

        try {
            List<Address> addresses = geoCoder.getFromLocation(latitude, longitude, 1);
            // no address known for this position
            if (addresses == null || addresses.isEmpty()) {
                return;
            }
            String locality = addresses.get(0).getLocality();
            String state = addresses.get(0).getAdminArea();
            String country = addresses.get(0).getCountryName();
            String countryCode = addresses.get(0).getCountryCode();

            // The checks answer later, on the main thread, so the upload runs after them.
            checkCountryProhibited(country, state, new Runnable() {
                @Override
                public void run() {
            // dont allow upload if location is prohibited
            if (!(checkLocationProhibited()))
            {
                Singleton.getInstance().setGeofireLocation(Singleton.getUid(), latitude, longitude);
                String cityState = locality + ", " + state + ", " + country;

                HashMap<String, Object> map = new HashMap<>();
                map.put("city", locality);
                map.put("state", state);
                map.put("countryCode", countryCode);
                map.put("country", country);
                map.put("latitude", latitude);
                map.put("longitude", longitude);
                // The same position is written in three shapes: a locationData map, the
                // city/state/country text for display, and a compact location string.
                Singleton.getLoggedInUserDb().child("locationData").setValue(map);
                Singleton.getLoggedInUserDb().child("displayedCityState").setValue(cityState);
                Singleton.getLoggedInUserDb().child("realCityState").setValue(cityState);
                // Thirteen decimals in a fixed layout, e.g. 40.5 and -73.25 give
                // "lat_40.5000000000000_lon_-73.2500000000000".
                String lat = String.format("%.13f", latitude);
                String lon = String.format("%.13f", longitude);
                String latLonStr = "lat_" + lat + "_lon_" + lon;
                Singleton.getLoggedInUserDb().child("location").setValue(latLonStr);
            }
                }
            });

        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    /**
     * True only in the HUMAN flavor, when familyNeedsApplication was set by the settings check and
     * the logged-in user is "Male"; every other combination returns false.
     */
    public boolean checkApplicationNecessary()
    {
        boolean needsApplication = false;
        if (Constants.type == Constants.Type.HUMAN)
        {
            if (Singleton.getInstance().familyNeedsApplication)
            {
                if (Singleton.getInstance().loggedInUserSex.equals("Male"))
                {
                    needsApplication = true;
                }
            }
        }
        return needsApplication;
    }

    /**
     * Returns true until the editProfileMessage preference is true; nothing in this activity sets
     * it, so swipes, details and matches stay blocked until it is set somewhere else.
     */
    public boolean checkProfileNotEdited()
    {
        SharedPreferences settings = getSharedPreferences("MyPrefsFile", MODE_PRIVATE);
        boolean editProfileMessageShown = settings.getBoolean("editProfileMessage", false);
        return (!editProfileMessageShown);
    }

    /**
     * Either prohibition flag makes this true and also latches Singleton.locationProhibited; this
     * method never clears any of the flags.
     */
    public boolean checkLocationProhibited()
    {
        boolean locationProhibited;
        if ((Singleton.getInstance().countryProhibited) || (Singleton.getInstance().stateProhibited))
        {
            locationProhibited = true;
            Singleton.getInstance().locationProhibited = true;
        }
        else
        {
            locationProhibited = false;
        }
        return locationProhibited;
    }


    /**
     * Sets countryProhibited when a key under prohibitedCountries exactly equals the geocoded
     * country name. The match is case-sensitive. State prohibitions are then only checked for
     * addresses whose country name is exactly "United States"; afterwards "then" runs.
     */
    private void checkCountryProhibited(final String country, final String state, final Runnable then) {
        Singleton.getBaseDatabaseReference().child("prohibitedCountries").addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if ((dataSnapshot != null) && (dataSnapshot.getChildrenCount() > 0)) {
                    for (DataSnapshot countryKey : dataSnapshot.getChildren()) {
                        String countryKeyString = countryKey.getKey();
                        // compareTo returning 0 means an exact, case-sensitive match; the flag is
                        // only ever set to true here, so one match keeps the country prohibited
                        // for the rest of the process.
                        if (countryKeyString.compareTo(country) == 0)
                        {
                            Singleton.getInstance().showToast(getBaseContext(), "country prohibited: " + country);
                            Singleton.getInstance().countryProhibited = true;
                        }
                    }
                }
                // If the read is cancelled, neither branch runs, so "then" never runs and nothing
                // is uploaded.
                if ((country.compareTo("United States") == 0)) {
                    checkStateProhibited(state, then);
                } else {
                    then.run();
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });
    }

    /**
     * Compares each key under prohibitedStates with the geocoder's admin-area name exactly, e.g. a
     * key "Texas" matches the state "Texas". A match sets stateProhibited, which stays true.
     * "then" runs after the loop whether or not a match was found, but not if the read is
     * cancelled.
     */
    public void checkStateProhibited(final String state, final Runnable then) {
        Singleton.getBaseDatabaseReference().child("prohibitedStates").addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if ((dataSnapshot != null) && (dataSnapshot.getChildrenCount() > 0)) {
                    for (DataSnapshot stateKey : dataSnapshot.getChildren()) {
                        String stateKeyString = stateKey.getKey();
                        if (stateKeyString.compareTo(state) == 0)
                        {
                            Singleton.getInstance().showToast(getBaseContext(), "state prohibited: " + state);
                            Singleton.getInstance().stateProhibited = true;
                        }
                    }
                }
                then.run();
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });
    }

    /**
     * Only coarse location is checked; a grant of coarse location alone is enough to count as
     * permitted.
     */
    public static boolean checkLocationPermission(Context context)
    {
        boolean hasPermission = (ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION ) == PackageManager.PERMISSION_GRANTED);
        return hasPermission;
    }

    /**
     * Asks for coarse and fine location together; the request code 10 is what
     * onRequestPermissionsResult matches on.
     */
    private void showPermissionDialog()
    {
        if (checkLocationPermission(this) == false)
        {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION},
                    10
            );
        }
        else {
            getLastLocationAndAddress();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            // Only the first result, for coarse location, is checked, matching
            // checkLocationPermission.
            case 10: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    Toast.makeText(this, "Permission granted for location", Toast.LENGTH_SHORT).show();
                    getLastLocationAndAddress();

                } else {

                    Toast.makeText(this, "Permission denied for location", Toast.LENGTH_SHORT).show();

                    // A denial is treated like a prohibited location, so the matches menu shows
                    // the location message and no location is uploaded.
                    Singleton.getInstance().stateProhibited = true;
                    Singleton.getInstance().countryProhibited = true;
                }
                return;
            }


        }
    }

    /**
     * Asks for the last known location and, if there is one, passes it to getAddressAndUpload.
     * With a null location nothing happens, so a GeoFire load waiting on coordinates stays empty
     * until a later call. Passing the activity to the listener ties it to this screen's lifecycle.
     */
    private void getLastLocationAndAddress() {
        mFusedLocationClient = LocationServices.getFusedLocationProviderClient(this);

        mFusedLocationClient.getLastLocation()
                .addOnSuccessListener(MainActivity.this, new OnSuccessListener<Location>() {
                    @Override
                    public void onSuccess(Location location) {
                        // Got last known location. In some rare situations this can be null.
                        if (location != null) {
                            double latitude = location.getLatitude();
                            double longitude = location.getLongitude();
                            getAddressAndUpload(latitude, longitude);

                        }
                    }
                });
    }

    /**
     * Picks which two attributes appear on the card front. attributes.json is keyed by user type:
     * the section for the opposite type is chosen, but the all-users flavor always uses the
     * maleType section. Each entry whose cardFrontDetailNum is 0 or 1 sets that slot's name and
     * title, and other numbers are ignored. A later entry with the same number overwrites an
     * earlier one. On a JSON error the slots keep their previous values.
     */
    private void loadDynamicFrontCardAttributes() {
        Context context = getBaseContext();
        String loadedJsonString = Singleton.getInstance().loadJsonFile(context, "attributes.json");
        try {
            objJsonForFlavor = new JSONObject(loadedJsonString);

            //Conditional overwrite for making search opposite sex:
            if (Singleton.getInstance().loggedInUserSex.equals("Male")) {
                objJsonForUserType = (JSONObject) objJsonForFlavor.get(Singleton.femaleType);
            }
            else
            {
                objJsonForUserType = (JSONObject) objJsonForFlavor.get(Singleton.maleType);
            }

            // special overwrite always for android flavor only:
            if (Singleton.getInstance().isGetAllUsersFlavor())
            {
                objJsonForUserType = (JSONObject) objJsonForFlavor.get(Singleton.maleType);
            }


            Iterator<String> iter = objJsonForUserType.keys();
            while (iter.hasNext()) {
                String key = iter.next();
                JSONObject val = (JSONObject) objJsonForUserType.get(key);
                // Each entry must have indexOnPage, name, question and profileTitle; a missing key
                // throws JSONException and ends the loop, leaving the remaining entries unread.
                int index = (int) val.get("indexOnPage");
                String name = (String) val.get("name");
                String question = (String) val.get("question");
                String title = (String) val.get("profileTitle");
                Log.d("debug", key + ", " + index + ", " + name);
                if (val.has("cardFrontDetailNum"))
                {
                    int detailNum = (int) val.get("cardFrontDetailNum");

                    if (detailNum == 0)
                    {
                        Singleton.getInstance().cardDetail0 = name;
                        Singleton.getInstance().cardDetailTitle0 = title;
                    }
                    else if (detailNum == 1)
                    {
                        Singleton.getInstance().cardDetail1 = name;
                        Singleton.getInstance().cardDetailTitle1 = title;
                    }

                }



            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

}
