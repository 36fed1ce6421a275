// Stand-in for the Firebase Authentication Android client (com.google.firebase.auth), which no registry
// here serves; see FirebaseAuth.java and the README. It is a sign-in service and is not rebuilt.
package com.google.firebase.auth;

public class TwitterAuthProvider {
    public static final String PROVIDER_ID = "twitter.com";

    public static AuthCredential getCredential(String token, String secret) {
        return new AuthCredential(PROVIDER_ID, PROVIDER_ID, token, secret);
    }
}
