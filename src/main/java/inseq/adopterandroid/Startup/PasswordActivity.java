/*
 * Stands between registration and the main screen. Submit reads Settings/familyPassword once and,
 * on a match, hands the details from the launching intent to Singleton.createUser. Navigation
 * happens elsewhere: an auth state listener, registered only while the activity is started, opens
 * MainActivity as soon as FirebaseAuth reports a current user. The intent must carry the extras
 * name, email, password and sexText, because checkFamilyPassword reads all four.
 */
package inseq.adopterandroid.Startup;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;

import inseq.adopterandroid.MainActivity;
import inseq.adopterandroid.R;
import inseq.adopterandroid.Singleton;

/**
 * Asks a family for the access password kept in Settings/familyPassword. On a match the account
 * is created with the details RegistrationActivity passed (email, password, name, sexText), and
 * once it is signed in MainActivity opens.
 */
public class PasswordActivity extends AppCompatActivity {

    private EditText mFamilyPassword;
    /**
     * FirebaseAuth calls this listener once when it is registered and again on each sign-in or
     * sign-out. A user who is already signed in therefore skips this screen as soon as onStart
     * runs, and a user created by createUser reaches MainActivity through this path.
     */
    private final FirebaseAuth.AuthStateListener firebaseAuthStateListener = new FirebaseAuth.AuthStateListener() {
        @Override
        public void onAuthStateChanged(@NonNull FirebaseAuth firebaseAuth) {
            if (firebaseAuth.getCurrentUser() != null) {
                startActivity(new Intent(PasswordActivity.this, MainActivity.class));
                // Finishing keeps the password screen out of the back stack behind MainActivity.
                finish();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_password);

        mFamilyPassword = findViewById(R.id.password);
        Button submit = findViewById(R.id.submit);
        submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                checkFamilyPassword(mFamilyPassword.getText().toString());
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Paired with the removal in onStop, so the activity never starts MainActivity while it is
        // stopped and the auth instance holds no reference to it after that.
        Singleton.getFirebaseAuth().addAuthStateListener(firebaseAuthStateListener);
    }

    @Override
    protected void onStop() {
        super.onStop();
        Singleton.getFirebaseAuth().removeAuthStateListener(firebaseAuthStateListener);
    }

    /**
     * One read of the stored password per tap; later changes to that node do not call back.
     */
    private void checkFamilyPassword(final String entered) {
        Singleton.getBaseDatabaseReference().child("Settings").child("familyPassword")
                .addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        // exists() is checked first because getValue() returns null for a missing
                        // node. The comparison uses toString, so a stored number 1234 matches the
                        // typed text "1234".
                        if (dataSnapshot.exists() && dataSnapshot.getValue().toString().equals(entered)) {
                            // The extras come from the intent that started this activity, not from
                            // any field on this screen.
                            Bundle extras = getIntent().getExtras();
                            Singleton.getInstance().createUser(PasswordActivity.this,
                                    extras.getString("name"), extras.getString("email"),
                                    extras.getString("password"), extras.getString("sexText"), false);
                        } else {
                            // A missing Settings/familyPassword node also lands here, so no
                            // password can match until one is stored.
                            Singleton.showToast(PasswordActivity.this, "Wrong family password");
                        }
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {
                    }
                });
    }
}
