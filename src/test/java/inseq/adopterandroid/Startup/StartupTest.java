/*
 * Tests for getting into the app: the entry screen, email registration and the checks that refuse
 * it, email login, Facebook sign-in for new and returning users and for an expired token,
 * forwarding an already signed-in user, signing out, and the family password screen. Start.launch
 * brings up the launcher activity as Android would. registration and fill open the registration
 * screen and submit it. facebookLogin builds Facebook's login result by hand and delivers it to
 * the entry screen. signOutOfBoth signs out of the app and then of Facebook, so a later Facebook
 * login starts from nothing.
 */
package inseq.adopterandroid.Startup;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Parcelable;
import android.view.View;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.facebook.AccessToken;
import com.facebook.FacebookSdk;
import com.google.firebase.auth.FirebaseAuth;

import inseq.adopterandroid.AppTestBase;
import inseq.adopterandroid.MainActivity;
import inseq.adopterandroid.R;
import inseq.adopterandroid.Singleton;
import inseq.adopterandroid.Start;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Date;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class StartupTest extends AppTestBase {

    @Test
    public void entryScreenShowsLogoLoginRegisterAndFacebook() throws Exception {
        // The launcher activity is the screen for choosing login or registration.
        Activity entry = Start.launch();
        assertTrue(entry instanceof ChooseLoginRegistrationActivity);
        assertNotNull(((ImageView) entry.findViewById(R.id.logo)).getDrawable());
        assertEquals("Login", text(entry, R.id.login));
        assertEquals("Register", text(entry, R.id.register));
        assertEquals(View.VISIBLE, entry.findViewById(R.id.facebook_login_button).getVisibility());
    }

    /**
     * Opens registration from the entry screen's register button.
     */
    private static Activity registration() throws Exception {
        Activity entry = Start.launch();
        click(entry, R.id.register);
        return follow(entry);
    }

    /**
     * side is the index of the radio button to check; a negative side leaves none checked.
     */
    private static void fill(Activity registration, String password, String confirmation, int side) {
        type(registration, R.id.name, "Ana");
        type(registration, R.id.email, "ana@mail.example");
        type(registration, R.id.password, password);
        type(registration, R.id.passwordConfirm, confirmation);
        RadioGroup sides = (RadioGroup) registration.findViewById(R.id.radioGroup);
        // Cleared first so a choice from an earlier call cannot carry over.
        sides.clearCheck();
        if (side >= 0) sides.check(sides.getChildAt(side).getId());
        click(registration, R.id.register);
    }

    @Test
    public void registerWithEmailWritesTheRecordAndOpensMain() throws Exception {
        Activity registration = registration();
        RadioGroup sides = (RadioGroup) registration.findViewById(R.id.radioGroup);
        // Child 0 is the male coach choice and child 1 the female one, so side 1 below gives a
        // Female user of type mom.
        assertEquals(Singleton.getInstance().maleStringDanceCoach, ((RadioButton) sides.getChildAt(0)).getText());
        assertEquals(Singleton.getInstance().femaleStringDanceCoach, ((RadioButton) sides.getChildAt(1)).getText());

        fill(registration, "secret1", "secret1", 1);

        // After registration Singleton.getUid is the new account's uid, so its record can be read.
        Map<String, Object> record = (Map<String, Object>) read("users/" + Singleton.getUid());
        assertEquals("mom", record.get("userType"));
        assertEquals("Female", record.get("sex"));
        assertEquals("Ana", record.get("displayedName1"));
        assertEquals("ana@mail.example", record.get("email"));
        assertEquals(MainActivity.class.getName(), nextStartedName(registration));
    }

    @Test
    public void registrationRefusesBadInputAndCreatesNothing() throws Exception {
        Activity registration = registration();
        // Each refused attempt shows its own toast: mismatched passwords, then "short" (5
        // characters, where "secret1" has 7), then no side chosen.
        fill(registration, "secret1", "secret2", 0);
        assertEquals("Passwords don't match", toast());
        fill(registration, "short", "short", 0);
        assertEquals("Password is too short", toast());
        fill(registration, "secret1", "secret1", -1);
        assertEquals("Choose a user type", toast());
        RadioGroup sides = (RadioGroup) registration.findViewById(R.id.radioGroup);
        sides.check(sides.getChildAt(0).getId());
        // An empty email passes the screen's own checks and is refused by Firebase with its
        // message.
        type(registration, R.id.email, "");
        click(registration, R.id.register);
        assertEquals("Sign up error: The email address is badly formatted.", toast());
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        // No account and no users node are left behind.
        assertNull(read("users"));
    }

    @Test
    public void registeringATakenEmailShowsTheReason() throws Exception {
        // Creates Ana's account and signs out, so her email is taken when she registers again.
        signedInUser("ana@mail.example", "Ana", "Male");
        FirebaseAuth.getInstance().signOut();
        Activity registration = registration();
        fill(registration, "secret1", "secret1", 0);
        assertTrue(toast().startsWith("Sign up error"));
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
    }

    @Test
    public void loginWithEmailReachesMainAndRefusesWrongOrEmptyInput() throws Exception {
        // The login below expects "secret1" to be the password of the account made here.
        signedInUser("ana@mail.example", "Ana", "Male");
        FirebaseAuth.getInstance().signOut();
        Activity entry = Start.launch();
        click(entry, R.id.login);
        Activity login = follow(entry);

        // Both fields are still empty.
        click(login, R.id.login);
        assertEquals("Enter your email and password", toast());
        type(login, R.id.email, "ana@mail.example");
        type(login, R.id.password, "wrong12");
        click(login, R.id.login);
        assertTrue(toast().startsWith("Sign in error"));
        // A failed sign-in starts no screen.
        assertNull(nextStartedName(login));

        type(login, R.id.password, "secret1");
        click(login, R.id.login);
        assertEquals(MainActivity.class.getName(), nextStartedName(login));
    }

    /** Facebook's answer, delivered as Android delivers it: a result for the login request. */
    private static void facebookLogin(Activity entry, String tokenString, String facebookUser, long expiresInMillis) throws Exception {
        // The button starts Facebook's login activity for a result.
        entry.findViewById(R.id.facebook_login_button).performClick();
        ShadowActivity.IntentForResult login = shadowOf(entry).getNextStartedActivityForResult();
        // Also drops that start from the plain list of started activities, so later calls see only
        // what the result causes.
        shadowOf(entry).getNextStartedActivity();
        // The login request travels in the intent and is needed to build a matching result.
        Parcelable request = login.intent.getBundleExtra("com.facebook.LoginFragment:Request").getParcelable("request");
        // The expiry is now plus expiresInMillis, so -1000 gives a token that has already expired.
        AccessToken token = new AccessToken(tokenString, FacebookSdk.getApplicationId(), facebookUser,
                Arrays.asList("email", "public_profile"), null, null,
                new Date(System.currentTimeMillis() + expiresInMillis), new Date(), null);
        // createTokenResult is not public, so it is reached by reflection and made accessible.
        Method result = Class.forName("com.facebook.login.LoginClient$Result")
                .getDeclaredMethod("createTokenResult", request.getClass(), AccessToken.class);
        result.setAccessible(true);
        Intent data = new Intent().putExtra("com.facebook.LoginFragment:Result",
                (Parcelable) result.invoke(null, request, token));
        // Delivers the result as RESULT_OK, as if Facebook had returned it.
        shadowOf(entry).receiveResult(login.intent, Activity.RESULT_OK, data);
        idle();
    }

    /** Signs out from the main menu, then logs out of Facebook on the entry screen's button. */
    private static Activity signOutOfBoth(MainActivity main) throws Exception {
        shadowOf(main).clickMenuItem(R.id.signoutMenuItem);
        Activity entry = follow(main);
        entry.findViewById(R.id.facebook_login_button).performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        return entry;
    }

    @Test
    public void facebookSignInRegistersANewUserAndKnowsHimWhenHeReturns() throws Exception {
        Activity entry = Start.launch();
        // An unknown Facebook user is sent to registration with the Facebook flag and no email
        // field.
        facebookLogin(entry, "token-1", "facebook-user-a", 3600000);
        Activity registration = follow(entry);
        assertTrue(registration.getIntent().getBooleanExtra("registeringWithFacebook", false));
        assertEquals(View.INVISIBLE, registration.findViewById(R.id.email).getVisibility());

        type(registration, R.id.name, "Fay");
        RadioGroup sides = (RadioGroup) registration.findViewById(R.id.radioGroup);
        sides.check(sides.getChildAt(0).getId());
        // Only name and side are filled; no email or password is typed.
        click(registration, R.id.register);

        Map<String, Object> record = (Map<String, Object>) read("users/" + Singleton.getUid());
        assertEquals("family", record.get("userType"));
        assertEquals(true, record.get("registeredWithFacebook"));
        String uid = Singleton.getUid();

        entry = signOutOfBoth((MainActivity) follow(registration));
        // The same Facebook user with a new token goes straight to main under the same uid, and
        // only one user record exists.
        facebookLogin(entry, "token-2", "facebook-user-a", 3600000);
        assertEquals(MainActivity.class.getName(), nextStartedName(entry));
        assertEquals(uid, Singleton.getUid());
        assertEquals(1, ((Map<String, Object>) read("users")).size());

        // A newly started main screen, signed out again before a different Facebook user logs in.
        entry = signOutOfBoth(start(MainActivity.class, new Intent()));
        facebookLogin(entry, "token-3", "facebook-user-b", 3600000);
        // The unknown second Facebook user is sent to registration.
        assertEquals(RegistrationActivity.class.getName(), nextStartedName(entry));
    }

    @Test
    public void refusedFacebookCredentialShowsFailure() throws Exception {
        Activity entry = Start.launch();
        // A token expired a second ago is refused, leaving no user and no next screen.
        facebookLogin(entry, "facebook-token", "facebook-user", -1000);
        assertEquals("Facebook Authentication failed.", toast());
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        assertNull(nextStartedName(entry));
    }

    @Test
    public void entryScreenForwardsASignedInUser() throws Exception {
        signedInUser("ana@mail.example", "Ana", "Male");
        Activity entry = Start.launch();
        assertEquals(MainActivity.class.getName(), nextStartedName(entry));

        // With the user's record set to null, the still signed-in user is sent to registration
        // with the Facebook flag.
        put("users/" + Singleton.getUid(), null);
        entry = Start.launch();
        Intent next = shadowOf(entry).getNextStartedActivity();
        assertEquals(RegistrationActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra("registeringWithFacebook", false));
    }

    @Test
    public void signOutFromTheMainMenuReturnsToTheEntryScreen() throws Exception {
        signedInUser("ana@mail.example", "Ana", "Male");
        MainActivity main = start(MainActivity.class, new Intent());
        shadowOf(main).clickMenuItem(R.id.signoutMenuItem);
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        assertEquals(ChooseLoginRegistrationActivity.class.getName(), nextStartedName(main));
        // Signing out finishes main as well as starting the entry screen.
        assertTrue(main.isFinishing());
    }

    @Test
    public void familyPasswordScreenCreatesTheAccountOnlyForTheRightPassword() throws Exception {
        // The family password the screen compares against.
        put("Settings/familyPassword", "open sesame");
        // The registration details the password screen uses to create the account.
        Intent intent = new Intent().putExtra("email", "fam@mail.example").putExtra("password", "secret1")
                .putExtra("name", "Fam").putExtra("sexText", "Male");
        Activity password = start(PasswordActivity.class, intent);
        type(password, R.id.password, "guess");
        click(password, R.id.submit);
        // A wrong family password creates no account.
        assertEquals("Wrong family password", toast());
        assertNull(FirebaseAuth.getInstance().getCurrentUser());

        type(password, R.id.password, "open sesame");
        click(password, R.id.submit);
        // The right password creates the account with userType family and opens main.
        assertEquals("family", read("users/" + Singleton.getUid() + "/userType"));
        assertEquals(MainActivity.class.getName(), nextStartedName(password));
    }
}
