/*
 * Holds the extension identifier, the string names of result and event callbacks, and the integer
 * result codes for Firebase Auth operations.
 */
package com.zalvolio.firebase.auth;

public class ExConsts {
    /**
     * Identifier of the native extension, in reverse-domain form.
     */
    public static String ANE_NAME = "com.zalvolio.air.extensions.firebase.auth";
    /**
     * Result names for sign-in, account linking and email lookups; each value is the field name as
     * an on-prefixed camel-case string, though some are shortened, such as Pass for PASSWORD.
     */
    public static String SIGN_IN_RESULT = "onSignInResult";
    public static String LINK_WITH_RESULT = "onLinkWithResult";
    public static String FETCH_PROVIDERS_FOR_EMAIL_RESULT = "onFetchProvidersForEmailResult";
    public static String FETCH_SIGNIN_METHODS_FOR_EMAIL_RESULT = "onFetchSigninMethodsForEmailResult";

    public static String SEND_EMAIL_VERIFICATION_RESULT = "onSendEmailVerificationResult";
    public static String CONFIRM_PASSWORD_RESET_WITH_CODE_RESULT = "onConfirmPassResetWithCodeResult";
    public static String SEND_PASSWORD_RESET_EMAIL_RESULT = "onSendPassResetEmailResult";
    public static String VERIFY_PASSWORD_RESET_CODE_RESULT = "onVerifyPassResetCodeResult";

    public static String CHECK_ACTION_CODE_RESULT = "onCheckActionCodeResult";
    public static String APPLY_ACTION_CODE_RESULT = "onApplyActionCodeResult";

    public static String UNLINK_RESULT = "onUnlinkResult";

    /**
     * These two names have no Result suffix and describe changes to the auth state and the ID
     * token.
     */
    public static String AUTH_STATE_CHANGED = "onAuthStateChanged";
    public static String ID_TOKEN_CHANGED = "onIdTokenChanged";

    public static String CREATE_NEW_USER_RESULT = "onCreateNewUserResult";
    public static String DELETE_USER_RESULT = "onDeleteUserResult";
    public static String PROFILE_UPDATE_RESULT = "onProfileUpdateResult";
    public static String EMAIL_UPDATE_RESULT = "onEmailUpdateResult";
    public static String PHONE_UPDATE_RESULT = "onPhoneUpdateResult";
    public static String PASSWORD_UPDATE_RESULT = "onPasswordUpdateResult";
    public static String RELOAD_USER_INFO = "onReloadUserInfo";
    public static String GET_USER_TOKEN = "onGetUserToken";
    public static String REAUTHENTICATE_RESULT = "onReauthenticateResult";
    public static String PHONE_VERIFICATION_RESULT = "onPhoneVerificationResult";

    /**
     * Names for the stages of phone verification and for sending a sign-in link.
     */
    public static String PHONE_CODE_SENT = "onPhoneCodeSent";
    public static String PHONE_AUTO_RETRIEVAL_TIME_OUT = "onPhoneAutoRetrievalTimeOut";
    public static String SEND_SIGNIN_LINK_RESULT = "onSendSignInLinkResult";

    /**
     * The only string here with an is prefix rather than on.
     */
    public static String PHONE_VERIFICATION_IN_PROGRESS = "isPhoneVerificationInProgress";

    /**
     * Result codes: 0 is success, -1 and -2 are the unknown and failed cases, and 1 through 10
     * name specific causes, so a code above zero marks a specific failure; for example 8 is
     * RESULT_TOO_MANY_REQUESTS.
     */
    public static int RESULT_UNKNOWN = -1;
    public static int RESULT_SUCCESS = 0;
    public static int RESULT_FAILED = -2;
    public static int RESULT_AUTH_INVALID_CREDENTIALS = 1;
    public static int RESULT_AUTH_INVALID_USER = 2;
    public static int RESULT_AUTH_RECENT_LOGIN_REQUIERD = 3;
    public static int RESULT_AUTH_USER_COLLISION = 4;
    public static int RESULT_AUTH_WEAK_PASSWORD = 5;
    public static int RESULT_AUTH_INVALID_ACTION_CODE = 6;
    public static int RESULT_AUTH_EMAIL_EXCEPTION = 7;
    public static int RESULT_TOO_MANY_REQUESTS = 8;
    public static int RESULT_INVALID_PROVIDER_ID = 9;
    public static int RESULT_AUTH_MALFORMED_JWT = 10;

}
