/*
 * Robolectric tests for the group chat screens: the subject list for the user's side, its thread
 * lists, adding a thread or a subject, and the thread chat. Before each test a female user is
 * signed in and given a surname, so her subjects live under subjectsFemale and her chat posts show
 * a full name. The entry, subject and shoesThread helpers build database records, which tests
 * write with put before or after a screen is open. The subjects and threadsOfSalsa helpers walk
 * from the main menu to the subject list and on to the first subject's threads. Each test then
 * checks row counts, row texts and intent extras.
 */
package inseq.adopterandroid;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;

import inseq.adopterandroid.GroupChat.AddThreadActivity;
import inseq.adopterandroid.GroupChat.ThreadChatActivity;
import inseq.adopterandroid.GroupChat.ThreadListActivity;
import inseq.adopterandroid.Subjects.AddSubjectActivity;
import inseq.adopterandroid.Subjects.SubjectListActivity;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

import java.util.HashMap;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class GroupChatTest extends AppTestBase {

    /**
     * Uid of the signed-in user, needed to build the path of her own user record.
     */
    private String me;

    /** A coach ("mom"), whose side's subjects are under subjectsFemale. */
    @Before
    public void signedInCoach() {
        me = signedInUser("cora@mail.example", "Cora", "Female");
        // This surname is why a post from this user shows "Cora Reyes" in the chat test.
        put("users/" + me + "/displayedName2", "Reyes");
    }

    /**
     * Reads the arguments as alternating key and value, so an odd count throws on pairs[i + 1];
     * entry("userName", "Ann", "message", "Hi") gives those two keys plus the three last-post
     * fields.
     */
    private static Map<String, Object> entry(String... pairs) {
        Map<String, Object> entry = new HashMap<>();
        for (int i = 0; i < pairs.length; i += 2) {
            entry.put(pairs[i], pairs[i + 1]);
        }
        // The last-post fields are added after the pairs, so they overwrite any pair that uses the
        // same key.
        entry.put("lastPostUserId", "u");
        entry.put("lastPostName", "n");
        entry.put("lastPostTimestamp", "2026-03-01T10:00:00.000Z");
        return entry;
    }

    /**
     * Opens group chat from the main menu and returns the subject list that the click started.
     */
    private static Activity subjects() throws Exception {
        MainActivity main = mainScreen();
        shadowOf(main).clickMenuItem(R.id.groupChatMenuItem);
        return follow(main);
    }

    /**
     * A subject record with its post and thread counters at zero.
     */
    private static Map<String, Object> subject(String title) {
        Map<String, Object> subject = entry("subjectTitle", title, "subjectCategory", "Latin",
                "startedByUserId", "u", "startedByName", "n", "startedTimestamp", "2026-03-01T10:00:00.000Z");
        subject.put("numPosts", 0);
        subject.put("numThreads", 0);
        return subject;
    }

    /**
     * A named, non-anonymous thread, so the list shows "Ann" as its starter.
     */
    private static Map<String, Object> shoesThread() {
        Map<String, Object> thread = entry("threadTitle", "Shoes", "threadFirstPost", "Which shoes?",
                "startedByUserId", "u", "startedByUserName", "Ann", "startedTimestamp", "2026-03-01T10:00:00.000Z");
        thread.put("isAnonymous", false);
        thread.put("numReplies", 0);
        return thread;
    }

    /**
     * The subject is written before the list opens, so Salsa is row 0 and clicking it opens
     * Salsa's threads.
     */
    private static Activity threadsOfSalsa() throws Exception {
        put("subjectsFemale/salsa", subject("Salsa"));
        Activity subjects = subjects();
        row(subjects, 0).performClick();
        return follow(subjects);
    }

    @Test
    public void subjectsOfTheUsersSideListAndOpenTheirThreads() throws Exception {
        Activity threads = threadsOfSalsa();
        // A subject on the male side, written while this female user is signed in; the freshly
        // opened list must still hold one row.
        put("subjectsMale/other", entry("subjectTitle", "Other side"));
        Activity subjects = subjects();
        assertEquals(1, rows(subjects));
        assertEquals("Salsa", text(row(subjects, 0), R.id.subjectTitle));
        assertEquals("Latin", text(row(subjects, 0), R.id.subjectCategory));
        assertTrue(threads instanceof ThreadListActivity);
        // These extras tell the thread list which side's branch and which subject key to read.
        assertEquals("subjectsFemale", threads.getIntent().getStringExtra("subjectForUserType"));
        assertEquals("salsa", threads.getIntent().getStringExtra("subjectKey"));
    }

    @Test
    public void aNewThreadIsListedAndItsChatOpensForAnonymousPosts() throws Exception {
        Activity threads = threadsOfSalsa();
        click(threads, R.id.add);
        // The add button starts AddThreadActivity for a result; the test starts that screen itself
        // with the same intent.
        ShadowActivity.IntentForResult add = shadowOf(threads).getNextStartedActivityForResult();
        assertEquals(AddThreadActivity.class.getName(), add.intent.getComponent().getClassName());
        Activity addThread = start(AddThreadActivity.class, add.intent);
        type(addThread, R.id.title, "Shoes");
        type(addThread, R.id.firstPost, "Which shoes for salsa?");
        ((CheckBox) addThread.findViewById(R.id.anonymous)).setChecked(true);
        click(addThread, R.id.add);
        // Hands the add screen's result code and intent back to the thread list, as Android does
        // when the add screen finishes.
        shadowOf(threads).receiveResult(add.intent, shadowOf(addThread).getResultCode(), shadowOf(addThread).getResultIntent());
        // Lets pending work run, so the new thread has reached the list before its rows are
        // counted.
        idle();

        assertEquals(1, rows(threads));
        View thread = row(threads, 0);
        assertEquals("Shoes", text(thread, R.id.threadTitle));
        assertEquals("Which shoes for salsa?", text(thread, R.id.previewText));
        // The anonymous box puts "Anonymous" in place of the starter's name.
        assertEquals("Anonymous", text(thread, R.id.startedByUserName));
        // The thread was created moments ago, so its age rounds to zero minutes.
        assertEquals("0 minutes ago", text(thread, R.id.startedTimestamp));

        // No row is clicked here; the chat is the screen the thread list started once the result
        // arrived.
        Activity chat = follow(threads);
        assertTrue(chat.getIntent().getExtras().getBoolean("isAnonymous"));
        type(chat, R.id.message, "Suede soles");
        click(chat, R.id.send);
        // A post in an anonymous thread carries "Anonymous", not the user's name.
        assertEquals("Anonymous: Suede soles", ((ListView) chat.findViewById(R.id.posts)).getAdapter().getItem(0));
    }

    @Test
    public void threadChatShowsTheThreadAndPostsUnderTheUsersName() throws Exception {
        Activity threads = threadsOfSalsa();
        // The thread and its post are written while the list is already open, and idle lets them
        // arrive.
        put("subjectsFemale/salsa/threads/t1", shoesThread());
        put("subjectsFemale/salsa/threads/t1/posts/p1", entry("userName", "Ann", "message", "Hi"));
        idle();
        assertEquals("Ann", text(row(threads, 0), R.id.startedByUserName));
        row(threads, 0).performClick();
        Activity chat = follow(threads);
        assertTrue(chat instanceof ThreadChatActivity);
        assertEquals("Shoes", text(chat, R.id.threadTitle));
        assertEquals("Which shoes?", text(chat, R.id.previewText));

        type(chat, R.id.message, "Suede soles");
        click(chat, R.id.send);
        ListView posts = (ListView) chat.findViewById(R.id.posts);
        assertEquals("Ann: Hi", posts.getAdapter().getItem(0));
        // The user's own post follows the stored one and is labelled with both parts of her name.
        assertEquals("Cora Reyes: Suede soles", posts.getAdapter().getItem(1));
    }

    @Test
    public void turnedSubjectAndThreadListsAloneFollowNewEntries() throws Exception {
        // rotated returns two instances of each list; after the new writes only the second
        // instance of each changes its count.
        Activity[] threads = rotated(ThreadListActivity.class, threadsOfSalsa().getIntent());
        Activity[] subjects = rotated(SubjectListActivity.class, new Intent());
        put("subjectsFemale/tango", subject("Tango"));
        put("subjectsFemale/salsa/threads/t1", shoesThread());
        idle();
        // Threads: the first instance stays at 0 rows while the second shows Shoes. Subjects: the
        // first stays at Salsa alone (1) while the second also shows Tango (2).
        assertEquals(0, rows(threads[0]));
        assertEquals(1, rows(threads[1]));
        assertEquals(1, rows(subjects[0]));
        assertEquals(2, rows(subjects[1]));
    }

    @Test
    public void addSubjectWritesASubjectTheListShows() throws Exception {
        // The list is opened first and starts empty, since no Salsa is written here; it gains the
        // new subject while it is open.
        Activity subjects = subjects();
        Activity add = start(AddSubjectActivity.class, new Intent());
        type(add, R.id.title, "Tango");
        type(add, R.id.category, "Ballroom");
        click(add, R.id.add);
        assertEquals(1, rows(subjects));
        assertEquals("Tango", text(row(subjects, 0), R.id.subjectTitle));
        assertEquals("Ballroom", text(row(subjects, 0), R.id.subjectCategory));
    }
}
