// Stand-in for the Firebase Authentication Android client (com.google.firebase.auth), which no registry
// here serves; see FirebaseAuth.java and the README. It is a sign-in service and is not rebuilt.
package com.google.firebase.auth;

/** What an emailed action code is for, and the address it was sent to */
public class ActionCodeResult {
    public static final int PASSWORD_RESET = 0;
    public static final int VERIFY_EMAIL = 1;
    public static final int SIGN_IN = 4;

    public static final int EMAIL = 0;
    public static final int FROM_EMAIL = 1;

    private final int operation;
    private final String email;

    ActionCodeResult(int operation, String email) {
        this.operation = operation;
        this.email = email;
    }

    public int getOperation() { return operation; }

    /** EMAIL is the address the code was sent to; no code here changes an address, so FROM_EMAIL is null */
    public String getData(int key) { return key == EMAIL ? email : null; }
}
