/*
 * Tests for the information screen that several main menu items open: instructions, the user
 * agreement followed by the privacy policy, a free-text message, and the donation screen. Before
 * each test a user is signed in and the main screen started. fromMenu clicks an item on that
 * screen and returns the screen it opened. The shown texts are compared with the strings held by
 * Singleton.
 */
package inseq.adopterandroid;

import android.app.Activity;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class InformationTest extends AppTestBase {

    /**
     * Set anew before each test and used by fromMenu and the message test.
     */
    private MainActivity main;

    @Before
    public void onTheDeck() {
        signedInUser("cora@mail.example", "Cora", "Female");
        main = mainScreen();
    }

    private Activity fromMenu(int item) throws Exception {
        shadowOf(main).clickMenuItem(item);
        return follow(main);
    }

    @Test
    public void bothInstructionItemsShowTheUserInstructions() throws Exception {
        // Both items open the same screen with the same instructions, each checked from the one
        // main screen.
        for (int item : new int[] {R.id.familyMenuItem, R.id.womanMenuItem}) {
            Activity information = fromMenu(item);
            assertEquals(Singleton.getInstance().instructionsForUser, text(information, R.id.information));
            assertEquals("Ok", text(information, R.id.infoOk));
        }
    }

    @Test
    public void agreeingToTheUserAgreementLeadsToThePrivacyPolicyAndEndsThere() throws Exception {
        Activity agreement = fromMenu(R.id.userAgreementMenuItem);
        assertEquals(Singleton.getInstance().userAgreementGeneral, text(agreement, R.id.information));
        assertEquals("I agree", text(agreement, R.id.infoOk));
        click(agreement, R.id.infoOk);
        assertTrue(agreement.isFinishing());
        Activity policy = follow(agreement);
        assertEquals(Singleton.getInstance().privacyPolicyGeneral, text(policy, R.id.information));
        click(policy, R.id.infoOk);
        assertTrue(policy.isFinishing());
        // The policy's button only finishes; no further screen is started.
        assertNull(nextStartedName(policy));

        // The policy can also be reached directly from the menu.
        policy = fromMenu(R.id.privacyPolicyMenuItem);
        assertEquals(Singleton.getInstance().privacyPolicyGeneral, text(policy, R.id.information));
    }

    @Test
    public void aMessageShowsWithOk() throws Exception {
        // Asks main for a message screen directly, with no menu item involved.
        main.startMessageActivity("Hello there");
        Activity message = follow(main);
        assertEquals("Hello there", text(message, R.id.information));
        assertEquals("Ok", text(message, R.id.infoOk));
    }

    @Test
    public void donateOpensTheDonationPage() throws Exception {
        Activity donate = fromMenu(R.id.donationMenuItem);
        click(donate, R.id.donate);
        // The donate button starts an ACTION_VIEW intent whose data is the donation_url string
        // resource.
        Intent page = shadowOf(donate).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        assertEquals(donate.getString(R.string.donation_url), page.getDataString());
    }
}
