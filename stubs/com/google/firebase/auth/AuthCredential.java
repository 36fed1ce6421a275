// Stand-in for the Firebase Authentication Android client (com.google.firebase.auth), which no registry
// here serves; see FirebaseAuth.java and the README. It is a sign-in service and is not rebuilt.
package com.google.firebase.auth;

/**
 * What a sign-in offers: the identity (an email, a phone verification id or a provider's token) and
 * its secret (a password, a sign-in link or an SMS code) where one is needed.
 */
public class AuthCredential {
    final String provider;
    final String signInMethod;
    final String identity;
    final String secret;

    AuthCredential(String provider, String signInMethod, String identity, String secret) {
        this.provider = provider;
        this.signInMethod = signInMethod;
        this.identity = identity;
        this.secret = secret;
    }

    public String getProvider() { return provider; }

    public String getSignInMethod() { return signInMethod; }
}
