// Stand-in for the Firebase Authentication Android client (com.google.firebase.auth), which no registry
// here serves; see FirebaseAuth.java and the README. It is a sign-in service and is not rebuilt.
package com.google.firebase.auth;

public class FirebaseAuthWeakPasswordException extends FirebaseAuthInvalidCredentialsException {
    private final String reason;

    public FirebaseAuthWeakPasswordException(String message, String reason) {
        super(message);
        this.reason = reason;
    }

    public String getReason() { return reason; }
}
