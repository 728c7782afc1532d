/*
 * Holds state shared by the app's screens, plus helpers that wrap Firebase, GeoFire, assets and
 * formatting. Static fields carry the signed-in user, the location and flags that one screen sets
 * and another reads, such as useGeoFireDidToggle. Instance fields reached through getInstance()
 * carry the deck view, the swipeIsChatRequest flag and the display texts. Database helpers build
 * every path from the root of the default database, so users/<uid>, geofire, notificationTokens
 * and notificationRequests all hang off it. getTimestamp and getDate share one UTC pattern, so
 * written timestamps can be parsed back.
 */
package inseq.adopterandroid;

import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.support.annotation.NonNull;
import android.support.design.widget.Snackbar;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.firebase.geofire.GeoFire;
import com.firebase.geofire.GeoLocation;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;
import com.lorentzos.flingswipe.SwipeFlingAdapterView;

import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Scanner;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * App-wide state, database references and texts. Members the screens reach as Singleton.x are
 * static; the rest hang off getInstance().
 */
public class Singleton {

    /**
     * Created on the first getInstance() call and kept for the life of the process.
     */
    private static Singleton instance;

    // The keys of assets/attributes.json, and the userType values stored for each side.
    public static final String maleType = "family";
    public static final String femaleType = "mom";

    public static String loggedInUserId;
    public static String loggedInUserName;
    public static String loggedInUserSex;
    public static String loggedInUserSexOpposite;
    public DataSnapshot loggedInUserObject;

    /**
     * Both coordinates at 0 means no location fix yet; getDistanceStringUsingLocationString then
     * answers "unknown distance".
     */
    public static double latitude = 0;
    public static double longitude = 0;
    public static boolean useGeoFire = false;
    /**
     * DistanceActivity sets this to true whenever its switch flips.
     */
    public static boolean useGeoFireDidToggle = false;
    /**
     * Used by DistanceActivity as the radius when none is stored in MyPrefsFile.
     */
    public static float defaultRadius = 8047.0F;
    public static ArrayList<String> nearbyUsers = new ArrayList<String>();
    /**
     * Built when the class loads, which calls FirebaseDatabase.getInstance(), so Firebase must be
     * set up before Singleton is first used. Locations are stored under the geofire node.
     */
    public static GeoFire geoFire = new GeoFire(getBaseDatabaseReference().child("geofire"));

    public static boolean hideSeenProfiles = true;
    public static int numMatchesPerLoad = 20;
    // The layout with likeVec, nopeVec and chatsUsersToConvos at the root.
    public static boolean useIosDb = true;

    public static String firebaseNotificationToken;
    public static boolean tokenIsRefreshed = false;

    /**
     * Must hold the swipe deck before DetailsActivity's chat request button is used, since that
     * button calls getTopCardListener() on it.
     */
    public SwipeFlingAdapterView flingContainerGlobal;
    /**
     * DetailsActivity sets this before it swipes a card right, marking that swipe as a chat
     * request.
     */
    public boolean swipeIsChatRequest = false;
    public boolean viewingGroupChat = false;
    public boolean familyNeedsApplication = false;
    public boolean countryProhibited = false;
    public boolean stateProhibited = false;
    public boolean locationProhibited = false;

    // Attribute names and titles of the two details on a card's front, from attributes.json.
    public String cardDetail0 = "";
    public String cardDetail1 = "";
    public String cardDetailTitle0 = "";
    public String cardDetailTitle1 = "";

    /**
     * Null until initFirebaseStorage runs; getStorageRef returns whatever is stored here.
     */
    private static StorageReference storageRef;

    // Labels of the two sides, per type.
    public String maleStringRoom = "I have a room to rent";
    public String femaleStringRoom = "I am looking for a room";
    public String maleStringPet = "I want to adopt a pet";
    public String femaleStringPet = "I have a pet for adoption";
    public String maleStringPetHotel = "I need a pet hotel";
    public String femaleStringPetHotel = "I run a pet hotel";
    public String maleStringAdopter = "Adoptive family";
    public String femaleStringAdopter = "Expecting mother";
    public String maleStringBabysitter = "I need a babysitter";
    public String femaleStringBabysitter = "I am a babysitter";
    public String maleStringBride = "Groom";
    public String femaleStringBride = "Bride";
    public String maleStringCaretaker = "I need a caretaker";
    public String femaleStringCaretaker = "I am a caretaker";
    public String maleStringCodeTutor = "I want to learn to code";
    public String femaleStringCodeTutor = "I am a code tutor";
    public String maleStringTutor = "I need a tutor";
    public String femaleStringTutor = "I am a tutor";
    public String maleStringWeddingPlanner = "I need a wedding planner";
    public String femaleStringWeddingPlanner = "I am a wedding planner";
    public String maleStringTennisCoach = "I need a tennis coach";
    public String femaleStringTennisCoach = "I am a tennis coach";
    public String maleStringTennisPartner = "I need a tennis partner";
    public String femaleStringTennisPartner = "I am a tennis partner";
    public String maleStringFootballCoach = "I need a football coach";
    public String femaleStringFootballCoach = "I am a football coach";
    public String maleStringBaseballCoach = "I need a baseball coach";
    public String femaleStringBaseballCoach = "I am a baseball coach";
    public String maleStringDatingCoach = "I need a dating coach";
    public String femaleStringDatingCoach = "I am a dating coach";
    public String maleStringPianoTeacher = "I need a piano teacher";
    public String femaleStringPianoTeacher = "I am a piano teacher";
    public String maleStringGuitarTeacher = "I need a guitar teacher";
    public String femaleStringGuitarTeacher = "I am a guitar teacher";
    public String maleStringDanceCoach = "I am looking for a dance coach";
    public String femaleStringDanceCoach = "I am a dance coach";
    public String maleStringDancePartner = "I lead";
    public String femaleStringDancePartner = "I follow";

    public String instructionsForUser = "Swipe a card right if you would like to talk with that person, "
            + "left if not. Tap a card to see the whole profile. When you both swipe right, you are "
            + "connected and find each other under Matches. Fill in your profile in Settings first.";
    public String instructionsForPregnantWoman = "Swipe right on a family you would like to talk with, "
            + "left to pass. Families you connect with are under Matches.";
    public String instructionsForFamily = "Swipe right on a mother you would like to talk with, "
            + "left to pass. Mothers you connect with are under Matches.";
    public String instructionsForPetAdopter = "Swipe right on a pet you would like to adopt, left to pass.";
    public String instructionsForPetAdoptee = "Swipe right on an adopter you would like to talk with, left to pass.";
    public String instructionsForRenter = "Swipe right on a room you would like to see, left to pass.";
    public String instructionsForOwner = "Swipe right on a renter you would like to talk with, left to pass.";

    public String welcomeMessageAdopter = "Welcome. This app connects adoptive families and expecting mothers. "
            + "Please read and accept the user agreement to go on.";
    public String welcomeMessageSupport = "Welcome. This app is a forum for support and talk. "
            + "Please read and accept the user agreement to go on.";
    public String welcomeMessagePet = "Welcome. This app connects pets with new homes. "
            + "Please read and accept the user agreement to go on.";
    public String welcomeMessageRoom = "Welcome. This app connects rooms with renters. "
            + "Please read and accept the user agreement to go on.";

    public String userAgreementAdopter = "User agreement: be honest in your profile, treat everyone with "
            + "respect, and follow the adoption laws where you live. We may remove any account that does not.";
    public String privacyPolicyAdopter = "Privacy policy: your profile, photos and location are shown to "
            + "other users. Your messages are seen only by the people in the conversation.";
    public String userAgreementGeneral = "User agreement: be honest in your profile and treat everyone with "
            + "respect. We may remove any account that does not. Meet in public places and use good judgement.";
    public String privacyPolicyGeneral = "Privacy policy: your profile, photos and city are shown to other "
            + "users. Your messages are seen only by the people in the conversation.";

    public String uploadProfileMessage = "Please fill in your profile in Settings first.";
    public String editProfile = "Open Settings in this menu to fill in your profile.";
    public String applicationMessage = "Families are asked to fill out an application before they connect "
            + "with anyone. Please email us for the application.";
    public String locationMessage = "Matches are not available in your location.";

    /**
     * Being synchronized means two threads calling this at once cannot each create an instance.
     */
    public static synchronized Singleton getInstance() {
        if (instance == null) {
            instance = new Singleton();
        }
        return instance;
    }

    public static FirebaseAuth getFirebaseAuth() {
        return FirebaseAuth.getInstance();
    }

    public static DatabaseReference getBaseDatabaseReference() {
        // Each call returns a new reference to the root of the default database; the path helpers
        // below build on it.
        return FirebaseDatabase.getInstance().getReference();
    }

    public static DatabaseReference getUsersDb() {
        return getBaseDatabaseReference().child("users");
    }

    public static DatabaseReference getCurrentUserDb(String uid) {
        return getUsersDb().child(uid);
    }

    public static String getUid() {
        // Requires a signed-in user: getCurrentUser() returns null otherwise, and this line
        // throws.
        return getFirebaseAuth().getCurrentUser().getUid();
    }

    public static DatabaseReference getLoggedInUserDb() {
        return getCurrentUserDb(getUid());
    }

    public void initFirebaseStorage(Context context) {
        // Must run before any getStorageRef() caller, such as DetailsActivity's photo lookup,
        // reaches it.
        storageRef = FirebaseStorage.getInstance().getReference();
    }

    public static StorageReference getStorageRef() {
        return storageRef;
    }

    public void setGeofireLocation(final String uid, double lat, double lon) {
        // The uid is used as the GeoFire key. The completion only logs that key once the write
        // finishes.
        geoFire.setLocation(uid, new GeoLocation(lat, lon), new GeoFire.CompletionListener() {
            @Override
            public void onComplete(String key, DatabaseError error) {
                Log.d("debug", "geofire location saved for " + key);
            }
        });
    }

    /** Each side has its own group chat subjects. */
    public static String getSubjectDbNameForUserSex(String sex) {
        // Only the exact text "Female" selects subjectsFemale; "female" or any other value gives
        // subjectsMale, and a null sex throws.
        return sex.equals("Female") ? "subjectsFemale" : "subjectsMale";
    }

    /**
     * True for the types that have no label pair of their own in RegistrationActivity; those show
     * every user, with no choice of side. SUPPORT is handled there by itself.
     */
    public static boolean isGetAllUsersFlavor() {
        // The set is rebuilt on every call and tested against the configured Constants.type; it
        // holds thirteen types.
        return EnumSet.of(Constants.Type.ADVISORMATCH, Constants.Type.ACTORSANDAGENTS,
                Constants.Type.COMEDIANFINDER, Constants.Type.DEMO, Constants.Type.DJFINDER,
                Constants.Type.FITNESSPARTNER, Constants.Type.MENTORMATCH,
                Constants.Type.MUSICIANFINDER, Constants.Type.PIANOCOACH, Constants.Type.QUIVER,
                Constants.Type.PETDATE, Constants.Type.TABLETENNISCOACH,
                Constants.Type.TABLETENNISPARTNER).contains(Constants.type);
    }

    public static void makeSnackBar(View view, String message, String action) {
        // The action's listener is empty, but Snackbar shows an action button only when a listener
        // is given.
        Snackbar.make(view, message, Snackbar.LENGTH_LONG)
                .setAction(action, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                    }
                }).show();
    }

    public static void showToast(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }

    private static SimpleDateFormat timestampFormat() {
        // 'Z' is a literal letter, and the GMT zone makes the digits UTC, so the text matches the
        // Z it ends with. Locale.US keeps digits and separators the same on every device locale.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        return format;
    }

    /** Now, as the app writes timestamps: yyyy-MM-dd'T'HH:mm:ss.SSS'Z' in UTC. */
    public String getTimestamp() {
        // A new formatter is made on each call, so no SimpleDateFormat, which is not thread-safe,
        // is shared between callers.
        return timestampFormat().format(new Date());
    }

    /** Reads the timestamps the app writes. */
    public Date getDate(String timestamp) {
        try {
            // Returns null for text that does not match the pattern, so callers must handle a null
            // Date.
            return timestampFormat().parse(timestamp);
        } catch (ParseException e) {
            e.printStackTrace();
            return null;
        }
    }

    /** An asset's whole text, or null when it cannot be read. */
    public String loadJsonFile(Context context, String name) {
        try (InputStream stream = context.getAssets().open(name)) {
            // The "\\A" delimiter matches only the start of the input, so next() returns the whole
            // stream as one token.
            return new Scanner(stream, "UTF-8").useDelimiter("\\A").next();
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /** The value at the path as text, or "" when there is none. */
    public static String getText(DataSnapshot snapshot, String path) {
        // hasChild and child accept slash paths such as "imageVec/0/imagePath". Non-string values
        // come back as text, for example true becomes "true".
        return snapshot.hasChild(path) ? snapshot.child(path).getValue().toString() : "";
    }

    /** The attributes of one user type in assets/attributes.json, ordered by indexOnPage. */
    public JSONObject[] getAttributesInPageOrder(Context context, String userType) throws JSONException {
        // The asset is read and parsed on every call. getJSONObject throws JSONException when
        // attributes.json has no entry for the type.
        JSONObject attributes = new JSONObject(loadJsonFile(context, "attributes.json")).getJSONObject(userType);
        // The array has one slot per attribute of the type.
        JSONObject[] inPageOrder = new JSONObject[attributes.length()];
        Iterator<String> keys = attributes.keys();
        while (keys.hasNext()) {
            JSONObject attribute = attributes.getJSONObject(keys.next());
            // Each attribute goes into the slot named by its indexOnPage, so those values must be
            // distinct and run from 0 to the count minus 1. For example, attributes indexed 2, 0
            // and 1 fill all three slots in page order. A value outside that range throws
            // ArrayIndexOutOfBoundsException.
            inPageOrder[attribute.getInt("indexOnPage")] = attribute;
        }
        return inPageOrder;
    }

    /** "lat_<lat>_lon_<lon>" to the distance from this user, such as "12 km away". */
    public static String getDistanceStringUsingLocationString(String locationString) {
        if (latitude == 0 && longitude == 0) {
            return "unknown distance";
        }
        // "lat_40.5_lon_-74.2" splits into ["lat", "40.5", "lon", "-74.2"], so parts[1] holds the
        // latitude and parts[3] the longitude.
        String[] parts = locationString.split("_");
        try {
            float[] meters = new float[1];
            Location.distanceBetween(latitude, longitude,
                    Double.parseDouble(parts[1]), Double.parseDouble(parts[3]), meters);
            // Rounds to whole kilometers: 12345 m gives 12.345 and then "12 km away", and 1499 m
            // gives "1 km away".
            return Math.round(meters[0] / 1000) + " km away";
        } catch (RuntimeException e) {
            return "unknown distance";
        }
    }

    /** Creates the account; the record is written once it exists, a refusal shows its reason. */
    public void createUser(final Activity activity, final String name, final String email, String password,
                           final String sexText, final boolean registeredWithFacebook) {
        // Account creation is asynchronous; the record is written only in the completion callback.
        getFirebaseAuth().createUserWithEmailAndPassword(email, password)
                .addOnCompleteListener(activity, new OnCompleteListener<AuthResult>() {
                    @Override
                    public void onComplete(@NonNull Task<AuthResult> task) {
                        if (task.isSuccessful()) {
                            updateUserInfo(task.getResult().getUser().getUid(), sexText, email, name,
                                    registeredWithFacebook);
                        } else {
                            // On failure, getException() carries the reason, which the toast
                            // shows.
                            showToast(activity, "Sign up error: " + task.getException().getMessage());
                        }
                    }
                });
    }

    /** "Male" users are stored with userType "family", "Female" users with "mom". */
    public void updateUserInfo(String uid, String sexText, String email, String name,
                               boolean registeredWithFacebook) {
        Map<String, Object> userInfo = new HashMap<>();
        userInfo.put("uid", uid);
        userInfo.put("name", name);
        userInfo.put("email", email);
        userInfo.put("sex", sexText);
        // Only the exact text "Male" gives maleType; any other sexText gives femaleType.
        userInfo.put("userType", sexText.equals("Male") ? maleType : femaleType);
        userInfo.put("displayedName1", name);
        userInfo.put("registeredWithFacebook", registeredWithFacebook);
        DatabaseReference userDb = getCurrentUserDb(uid);
        // Writing each child separately merges these fields into users/<uid>, leaving any others
        // intact; a single setValue on userDb would replace the whole record.
        for (Map.Entry<String, Object> entry : userInfo.entrySet()) {
            userDb.child(entry.getKey()).setValue(entry.getValue());
        }
    }

    public static void registerToSendPushNotifications(String token, String uid) {
        // The token is a key under the uid, so a user can have several device tokens, and
        // registering the same token again just rewrites true.
        getBaseDatabaseReference().child("notificationTokens").child(uid).child(token).setValue(true);
    }

    /** A backend outside the app delivers the requests it finds under notificationRequests. */
    public static void sendPushNotification(String uid, String title, String body) {
        Map<String, Object> request = new HashMap<>();
        request.put("toUserId", uid);
        request.put("title", title);
        request.put("body", body);
        // push() gives each request its own key, so requests sent close together do not overwrite
        // one another.
        getBaseDatabaseReference().child("notificationRequests").push().setValue(request);
    }
}
