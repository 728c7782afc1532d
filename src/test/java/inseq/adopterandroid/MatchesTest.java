/*
 * Tests for the matches list, which holds one row per conversation listed for the user under
 * chatsUsersToConvos. Each row shows the other user's name, place, distance, newest message and
 * photo. Before each test a user is signed in and one photo is stored at images/sam.png. message
 * writes a chat message with its timestamp, and photo reads which resource a row's image was made
 * from. The tests cover row contents and order, a rotated list, and 35 photo downloads at once.
 */
package inseq.adopterandroid;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;

import inseq.adopterandroid.Matches.MatchesActivity;

import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

public class MatchesTest extends AppTestBase {

    private String me;

    @Before
    public void signedInCoach() throws Exception {
        me = signedInUser("cora@mail.example", "Cora", "Female");
        // Only this path has a stored photo; any other image path fails to download.
        putPhoto("images/sam.png");
    }

    /**
     * Writes one message under the conversation and message key, as two separate fields.
     */
    private void message(String convo, String key, String message, String timestamp) {
        put("chatMessages/" + convo + "/" + key + "/message", message);
        put("chatMessages/" + convo + "/" + key + "/timestamp", timestamp);
    }

    /**
     * Returns the resource id the row's image was created from, which equals profile_placeholder
     * only while no photo has loaded.
     */
    private static int photo(View row) {
        return shadowOf(((ImageView) row.findViewById(R.id.image)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void matchesListTheConversationsWithNewestMessageAndPhoto() throws Exception {
        putUser("sam", "family", "Sam", "Lee", "displayedCityState", "Austin, Texas, United States",
                "location", "lat_30.2800000000000_lon_-97.7500000000000", "imageVec/0/imagePath", "images/sam.png");
        putUser("tim", "family", "Tim", "Ray");
        putUser("ula", "family", "Ula", "Moe", "imageVec/0/imagePath", "images/missing.png");
        // Conversation keys are the user's uid, an underscore and the other user's uid.
        put("chatsUsersToConvos/" + me + "/" + me + "_sam", true);
        put("chatsUsersToConvos/" + me + "/" + me + "_tim", true);
        put("chatsUsersToConvos/" + me + "/" + me + "_ula", true);
        // Message "a" is a day newer than "b", so "see you" is the text the row must show.
        message(me + "_sam", "a", "see you", "2026-03-02T10:00:00.000Z");
        message(me + "_sam", "b", "hello", "2026-03-01T10:00:00.000Z");
        // Sets the position that distances are measured from; Sam's location is about 1.5 km from
        // it, shown as "1 km away".
        Singleton.latitude = 30.27;
        Singleton.longitude = -97.74;

        MainActivity main = mainScreen();
        shadowOf(main).clickMenuItem(R.id.matchesMenuItem);
        Activity matches = follow(main);
        assertEquals(3, rows(matches));
        // Tim has no photo and shows at once; Sam follows when his photo is fetched, and Ula, whose
        // photo is missing, when the fetch fails.
        View tim = row(matches, 0);
        assertEquals("Tim Ray", text(tim, R.id.name));
        // Tim's conversation has no messages, so his row's message text is empty.
        assertEquals("", text(tim, R.id.message));
        assertEquals(R.drawable.profile_placeholder, photo(tim));
        View sam = row(matches, 1);
        assertEquals("Sam Lee", text(sam, R.id.name));
        assertEquals("Austin, Texas, United States", text(sam, R.id.cityState));
        assertEquals("1 km away", text(sam, R.id.distance));
        assertEquals("see you", text(sam, R.id.message));
        assertNotEquals(R.drawable.profile_placeholder, photo(sam));
        assertEquals("Ula Moe", text(row(matches, 2), R.id.name));
        assertEquals(R.drawable.profile_placeholder, photo(row(matches, 2)));
    }

    @Test
    public void aTurnedMatchesListAloneFollowsNewConversations() {
        // The main screen is started first and not used again; the two matches instances come from
        // rotated.
        mainScreen();
        Activity[] matches = rotated(MatchesActivity.class, new Intent());
        putUser("tim", "family", "Tim", "Ray");
        put("chatsUsersToConvos/" + me + "/" + me + "_tim", true);
        idle();
        // Only the second instance picks up the conversation added after both were made.
        assertEquals(0, rows(matches[0]));
        assertEquals(1, rows(matches[1]));
    }

    @Test
    public void photosBeyondTheThirtyRunningDownloadsWaitAndStillArrive() throws Exception {
        // Thirty-five users all point to the one stored photo, and every row must end with that
        // photo rather than the placeholder.
        for (int i = 0; i < 35; i++) {
            putUser("user" + i, "family", "User", "" + i, "imageVec/0/imagePath", "images/sam.png");
            put("chatsUsersToConvos/" + me + "/" + me + "_user" + i, true);
        }
        MainActivity main = mainScreen();
        shadowOf(main).clickMenuItem(R.id.matchesMenuItem);
        Activity matches = follow(main);
        assertEquals(35, rows(matches));
        for (int i = 0; i < 35; i++) {
            assertNotEquals(R.drawable.profile_placeholder, photo(row(matches, i)));
        }
    }
}
