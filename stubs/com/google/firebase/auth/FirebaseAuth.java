// Stand-in for the Firebase Authentication Android client (com.google.firebase.auth), which no registry
// here serves; see FirebaseAuth.java and the README. It is a sign-in service and is not rebuilt.
//
// A plain in-memory stand-in: the accounts live in this process, nothing goes over the network, and
// every call answers through a Task (the real play-services-tasks) that succeeds or fails from the
// state it holds and the input it is given. The codes and links it "sends" are kept in memory and
// read with lastMessageTo(address). Tokens are random strings, not signed JWTs.
package com.google.firebase.auth;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.util.Patterns;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseException;

import org.json.JSONObject;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Keeps every account, the signed-in user, pending action codes and phone verifications in this
 * one object, and the send and verify methods share those maps, so a code made by a send call only
 * works on this instance and only until it is spent. Listeners are always called through the main
 * looper, never inline.
 */
public class FirebaseAuth {

    public interface AuthStateListener {
        void onAuthStateChanged(FirebaseAuth auth);
    }

    public interface IdTokenListener {
        void onIdTokenChanged(FirebaseAuth auth);
    }

    private static FirebaseAuth instance;

    final List<FirebaseUser> users = new ArrayList<>();
    private final Map<String, ActionCodeResult> actionCodes = new HashMap<>();
    private final Map<String, String[]> verifications = new HashMap<>(); // id -> {phone, code}
    private final Set<String> verifiedPhones = new HashSet<>();
    private final Map<String, String> messages = new HashMap<>();
    private final List<AuthStateListener> authStateListeners = new CopyOnWriteArrayList<>();
    private final List<IdTokenListener> idTokenListeners = new CopyOnWriteArrayList<>();
    private final SecureRandom random = new SecureRandom();
    private FirebaseUser currentUser;
    private String languageCode;

    /**
     * Creates the instance on first use with no FirebaseApp behind it, whereas Firebase's
     * getInstance throws IllegalStateException when the default FirebaseApp was never initialized.
     */
    public static synchronized FirebaseAuth getInstance() {
        if (instance == null) {
            instance = new FirebaseAuth();
        }
        return instance;
    }

    /** Stand-in only: the last code or link "sent" to an email address or phone number, or null */
    public String lastMessageTo(String address) {
        return messages.get(address);
    }

    public FirebaseUser getCurrentUser() {
        return currentUser;
    }

    public void addAuthStateListener(AuthStateListener listener) {
        authStateListeners.add(listener);
        post(() -> listener.onAuthStateChanged(this));
    }

    public void removeAuthStateListener(AuthStateListener listener) {
        authStateListeners.remove(listener);
    }

    public void addIdTokenListener(IdTokenListener listener) {
        idTokenListeners.add(listener);
        post(() -> listener.onIdTokenChanged(this));
    }

    public void removeIdTokenListener(IdTokenListener listener) {
        idTokenListeners.remove(listener);
    }

    public void setLanguageCode(String code) {
        languageCode = code;
    }

    public String getLanguageCode() {
        return languageCode;
    }

    public void useAppLanguage() {
        languageCode = Locale.getDefault().toLanguageTag();
    }

    public Task<AuthResult> createUserWithEmailAndPassword(String email, String password) {
        return run(() -> {
            checkEmail(email);
            checkPassword(password);
            if (findLinked(EmailAuthProvider.PROVIDER_ID, email) != null) {
                throw new FirebaseAuthUserCollisionException("The email address is already in use by another account.", email, null);
            }
            FirebaseUser user = new FirebaseUser(this, newId());
            user.addIdentity(EmailAuthProvider.getCredential(email, password), email);
            return signIn(user, EmailAuthProvider.PROVIDER_ID, true);
        });
    }

    public Task<AuthResult> signInWithEmailAndPassword(String email, String password) {
        return signInWithCredential(EmailAuthProvider.getCredential(email, password));
    }

    public Task<AuthResult> signInWithEmailLink(String email, String link) {
        return signInWithCredential(EmailAuthProvider.getCredentialWithLink(email, link));
    }

    public Task<AuthResult> signInWithCredential(AuthCredential credential) {
        return run(() -> {
            String identity = identify(credential);
            FirebaseUser user = findLinked(credential.getProvider(), identity);
            boolean isNew = user == null;
            if (credential.getSignInMethod().equals(EmailAuthProvider.PROVIDER_ID)) {
                if (isNew) {
                    throw new FirebaseAuthInvalidUserException("There is no user record corresponding to this identifier.");
                }
                checkPasswordOf(user, credential);
            }
            if (isNew) {
                user = new FirebaseUser(this, newId());
                user.addIdentity(credential, identity);
            }
            return signIn(user, credential.getProvider(), isNew);
        });
    }

    public Task<AuthResult> signInAnonymously() {
        if (currentUser != null && currentUser.isAnonymous()) {
            return Tasks.forResult(new AuthResult(new AdditionalUserInfo("anonymous", false)));
        }
        FirebaseUser user = new FirebaseUser(this, newId());
        user.anonymous = true;
        return Tasks.forResult(signIn(user, "anonymous", true));
    }

    /** The token is a JWT whose payload names the account's "uid"; its signature is not checked. */
    public Task<AuthResult> signInWithCustomToken(String token) {
        return run(() -> {
            String uid;
            try {
                String payload = new String(Base64.decode(token.split("\\.")[1], Base64.URL_SAFE));
                uid = new JSONObject(payload).getString("uid");
            } catch (Exception e) {
                throw new FirebaseAuthInvalidCredentialsException("The custom token format is incorrect.");
            }
            FirebaseUser user = null;
            for (FirebaseUser u : users) {
                if (u.getUid().equals(uid)) user = u;
            }
            boolean isNew = user == null;
            return signIn(isNew ? new FirebaseUser(this, uid) : user, "custom", isNew);
        });
    }

    public void signOut() {
        if (currentUser != null) {
            currentUser = null;
            notifyListeners(true);
        }
    }

    public Task<SignInMethodQueryResult> fetchSignInMethodsForEmail(String email) {
        return run(() -> {
            checkEmail(email);
            List<String> methods = new ArrayList<>();
            FirebaseUser user = findLinked(EmailAuthProvider.PROVIDER_ID, email);
            if (user != null) {
                methods.add(user.password != null ? EmailAuthProvider.PROVIDER_ID : EmailAuthProvider.EMAIL_LINK_SIGN_IN_METHOD);
            }
            return new SignInMethodQueryResult(methods);
        });
    }

    public Task<Void> sendPasswordResetEmail(String email, ActionCodeSettings settings) {
        return run(() -> {
            checkEmail(email);
            if (findLinked(EmailAuthProvider.PROVIDER_ID, email) == null) {
                throw new FirebaseAuthInvalidUserException("There is no user record corresponding to this identifier.");
            }
            messages.put(email, newActionCode(ActionCodeResult.PASSWORD_RESET, email));
            return null;
        });
    }

    public Task<Void> sendSignInLinkToEmail(String email, ActionCodeSettings settings) {
        return run(() -> {
            checkEmail(email);
            if (!settings.canHandleCodeInApp()) {
                throw new IllegalArgumentException("Email link sign-in needs handleCodeInApp set to true.");
            }
            String url = settings.getUrl();
            String code = newActionCode(ActionCodeResult.SIGN_IN, email);
            messages.put(email, url + (url.contains("?") ? "&" : "?") + "mode=signIn&oobCode=" + code);
            return null;
        });
    }

    public boolean isSignInWithEmailLink(String link) {
        try {
            Uri uri = Uri.parse(link);
            return "signIn".equals(uri.getQueryParameter("mode")) && uri.getQueryParameter("oobCode") != null;
        } catch (Exception e) {
            return false;
        }
    }

    public Task<String> verifyPasswordResetCode(String code) {
        return run(() -> actionCode(code, ActionCodeResult.PASSWORD_RESET, false).getData(ActionCodeResult.EMAIL));
    }

    public Task<Void> confirmPasswordReset(String code, String newPassword) {
        return run(() -> {
            String email = actionCode(code, ActionCodeResult.PASSWORD_RESET, false).getData(ActionCodeResult.EMAIL);
            checkPassword(newPassword);
            actionCodes.remove(code);
            findLinked(EmailAuthProvider.PROVIDER_ID, email).password = newPassword;
            return null;
        });
    }

    public Task<ActionCodeResult> checkActionCode(String code) {
        return run(() -> actionCode(code, -1, false));
    }

    public Task<Void> applyActionCode(String code) {
        return run(() -> {
            String email = actionCode(code, ActionCodeResult.VERIFY_EMAIL, true).getData(ActionCodeResult.EMAIL);
            FirebaseUser user = findLinked(EmailAuthProvider.PROVIDER_ID, email);
            if (user != null) {
                user.emailVerified = true;
            }
            return null;
        });
    }

    // ---- shared with FirebaseUser and PhoneAuthProvider ----

    static <T> Task<T> run(Callable<T> work) {
        // Runs the work on the calling thread and returns a Task that is already complete, success
        // or failure. Firebase's tasks complete later, after a call to its servers.
        try {
            return Tasks.forResult(work.call());
        } catch (Exception e) {
            return Tasks.forException(e);
        }
    }

    static void post(Runnable callback) {
        new Handler(Looper.getMainLooper()).post(callback);
    }

    static void checkEmail(String email) throws FirebaseException {
        if (email == null || !Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            throw new FirebaseAuthInvalidCredentialsException("The email address is badly formatted.");
        }
    }

    static void checkPassword(String password) throws FirebaseException {
        if (password == null || password.length() < 6) {
            throw new FirebaseAuthWeakPasswordException("The given password is invalid.", "Password should be at least 6 characters");
        }
    }

    static void checkPasswordOf(FirebaseUser user, AuthCredential credential) throws FirebaseException {
        if (!credential.secret.equals(user.password)) {
            throw new FirebaseAuthInvalidCredentialsException("The password is invalid or the user does not have a password.");
        }
    }

    /** Checks what the credential proves and answers the identity it proves: email, phone number or provider token */
    String identify(AuthCredential credential) throws FirebaseException {
        if (credential == null || credential.identity == null || credential.identity.isEmpty()) {
            throw new FirebaseAuthInvalidCredentialsException("The supplied auth credential is malformed.");
        }
        switch (credential.getSignInMethod()) {
            case EmailAuthProvider.PROVIDER_ID:
                checkEmail(credential.identity);
                return credential.identity;
            case EmailAuthProvider.EMAIL_LINK_SIGN_IN_METHOD:
                checkEmail(credential.identity);
                String code = isSignInWithEmailLink(credential.secret) ? Uri.parse(credential.secret).getQueryParameter("oobCode") : null;
                ActionCodeResult result = actionCode(code, ActionCodeResult.SIGN_IN, false);
                if (!credential.identity.equals(result.getData(ActionCodeResult.EMAIL))) {
                    throw new FirebaseAuthInvalidCredentialsException("The email address does not match the sign-in link.");
                }
                actionCodes.remove(code);
                return credential.identity;
            case PhoneAuthProvider.PROVIDER_ID:
                String[] verification = verifications.get(credential.identity);
                if (verification == null || !verification[1].equals(credential.secret)) {
                    throw new FirebaseAuthInvalidCredentialsException("The sms verification code used to create the phone auth credential is invalid.");
                }
                verifications.remove(credential.identity);
                verifiedPhones.add(verification[0]);
                return verification[0];
            // Any other provider's token is taken as proof without a check and becomes the account
            // key, so the same token string always finds the same account. Firebase checks such
            // tokens with the provider and keys the account by the provider's user id.
            default:
                return credential.identity;
        }
    }

    FirebaseUser findLinked(String provider, String identity) {
        for (FirebaseUser user : users) {
            for (UserInfo info : user.getProviderData()) {
                if (info.getProviderId().equals(provider) && info.getUid().equals(identity)) return user;
            }
        }
        return null;
    }

    /** A new, verified phone credential for the number, as Firebase hands back on a collision */
    PhoneAuthCredential phoneCredential(String phone) {
        String id = newId();
        String code = String.format(Locale.US, "%06d", random.nextInt(1000000));
        verifications.put(id, new String[]{phone, code});
        return new PhoneAuthCredential(id, code);
    }

    void verifyPhoneNumber(String phone, long timeoutMillis, PhoneAuthProvider.OnVerificationStateChangedCallbacks callbacks,
                           PhoneAuthProvider.ForceResendingToken token) {
        if (phone == null || !phone.matches("\\+[1-9][0-9]{6,14}")) {
            post(() -> callbacks.onVerificationFailed(new FirebaseAuthInvalidCredentialsException("The format of the phone number provided is incorrect.")));
            return;
        }
        PhoneAuthCredential credential = phoneCredential(phone);
        String[] resent = token == null ? null : verifications.get(token.verificationId);
        if (resent != null && resent[0].equals(phone)) {
            verifications.put(token.verificationId, verifications.remove(credential.identity));
            credential = new PhoneAuthCredential(token.verificationId, credential.secret);
        } else if (verifiedPhones.contains(phone)) {
            // the device has verified this number before: the code is retrieved without the user
            PhoneAuthCredential retrieved = credential;
            post(() -> callbacks.onVerificationCompleted(retrieved));
            return;
        }
        messages.put(phone, credential.secret);
        String id = credential.identity;
        post(() -> callbacks.onCodeSent(id, new PhoneAuthProvider.ForceResendingToken(id)));
        new Handler(Looper.getMainLooper()).postDelayed(() -> callbacks.onCodeAutoRetrievalTimeOut(id), timeoutMillis);
    }

    void sendEmail(String email, int operation) {
        messages.put(email, newActionCode(operation, email));
    }

    void deleted(FirebaseUser user) {
        users.remove(user);
        if (currentUser == user) {
            signOut();
        }
    }

    void notifyListeners(boolean authState) {
        if (authState) {
            for (AuthStateListener listener : authStateListeners) post(() -> listener.onAuthStateChanged(this));
        }
        for (IdTokenListener listener : idTokenListeners) post(() -> listener.onIdTokenChanged(this));
    }

    private AuthResult signIn(FirebaseUser user, String provider, boolean isNew) {
        if (isNew) {
            users.add(user);
        }
        user.signedIn(provider);
        currentUser = user;
        notifyListeners(true);
        return new AuthResult(new AdditionalUserInfo(provider, isNew));
    }

    private ActionCodeResult actionCode(String code, int operation, boolean spend) throws FirebaseException {
        ActionCodeResult result = code == null ? null : actionCodes.get(code);
        if (result == null || (operation >= 0 && result.getOperation() != operation)) {
            throw new FirebaseAuthActionCodeException("The action code is invalid. It may be malformed, expired, or already used.");
        }
        if (spend) {
            actionCodes.remove(code);
        }
        return result;
    }

    private String newActionCode(int operation, String email) {
        String code = UUID.randomUUID().toString().replace("-", "");
        actionCodes.put(code, new ActionCodeResult(operation, email));
        return code;
    }

    private String newId() {
        return UUID.randomUUID().toString().replace("-", "").substring(0, 28);
    }
}
