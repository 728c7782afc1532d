/*
 * Base class for Robolectric tests of the app. Before each test it clears the Facebook access
 * token, nulls the static instance field of FirebaseDatabase, FirebaseAuth and Singleton by
 * reflection, rebuilds Singleton.geoFire and resets Singleton's user and location statics. The
 * helpers then fall into four groups: running the main looper, starting or recreating activities,
 * seeding database and storage data as another client would, and reading back values, views,
 * toasts and snackbars. Most helpers idle the looper themselves so that queued callbacks have
 * already run when a test asserts.
 */
package inseq.adopterandroid;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.facebook.AccessToken;
import com.firebase.geofire.GeoFire;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts each test from a fresh world: the host's part done as Start does it, empty stand-ins
 * and Singleton state as at app start.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    @Before
    public void freshWorld() throws Exception {
        Start.host();
        AccessToken.setCurrentAccessToken(null);
        // Clearing these fields stops objects and listeners from an earlier test from being
        // reached through them.
        for (Class<?> holder : new Class<?>[] {FirebaseDatabase.class, FirebaseAuth.class, Singleton.class}) {
            Field instance = holder.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
        // Built after the reset so GeoFire points at the new database reference rather than the
        // one from the previous test.
        Singleton.geoFire = new GeoFire(Singleton.getBaseDatabaseReference().child("geofire"));
        Singleton.loggedInUserId = null;
        Singleton.loggedInUserName = null;
        Singleton.loggedInUserSex = null;
        Singleton.latitude = 0;
        Singleton.longitude = 0;
        Singleton.useGeoFire = false;
        Singleton.useGeoFireDidToggle = false;
        // nearbyUsers is cleared in place rather than replaced, since it is a shared collection.
        Singleton.nearbyUsers.clear();
        Singleton.tokenIsRefreshed = false;
        // Runs tasks queued during the reset so they cannot fire in the middle of the test.
        idle();
    }

    protected static void idle() {
        // Runs every task already due on the main looper without moving the clock, so delayed
        // tasks stay queued.
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static void idleFor(long millis) {
        // Moves the looper clock forward so delayed tasks run too, for example the 2000 ms that
        // DeckTest waits after a swipe.
        shadowOf(Looper.getMainLooper()).idleFor(millis, TimeUnit.MILLISECONDS);
    }

    protected static <T extends Activity> T start(Class<T> activityClass, Intent intent) {
        // setup() drives the activity through create, start, resume and visible before it is
        // returned.
        T activity = Robolectric.buildActivity(activityClass, intent).setup().get();
        idle();
        return activity;
    }

    /** Starts the activity and turns the device: the old activity, destroyed, then the new one. */
    protected static Activity[] rotated(Class<? extends Activity> activityClass, Intent intent) {
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(activityClass, intent).setup();
        idle();
        Activity old = controller.get();
        // recreate() destroys the first instance and builds a new one, as a configuration change
        // does. The old instance is returned as well, so a test can check that it no longer
        // reacts.
        controller.recreate();
        idle();
        return new Activity[] {old, controller.get()};
    }

    /** Starts the activity that the given one started last. */
    protected static Activity follow(Activity from) throws ClassNotFoundException {
        // getNextStartedActivity removes the intent from the queue, so a second call moves on to a
        // later start or returns null.
        Intent next = shadowOf(from).getNextStartedActivity();
        return start(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next);
    }

    protected static String nextStartedName(Activity from) {
        Intent next = shadowOf(from).getNextStartedActivity();
        // Returns null when nothing was started, which lets tests assert that an action opened no
        // screen.
        return next == null ? null : next.getComponent().getClassName();
    }

    /** An account signed in, with the user record that registration writes. */
    protected static String signedInUser(String email, String name, String sexText) {
        // Every account made this way gets the password "secret1". The idle lets the sign-in
        // finish before getCurrentUser is read.
        FirebaseAuth.getInstance().createUserWithEmailAndPassword(email, "secret1");
        idle();
        String uid = FirebaseAuth.getInstance().getCurrentUser().getUid();
        Singleton.getInstance().updateUserInfo(uid, sexText, email, name, false);
        return uid;
    }

    /** Another client's user: uid, userType and names, then further pairs of path and value. */
    protected static void putUser(String uid, String userType, String name1, String name2, Object... more) {
        Map<String, Object> user = new HashMap<>();
        user.put("uid", uid);
        user.put("userType", userType);
        user.put("displayedName1", name1);
        user.put("displayedName2", name2);
        // The whole record is written before the extra pairs, so the pairs add children under it
        // instead of being replaced by it.
        put("users/" + uid, user);
        // Arguments are read in pairs: more[i] is a path under the user and more[i + 1] its value.
        // For example "imageVec/0/imagePath", "images/sam.png" writes
        // users/sam/imageVec/0/imagePath. An odd count throws on the last index.
        for (int i = 0; i < more.length; i += 2) {
            put("users/" + uid + "/" + more[i], more[i + 1]);
        }
    }

    /** A photo in storage, as another client uploads it. */
    protected static void putPhoto(String path) throws Exception {
        // The file lives under the temp directory at firebase-storage/ plus the path, and mkdirs
        // creates nested folders such as images/.
        File file = new File(System.getProperty("java.io.tmpdir"), "firebase-storage/" + path);
        file.getParentFile().mkdirs();
        try (InputStream in = RuntimeEnvironment.getApplication().getResources().openRawResource(R.drawable.icon)) {
            // The app icon serves as the image bytes; REPLACE_EXISTING lets a later test write to
            // the same path again.
            Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
    }

    protected static void profileSaved() {
        // Setting editProfileMessage to true is what DeckTest relies on to let swipes and taps
        // through. commit() writes synchronously, so the flag is set before the next line runs.
        RuntimeEnvironment.getApplication().getSharedPreferences("MyPrefsFile", Context.MODE_PRIVATE).edit()
                .putBoolean("editProfileMessage", true).commit();
    }

    protected static void put(String path, Object value) {
        // No idle here: the write takes effect the next time the looper runs, as it does in read
        // or any helper that idles.
        Singleton.getBaseDatabaseReference().child(path).setValue(value);
    }

    protected static Object read(String path) {
        // A one-element array lets the anonymous listener hand back a value. It stays null when
        // the node is missing, because getValue returns null for absent data.
        final Object[] value = new Object[1];
        Singleton.getBaseDatabaseReference().child(path).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                value[0] = dataSnapshot.getValue();
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
        });
        idle();
        return value[0];
    }

    /** Signed in with the profile saved and location allowed, on the deck. */
    protected static MainActivity mainScreen() {
        // The flag and both location permissions are set before the activity starts, so its first
        // checks already see them.
        profileSaved();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
        return start(MainActivity.class, new Intent());
    }

    protected static int rows(Activity activity) {
        return ((RecyclerView) activity.findViewById(R.id.recyclerView)).getAdapter().getItemCount();
    }

    /** Row position of the list, made and bound by the list's own adapter. */
    protected static View row(Activity activity, int position) {
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recyclerView);
        // Builds a new holder of view type 0 and binds it with the adapter's own code instead of
        // looking for an attached child, so the row can be checked whether it is on screen or not.
        RecyclerView.ViewHolder holder = list.getAdapter().createViewHolder(list, 0);
        list.getAdapter().bindViewHolder(holder, position);
        return holder.itemView;
    }

    protected static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    protected static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    protected static String snackbar(Activity activity) {
        // The id comes from the design support library's snackbar layout; the helper returns null
        // when no snackbar is showing.
        View text = activity.findViewById(android.support.design.R.id.snackbar_text);
        return text == null ? null : ((TextView) text).getText().toString();
    }

    protected static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    protected static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    protected static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        // The idle lets any work the click posted run before the caller asserts.
        idle();
    }
}
