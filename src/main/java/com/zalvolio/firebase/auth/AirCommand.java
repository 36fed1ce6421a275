/*
 * Bridges an AIR native extension to Firebase Authentication on Android. AIR calls the single
 * FREFunction entry point with a command name and string arguments. A few commands return a value
 * at once; most start a Firebase task whose outcome comes back later as a JSON string sent through
 * MyExtension.toDispatch under an event name. The FirebaseAuth instance, the cached user, the two
 * listeners, the phone resend token and a SharedPreferences file live in fields that every command
 * shares. Commands have an order: init must come first, each listener must be built before it is
 * added, and user commands act on the user cached by getCurrentUser or a listener.
 */
package com.zalvolio.firebase.auth;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;

import androidx.annotation.NonNull;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.google.firebase.FirebaseException;
import com.google.firebase.FirebaseTooManyRequestsException;
import com.google.firebase.auth.ActionCodeResult;
import com.google.firebase.auth.ActionCodeSettings;
import com.google.firebase.auth.AdditionalUserInfo;
import com.google.firebase.auth.AuthCredential;
import com.google.firebase.auth.EmailAuthProvider;
import com.google.firebase.auth.FacebookAuthProvider;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseAuthActionCodeException;
import com.google.firebase.auth.FirebaseAuthEmailException;
import com.google.firebase.auth.FirebaseAuthInvalidCredentialsException;
import com.google.firebase.auth.FirebaseAuthInvalidUserException;
import com.google.firebase.auth.FirebaseAuthRecentLoginRequiredException;
import com.google.firebase.auth.FirebaseAuthUserCollisionException;
import com.google.firebase.auth.FirebaseAuthWeakPasswordException;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.FirebaseUserMetadata;
import com.google.firebase.auth.GetTokenResult;
import com.google.firebase.auth.GithubAuthProvider;
import com.google.firebase.auth.GoogleAuthProvider;
import com.google.firebase.auth.OAuthProvider;
import com.google.firebase.auth.PhoneAuthCredential;
import com.google.firebase.auth.PhoneAuthProvider;
import com.google.firebase.auth.PlayGamesAuthProvider;
import com.google.firebase.auth.TwitterAuthProvider;
import com.google.firebase.auth.UserInfo;
import com.google.firebase.auth.UserProfileChangeRequest;
import com.google.gson.Gson;
import com.zalvolio.Conversions;

import java.util.List;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fields persist between calls on the same instance, so state written by one command, such as
 * _user or mResendToken, is what later commands read.
 */
public class AirCommand implements FREFunction {

    // region REGION - Variables
    private FirebaseAuth _auth;
    /**
     * Refreshed from the FREContext at the start of every call, before the switch. It binds task
     * listeners and phone verification to the current activity.
     */
    private Activity _activity;
    /**
     * Replaced by every verifyPhoneNumber call; the new object is the one handed to
     * PhoneAuthProvider for that request.
     */
    private PhoneAuthProvider.OnVerificationStateChangedCallbacks mCallbacks;
    /**
     * Set in onCodeSent and passed by reVerifyPhoneNumber to force a resend. It stays null until a
     * code has been sent once, and in that case reVerifyPhoneNumber starts an ordinary
     * verification.
     */
    private PhoneAuthProvider.ForceResendingToken mResendToken;
    /**
     * Cached user that reload, update, delete, reauthenticate, link, unlink, sendEmailVerification
     * and getIdToken act on. Only getCurrentUser and the two listeners write it, so one of them
     * must have run while a user was signed in.
     */
    private FirebaseUser _user;
    /**
     * Built by initAuthListener; addAuthStateListener and removeAuthStateListener return early
     * until it exists.
     */
    private FirebaseAuth.AuthStateListener _authListener;
    /**
     * Built by initIdTokenListener; the id-token add and remove commands return early until it
     * exists.
     */
    private FirebaseAuth.IdTokenListener _idTokenListener;
    /**
     * Opened by init on the private file "FirebaseAuth". It holds the
     * phone-verification-in-progress flag, which lives on disk and so outlasts a restart of the
     * app.
     */
    private SharedPreferences _sharedPreferences;
    // endregion

    private void showTestVersionDialog(){

        // Either check returning true suppresses the dialog. It appears only when no demo
        // extension is present and ExConsts.ANE_NAME is not registered.
        if(com.zalvolio.dependency.overrideAir.MyExtension.hasAnyDemoAne()){
            return;
        }

        if(com.zalvolio.dependency.overrideAir.MyExtension.isAneRegistered(ExConsts.ANE_NAME)){
            return;
        }

        // Built on the current activity. With setCancelable(false) the back button does not close
        // it; only the OK button does.
        AlertDialog.Builder dialog = new AlertDialog.Builder(_activity);
        dialog.setTitle("DEMO ANE!");
        dialog.setMessage("The library '" + ExConsts.ANE_NAME + "' is not registered!");
        dialog.setCancelable(false);
        dialog.setPositiveButton("OK", (dialog1, which) -> dialog1.dismiss());

        dialog.create().show();
    }

    @Override
    public FREObject call(FREContext freContext, FREObject[] args) {
        // Stays null for every command that only starts work or changes state. Those commands
        // report later through dispatched events.
        FREObject ret = null;

        // args[0] always holds the command name. Further arguments start at args[1], and their
        // meaning depends on the command.
        String cmd = Conversions.AirToJava_String(args[0]);

        _activity = freContext.getActivity();

        // valueOf needs the exact enum constant name, case included. An unknown name throws
        // IllegalArgumentException out of call instead of reaching a case.
        switch (commands.valueOf(cmd)){
            case isTestVersion:
                // Shows the blocking notice when the extension is unregistered and returns nothing
                // to AIR.
                showTestVersionDialog();
                break;

            case init:
                toTrace("init started");
                // Must run before any command that reads _auth or _sharedPreferences. This is the
                // only place that assigns _sharedPreferences, and _auth is otherwise assigned only
                // by the listeners.
                _auth = FirebaseAuth.getInstance();
                toTrace("_auth: " + _auth);
                // The preferences file name and mode are fixed here; the key of the phone flag
                // comes from ExConsts.
                _sharedPreferences = _activity.getSharedPreferences("FirebaseAuth", Context.MODE_PRIVATE);
                toTrace("init finished");
                break;

            case initAuthListener:
                initAuthListener();
                break;

            case initIdTokenListener:
                initIdTokenListener();
                break;

            case addAuthStateListener:
                // Returns null when init or initAuthListener has not run, so an add issued before
                // the listener is built registers nothing.
                if(_auth == null || _authListener == null){
                    return null;
                }
                _auth.addAuthStateListener(_authListener);
                break;

            case removeAuthStateListener:
                if(_auth == null || _authListener == null){
                    return null;
                }
                _auth.removeAuthStateListener(_authListener);
                break;

            // Same guard as the auth-state pair, keyed on the listener built by
            // initIdTokenListener.
            case addIdTokenListener:
                if(_auth == null || _idTokenListener == null){
                    return null;
                }
                _auth.addIdTokenListener(_idTokenListener);
                break;

            case removeIdTokenListener:
                if(_auth == null || _idTokenListener == null){
                    return null;
                }
                _auth.removeIdTokenListener(_idTokenListener);
                break;

            case getCurrentUser:
                toTrace("getCurrentUser.....");
                // The first getCurrentUser call only feeds the trace, and any exception it throws
                // is logged. The value returned to AIR comes from a second call, which refreshes
                // _user again.
                try {
                    toTrace(getCurrentUser().toString());
                }catch (Exception e){
                    toTrace(e.getMessage());
                }
                // A signed-out state converts to an empty JSON object, so AIR receives "{}" rather
                // than null.
                ret = Conversions.JavaToAir_String(getCurrentUser().toString());
                break;

            case reloadCurrentUser:
                reloadCurrentUser();
                break;

            case updatePhoneNumber:
                updatePhoneNumber(Conversions.AirToJava_String(args[1]));
                break;

            case updateProfile:
                // args[1] is the display name and args[2] the photo URL. An empty string leaves
                // that field unchanged; see updateProfile.
                updateProfile(Conversions.AirToJava_String(args[1]), Conversions.AirToJava_String(args[2]));
                break;

            case updateEmail:
                updateEmail(Conversions.AirToJava_String(args[1]));
                break;

            case updatePassword:
                updatePassword(Conversions.AirToJava_String(args[1]));
                break;

            case sendEmailVerification:
                // args[1] is the ActionCodeSettings JSON read by convertJsonToActionCodeSettings.
                sendEmailVerification(Conversions.AirToJava_String(args[1]));
                break;

            case fetchSignInMethodsForEmail:
                fetchSignInMethodsForEmail(Conversions.AirToJava_String(args[1]));
                break;

            case sendSignInLinkToEmail:
                sendSignInLinkToEmail(Conversions.AirToJava_String(args[1]), Conversions.AirToJava_String(args[2]));
                break;

            case isSignInWithEmailLink:
                // One of four commands that set ret, together with getCurrentUser, getLanguageCode
                // and isPhoneVerificationInProgress.
                ret = Conversions.JavaToAir_Boolean(isSignInWithEmailLink(Conversions.AirToJava_String(args[1])));
                break;

            case sendPasswordResetEmail:
                // The settings JSON may be empty here. It is passed on without the null check that
                // sendEmailVerification and sendSignInLinkToEmail apply.
                sendPasswordResetEmail(Conversions.AirToJava_String(args[1]), Conversions.AirToJava_String(args[2]));
                break;

            case confirmPasswordResetWithCode:
                confirmPasswordResetWithCode(Conversions.AirToJava_String(args[1]), Conversions.AirToJava_String(args[2]));
                break;

            case checkActionCode:
                checkActionCode(Conversions.AirToJava_String(args[1]));
                break;

            case verifyPasswordResetCode:
                verifyPasswordResetCode(Conversions.AirToJava_String(args[1]));
                break;

            case applyActionCode:
                applyActionCode(Conversions.AirToJava_String(args[1]));
                break;

            case setLanguageCode:
                // Sets the language of the emails and SMS messages Firebase sends; useAppLanguage
                // below switches back to the device's locale.
                _auth.setLanguageCode(Conversions.AirToJava_String(args[1]));
                break;

            case getLanguageCode:
                // A missing language code is returned as an empty string, so AIR never receives
                // null from this command.
                ret = (_auth.getLanguageCode() != null) ? Conversions.JavaToAir_String(_auth.getLanguageCode()) : Conversions.JavaToAir_String("");
                break;

            case useAppLanguage:
                _auth.useAppLanguage();
                break;

            case deleteUser:
                deleteUser();
                break;

            case reauthenticate:
                // args[1] is credential JSON in the format read by convertJsonToAuthCredential,
                // the same as for linkWithCredential and signInWithCredential.
                reAuthenticate(Conversions.AirToJava_String(args[1]));
                break;

            case linkWithCredential:
                linkWithCredential(Conversions.AirToJava_String(args[1]));
                break;

            case unlink:
                unlink(Conversions.AirToJava_String(args[1]));
                break;

            case createUserWithEmailAndPassword:
                createUserWithEmailAndPassword(Conversions.AirToJava_String(args[1]), Conversions.AirToJava_String(args[2]));
                break;

            case signInWithEmailPass:
                signInWithEmailPass(Conversions.AirToJava_String(args[1]), Conversions.AirToJava_String(args[2]));
                break;

            case signInWithEmailLink:
                signInWithEmailLink(Conversions.AirToJava_String(args[1]), Conversions.AirToJava_String(args[2]));
                break;

            case signInWithCredential:
                signInWithCredential(Conversions.AirToJava_String(args[1]));
                break;

            case signInAnonymously:
                signInAnonymously();
                break;

            case signInWithCustomToken:
                signInWithCustomToken(Conversions.AirToJava_String(args[1]));
                break;

            case signOut:
                // Produces no result event of its own. A registered auth-state or id-token
                // listener reports the sign-out with an empty user.
                _auth.signOut();
                break;

            case getIdToken:
                // args[1] is the forceRefresh flag passed on to FirebaseUser.getIdToken.
                getIdToken(Conversions.AirToJava_Boolean(args[1]));
                break;

            case isPhoneVerificationInProgress:
                // Reads the persisted flag, which defaults to false when verification was never
                // started on this device.
                ret = Conversions.JavaToAir_Boolean(_sharedPreferences.getBoolean(ExConsts.PHONE_VERIFICATION_IN_PROGRESS, false));
                break;

            case verifyPhoneNumber:
                // The AIR number arrives as a double, and the cast truncates it to whole seconds:
                // 60.9 becomes a 60-second timeout. A null token starts a fresh verification.
                verifyPhoneNumber(Conversions.AirToJava_String(args[1]), (long) Conversions.AirToJava_Double(args[2]), null);
                break;

            case reVerifyPhoneNumber:
                // Passes the token saved by onCodeSent so the same number gets a new code. Before
                // any code has been sent the token is null, and this behaves like
                // verifyPhoneNumber.
                verifyPhoneNumber(Conversions.AirToJava_String(args[1]), (long) Conversions.AirToJava_Double(args[2]), mResendToken);
                break;
        }

        return ret;
    }

    //region -------------- Exclusive Methods ------------------------------
    private Boolean isSignInWithEmailLink(String emailLink) {
        // Only inspects the link string. No task starts and nothing is dispatched.
        return _auth.isSignInWithEmailLink(emailLink);
    }

    /**
     * Starts phone verification and reports each stage as its own event. PHONE_CODE_SENT and
     * PHONE_AUTO_RETRIEVAL_TIME_OUT carry the bare verification id, while
     * PHONE_VERIFICATION_RESULT carries JSON for success or failure.
     */
    private void verifyPhoneNumber(String phoneNumber, long timeOut, PhoneAuthProvider.ForceResendingToken forceResendingToken) {
        toTrace("verifyPhoneNumber: " + phoneNumber);

        // Callback function for Phone Auth
        mCallbacks = new PhoneAuthProvider.OnVerificationStateChangedCallbacks() {

            @Override
            public void onVerificationCompleted(@NonNull PhoneAuthCredential credential) {
                // The flag is cleared before the JSON is built, so isPhoneVerificationInProgress
                // reads false even if building the JSON fails.
                _sharedPreferences.edit().putBoolean(ExConsts.PHONE_VERIFICATION_IN_PROGRESS, false).apply();

                toTrace("onVerificationCompleted" + credential);
                try {
                    JSONObject obj = new JSONObject();
                    obj.put("result", ExConsts.RESULT_SUCCESS);
                    // getSmsCode may return null, and put with a null value removes the key, so
                    // smsCode can be absent from the event.
                    obj.put("smsCode", credential.getSmsCode());
                    obj.put("provider", credential.getProvider());
                    obj.put("signInMethod", credential.getSignInMethod());

                    MyExtension.toDispatch(ExConsts.PHONE_VERIFICATION_RESULT, obj.toString());
                }catch (Exception e){
                    toTrace(e.getMessage());
                }

                // After the result event the credential signs in directly, so an automatic
                // completion also produces a SIGN_IN_RESULT event.
                signInWithCredentialNative(credential);
            }

            @Override
            public void onVerificationFailed(@NonNull FirebaseException e) {
                // The flag is cleared only here and in onVerificationCompleted. Code-sent and
                // time-out leave it true.
                _sharedPreferences.edit().putBoolean(ExConsts.PHONE_VERIFICATION_IN_PROGRESS, false).apply();
                dispatchTaskException(ExConsts.PHONE_VERIFICATION_RESULT, e);
            }

            @Override
            public void onCodeSent(@NonNull String verificationId, @NonNull PhoneAuthProvider.ForceResendingToken token) {
                toTrace("onCodeSent > verificationId = " + verificationId);
                // Overwrites any earlier token, so reVerifyPhoneNumber resends for the most recent
                // request.
                mResendToken = token;
                MyExtension.toDispatch(ExConsts.PHONE_CODE_SENT, verificationId);
            }

            @Override
            public void onCodeAutoRetrievalTimeOut(@NonNull String verificationId) {
                toTrace("onCodeAutoRetrievalTimeOut > verificationId = " + verificationId);
                // Once auto-retrieval stops waiting, AIR can still sign in by sending the
                // verification id and the typed code as phone credential JSON to
                // signInWithCredential.
                MyExtension.toDispatch(ExConsts.PHONE_AUTO_RETRIEVAL_TIME_OUT, verificationId);
            }
        };

        // Passing the activity binds callback delivery to that activity's lifecycle.
        PhoneAuthProvider.getInstance().verifyPhoneNumber(
                phoneNumber,        // Phone number to verify
                timeOut,                 // Timeout duration
                TimeUnit.SECONDS,   // Unit of timeout
                _activity,          // Activity (for callback binding)
                mCallbacks,         // OnVerificationStateChangedCallbacks
                forceResendingToken
        );

        // The flag is written after the request is issued, with apply, which updates memory at
        // once and writes to disk in the background.
        _sharedPreferences.edit().putBoolean(ExConsts.PHONE_VERIFICATION_IN_PROGRESS, true).apply();
    }

    private void applyActionCode(String code){
        toTrace("applyActionCode started...");
        // Success carries only the result code. A failure goes through dispatchTaskException under
        // the same event name, so AIR listens to one event per operation.
        _auth.applyActionCode(code).addOnCompleteListener(_activity, task -> {
            if (task.isSuccessful()) {
                try {
                    JSONObject obj = new JSONObject();
                    obj.put("result", ExConsts.RESULT_SUCCESS);

                    MyExtension.toDispatch(ExConsts.APPLY_ACTION_CODE_RESULT, obj.toString());
                }catch (Exception e){
                    toTrace(e.getMessage());
                }
            }
            else {
                dispatchTaskException(ExConsts.APPLY_ACTION_CODE_RESULT, task.getException());
            }
        });
    }

    private void verifyPasswordResetCode(String code){
        // On success task.getResult() is the email address that the reset code belongs to.
        _auth.verifyPasswordResetCode(code).addOnCompleteListener(_activity, task -> {
            if (task.isSuccessful()) {
                try {
                    JSONObject obj = new JSONObject();
                    obj.put("result", ExConsts.RESULT_SUCCESS);
                    obj.put("email", task.getResult());

                    MyExtension.toDispatch(ExConsts.VERIFY_PASSWORD_RESET_CODE_RESULT, obj.toString());
                }catch (Exception e){
                    toTrace(e.getMessage());
                }
            }
            else {
                dispatchTaskException(ExConsts.VERIFY_PASSWORD_RESET_CODE_RESULT, task.getException());
            }
        });
    }

    private void checkActionCode(String code){
        _auth.checkActionCode(code).addOnCompleteListener(_activity, task -> {
            if (task.isSuccessful()) {
                try {
                    JSONObject obj = new JSONObject();
                    obj.put("result", ExConsts.RESULT_SUCCESS);
                    // If requireNonNull throws inside the try, the catch only traces it, so no
                    // event is sent in that case.
                    obj.put("operation", Objects.requireNonNull(task.getResult()).getOperation());
                    obj.put("email", task.getResult().getData(ActionCodeResult.EMAIL));
                    // getData returns null for a field that does not apply to the operation, and
                    // put then omits that key from the JSON.
                    obj.put("fromEmail", task.getResult().getData(ActionCodeResult.FROM_EMAIL));

                    MyExtension.toDispatch(ExConsts.CHECK_ACTION_CODE_RESULT, obj.toString());
                }catch (Exception e){
                    toTrace(e.getMessage());
                }
            }
            else {
                dispatchTaskException(ExConsts.CHECK_ACTION_CODE_RESULT, task.getException());
            }
        });
    }

    private void confirmPasswordResetWithCode(String code, String password){
        // The new password takes effect only if the code is still valid. An expired or used code
        // arrives as FirebaseAuthActionCodeException and is reported as
        // RESULT_AUTH_INVALID_ACTION_CODE.
        _auth.confirmPasswordReset(code, password).addOnCompleteListener(_activity, task -> {
            if (task.isSuccessful()) {
                try {
                    JSONObject obj = new JSONObject();
                    obj.put("result", ExConsts.RESULT_SUCCESS);

                    MyExtension.toDispatch(ExConsts.CONFIRM_PASSWORD_RESET_WITH_CODE_RESULT, obj.toString());
                }catch (Exception e){
                    toTrace(e.getMessage());
                }
            }
            else {
                dispatchTaskException(ExConsts.CONFIRM_PASSWORD_RESET_WITH_CODE_RESULT, task.getException());
            }
        });
    }

    private void signInWithCustomToken(String token){
        // The five sign-in paths, custom token, email link, email and password, anonymous and
        // credential, all report through SIGN_IN_RESULT with the same JSON shape.
        _auth.signInWithCustomToken(token).addOnCompleteListener(_activity, task -> {
            if (task.isSuccessful()) {
                try {
                    JSONObject obj = new JSONObject();
                    obj.put("result", ExConsts.RESULT_SUCCESS);

                    // additionalUserInfo is added only when the AuthResult exists;
                    // convertAdditionalUserInfoToJson turns a null info into an empty object.
                    if(task.getResult() != null){
                        obj.put("additionalUserInfo", convertAdditionalUserInfoToJson(task.getResult().getAdditionalUserInfo()));
                    }

                    MyExtension.toDispatch(ExConsts.SIGN_IN_RESULT, obj.toString());
                }catch (Exception e){
                    toTrace(e.getMessage());
                }
            }
            else {
                dispatchTaskException(ExConsts.SIGN_IN_RESULT, task.getException());
            }
        });
    }

    private void signInWithEmailLink(String email, String emailLink){
        // The email should be the address the link was sent to by sendSignInLinkToEmail.
        _auth.signInWithEmailLink(email, emailLink).addOnCompleteListener(_activity, task -> {
            if (task.isSuccessful()) {
                try {
                    JSONObject obj = new JSONObject();
                    obj.put("result", ExConsts.RESULT_SUCCESS);

                    if(task.getResult() != null){
                        obj.put("additionalUserInfo", convertAdditionalUserInfoToJson(task.getResult().getAdditionalUserInfo()));
                    }

                    MyExtension.toDispatch(ExConsts.SIGN_IN_RESULT, obj.toString());
                }catch (Exception e){
                    toTrace(e.getMessage());
                }
            }
            else {
                dispatchTaskException(ExConsts.SIGN_IN_RESULT, task.getException());
            }
        });
    }

    private void signInWithEmailPass(String email, String newPass){
        _auth.signInWithEmailAndPassword(email, newPass).addOnCompleteListener(_activity, task -> {
            if (task.isSuccessful()) {
                try {
                    JSONObject obj = new JSONObject();
                    obj.put("result", ExConsts.RESULT_SUCCESS);

                    if(task.getResult() != null){
                        obj.put("additionalUserInfo", convertAdditionalUserInfoToJson(task.getResult().getAdditionalUserInfo()));
                    }

                    MyExtension.toDispatch(ExConsts.SIGN_IN_RESULT, obj.toString());
                }catch (Exception e){
                    toTrace(e.getMessage());
                }
            }
            else {
                dispatchTaskException(ExConsts.SIGN_IN_RESULT, task.getException());
            }
        });
    }

    /**
     * Builds ActionCodeSettings from a JSON string. An empty string returns null without parsing.
     * Every key must be present and of the right type: with only "url" set, reading
     * dynamicLinkDomain (the first key read) throws, build is never reached, and null is returned.
     */
    private ActionCodeSettings convertJsonToActionCodeSettings(String jDataStr){
        ActionCodeSettings result = null;

        if(jDataStr.length() < 1){
            return result;
        }

        ActionCodeSettings.Builder builder = ActionCodeSettings.newBuilder();

        try {
            JSONObject jData = new JSONObject(jDataStr);

            builder.setDynamicLinkDomain(jData.getString("dynamicLinkDomain"));
            builder.setUrl(jData.getString("url"));
            builder.setHandleCodeInApp(jData.getBoolean("handleCodeInApp"));
            builder.setIOSBundleId(jData.getString("iOSBundleID"));
            // androidMinVersion is read as a string and passed to setAndroidPackageName together
            // with the install flag.
            builder.setAndroidPackageName(
                    jData.getString("androidPackageName"),
                    jData.getBoolean("androidInstallIfNotAvailable"),
                    jData.getString("androidMinVersion")
            );

            result = builder.build();
        }
        catch (JSONException err){
            toTrace(err.getMessage());
        }

        return result;
    }

    /**
     * Converts a user to the flat JSON shape AIR expects. A null user gives an empty object. For a
     * signed-in user, optional strings that are missing become empty strings, so every key is
     * present.
     */
    private JSONObject convertUserToJason(FirebaseUser user){
        JSONObject result = new JSONObject(), currentUserJson, providerDataJson, metadataJson;
        JSONArray providersDataArray;
        toTrace("convertUserToJason() 001");


        if(user != null) {
            try {
                String email = user.getEmail() != null ? user.getEmail() : "";
                String displayName = user.getDisplayName() != null ? user.getDisplayName() : "";
                String photoUrl = user.getPhotoUrl() != null ? user.getPhotoUrl().toString() : "";
                String phoneNumber = user.getPhoneNumber() != null ? user.getPhoneNumber() : "";
                String uid = user.getUid();
                // uid and providerId are put as they are, without the empty-string fallback used
                // for the optional fields.
                String pid = user.getProviderId();

                // currentUserJson is the same object as result, so every put below fills the
                // returned JSON.
                currentUserJson = result;
                currentUserJson.put("email", email);
                currentUserJson.put("displayName", displayName);
                currentUserJson.put("photoUrl", photoUrl);
                currentUserJson.put("phoneNumber", phoneNumber);
                currentUserJson.put("userId", uid);
                currentUserJson.put("providerId", pid);
                currentUserJson.put("isAnonymous", user.isAnonymous());
                currentUserJson.put("isEmailVerified", user.isEmailVerified());

                providersDataArray = new JSONArray();

                // Each linked provider becomes one entry of providersData, in the order
                // getProviderData returns them.
                for (UserInfo profile : user.getProviderData()) {

                    providerDataJson = new JSONObject();

                    // The empty-string defaults mean a provider without a name, email, photo or
                    // phone still writes all six string keys.
                    String providerId = "", userId = "", userEmail = "", userDisplayName = "", userPhotoUrl = "", userPhoneNumber = "";

                    // UID specific to the provider
                    userId = profile.getUid();
                    providerId = profile.getProviderId();

                    // Name, email address, and profile photo Url
                    if (profile.getDisplayName() != null) {
                        userDisplayName = profile.getDisplayName();
                    }

                    if (profile.getEmail() != null) {
                        userEmail = profile.getEmail();
                    }

                    if (profile.getPhotoUrl() != null) {
                        userPhotoUrl = profile.getPhotoUrl().toString();
                    }

                    if (profile.getPhoneNumber() != null) {
                        userPhoneNumber = profile.getPhoneNumber();
                    }

                    providerDataJson.put("providerId", providerId);
                    providerDataJson.put("userId", userId);
                    providerDataJson.put("displayName", userDisplayName);
                    providerDataJson.put("email", userEmail);
                    providerDataJson.put("photoUrl", userPhotoUrl);
                    providerDataJson.put("phoneNumber", userPhoneNumber);
                    providerDataJson.put("isEmailVerified", profile.isEmailVerified());

                    providersDataArray.put(providerDataJson);
                }

                currentUserJson.put("providersData", providersDataArray);

                // metadataJson is always attached, as an empty object when metadata is null.
                metadataJson = new JSONObject();
                FirebaseUserMetadata metadata = user.getMetadata();
                // metadata may be null
                if (metadata != null) {
                    metadataJson.put("creationTime", metadata.getCreationTimestamp());
                    metadataJson.put("lastSignInTime", metadata.getLastSignInTimestamp());
                }

                currentUserJson.put("metadata", metadataJson);
            }
            catch (JSONException err){
                // A JSON error stops the filling partway, and the keys already put are still
                // returned.
                toTrace(err.getMessage());
            }
        }

        return result;
    }

    /**
     * Turns credential JSON into an AuthCredential chosen by the "id" key. Unknown ids go to a
     * generic OAuth builder. A null result means the combination of keys is not supported.
     */
    private AuthCredential convertJsonToAuthCredential(JSONObject jData){
        AuthCredential result = null;

        // The empty defaults let the switch and the OAuth checks below compare strings without
        // null checks; only rawNonce starts as null.
        String providerId = "", email = "", password = "", emailLink = "", idToken = "", accessToken = "", token = "", secret = "", verificationId = "", smsCode = "", serverAuthCode = "";
        String rawNonce = null;
        // All keys are read in one try, in a fixed order, and the first missing key throws,
        // leaving that key and every later one at its default. The JSON must therefore carry every
        // key, with empty strings where unused: a missing "email" leaves password through
        // serverAuthCode empty and rawNonce null.
        try {
            providerId = jData.getString("id");
            email = jData.getString("email");
            password = jData.getString("password");
            emailLink = jData.getString("link");
            accessToken = jData.getString("accessToken");
            idToken = jData.getString("idToken");
            token = jData.getString("token");
            secret = jData.getString("secret");
            verificationId = jData.getString("verificationId");
            smsCode = jData.getString("smsCode");
            serverAuthCode = jData.getString("serverAuthCode");
            rawNonce = jData.getString("rawNonce");
        }
        catch (JSONException e) {
            e.printStackTrace();
        }

        // A string switch compares with equals, and providerId cannot be null here because it
        // starts as "".
        switch (providerId){
            case EmailAuthProvider.PROVIDER_ID:
                result = EmailAuthProvider.getCredential(email, password);
                break;

            case EmailAuthProvider.EMAIL_LINK_SIGN_IN_METHOD:
                // The email-link case reuses the email key of the password case and adds the link.
                result = EmailAuthProvider.getCredentialWithLink(email, emailLink);
                break;

            case FacebookAuthProvider.PROVIDER_ID:
                result = FacebookAuthProvider.getCredential(accessToken);
                break;

            case GoogleAuthProvider.PROVIDER_ID:
                // Either token may be empty; both are passed on as given.
                result = GoogleAuthProvider.getCredential(idToken, accessToken);
                break;

            case TwitterAuthProvider.PROVIDER_ID:
                result = TwitterAuthProvider.getCredential(token, secret);
                break;

            case GithubAuthProvider.PROVIDER_ID:
                result = GithubAuthProvider.getCredential(token);
                break;

            case PhoneAuthProvider.PROVIDER_ID:
                result = PhoneAuthProvider.getCredential(verificationId, smsCode);
                break;

            case PlayGamesAuthProvider.PROVIDER_ID:
                result = PlayGamesAuthProvider.getCredential(serverAuthCode);
                break;

            default:
                // Generic OAuth path: it needs a non-empty id and idToken, then takes the first
                // matching branch. With accessToken and rawNonce both set, both are used. With
                // only accessToken, the access token and a plain id token are used. With only
                // rawNonce, the id token is set with the nonce. With neither, result stays null.
                if(!providerId.equals("") && !idToken.equals("")){

                    OAuthProvider.CredentialBuilder builder = OAuthProvider.newCredentialBuilder(providerId);

                    if(!accessToken.equals("") && rawNonce != null && !rawNonce.equals("")){
                        builder.setAccessToken(accessToken);
                        builder.setIdTokenWithRawNonce(idToken, rawNonce);
                        result = builder.build();
                    }
                    else if(!accessToken.equals("")){
                        builder.setAccessToken(accessToken);
                        builder.setIdToken(idToken);
                        result = builder.build();
                    }
                    else if(rawNonce != null && !rawNonce.equals("")) {
                        builder.setIdTokenWithRawNonce(idToken, rawNonce);
                        result = builder.build();
                    }
                }
        }

        return result;
    }

    /**
     * Only builds the listener, which takes effect once addAuthStateListener registers it. Each
     * later state change refreshes _user and dispatches AUTH_STATE_CHANGED with the user JSON.
     */
    private void initAuthListener() {
        toTrace("initAuthListener added");
        _authListener = firebaseAuth -> {
            _user = firebaseAuth.getCurrentUser();

            if(_user != null){
                // The instance passed to the listener replaces _auth only when a user is present.
                _auth  = firebaseAuth;
                toTrace("onAuthStateChanged > new _user data");
            }
            else {
                toTrace("onAuthStateChanged > _user is null now");
            }

            // A signed-out state is still dispatched, as "{}" from convertUserToJason(null).
            MyExtension.toDispatch(ExConsts.AUTH_STATE_CHANGED, convertUserToJason(_user).toString());
        };
    }

    /**
     * Same pattern as initAuthListener, but it reacts to id token changes and dispatches
     * ID_TOKEN_CHANGED; it takes effect once addIdTokenListener registers it.
     */
    private void initIdTokenListener(){
        toTrace("initIdTokenListener added");
        _idTokenListener = firebaseAuth -> {
            _user = firebaseAuth.getCurrentUser();

            if(_user != null){
                _auth  = firebaseAuth;
                toTrace("onIdTokenChanged > new _user data");
            }
            else {
                toTrace("onIdTokenChanged > _user is null now");
            }

            MyExtension.toDispatch(ExConsts.ID_TOKEN_CHANGED, convertUserToJason(_user).toString());
        };
    }
    //endregion


    // region -------------- Keeping Client in Synced ------------------------------
    private JSONObject getCurrentUser(){
        // Refreshes the cache from _auth on every call, so later user commands act on whoever is
        // signed in now. A signed-out state sets _user to null.
        _user = _auth.getCurrentUser();

        toTrace("getCurrentUser() 001");
        JSONObject result = convertUserToJason(_user);
        toTrace("getCurrentUser() new _user data: " + result.toString());

        return result;
    }
    // endregion


    private void dispatchTaskException(String eCode, Exception exception){
        toTrace("dispatchTaskException > eCode = " + eCode);

        try {
            JSONObject objResult = new JSONObject();
            // Weak password is tested before invalid credentials because
            // FirebaseAuthWeakPasswordException extends FirebaseAuthInvalidCredentialsException.
            // In the reverse order the weak-password code and its reason would never be sent.
            if(exception instanceof FirebaseAuthWeakPasswordException){
                FirebaseAuthWeakPasswordException e = (FirebaseAuthWeakPasswordException) exception;

                objResult.put("result", ExConsts.RESULT_AUTH_WEAK_PASSWORD);
                objResult.put("msg", e.getReason());

            }
            else if(exception instanceof FirebaseAuthInvalidCredentialsException){
                objResult.put("result", ExConsts.RESULT_AUTH_INVALID_CREDENTIALS);
                objResult.put("msg", exception.getMessage());

            }
            else if(exception instanceof FirebaseAuthRecentLoginRequiredException){
                objResult.put("result", ExConsts.RESULT_AUTH_RECENT_LOGIN_REQUIERD);
                objResult.put("msg", exception.getMessage());
            }
            else if(exception instanceof FirebaseAuthInvalidUserException){
                objResult.put("result", ExConsts.RESULT_AUTH_INVALID_USER);
                objResult.put("msg", exception.getMessage());
            }
            else if(exception instanceof FirebaseAuthUserCollisionException){
                FirebaseAuthUserCollisionException e = (FirebaseAuthUserCollisionException) exception;
                String email = e.getEmail();
                // Only a phone credential carries an SMS code; any other updated credential falls
                // through to the email or plain collision result.
                PhoneAuthCredential phoneCredential = e.getUpdatedCredential() instanceof PhoneAuthCredential
                        ? (PhoneAuthCredential) e.getUpdatedCredential() : null;

                if(phoneCredential != null){
                    objResult.put("result", ExConsts.RESULT_AUTH_USER_COLLISION);
                    objResult.put("msg", exception.getMessage());
                    objResult.put("smsCode", phoneCredential.getSmsCode());
                }
                else if(email != null){
                    objResult.put("result", ExConsts.RESULT_AUTH_USER_COLLISION);
                    objResult.put("msg", exception.getMessage());
                    objResult.put("email", email);
                }
                else {
                    objResult.put("result", ExConsts.RESULT_AUTH_USER_COLLISION);
                    objResult.put("msg", exception.getMessage());
                }
            }
            else if(exception instanceof FirebaseAuthActionCodeException){
                objResult.put("result", ExConsts.RESULT_AUTH_INVALID_ACTION_CODE);
                objResult.put("msg", exception.getMessage());
            }
            else if(exception instanceof FirebaseAuthEmailException){
                objResult.put("result", ExConsts.RESULT_AUTH_EMAIL_EXCEPTION);
                objResult.put("msg", exception.getMessage());
            }
            else if(exception instanceof FirebaseTooManyRequestsException){
                objResult.put("result", ExConsts.RESULT_TOO_MANY_REQUESTS);
                objResult.put("msg", exception.getMessage());
            }
            else {
                // Any other exception lands here, including the plain Exception built by
                // linkWithCredential and signInWithCredential. If the exception is null,
                // getMessage throws inside the try, so only a trace is written and no event is
                // sent.
                objResult.put("result", ExConsts.RESULT_FAILED);
                objResult.put("msg", exception.getMessage());
            }

            MyExtension.toDispatch(eCode, objResult.toString());
        }catch (Exception e){
            toTrace(e.getMessage());
        }
    }

    // region ------------ Manage Users ------------------------
    private void reloadCurrentUser(){
        // Refreshes _user from the server. On success the refreshed user is dispatched as
        // AUTH_STATE_CHANGED first and then RELOAD_USER_INFO, so AIR sees the new data before the
        // completion event.
        _user.reload().addOnCompleteListener(_activity, task -> {
            if (task.isSuccessful()) {
                try {
                    JSONObject obj = new JSONObject();
                    obj.put("result", ExConsts.RESULT_SUCCESS);

                    MyExtension.toDispatch(ExConsts.AUTH_STATE_CHANGED, convertUserToJason(_user).toString());
                    MyExtension.toDispatch(ExConsts.RELOAD_USER_INFO, obj.toString());
                }catch (Exception e){
                    toTrace(e.getMessage());
                }
            }
            else {
                dispatchTaskException(ExConsts.RELOAD_USER_INFO, task.getException());
            }
        });
    }

    /**
     * Expects credential JSON whose id is the phone provider, since the cast below needs a
     * PhoneAuthCredential. A credential that fails to parse or is unsupported makes it return
     * without any event.
     */
    private void updatePhoneNumber(String dataStr){
        AuthCredential credential = null;

        try {
            JSONObject jData = new JSONObject(dataStr);

            credential = convertJsonToAuthCredential(jData);
        }
        catch (JSONException e) {
            toTrace("updatePhoneNumber json error = " + e.toString());
        }

        if(credential == null){
            return;
        }

        // No activity is passed, so this listener is not scoped to the activity's lifecycle,
        // unlike the listeners that are given _activity.
        _user.updatePhoneNumber((PhoneAuthCredential) credential).addOnCompleteListener(task -> {
            if (task.isSuccessful()) {
                try {
                    JSONObject obj = new JSONObject();
                    obj.put("result", ExConsts.RESULT_SUCCESS);

                    MyExtension.toDispatch(ExConsts.PHONE_UPDATE_RESULT, obj.toString());
                }catch (Exception e){
                    toTrace(e.getMessage());
                }
            }
            else {
                dispatchTaskException(ExConsts.PHONE_UPDATE_RESULT, task.getException());
            }
        });
    }

    private void updateProfile(String name, String url){
        toTrace("updateProfile started...");
        UserProfileChangeRequest.Builder builder = new UserProfileChangeRequest.Builder();

        // An empty string means leave the field unchanged. For example, name "Player One" with url
        // "" updates only the display name, and with both empty the request changes nothing.
        if(name.length() > 0){
            builder.setDisplayName(name);
        }

        if(url.length() > 0){
            builder.setPhotoUri(Uri.parse(url));
        }

        UserProfileChangeRequest profileUpdates = builder.build();

        _user.updateProfile(profileUpdates).addOnCompleteListener(task -> {
            if (task.isSuccessful()) {
                try {
                    JSONObject obj = new JSONObject();
                    obj.put("result", ExConsts.RESULT_SUCCESS);

                    MyExtension.toDispatch(ExConsts.PROFILE_UPDATE_RESULT, obj.toString());
                }catch (Exception e){
                    toTrace(e.getMessage());
                }
            }
            else {
                dispatchTaskException(ExConsts.PROFILE_UPDATE_RESULT, task.getException());
            }
        });
    }

    private void updateEmail(String newEmail){
        // Firebase may refuse this without a recent sign-in. dispatchTaskException reports that as
        // RESULT_AUTH_RECENT_LOGIN_REQUIERD, so AIR can reauthenticate and retry.
        _user.updateEmail(newEmail).addOnCompleteListener(task -> {
            if (task.isSuccessful()) {
                try {
                    JSONObject obj = new JSONObject();
                    obj.put("result", ExConsts.RESULT_SUCCESS);

                    MyExtension.toDispatch(ExConsts.EMAIL_UPDATE_RESULT, obj.toString());
                }catch (Exception e){
                    toTrace(e.getMessage());
                }
            }
            else {
                dispatchTaskException(ExConsts.EMAIL_UPDATE_RESULT, task.getException());
            }
        });
    }

    private void updatePassword(String newPass){
        // A rejected password comes back through the weak-password branch, with the reason from
        // the exception as msg.
        _user.updatePassword(newPass).addOnCompleteListener(task -> {
            if (task.isSuccessful()) {
                try {
                    JSONObject obj = new JSONObject();
                    obj.put("result", ExConsts.RESULT_SUCCESS);

                    MyExtension.toDispatch(ExConsts.PASSWORD_UPDATE_RESULT, obj.toString());
                }catch (Exception e){
                    toTrace(e.getMessage());
                }
            }
            else {
                dispatchTaskException(ExConsts.PASSWORD_UPDATE_RESULT, task.getException());
            }
        });
    }

    private void sendEmailVerification(String dataStr){
        // requireNonNull throws NullPointerException straight out of call when the settings JSON
        // is empty or incomplete, before any task starts.
        ActionCodeSettings actionCodeSettings = Objects.requireNonNull(convertJsonToActionCodeSettings(dataStr));

        _user.sendEmailVerification(actionCodeSettings).addOnCompleteListener(_activity, task -> {
            if (task.isSuccessful()) {
                try {
                    JSONObject obj = new JSONObject();
                    obj.put("result", ExConsts.RESULT_SUCCESS);

                    MyExtension.toDispatch(ExConsts.SEND_EMAIL_VERIFICATION_RESULT, obj.toString());
                }catch (Exception e){
                    toTrace(e.getMessage());
                }
            }
            else {
                dispatchTaskException(ExConsts.SEND_EMAIL_VERIFICATION_RESULT, task.getException());
            }
        });
    }

    private void fetchSignInMethodsForEmail(String email){
        _auth.fetchSignInMethodsForEmail(email).addOnCompleteListener(_activity, task -> {
            if (task.isSuccessful()) {
                try {
                    JSONObject obj = new JSONObject();

                    List<String> signInMethods =
                            Objects.requireNonNull(task.getResult()).getSignInMethods();

                    // A null list is reported as RESULT_UNKNOWN. An empty list is a success with
                    // an empty methods array.
                    if (signInMethods != null) {
                        obj.put("result", ExConsts.RESULT_SUCCESS);
                        obj.put("methods", new JSONArray(signInMethods));
                    }
                    else {
                        obj.put("result", ExConsts.RESULT_UNKNOWN);
                        obj.put("msg", "unknown error");
                    }

                    MyExtension.toDispatch(ExConsts.FETCH_SIGNIN_METHODS_FOR_EMAIL_RESULT, obj.toString());
                }catch (Exception e){
                    toTrace(e.getMessage());
                }
            }
            else {
                dispatchTaskException(ExConsts.FETCH_SIGNIN_METHODS_FOR_EMAIL_RESULT, task.getException());
            }
        });
    }

    private void sendSignInLinkToEmail(String email, String dataStr){
        // Uses the same null check as sendEmailVerification, so incomplete settings throw before
        // the request is sent.
        _auth.sendSignInLinkToEmail(email, Objects.requireNonNull(convertJsonToActionCodeSettings(dataStr))).addOnCompleteListener(task -> {
            if (task.isSuccessful()) {
                try {
                    JSONObject obj = new JSONObject();
                    obj.put("result", ExConsts.RESULT_SUCCESS);
                    MyExtension.toDispatch(ExConsts.SEND_SIGNIN_LINK_RESULT, obj.toString());
                }catch (Exception e){
                    toTrace(e.getMessage());
                }
            }
            else {
                dispatchTaskException(ExConsts.SEND_SIGNIN_LINK_RESULT, task.getException());
            }
        });
    }

    private void sendPasswordResetEmail(String email, String dataStr){
        // The settings may be null here when dataStr is empty or incomplete, and that null is
        // passed to sendPasswordResetEmail.
        _auth.sendPasswordResetEmail(email, convertJsonToActionCodeSettings(dataStr)).addOnCompleteListener(task -> {
            if (task.isSuccessful()) {
                try {
                    JSONObject obj = new JSONObject();
                    obj.put("result", ExConsts.RESULT_SUCCESS);

                    MyExtension.toDispatch(ExConsts.SEND_PASSWORD_RESET_EMAIL_RESULT, obj.toString());
                }catch (Exception e){
                    toTrace(e.getMessage());
                }
            }
            else {
                dispatchTaskException(ExConsts.SEND_PASSWORD_RESET_EMAIL_RESULT, task.getException());
            }
        });
    }

    private void deleteUser(){
        // After a successful delete, _user still points at the deleted user until getCurrentUser
        // or a listener refreshes it.
        _user.delete().addOnCompleteListener(task -> {
            if (task.isSuccessful()) {
                try {
                    JSONObject obj = new JSONObject();
                    obj.put("result", ExConsts.RESULT_SUCCESS);

                    MyExtension.toDispatch(ExConsts.DELETE_USER_RESULT, obj.toString());
                }catch (Exception e){
                    toTrace(e.getMessage());
                }
            }
            else {
                dispatchTaskException(ExConsts.DELETE_USER_RESULT, task.getException());
            }
        });
    }

    /**
     * Reauthenticates _user with a credential built from JSON. A credential that fails to parse or
     * is unsupported returns without an event, while linkWithCredential reports that case as a
     * failure.
     */
    private void reAuthenticate(String dataStr) {
        toTrace("reAuthenticate started...");

        AuthCredential credential = null;

        try {
            JSONObject jData = new JSONObject(dataStr);

            credential = convertJsonToAuthCredential(jData);
        }
        catch (Exception e) {
            toTrace("reAuthenticate json error = " + e.toString());
        }

        if (credential == null) {
            return;
        }

        _user.reauthenticate(credential).addOnCompleteListener(task -> {
                    if (task.isSuccessful()) {
                        try {
                            JSONObject obj = new JSONObject();
                            obj.put("result", ExConsts.RESULT_SUCCESS);

                            MyExtension.toDispatch(ExConsts.REAUTHENTICATE_RESULT, obj.toString());
                        }
                        catch (Exception e){
                            toTrace(e.getMessage());
                        }
                    }
                    else {
                        dispatchTaskException(ExConsts.REAUTHENTICATE_RESULT, task.getException());
                    }
        });
    }

    private void linkWithCredential(String dataStr) {
        AuthCredential credential = null;

        try {
            JSONObject jData = new JSONObject(dataStr);

            credential = convertJsonToAuthCredential(jData);
        }
        catch (Exception e) {
            toTrace("linkWithCredential json error = " + e.toString());
        }

        // An invalid or unsupported credential ends as a failed LINK_WITH_RESULT.
        if (credential == null) {
            // The plain Exception maps to RESULT_FAILED in dispatchTaskException, with this text
            // as msg.
            dispatchTaskException(ExConsts.LINK_WITH_RESULT, new Exception("Invalid or unsupported credential"));
            return;
        }
        _user.linkWithCredential(credential).addOnCompleteListener(_activity, task -> {
            if (task.isSuccessful()) {
                try {
                    JSONObject obj = new JSONObject();
                    obj.put("result", ExConsts.RESULT_SUCCESS);

                    if(task.getResult() != null){
                        // Success adds additionalUserInfo in the same shape the sign-in paths use.
                        obj.put("additionalUserInfo", convertAdditionalUserInfoToJson(task.getResult().getAdditionalUserInfo()));
                    }

                    MyExtension.toDispatch(ExConsts.LINK_WITH_RESULT, obj.toString());
                }catch (Exception e){
                    toTrace(e.getMessage());
                }
            }
            else {
                dispatchTaskException(ExConsts.LINK_WITH_RESULT, task.getException());
            }
        });
    }

    private void unlink(String providerId) {
        // providerId is a provider id string such as those listed in the user's providersData.
        _user.unlink(providerId).addOnCompleteListener(_activity, task -> {
            if (task.isSuccessful()) {
                try {
                    JSONObject obj = new JSONObject();
                    obj.put("result", ExConsts.RESULT_SUCCESS);

                    MyExtension.toDispatch(ExConsts.UNLINK_RESULT, obj.toString());
                }catch (Exception e){
                    toTrace(e.getMessage());
                }
            }
            else {
                dispatchTaskException(ExConsts.UNLINK_RESULT, task.getException());
            }
        });
    }
    // endregion


    // region ------------ Manage Sessions --------------------
    private void createUserWithEmailAndPassword(String email, String password){
        // Success also signs the new user in, so any registered listeners fire as well as
        // CREATE_NEW_USER_RESULT.
        _auth.createUserWithEmailAndPassword(email, password)
                .addOnCompleteListener(_activity, task -> {
                    if (task.isSuccessful()) {
                        try {
                            JSONObject obj = new JSONObject();
                            obj.put("result", ExConsts.RESULT_SUCCESS);
                            if(task.getResult() != null){
                                obj.put("additionalUserInfo", convertAdditionalUserInfoToJson(task.getResult().getAdditionalUserInfo()));
                            }

                            MyExtension.toDispatch(ExConsts.CREATE_NEW_USER_RESULT, obj.toString());
                        }catch (Exception e){
                            toTrace(e.getMessage());
                        }
                    }
                    else {
                        dispatchTaskException(ExConsts.CREATE_NEW_USER_RESULT, task.getException());
                    }
                });
    }

    /**
     * Flattens AdditionalUserInfo to providerId, username, newUser and profile. A null input gives
     * an empty object, and missing strings become empty strings.
     */
    private JSONObject convertAdditionalUserInfoToJson(AdditionalUserInfo additionalUserInfo){
        JSONObject result = new JSONObject();

        if(additionalUserInfo == null){
            return result;
        }

        try {
            JSONObject profile = new JSONObject();
            String providerId = "";
            String username = "";

            if(additionalUserInfo.getProviderId() != null){
                providerId = additionalUserInfo.getProviderId();
            }

            if(additionalUserInfo.getUsername() != null){
                username = additionalUserInfo.getUsername();
            }

            if(additionalUserInfo.getProfile() != null) {
                // The profile map becomes a JSONObject; a null profile leaves the empty object
                // created above.
                profile = new JSONObject(additionalUserInfo.getProfile());
            }

            result.put("providerId", providerId);
            result.put("username", username);
            result.put("newUser", additionalUserInfo.isNewUser());
            result.put("profile", profile);
        }
        catch (JSONException e) {
            toTrace(e.getMessage());
        }

        return result;
    }

    /**
     * Parses credential JSON and hands the credential to signInWithCredentialNative. A parse
     * failure or unsupported provider is reported as a failed SIGN_IN_RESULT.
     */
    private void signInWithCredential(String dataStr){
        toTrace("signInWithCredential started...");
        AuthCredential credential = null;

        try {
            JSONObject jData = new JSONObject(dataStr);

            credential = convertJsonToAuthCredential(jData);
        }
        catch (JSONException e) {
            toTrace("signInWithCredential json error = " + e.toString());
            e.printStackTrace();
        }

        // A credential that failed to parse or names an unsupported provider ends as a failed sign-in.
        if(credential == null){
            dispatchTaskException(ExConsts.SIGN_IN_RESULT, new Exception("Invalid or unsupported credential"));
            return;
        }
        signInWithCredentialNative(credential);
    }

    /**
     * Shared by signInWithCredential and by phone auto-verification in onVerificationCompleted, so
     * both report through SIGN_IN_RESULT.
     */
    private void signInWithCredentialNative(AuthCredential credential) {
        _auth.signInWithCredential(credential).addOnCompleteListener(_activity, task -> {
            if (task.isSuccessful()) {
                try {
                    JSONObject obj = new JSONObject();
                    obj.put("result", ExConsts.RESULT_SUCCESS);

                    if(task.getResult() != null){
                        obj.put("additionalUserInfo", convertAdditionalUserInfoToJson(task.getResult().getAdditionalUserInfo()));
                    }

                    MyExtension.toDispatch(ExConsts.SIGN_IN_RESULT, obj.toString());
                }catch (Exception e){
                    toTrace(e.getMessage());
                }
            }
            else {
                dispatchTaskException(ExConsts.SIGN_IN_RESULT, task.getException());
            }
        });
    }

    private void signInAnonymously(){
        // Needs no credential; the new anonymous session is reported with additionalUserInfo like
        // the other sign-ins.
        _auth.signInAnonymously().addOnCompleteListener(_activity, task -> {
            if (task.isSuccessful()) {
                try {
                    JSONObject obj = new JSONObject();
                    obj.put("result", ExConsts.RESULT_SUCCESS);

                    if(task.getResult() != null){
                        obj.put("additionalUserInfo", convertAdditionalUserInfoToJson(task.getResult().getAdditionalUserInfo()));
                    }

                    MyExtension.toDispatch(ExConsts.SIGN_IN_RESULT, obj.toString());
                }catch (Exception e){
                    toTrace(e.getMessage());
                }
            }
            else {
                dispatchTaskException(ExConsts.SIGN_IN_RESULT, task.getException());
            }
        });
    }

    /**
     * Fetches the ID token of _user. With forceRefresh true, Firebase issues a new token even if
     * the cached one is still valid.
     */
    private void getIdToken(boolean forceRefresh){
        toTrace("getIdToken started...");
        _user.getIdToken(forceRefresh).addOnCompleteListener(_activity, task -> {
            if (task.isSuccessful()) {
                try {
                    JSONObject obj = new JSONObject();
                    obj.put("result", ExConsts.RESULT_SUCCESS);

                    GetTokenResult tokenResult = task.getResult();

                    if(tokenResult.getClaims() != null){
                        // The claims are serialized with Gson and parsed again, so nested maps and
                        // lists become JSON objects and arrays.
                        obj.put("claims", new JSONObject(new Gson().toJson(tokenResult.getClaims())));
                    }

                    if(tokenResult.getSignInProvider() != null){
                        obj.put("signInProvider", tokenResult.getSignInProvider());
                    }

                    if(tokenResult.getToken() != null){
                        // The timestamps are written only together with a token.
                        obj.put("token", tokenResult.getToken());
                        obj.put("expirationTimestamp", tokenResult.getExpirationTimestamp());
                        obj.put("authTimestamp", tokenResult.getAuthTimestamp());
                        obj.put("issuedAtTimestamp", tokenResult.getIssuedAtTimestamp());
                    }

                    MyExtension.toDispatch(ExConsts.GET_USER_TOKEN, obj.toString());
                }catch (Exception e){
                    toTrace(e.getMessage());
                }
            }
            else {
                dispatchTaskException(ExConsts.GET_USER_TOKEN, task.getException());
            }
        });
    }
    // endregion


    private void toTrace(String msg) {
        // Every trace is tagged with the extension name and this class's simple name.
        com.zalvolio.dependency.overrideAir.MyExtension.toTrace(ExConsts.ANE_NAME, getClass().getSimpleName(), msg);
    }


    /**
     * The constant names double as the command strings sent from AIR, so renaming one breaks the
     * matching AIR call. Their order has no effect on dispatch, which goes by name.
     */
    private enum commands {
        // *************************************** FIREBASE ****************************************
        isTestVersion,
        init,
        initAuthListener,
        initIdTokenListener,
        addAuthStateListener,
        removeAuthStateListener,
        addIdTokenListener,
        removeIdTokenListener,
        createUserWithEmailAndPassword,
        signInWithEmailPass,
        signInWithEmailLink,
        signInWithCredential,
        signInAnonymously,
        signInWithCustomToken,
        signOut,

        fetchSignInMethodsForEmail,
        sendSignInLinkToEmail,
        isSignInWithEmailLink,
        sendPasswordResetEmail,

        confirmPasswordResetWithCode,
        checkActionCode,
        verifyPasswordResetCode,
        applyActionCode,
        setLanguageCode,
        getLanguageCode,
        useAppLanguage,

        getCurrentUser,
        reloadCurrentUser,
        updatePhoneNumber,
        updateProfile,
        updateEmail,
        updatePassword,
        sendEmailVerification,
        deleteUser,
        reauthenticate,
        linkWithCredential,
        unlink,

        getIdToken,

        isPhoneVerificationInProgress,
        verifyPhoneNumber,
        reVerifyPhoneNumber
    }
}
