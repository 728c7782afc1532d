/*
 * Stand-in for Firebase Authentication (com.google.firebase.auth), which is not served here.
 * Accounts live in memory in this process. Results arrive as play-services Tasks, and
 * AuthStateListeners are called on the main looper when added and on every sign-in and sign-out.
 */
package com.google.firebase.auth;

import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;

import com.facebook.AccessToken;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class FirebaseAuth {

    public interface AuthStateListener {
        void onAuthStateChanged(@NonNull FirebaseAuth firebaseAuth);
    }

    private static FirebaseAuth instance;

    private final Map<String, String> uidByEmail = new HashMap<>();
    private final Map<String, String> passwordByEmail = new HashMap<>();
    private final Map<String, String> uidByFacebookUser = new HashMap<>();
    private final List<AuthStateListener> listeners = new ArrayList<>();
    private FirebaseUser currentUser;

    public static synchronized FirebaseAuth getInstance() {
        if (instance == null) {
            instance = new FirebaseAuth();
        }
        return instance;
    }

    public FirebaseUser getCurrentUser() {
        return currentUser;
    }

    public Task<AuthResult> createUserWithEmailAndPassword(String email, String password) {
        // Only a missing @ counts as badly formatted here, which is looser than Firebase's own
        // email check.
        if (!email.contains("@")) {
            return signIn(null, "The email address is badly formatted.");
        }
        if (uidByEmail.containsKey(email)) {
            return signIn(null, "The email address is already in use by another account.");
        }
        if (password.length() < 6) {
            return signIn(null, "The password must be 6 characters long or more.");
        }
        uidByEmail.put(email, newUid());
        passwordByEmail.put(email, password);
        return signIn(uidByEmail.get(email), null);
    }

    public Task<AuthResult> signInWithEmailAndPassword(String email, String password) {
        if (!uidByEmail.containsKey(email)) {
            return signIn(null, "There is no user record corresponding to this identifier.");
        }
        if (!passwordByEmail.get(email).equals(password)) {
            return signIn(null, "The password is invalid.");
        }
        return signIn(uidByEmail.get(email), null);
    }

    /**
     * Firebase asks Facebook whether the token is live; here the Facebook SDK's current access
     * token answers for Facebook. Each Facebook user has one account, whatever token he comes with.
     */
    public Task<AuthResult> signInWithCredential(AuthCredential credential) {
        AccessToken facebookToken = AccessToken.getCurrentAccessToken();
        if (facebookToken == null || facebookToken.isExpired()
                || !facebookToken.getToken().equals(credential.token)) {
            return signIn(null, "The supplied auth credential is malformed or has expired.");
        }
        if (!uidByFacebookUser.containsKey(facebookToken.getUserId())) {
            uidByFacebookUser.put(facebookToken.getUserId(), newUid());
        }
        return signIn(uidByFacebookUser.get(facebookToken.getUserId()), null);
    }

    public void signOut() {
        currentUser = null;
        notifyListeners();
    }

    public void addAuthStateListener(AuthStateListener listener) {
        listeners.add(listener);
        notify(listener);
    }

    public void removeAuthStateListener(AuthStateListener listener) {
        listeners.remove(listener);
    }

    private static String newUid() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    /** Completes later on the main looper: signed in as uid, or refused with the message. */
    private Task<AuthResult> signIn(final String uid, final String refusal) {
        final TaskCompletionSource<AuthResult> source = new TaskCompletionSource<>();
        post(new Runnable() {
            @Override
            public void run() {
                if (uid == null) {
                    // Firebase fails with FirebaseAuthException subclasses that carry an error
                    // code, but here the task fails with a plain Exception that holds only the
                    // message.
                    source.setException(new Exception(refusal));
                    return;
                }
                final FirebaseUser user = new FirebaseUser(uid);
                currentUser = user;
                source.setResult(new AuthResult() {
                    @Override
                    public FirebaseUser getUser() {
                        return user;
                    }
                });
                notifyListeners();
            }
        });
        return source.getTask();
    }

    private void notifyListeners() {
        for (AuthStateListener listener : new ArrayList<>(listeners)) {
            notify(listener);
        }
    }

    private void notify(final AuthStateListener listener) {
        post(new Runnable() {
            @Override
            public void run() {
                listener.onAuthStateChanged(FirebaseAuth.this);
            }
        });
    }

    private static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
