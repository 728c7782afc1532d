/* Stand-in for com.google.firebase.auth.FacebookAuthProvider (see FirebaseAuth). */
package com.google.firebase.auth;

/**
 * Wraps the access token unchanged in an AuthCredential.
 */
public class FacebookAuthProvider {

    public static AuthCredential getCredential(String accessToken) {
        return new AuthCredential(accessToken);
    }
}
