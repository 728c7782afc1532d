/*
 * Serves as the entry screen that sends the user to email login or registration, or signs them in
 * through Facebook and Firebase. onCreate wires the two buttons and sets up the Facebook button
 * for app types other than HUMAN and SUPPORT. On first launch it opens a type-specific welcome
 * screen. A Facebook login result comes back through onActivityResult to the callback manager,
 * whose success callback exchanges the token for a Firebase credential. Both that sign-in and
 * every onStart end in updateUI, which reads the signed-in user's database record once and then
 * opens MainActivity or the Facebook-mode registration.
 */
package inseq.adopterandroid.Startup;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthCredential;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FacebookAuthProvider;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;

import inseq.adopterandroid.Constants;
import inseq.adopterandroid.InformationActivity;
import inseq.adopterandroid.MainActivity;
import inseq.adopterandroid.R;
import inseq.adopterandroid.Singleton;

public class ChooseLoginRegistrationActivity extends AppCompatActivity {

    private Button mLogin, mRegister;
    private ImageView mLogoImageView;
    private FirebaseAuth mAuth;
    CallbackManager mCallbackManager;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        setContentView(R.layout.activity_choose_login_registration);



        mLogin = findViewById(R.id.login);
        mRegister = findViewById(R.id.register);
        mLogoImageView = findViewById(R.id.logo);


        mLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(ChooseLoginRegistrationActivity.this, LoginActivity.class);
                startActivity(intent);
            }
        });


        mRegister.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent;
                boolean usePasswordForHuman = false;
                if (Constants.type == Constants.Type.HUMAN && usePasswordForHuman) {
                    intent = new Intent(ChooseLoginRegistrationActivity.this, PasswordActivity.class);
                } else {
                    intent = new Intent(ChooseLoginRegistrationActivity.this, RegistrationActivity.class);
                }

                startActivity(intent);
            }
        });
        // Must run after setContentView, because it looks up the Facebook button in the inflated
        // layout.
        initFacebookLoginButton();

        mLogoImageView.setImageResource(R.drawable.icon);

        // Assigned here so that onStart, which runs after onCreate, can read the current user.
        mAuth = FirebaseAuth.getInstance();



        //Display Welcome message once each device.
        SharedPreferences settings = getSharedPreferences("MyPrefsFile", MODE_PRIVATE);
        // The flag is kept in app-private preferences and defaults to false, so a fresh install
        // shows the welcome screen once.
        boolean welcomeMessageShown = settings.getBoolean("welcomeMessage", false );

        if(!welcomeMessageShown) {
            // Only these four types get a welcome screen; for any other type the flag is never
            // written, and this check repeats on each create without effect.
            if (Constants.type == Constants.Type.PET ||
                    Constants.type == Constants.Type.HUMAN ||
                    Constants.type == Constants.Type.ROOM ||
                    Constants.type == Constants.Type.SUPPORT) {




                Intent intent = new Intent(this, InformationActivity.class);
                String strExtra = "showWelcomeGeneral";

                if(Constants.type == Constants.Type.PET){
                    strExtra = "showWelcomePet";  }
                else if(Constants.type == Constants.Type.ROOM){
                    strExtra = "showWelcomeRoom"; }
                else if(Constants.type == Constants.Type.HUMAN){
                    strExtra = "showWelcomeAdopter"; }
                else if(Constants.type == Constants.Type.SUPPORT){
                    strExtra = "showWelcomeSupport"; }

                // InformationActivity receives a single boolean extra whose key selects which
                // welcome text applies; a PET build, for example, sends showWelcomePet = true.
                intent.putExtra(strExtra, true);
                startActivity(intent);

                // The flag is saved only after the welcome screen has been started; commit writes
                // synchronously, so the next launch sees it.
                SharedPreferences.Editor editor = settings.edit();
                editor.putBoolean("welcomeMessage", true);
                editor.commit(); }
        }
    }



    void initFacebookLoginButton() {
        // Created before the type check because onActivityResult forwards to it unconditionally,
        // so the manager must exist even when the button is hidden and no callback is registered.
        mCallbackManager = CallbackManager.Factory.create();
        LoginButton loginButton = findViewById(R.id.facebook_login_button);

        // HUMAN and SUPPORT builds get no Facebook option; GONE also removes the button's space
        // from the layout.
        if (Constants.type == Constants.Type.HUMAN || Constants.type == Constants.Type.SUPPORT) {
            loginButton.setVisibility(View.GONE);
            return;
        } else {
            loginButton.setReadPermissions("email", "public_profile");


            // Only success moves on; cancel and error are just logged and leave the user on this
            // screen.
            loginButton.registerCallback(mCallbackManager, new FacebookCallback<LoginResult>() {
                @Override
                public void onSuccess(LoginResult loginResult) {
                    Log.d("debug", "facebook:onSuccess:" + loginResult);
                    handleFacebookAccessToken(loginResult.getAccessToken());
                }

                @Override
                public void onCancel() {
                    Log.d("debug", "facebook:onCancel");
                }

                @Override
                public void onError(FacebookException error) {
                    Log.d("debug", "facebook:onError", error);
                }
            });
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The Facebook login button finishes through an activity result, and forwarding it to the
        // callback manager is what fires the onSuccess, onCancel or onError callbacks registered
        // above.
        super.onActivityResult(requestCode, resultCode, data);

        // Pass the activity result back to the Facebook SDK
        mCallbackManager.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Check if user is signed in (non-null) and update UI accordingly.
        FirebaseUser currentUser = mAuth.getCurrentUser();
        // Runs on every start, including a return from other screens, so a user who is already
        // signed in is routed onward without pressing anything.
        updateUI(currentUser);
    }

    private void updateUI(final FirebaseUser currentUser) {
        // A null user does nothing, which is why a failed Facebook sign-in leaves the user here.
        if (currentUser != null) {
            // Reads the user's database node once; no listener stays attached afterward.
            Singleton.getCurrentUserDb(currentUser.getUid()).addListenerForSingleValueEvent(
                    new ValueEventListener() {
                        @Override
                        public void onDataChange(DataSnapshot dataSnapshot) {
                            Intent intent;
                            // Any non-null value under the user's node counts as registered; a
                            // signed-in user with no record gets the Facebook registration form
                            // instead.
                            if (dataSnapshot.getValue() != null) {
                                // User is registered already
                                intent = new Intent(ChooseLoginRegistrationActivity.this, MainActivity.class);
                                startActivity(intent);
                            } else {
                                // This is a new user - first sign in with facebook
                                intent = new Intent(ChooseLoginRegistrationActivity.this, RegistrationActivity.class);
                                intent.putExtra("registeringWithFacebook", true);
                                startActivity(intent);
                            }
                        }

                        @Override
                        public void onCancelled(DatabaseError databaseError) {
                            // A cancelled read only shows the database message, and the user stays
                            // on this screen.
                            Toast.makeText(ChooseLoginRegistrationActivity.this, databaseError.getMessage(), Toast.LENGTH_SHORT).show();
                        }
                    }
            );
        }
    }

    private void handleFacebookAccessToken(AccessToken token) {
        Log.d("debug", "handleFacebookAccessToken:" + token);


        // Turns the Facebook access token string into a Firebase credential, so the user is signed
        // in to Firebase and not only to Facebook.
        AuthCredential credential = FacebookAuthProvider.getCredential(token.getToken());
        mAuth.signInWithCredential(credential)
                .addOnCompleteListener(this, new OnCompleteListener<AuthResult>() {
                    @Override
                    public void onComplete(@NonNull Task<AuthResult> task) {
                        if (task.isSuccessful()) {
                            // Sign in success, update UI with the signed-in user's information
                            Log.d("debug", "signInWithCredential:success");
                            // Reads the user back from mAuth, which now holds the newly signed-in
                            // account.
                            FirebaseUser user = mAuth.getCurrentUser();
                            updateUI(user);
                        } else {
                            // If sign in fails, display a message to the user.
                            Log.w("debug", "signInWithCredential:failure", task.getException());
                            Toast.makeText(
                                    ChooseLoginRegistrationActivity.this,
                                    "Facebook Authentication failed.",
                                    Toast.LENGTH_SHORT).show();
                            updateUI(null);
                        }
                    }
                });
    }

}
