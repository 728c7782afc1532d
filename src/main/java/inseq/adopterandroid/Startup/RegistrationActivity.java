/*
 * Collects a name and a sex choice, plus email and password for email sign-up, then creates or
 * completes the user's account. The registeringWithFacebook extra selects one of two click
 * handlers. The Facebook mode hides the credential fields and writes profile data for the already
 * signed-in Firebase user. The email mode validates the input, then either hands off to
 * PasswordActivity or calls Singleton.createUser. The radio labels come from per-type strings in
 * Singleton, and the selected label is compared with femaleString to derive the sex value; an
 * auth-state listener, attached in onStart and removed in onStop, jumps to MainActivity once a
 * user is signed in outside Facebook mode.
 */
package inseq.adopterandroid.Startup;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;

import inseq.adopterandroid.Constants;
import inseq.adopterandroid.MainActivity;
import inseq.adopterandroid.R;
import inseq.adopterandroid.Singleton;

public class RegistrationActivity extends AppCompatActivity {

    private FirebaseAuth mAuth;
    private FirebaseAuth.AuthStateListener firebaseAuthStateListener;

    private EditText mEmail, mPassword, mPasswordConfirm, mName;

    private Button mRegister;
    private RadioGroup mRadioGroup;
    /**
     * Labels for the first and second radio buttons, replaced in setMaleFemaleStrings before use;
     * femaleString is also what a selection is compared against.
     */
    String maleString = "male string placeholder";
    String femaleString = "female string placeholder";
    /**
     * Read once from the launching intent; it defaults to false, so any caller that omits the
     * extra gets the email flow.
     */
    boolean registeringWithFacebook = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_registration);

        registeringWithFacebook = getIntent().getBooleanExtra("registeringWithFacebook", false);

        mAuth = Singleton.getFirebaseAuth();

        // The Facebook flow is excluded because its user is already signed in on arrival; without
        // this check the screen would close at once and the profile form would never be filled.
        firebaseAuthStateListener = new FirebaseAuth.AuthStateListener() {
            @Override
            public void onAuthStateChanged(@NonNull FirebaseAuth firebaseAuth) {
                FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
                if (user != null && !registeringWithFacebook) {
                    Intent intent = new Intent(RegistrationActivity.this, MainActivity.class);
                    startActivity(intent);
                    // Finishing removes the registration screen from the back stack once a
                    // signed-in user has moved on.
                    finish();
                    return;
                }
            }
        };


        mRegister = findViewById(R.id.register);
        mEmail = findViewById(R.id.email);
        mPassword = findViewById(R.id.password);
        mPasswordConfirm = findViewById(R.id.passwordConfirm);
        mName = findViewById(R.id.name);

        mRadioGroup = findViewById(R.id.radioGroup);

        // In that flavor the choice is hidden and never read, so both flows keep the default sex
        // value Male.
        if (Singleton.isGetAllUsersFlavor()) {
            mRadioGroup.setVisibility(View.GONE);
        } else {
            setRadioText();
        }

        if (registeringWithFacebook) {
            onCreateForRegisterWithFacebook();
        } else {
            onCreateForRegisterWithEmail();
        }


    }

    private void setRadioText() {



        // The strings must be set before the labels are applied, because the fields start with
        // default text.
        setMaleFemaleStrings();
        ((RadioButton) mRadioGroup.getChildAt(0)).setText(maleString);
        ((RadioButton) mRadioGroup.getChildAt(1)).setText(femaleString);

        // SUPPORT builds hide the choice but keep its space (INVISIBLE) and preselect the second
        // button, so validation passes and the stored value is Female.
        if (Constants.type == Constants.Type.SUPPORT) {
            mRadioGroup.setVisibility(View.INVISIBLE);
            int id = mRadioGroup.getChildAt(1).getId();
            mRadioGroup.check(id);
        }

    }

    /**
     * Picks the label pair for the current Constants.type from Singleton; any type not listed,
     * such as SUPPORT, falls through to the plain male and female labels.
     */
    void setMaleFemaleStrings() {
        if(Constants.type==Constants.Type.ROOM) {
            maleString = Singleton.getInstance().maleStringRoom;
            femaleString = Singleton.getInstance().femaleStringRoom; }

        else if(Constants.type==Constants.Type.PET) {
            maleString = Singleton.getInstance().maleStringPet;
            femaleString = Singleton.getInstance().femaleStringPet; }

        else if(Constants.type==Constants.Type.PETHOTEL) {
            maleString = Singleton.getInstance().maleStringPetHotel;
            femaleString = Singleton.getInstance().femaleStringPetHotel; }

        else if(Constants.type==Constants.Type.HUMAN) {
            maleString = Singleton.getInstance().maleStringAdopter;
            femaleString = Singleton.getInstance().femaleStringAdopter; }

        else if(Constants.type==Constants.Type.BABYSITTER) {
            maleString = Singleton.getInstance().maleStringBabysitter;
            femaleString = Singleton.getInstance().femaleStringBabysitter; }

        else if(Constants.type==Constants.Type.BRIDE) {
            maleString = Singleton.getInstance().maleStringBride;
            femaleString = Singleton.getInstance().femaleStringBride; }

        else if(Constants.type==Constants.Type.CARETAKER) {
            maleString = Singleton.getInstance().maleStringCaretaker;
            femaleString = Singleton.getInstance().femaleStringCaretaker; }

        else if(Constants.type==Constants.Type.CODETUTOR) {
            maleString = Singleton.getInstance().maleStringCodeTutor;
            femaleString = Singleton.getInstance().femaleStringCodeTutor; }

        else if(Constants.type==Constants.Type.TUTOR) {
            maleString = Singleton.getInstance().maleStringTutor;
            femaleString = Singleton.getInstance().femaleStringTutor; }

        else if(Constants.type==Constants.Type.WEDDINGPLANNER) {
            maleString = Singleton.getInstance().maleStringWeddingPlanner;
            femaleString = Singleton.getInstance().femaleStringWeddingPlanner; }

        else if(Constants.type==Constants.Type.TENNISCOACH) {
            maleString = Singleton.getInstance().maleStringTennisCoach;
            femaleString = Singleton.getInstance().femaleStringTennisCoach; }

        else if(Constants.type==Constants.Type.TENNISPARTNER) {
            maleString = Singleton.getInstance().maleStringTennisPartner;
            femaleString = Singleton.getInstance().femaleStringTennisPartner; }

        else if(Constants.type==Constants.Type.FOOTBALLCOACH) {
            maleString = Singleton.getInstance().maleStringFootballCoach;
            femaleString = Singleton.getInstance().femaleStringFootballCoach; }

        else if(Constants.type==Constants.Type.BASEBALLCOACH) {
            maleString = Singleton.getInstance().maleStringBaseballCoach;
            femaleString = Singleton.getInstance().femaleStringBaseballCoach; }

        else if(Constants.type==Constants.Type.DATINGCOACH) {
            maleString = Singleton.getInstance().maleStringDatingCoach;
            femaleString = Singleton.getInstance().femaleStringDatingCoach; }

        else if(Constants.type==Constants.Type.PIANOTEACHER) {
            maleString = Singleton.getInstance().maleStringPianoTeacher;
            femaleString = Singleton.getInstance().femaleStringPianoTeacher; }

        else if(Constants.type==Constants.Type.GUITARTEACHER) {
            maleString = Singleton.getInstance().maleStringGuitarTeacher;
            femaleString = Singleton.getInstance().femaleStringGuitarTeacher; }

        else if(Constants.type==Constants.Type.DANCECOACH) {
            maleString = Singleton.getInstance().maleStringDanceCoach;
            femaleString = Singleton.getInstance().femaleStringDanceCoach; }

        else if(Constants.type==Constants.Type.DANCEPARTNER) {
            maleString = Singleton.getInstance().maleStringDancePartner;
            femaleString = Singleton.getInstance().femaleStringDancePartner; }

        else {maleString = "male"; femaleString = "female"; }

    }

    public void onCreateForRegisterWithFacebook() {
        // The credential fields are hidden because the Firebase account already exists from the
        // Facebook sign-in; only name and sex are collected.
        mEmail.setVisibility(View.INVISIBLE);
        mPassword.setVisibility(View.INVISIBLE);
        mPasswordConfirm.setVisibility(View.INVISIBLE);

        mRegister.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final String name = mName.getText().toString();
                // Stays Male unless the selected label equals femaleString; in a ROOM build, for
                // example, choosing the second button gives Female.
                String sexText = "Male";

                if (!Singleton.isGetAllUsersFlavor()) {
                    int selectId = mRadioGroup.getCheckedRadioButtonId();
                    final RadioButton radioButton = findViewById(selectId);

                    // selectId is tested first. With no selection, findViewById(View.NO_ID)
                    // returns null, and the short-circuit avoids calling getText on it. This flow
                    // returns without showing a message.
                    if (selectId == View.NO_ID || radioButton.getText() == null) return;

                    String radioText = radioButton.getText().toString();
                    if(radioText.equals(femaleString)) sexText="Female";
                }


                // With no signed-in user the click does nothing, and the user stays on this form.
                FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();

                if (user != null) {
                    // Writes profile fields under the existing user's id, with a fixed email
                    // string and true as the last argument, instead of creating a new account.
                    Singleton.getInstance().updateUserInfo(user.getUid(), sexText, "useFacebookEmail@111.com", name, true);
                    Intent intent = new Intent(RegistrationActivity.this, MainActivity.class);
                    startActivity(intent);
                    // Finishing here means that going back from MainActivity does not return to
                    // this form.
                    finish();
                }
            }
        });
    }

    public void onCreateForRegisterWithEmail() {
        mRegister.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final String email = mEmail.getText().toString();
                final String password = mPassword.getText().toString();
                final String passwordConfirm = mPasswordConfirm.getText().toString();
                final String name = mName.getText().toString();
                // Checks run in order and stop at the first failure: "abc12" in both fields fails
                // as too short, while "abc123" and "abc124" fail as not matching; two empty fields
                // match and then fail the length check.
                if (!password.equals(passwordConfirm)) {
                    Singleton.showToast(getBaseContext(), "Passwords don't match");
                } else if (password.length() < 6) {
                    Singleton.showToast(getBaseContext(), "Password is too short");
                } else {
                    String sexText = "Male";
                    if (!Singleton.isGetAllUsersFlavor()) {
                        int selectId = mRadioGroup.getCheckedRadioButtonId();
                        final RadioButton radioButton = findViewById(selectId);

                        // Unlike the Facebook flow, a missing selection here shows a message
                        // before returning.
                        if (selectId == View.NO_ID || radioButton.getText() == null) {
                            Singleton.showToast(getBaseContext(), "Choose a user type");
                            return;
                        }

                        String radioText = radioButton.getText().toString();
                        // compareTo returning 0 means the strings have the same characters, which
                        // is the same test as equals in the Facebook flow.
                        if(radioText.compareTo(femaleString)==0) sexText="Female";
                    }

                    // HUMAN users whose sex resolves to Male continue to PasswordActivity with all
                    // entered values as extras, and no account is created here; every other case
                    // creates the account directly, with false as the last argument.
                    if (Constants.type == Constants.Type.HUMAN && sexText.equals("Male")) {
                        Intent intent = new Intent(RegistrationActivity.this, PasswordActivity.class);
                        intent.putExtra("email", email);
                        intent.putExtra("password", password);
                        intent.putExtra("name", name);
                        intent.putExtra("sexText", sexText);

                        startActivity(intent);
                    } else {
                        Singleton.getInstance().createUser(RegistrationActivity.this, name, email, password, sexText,
                                false);
                    }
                }
            }
        });

    }

    @Override
    protected void onStart() {
        super.onStart();
        // Adding the listener fires it once with the current state, so an email user who is
        // already signed in is forwarded as soon as the screen starts.
        mAuth.addAuthStateListener(firebaseAuthStateListener);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Removed in onStop to pair with onStart, so a stopped screen does not react to sign-in
        // changes.
        mAuth.removeAuthStateListener(firebaseAuthStateListener);
    }

}
