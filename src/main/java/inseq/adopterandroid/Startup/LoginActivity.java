/*
 * Turns the typed email and password into a sign-in call on the shared FirebaseAuth from
 * Singleton, after a local check that neither is empty. The result arrives later in a completion
 * listener: success replaces this screen with MainActivity, failure keeps it open and shows a
 * toast with the error text.
 */
package inseq.adopterandroid.Startup;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthResult;

import inseq.adopterandroid.MainActivity;
import inseq.adopterandroid.R;
import inseq.adopterandroid.Singleton;

/**
 * Signs in with email and password and then opens MainActivity.
 */
public class LoginActivity extends AppCompatActivity {

    /**
     * Read only inside the click handler, so whatever is typed by the time of the tap is what gets
     * sent.
     */
    private EditText mEmail, mPassword;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        mEmail = findViewById(R.id.email);
        mPassword = findViewById(R.id.password);
        Button login = findViewById(R.id.login);

        login.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String email = mEmail.getText().toString();
                String password = mPassword.getText().toString();
                // Stops before any network call. A value of spaces only is not empty here and
                // still goes to sign-in.
                if (email.isEmpty() || password.isEmpty()) {
                    Singleton.showToast(LoginActivity.this, "Enter your email and password");
                    return;
                }
                // The listener is tied to this activity, so the Tasks API drops it when the
                // activity stops and no result is delivered to a stopped screen.
                Singleton.getFirebaseAuth().signInWithEmailAndPassword(email, password)
                        .addOnCompleteListener(LoginActivity.this, new OnCompleteListener<AuthResult>() {
                            @Override
                            public void onComplete(@NonNull Task<AuthResult> task) {
                                if (task.isSuccessful()) {
                                    startActivity(new Intent(LoginActivity.this, MainActivity.class));
                                    // Finishing removes the login screen from the back stack, so
                                    // Back from MainActivity does not return here.
                                    finish();
                                } else {
                                    // The toast shows the exception's own message, for example for
                                    // a wrong password or an unknown email.
                                    Singleton.showToast(LoginActivity.this, "Sign in error: " + task.getException().getMessage());
                                }
                            }
                        });
            }
        });
    }
}
