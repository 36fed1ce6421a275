// Stand-in for the Firebase Authentication Android client (com.google.firebase.auth), which no registry
// here serves; see FirebaseAuth.java and the README. It is a sign-in service and is not rebuilt.
package com.google.firebase.auth;

public class FirebaseUserMetadata {
    private final long creationTimestamp;
    private final long lastSignInTimestamp;

    FirebaseUserMetadata(long creationTimestamp, long lastSignInTimestamp) {
        this.creationTimestamp = creationTimestamp;
        this.lastSignInTimestamp = lastSignInTimestamp;
    }

    public long getCreationTimestamp() { return creationTimestamp; }

    public long getLastSignInTimestamp() { return lastSignInTimestamp; }
}
