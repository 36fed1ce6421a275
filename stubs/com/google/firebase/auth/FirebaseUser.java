// Stand-in for the Firebase Authentication Android client (com.google.firebase.auth), which no registry
// here serves; see FirebaseAuth.java and the README. It is a sign-in service and is not rebuilt.
package com.google.firebase.auth;

import android.net.Uri;

import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * An account of the in-memory FirebaseAuth: its identities (email and password, phone number,
 * provider tokens) and profile. Deleting, and changing the email or password, need a sign-in within
 * the last five minutes.
 */
public class FirebaseUser {

    /**
     * Keeps one account in memory for the FirebaseAuth that created it: each public method runs
     * its body through FirebaseAuth.run and reads or changes the user list and linked identities
     * held by that FirebaseAuth, whereas the real client sends these calls to the Firebase
     * servers. The recent-sign-in rule here is only a local clock check against
     * RECENT_LOGIN_MILLIS, measured from the last signedIn call.
     */
    private static final long RECENT_LOGIN_MILLIS = 5 * 60 * 1000;
    private static final long TOKEN_LIFETIME_SECONDS = 3600;

    private final FirebaseAuth auth;
    private final String uid;
    private final List<Identity> providerData = new ArrayList<>();
    private final long creationTimestamp = System.currentTimeMillis();
    private long lastSignInTimestamp;
    private String signInProvider;
    private String token;
    private long tokenIssuedAt;
    String email;
    String password;
    String phoneNumber;
    private String displayName;
    private Uri photoUrl;
    boolean anonymous;
    boolean emailVerified;

    FirebaseUser(FirebaseAuth auth, String uid) {
        this.auth = auth;
        this.uid = uid;
    }

    public String getUid() { return uid; }

    public String getProviderId() { return "firebase"; }

    public String getEmail() { return email; }

    public String getDisplayName() { return displayName; }

    public Uri getPhotoUrl() { return photoUrl; }

    public String getPhoneNumber() { return phoneNumber; }

    public boolean isAnonymous() { return anonymous; }

    public boolean isEmailVerified() { return emailVerified; }

    public List<? extends UserInfo> getProviderData() { return providerData; }

    public FirebaseUserMetadata getMetadata() { return new FirebaseUserMetadata(creationTimestamp, lastSignInTimestamp); }

    /**
     * In this stub, reload only checks that the account still exists, so no field changes; the
     * real reload fetches the user's profile from the server.
     */
    public Task<Void> reload() {
        return FirebaseAuth.run(() -> { checkExists(); return null; });
    }

    public Task<Void> updateProfile(UserProfileChangeRequest request) {
        return FirebaseAuth.run(() -> {
            checkExists();
            if (request.getDisplayName() != null) displayName = request.getDisplayName();
            if (request.getPhotoUri() != null) photoUrl = request.getPhotoUri();
            return null;
        });
    }

    public Task<Void> updateEmail(String newEmail) {
        return FirebaseAuth.run(() -> {
            checkRecentLogin();
            FirebaseAuth.checkEmail(newEmail);
            FirebaseUser other = auth.findLinked(EmailAuthProvider.PROVIDER_ID, newEmail);
            if (other != null && other != this) {
                throw new FirebaseAuthUserCollisionException("The email address is already in use by another account.", newEmail, null);
            }
            if (removeIdentity(EmailAuthProvider.PROVIDER_ID)) providerData.add(new Identity(EmailAuthProvider.PROVIDER_ID, newEmail));
            email = newEmail;
            emailVerified = false;
            return null;
        });
    }

    public Task<Void> updatePassword(String newPassword) {
        return FirebaseAuth.run(() -> {
            checkRecentLogin();
            FirebaseAuth.checkPassword(newPassword);
            password = newPassword;
            if (email != null) {
                removeIdentity(EmailAuthProvider.PROVIDER_ID);
                providerData.add(new Identity(EmailAuthProvider.PROVIDER_ID, email));
            }
            return null;
        });
    }

    public Task<Void> updatePhoneNumber(PhoneAuthCredential credential) {
        return FirebaseAuth.run(() -> {
            checkExists();
            String phone = auth.identify(credential);
            FirebaseUser other = auth.findLinked(PhoneAuthProvider.PROVIDER_ID, phone);
            if (other != null && other != this) {
                throw new FirebaseAuthUserCollisionException("This phone number is already in use by another account.", null, auth.phoneCredential(phone));
            }
            addIdentity(credential, phone);
            return null;
        });
    }

    public Task<Void> sendEmailVerification(ActionCodeSettings settings) {
        return FirebaseAuth.run(() -> {
            checkExists();
            if (email == null) {
                throw new FirebaseAuthEmailException("The user has no email address to send to.");
            }
            auth.sendEmail(email, ActionCodeResult.VERIFY_EMAIL);
            return null;
        });
    }

    public Task<Void> delete() {
        return FirebaseAuth.run(() -> {
            checkRecentLogin();
            auth.deleted(this);
            return null;
        });
    }

    public Task<Void> reauthenticate(AuthCredential credential) {
        return FirebaseAuth.run(() -> {
            checkExists();
            String identity = auth.identify(credential);
            if (auth.findLinked(credential.getProvider(), identity) != this) {
                throw new FirebaseAuthInvalidUserException("The supplied credentials do not correspond to the previously signed in user.");
            }
            if (credential.getSignInMethod().equals(EmailAuthProvider.PROVIDER_ID)) {
                FirebaseAuth.checkPasswordOf(this, credential);
            }
            signedIn(credential.getProvider());
            return null;
        });
    }

    public Task<AuthResult> linkWithCredential(AuthCredential credential) {
        return FirebaseAuth.run(() -> {
            checkExists();
            String identity = auth.identify(credential);
            String provider = credential.getProvider();
            for (Identity linked : providerData) {
                if (linked.providerId.equals(provider)) throw new FirebaseException("User has already been linked to the given provider.");
            }
            if (auth.findLinked(provider, identity) != null) {
                throw new FirebaseAuthUserCollisionException("This credential is already associated with a different user account.",
                        provider.equals(EmailAuthProvider.PROVIDER_ID) ? identity : null,
                        provider.equals(PhoneAuthProvider.PROVIDER_ID) ? auth.phoneCredential(identity) : null);
            }
            if (credential.getSignInMethod().equals(EmailAuthProvider.PROVIDER_ID)) {
                FirebaseAuth.checkPassword(credential.secret);
            }
            addIdentity(credential, identity);
            return new AuthResult(new AdditionalUserInfo(provider, false));
        });
    }

    public Task<AuthResult> unlink(String provider) {
        return FirebaseAuth.run(() -> {
            checkExists();
            if (!removeIdentity(provider)) {
                throw new FirebaseException("User was not linked to an account with the given provider.");
            }
            if (provider.equals(EmailAuthProvider.PROVIDER_ID)) password = null;
            if (provider.equals(PhoneAuthProvider.PROVIDER_ID)) phoneNumber = null;
            return new AuthResult(null);
        });
    }

    /** A token lives an hour; forceRefresh issues a new one and tells the IdTokenListeners */
    public Task<GetTokenResult> getIdToken(boolean forceRefresh) {
        return FirebaseAuth.run(() -> {
            checkExists();
            long now = System.currentTimeMillis() / 1000;
            if (token == null || forceRefresh || now >= tokenIssuedAt + TOKEN_LIFETIME_SECONDS) {
                // The token is a random UUID string in this stub, unlike the real client, whose ID
                // token is a signed JWT that a backend can verify.
                token = UUID.randomUUID().toString();
                tokenIssuedAt = now;
                if (forceRefresh && auth.getCurrentUser() == this) auth.notifyListeners(false);
            }
            // The claims hold only the subject, the email fields, auth_time, iat, exp and the
            // sign-in provider, whereas a real ID token also carries claims such as iss and aud.
            Map<String, Object> claims = new HashMap<>();
            claims.put("sub", uid);
            claims.put("email_verified", emailVerified);
            if (email != null) claims.put("email", email);
            claims.put("auth_time", lastSignInTimestamp / 1000);
            claims.put("iat", tokenIssuedAt);
            claims.put("exp", tokenIssuedAt + TOKEN_LIFETIME_SECONDS);
            Map<String, Object> firebase = new HashMap<>();
            firebase.put("sign_in_provider", signInProvider);
            claims.put("firebase", firebase);
            return new GetTokenResult(token, claims);
        });
    }

    void signedIn(String provider) {
        lastSignInTimestamp = System.currentTimeMillis();
        signInProvider = provider;
        token = null;
    }

    void addIdentity(AuthCredential credential, String identity) {
        String provider = credential.getProvider();
        removeIdentity(provider);
        providerData.add(new Identity(provider, identity));
        anonymous = false;
        if (credential.getSignInMethod().equals(EmailAuthProvider.PROVIDER_ID)) password = credential.secret;
        if (credential.getSignInMethod().equals(EmailAuthProvider.EMAIL_LINK_SIGN_IN_METHOD)) emailVerified = true;
        if (provider.equals(EmailAuthProvider.PROVIDER_ID)) email = identity;
        if (provider.equals(PhoneAuthProvider.PROVIDER_ID)) phoneNumber = identity;
    }

    private boolean removeIdentity(String provider) {
        return providerData.removeIf(identity -> identity.providerId.equals(provider));
    }

    private void checkExists() throws FirebaseException {
        if (!auth.users.contains(this)) {
            throw new FirebaseAuthInvalidUserException("The user account has been deleted.");
        }
    }

    private void checkRecentLogin() throws FirebaseException {
        checkExists();
        if (System.currentTimeMillis() - lastSignInTimestamp > RECENT_LOGIN_MILLIS) {
            throw new FirebaseAuthRecentLoginRequiredException("This operation is sensitive and requires recent authentication.");
        }
    }

    /** One way the account signs in: the provider, and the email, phone number or token it knows */
    private static class Identity implements UserInfo {
        final String providerId;
        final String uid;

        Identity(String providerId, String uid) {
            this.providerId = providerId;
            this.uid = uid;
        }

        public String getUid() { return uid; }

        public String getProviderId() { return providerId; }

        public String getDisplayName() { return null; }

        public Uri getPhotoUrl() { return null; }

        public String getEmail() { return providerId.equals(EmailAuthProvider.PROVIDER_ID) ? uid : null; }

        public String getPhoneNumber() { return providerId.equals(PhoneAuthProvider.PROVIDER_ID) ? uid : null; }

        public boolean isEmailVerified() { return false; }
    }
}
