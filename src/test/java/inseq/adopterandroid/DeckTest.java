/*
 * Drives MainActivity's card deck as a signed-in "mom" user with location permission granted. Each
 * test writes other users and their like, nope and like-back entries with the base helpers, starts
 * the deck, swipes or taps the top card, and then checks the deck's cards, the toasts and
 * snackbars, and the database paths likeVec, nopeVec, likedByVec, chatsUsersToConvos,
 * notificationRequests and notificationTokens. Most tests call profileSaved after the deck starts
 * because swipes, taps and the matches menu are blocked until it is set; the blocked case has a
 * test of its own. The order of cards depends on whether a user has a photo to fetch.
 */
package inseq.adopterandroid;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorentzos.flingswipe.SwipeFlingAdapterView;

import inseq.adopterandroid.Cards.cards;
import inseq.adopterandroid.Details.DetailsActivity;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.HashMap;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class DeckTest extends AppTestBase {

    /**
     * The uid of the signed-in account; database paths are built from it.
     */
    private String me;

    /** Signed in as a dance coach ("mom"), so the deck deals students ("family"). */
    @Before
    public void signedInCoach() {
        me = signedInUser("cora@mail.example", "Cora", "Female");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
    }

    private static MainActivity deck() {
        return start(MainActivity.class, new Intent());
    }

    /**
     * The deck view has the id frame in MainActivity's layout.
     */
    private static SwipeFlingAdapterView fling(Activity main) {
        return (SwipeFlingAdapterView) main.findViewById(R.id.frame);
    }

    private static String cardUserId(Activity main, int position) {
        // Adapter items are cards objects, so the cast gives access to the uid of the card at that
        // position.
        return ((cards) fling(main).getAdapter().getItem(position)).getUserId();
    }

    private static void swipe(Activity main, boolean right) {
        // Calls the top card's select methods directly, the same path a real fling ends in,
        // without simulating a drag.
        if (right) {
            fling(main).getTopCardListener().selectRight();
        } else {
            fling(main).getTopCardListener().selectLeft();
        }
        // 2000 ms of looper time lets the card's exit animation and the callbacks after it finish.
        idleFor(2000);
    }

    /** A touch that does not move: the card's listener reports it as a click. */
    private static void tapTopCard(Activity main) {
        View card = fling(main).getSelectedView();
        // Down and up at the same point (10, 10) with no time between them, so the card sees no
        // movement.
        card.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        card.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10, 10, 0));
        idle();
    }

    /**
     * Builds the attributesDict answers that the card shows as "Dance:" and "Level:" lines.
     */
    private static Map<String, Object> answers(String danceStyle, String level) {
        Map<String, Object> answers = new HashMap<>();
        answers.put("danceStyle", danceStyle);
        answers.put("level", level);
        return answers;
    }

    private static String cardText(View card, int id) {
        return ((TextView) card.findViewById(id)).getText().toString();
    }

    @Test
    public void deckDealsUnseenUsersOfTheOtherSideWithTheirDetails() throws Exception {
        // The photo is put in storage first so the later fetch of Sam's image path succeeds.
        putPhoto("images/sam.png");
        putUser("sam", "family", "Sam", "Lee", "attributesDict", answers("Salsa", "Beginner"),
                "imageVec/0/imagePath", "images/sam.png");
        putUser("tim", "family", "Tim", "Ray");
        putUser("liked", "family", "Liked", "One");
        putUser("noped", "family", "Noped", "One");
        // Another "mom" shares the signed-in user's side, so the deck never deals them.
        putUser("coach", "mom", "Other", "Coach");
        // Users already liked or noped must not reappear, which leaves Sam and Tim as the only
        // cards.
        put("likeVec/" + me + "/liked", true);
        put("nopeVec/" + me + "/noped", true);
        MainActivity main = deck();

        // Tim has no photo and is dealt at once; Sam follows when his photo's Uri arrives.
        assertEquals(2, fling(main).getAdapter().getCount());
        assertEquals("tim", cardUserId(main, 0));
        assertEquals("sam", cardUserId(main, 1));
        // The selected view is the top card, Tim's, which falls back to the placeholder image and
        // "unknown distance".
        View tim = fling(main).getSelectedView();
        assertEquals("Tim Ray", cardText(tim, R.id.name));
        assertEquals("unknown distance", cardText(tim, R.id.distance));
        assertEquals(R.drawable.profile_placeholder,
                shadowOf(((ImageView) tim.findViewById(R.id.image)).getDrawable()).getCreatedFromResId());
        // Sam's card is built straight from the adapter because it sits below the top card.
        View sam = fling(main).getAdapter().getView(1, null, fling(main));
        assertEquals("Sam Lee", cardText(sam, R.id.name));
        assertEquals("Dance: Salsa", cardText(sam, R.id.cardDetail0));
        assertEquals("Level: Beginner", cardText(sam, R.id.cardDetail1));
        assertNotEquals(R.drawable.profile_placeholder,
                shadowOf(((ImageView) sam.findViewById(R.id.image)).getDrawable()).getCreatedFromResId());

        profileSaved();
        // The first left swipe leaves Sam on the deck, so no reload is asked for yet.
        swipe(main, false);
        assertFalse(ShadowToast.showedToast("loading more matches"));
        // The second left swipe empties the deck, which shows the "loading more matches" toast.
        swipe(main, false);
        assertTrue(ShadowToast.showedToast("loading more matches"));
        // Only the new load's listener deals a user who arrives later.
        putUser("ula", "family", "Ula", "Moe");
        idle();
        // Ula appears once, not twice, so no listener from the first load is still dealing cards.
        assertEquals(1, fling(main).getAdapter().getCount());
    }

    @Test
    public void aTurnedDeckAloneFollowsNewUsers() {
        Activity[] turned = rotated(MainActivity.class, new Intent());
        putUser("ula", "family", "Ula", "Moe");
        idle();
        // The destroyed instance stays at zero cards while the new instance deals Ula.
        assertEquals(0, fling(turned[0]).getAdapter().getCount());
        assertEquals(1, fling(turned[1]).getAdapter().getCount());
    }

    @Test
    public void unsavedProfileBlocksSwipesTapsAndMatchesUntilSettingsSaves() throws Exception {
        putUser("sam", "family", "Sam", "Lee");
        MainActivity main = deck();
        // Read before the swipe so it can be compared with the snackbar that the blocked swipe
        // shows.
        String upload = Singleton.getInstance().uploadProfileMessage;

        // Opening the options menu without a saved profile shows the editProfile snackbar.
        main.onMenuOpened(android.view.Window.FEATURE_OPTIONS_PANEL, null);
        idle();
        assertEquals(Singleton.getInstance().editProfile, snackbar(main));
        tapTopCard(main);
        assertNull(nextStartedName(main));
        shadowOf(main).clickMenuItem(R.id.matchesMenuItem);
        assertNull(nextStartedName(main));
        // A blocked right swipe shows the upload message and writes no like.
        swipe(main, true);
        assertEquals(upload, snackbar(main));
        assertNull(read("likeVec"));

        // Tim is added after Sam's card has left, so he becomes the next card to swipe once the
        // profile is saved.
        putUser("tim", "family", "Tim", "Ray");
        idle();
        shadowOf(main).clickMenuItem(R.id.settingsMenuItem);
        Activity settings = follow(main);
        // The first name field is filled from the registration name "Cora".
        assertEquals("Cora", text(settings, R.id.displayedName1));
        type(settings, R.id.displayedName2, "Reyes");
        android.widget.LinearLayout questions = (android.widget.LinearLayout) settings.findViewById(R.id.questions);
        // Child 0 of the questions layout is the question's label and child 1 is its input field.
        assertEquals("Which dances do you teach?", ((TextView) questions.getChildAt(0)).getText().toString());
        ((TextView) questions.getChildAt(1)).setText("Tango");
        click(settings, R.id.save);
        assertEquals("Reyes", read("users/" + me + "/displayedName2"));
        assertEquals("Tango", read("users/" + me + "/attributesDict/danceStyles"));

        // Saving the settings has set the flag, so this right swipe on Tim is now recorded.
        swipe(main, true);
        assertEquals(true, read("likeVec/" + me + "/tim"));
    }

    @Test
    public void swipesRecordNopesLikesAndMutualConnections() throws Exception {
        putUser("sam", "family", "Sam", "Lee");
        putUser("tim", "family", "Tim", "Ray");
        // Tim has already liked the user, so liking him back should form a connection.
        put("likedByVec/" + me + "/tim", true);
        MainActivity main = deck();
        profileSaved();

        // Sam is the top card; a left swipe writes a nope and no like.
        swipe(main, false);
        assertEquals(true, read("nopeVec/" + me + "/sam"));
        assertNull(read("likeVec"));

        // The right swipe on Tim writes likeVec and Tim's likedByVec entry, and because he liked
        // first it also opens a conversation under both users.
        swipe(main, true);
        assertEquals(true, read("likeVec/" + me + "/tim"));
        assertEquals(true, read("likedByVec/tim/" + me));
        // In this case the conversation key is the user's own uid, an underscore and "tim".
        String convo = me + "_tim";
        assertEquals(true, read("chatsUsersToConvos/" + me + "/" + convo));
        assertEquals(true, read("chatsUsersToConvos/tim/" + convo));
        Map<String, Map<String, Object>> requests = (Map<String, Map<String, Object>>) read("notificationRequests");
        // Exactly two notification requests are expected, both for Tim: one for the like and one
        // for the new connection.
        assertEquals(2, requests.size());
        boolean liked = false, connected = false;
        for (Map<String, Object> request : requests.values()) {
            assertEquals("tim", request.get("toUserId"));
            liked |= request.get("title").equals("Someone liked you");
            connected |= request.get("title").equals("New Connection");
        }
        assertTrue(liked && connected);
    }

    @Test
    public void detailsShowTheProfileAndChatRequestsConnectAtMostOnceInFiveMinutes() throws Exception {
        putPhoto("images/sam.png");
        putUser("sam", "family", "Sam", "Lee", "attributesDict", answers("Salsa", "Beginner"),
                "displayedCityState", "Austin, Texas, United States", "imageVec/0/imagePath", "images/sam.png");
        putUser("tim", "family", "Tim", "Ray");
        MainActivity main = deck();
        profileSaved();
        // Sam is dealt after Tim, so Tim's card goes first.
        swipe(main, false);

        // The tap opens DetailsActivity for Sam, now the top card.
        tapTopCard(main);
        Activity details = follow(main);
        assertTrue(details instanceof DetailsActivity);
        assertEquals("Sam Lee", text(details, R.id.name));
        assertEquals("Austin, Texas, United States", text(details, R.id.cityState));
        // With no about text stored, the attributes line ends with an empty "About: ".
        assertEquals("Dance: Salsa\nLevel: Beginner\nAbout: ", text(details, R.id.attributes));
        assertNotEquals(R.drawable.profile_placeholder,
                shadowOf(((ImageView) details.findViewById(R.id.image)).getDrawable()).getCreatedFromResId());

        click(details, R.id.chatRequest);
        // The wait lets the chat request finish and close the details screen.
        idleFor(2000);
        assertTrue(details.isFinishing());
        assertEquals(true, read("chatsUsersToConvos/" + me + "/" + me + "_sam"));
        // A chat request opens a conversation directly and records no like.
        assertNull(read("likeVec"));

        putUser("ula", "family", "Ula", "Moe");
        idle();
        tapTopCard(main);
        // A second chat request within five minutes of the first is refused.
        click(follow(main), R.id.chatRequest);
        idleFor(2000);
        // The refusal appears as a snackbar on the main screen, and no conversation is written for
        // Ula.
        assertEquals("Less than 5 minutes since last chat request, try again in 5 minutes.", snackbar(main));
        assertNull(read("chatsUsersToConvos/" + me + "/" + me + "_ula"));
    }

    @Test
    public void startRegistersTheNotificationToken() {
        deck();
        // Starting the deck stores the user's token under the user record and indexes it under
        // notificationTokens with the value true.
        String token = (String) read("users/" + me + "/firebaseToken");
        assertEquals(true, read("notificationTokens/" + me + "/" + token));
    }
}
