// Stand-in for the Firebase Authentication Android client (com.google.firebase.auth), which no registry
// here serves; see FirebaseAuth.java and the README. It is a sign-in service and is not rebuilt.
package com.google.firebase.auth;

import com.google.firebase.FirebaseException;

/** The email, or the credential (a phone credential that signs in to the other account), already in use */
public class FirebaseAuthUserCollisionException extends FirebaseException {
    private final String email;
    private final AuthCredential updatedCredential;

    /**
     * Takes no error code, unlike the library's, which extends FirebaseAuthException.
     */
    public FirebaseAuthUserCollisionException(String message, String email, AuthCredential updatedCredential) {
        super(message);
        this.email = email;
        this.updatedCredential = updatedCredential;
    }

    public String getEmail() { return email; }

    public AuthCredential getUpdatedCredential() { return updatedCredential; }
}
