// Stand-in for the Firebase Authentication Android client (com.google.firebase.auth), which no registry
// here serves; see FirebaseAuth.java and the README. It is a sign-in service and is not rebuilt.
package com.google.firebase.auth;

import android.app.Activity;

import com.google.firebase.FirebaseException;

import java.util.concurrent.TimeUnit;

/**
 * Phone number verification: a code is "sent" by SMS (read it with FirebaseAuth.lastMessageTo), or,
 * for a number this device has verified before, retrieved at once. Callbacks run on the main thread.
 */
public class PhoneAuthProvider {
    public static final String PROVIDER_ID = "phone";

    public static PhoneAuthProvider getInstance() {
        return new PhoneAuthProvider();
    }

    public static PhoneAuthCredential getCredential(String verificationId, String smsCode) {
        return new PhoneAuthCredential(verificationId, smsCode);
    }

    /**
     * The activity argument is ignored in this stub, unlike Firebase, which scopes the callbacks
     * to it.
     */
    public void verifyPhoneNumber(String phoneNumber, long timeout, TimeUnit unit, Activity activity,
                                  OnVerificationStateChangedCallbacks callbacks, ForceResendingToken forceResendingToken) {
        FirebaseAuth.getInstance().verifyPhoneNumber(phoneNumber, unit.toMillis(timeout), callbacks, forceResendingToken);
    }

    public abstract static class OnVerificationStateChangedCallbacks {
        public abstract void onVerificationCompleted(PhoneAuthCredential credential);

        public abstract void onVerificationFailed(FirebaseException e);

        public void onCodeSent(String verificationId, ForceResendingToken token) { }

        public void onCodeAutoRetrievalTimeOut(String verificationId) { }
    }

    /** Resends a new code under the same verification id */
    public static class ForceResendingToken {
        final String verificationId;

        ForceResendingToken(String verificationId) {
            this.verificationId = verificationId;
        }
    }
}
