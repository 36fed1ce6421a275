// Stand-in for the Firebase Authentication Android client (com.google.firebase.auth), which no registry
// here serves; see FirebaseAuth.java and the README. It is a sign-in service and is not rebuilt.
package com.google.firebase.auth;

/** Any other OAuth provider: its ID token names the account */
public class OAuthProvider {

    public static CredentialBuilder newCredentialBuilder(String providerId) {
        return new CredentialBuilder(providerId);
    }

    public static class CredentialBuilder {
        private final String providerId;
        private String idToken;
        private String accessToken;

        CredentialBuilder(String providerId) {
            this.providerId = providerId;
        }

        public CredentialBuilder setAccessToken(String accessToken) { this.accessToken = accessToken; return this; }

        public CredentialBuilder setIdToken(String idToken) { this.idToken = idToken; return this; }

        /**
         * The raw nonce is dropped here, while the library sends it on so the ID token can be
         * checked.
         */
        public CredentialBuilder setIdTokenWithRawNonce(String idToken, String rawNonce) { this.idToken = idToken; return this; }

        public AuthCredential build() { return new AuthCredential(providerId, providerId, idToken, accessToken); }
    }
}
