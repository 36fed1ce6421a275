/*
 * Exercises the Firebase auth extension through its single "AirCommand" function, whose first
 * argument names the command to run. setUp creates the context, attaches an activity, records
 * status events as code and level pairs, then calls init and signOut so every test starts signed
 * out; tearDown removes both listeners. Most commands answer with a status event whose level is a
 * JSON payload with a "result" code, which last and result read back. auth is the FirebaseAuth
 * instance, and tests ask it through lastMessageTo for the links and codes sent. Private
 * converters are reached by reflection through invoke.
 */
package com.zalvolio.firebase.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Looper;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREExtension;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.google.firebase.FirebaseException;
import com.google.firebase.FirebaseTooManyRequestsException;
import com.google.firebase.auth.*;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class AirCommandTest
{
	/**
	 * Action code settings as AIR sends them; renaming its "url" key to "link" makes the converter
	 * return null.
	 */
	private static final String SETTINGS = "{\"dynamicLinkDomain\":\"example.page.link\",\"url\":\"https://example.com/finish\",\"handleCodeInApp\":true,"
			+ "\"iOSBundleID\":\"com.example.ios\",\"androidPackageName\":\"com.example\",\"androidInstallIfNotAvailable\":false,\"androidMinVersion\":\"12\"}";

	private final FirebaseAuth auth = FirebaseAuth.getInstance();
	private final List<String[]> events = new ArrayList<>();
	/**
	 * A random address per test keeps accounts created by one test from colliding with another's.
	 */
	private final String email = "u" + UUID.randomUUID().toString().substring(0, 8) + "@example.com";
	private FREContext context;
	private FREFunction command;

	@Before
	public void setUp()
	{
		context = new MyExtension().createContext( "" );
		context.setActivity( Robolectric.buildActivity( Activity.class ).setup().get() );
		context.setStatusEventListener( ( code, level ) -> events.add( new String[]{ code, level } ) );
		command = context.getFunctions().get( "AirCommand" );
		call( "init" );
		call( "signOut" );
	}

	@After
	public void tearDown()
	{
		call( "removeAuthStateListener" );
		call( "removeIdTokenListener" );
	}

	/** Calls the command as AIR does: Strings, Booleans and Numbers become FREObjects */
	private FREObject call( Object... args )
	{
		FREObject[] objects = new FREObject[args.length];
		for (int i = 0; i < args.length; i++)
		{
			// Numbers are passed as doubles, matching AIR's Number type; any other argument type
			// fails the Number cast.
			objects[i] = args[i] instanceof String ? FREObject.newObject( (String) args[i] )
					: args[i] instanceof Boolean ? FREObject.newObject( (Boolean) args[i] ) : FREObject.newObject( ((Number) args[i]).doubleValue() );
		}
		FREObject result = command.call( context, objects );
		// Idling runs the callbacks the command posted to the main looper, so their events are in
		// events when call returns.
		shadowOf( Looper.getMainLooper() ).idle();
		return result;
	}

	/** The payload of the last event with this code, or null */
	private JSONObject last( String code ) throws Exception
	{
		// Scans from the end, so the newest event with the code wins; with none it returns null,
		// and result would then throw.
		for (int i = events.size() - 1; i >= 0; i--)
		{
			if (events.get( i )[0].equals( code )) return new JSONObject( events.get( i )[1] );
		}
		return null;
	}

	private int result( String code ) throws Exception
	{
		return last( code ).getInt( "result" );
	}

	private JSONObject currentUser() throws Exception
	{
		return new JSONObject( call( "getCurrentUser" ).getAsString() );
	}

	/** The credential JSON AIR sends: every key present, empty unless given */
	private static String credential( String... keyValues ) throws Exception
	{
		JSONObject json = new JSONObject();
		// Every key is first set to "", so the converter always sees the full set; the pairs then
		// overwrite, and an odd number of arguments throws.
		for (String key : new String[]{ "id", "email", "password", "link", "accessToken", "idToken", "token", "secret", "verificationId", "smsCode", "serverAuthCode", "rawNonce" })
		{
			json.put( key, "" );
		}
		for (int i = 0; i < keyValues.length; i += 2)
		{
			json.put( keyValues[i], keyValues[i + 1] );
		}
		return json.toString();
	}

	private static Object invoke( AirCommand target, String name, Class<?>[] types, Object... args ) throws Exception
	{
		// getDeclaredMethod needs the exact parameter types; setAccessible opens private methods.
		Method method = AirCommand.class.getDeclaredMethod( name, types );
		method.setAccessible( true );
		return method.invoke( target, args );
	}

	@Test
	public void isTestVersionShowsTheDemoDialog()
	{
		call( "isTestVersion" );
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue( dialog.isShowing() );
		assertEquals( "DEMO ANE!", shadowOf( dialog ).getTitle() );
		assertEquals( "The library 'com.zalvolio.air.extensions.firebase.auth' is not registered!", shadowOf( dialog ).getMessage() );
		assertFalse( shadowOf( dialog ).isCancelable() );
	}

	@Test
	public void listenersReportAuthStateAndIdTokenChanges() throws Exception
	{
		// Before initAuthListener, adding a listener returns null and raises no event.
		assertNull( call( "addAuthStateListener" ) );
		assertTrue( events.isEmpty() );
		call( "initAuthListener" );
		call( "initIdTokenListener" );
		call( "addAuthStateListener" );
		call( "addIdTokenListener" );
		// Once initialized, each listener reports at once, and a signed-out user is the empty
		// object "{}".
		assertEquals( "{}", events.get( 0 )[1] );
		assertEquals( "{}", events.get( 1 )[1] );

		call( "createUserWithEmailAndPassword", email, "secret1" );
		assertEquals( email, last( "onAuthStateChanged" ).getString( "email" ) );
		assertEquals( email, last( "onIdTokenChanged" ).getString( "email" ) );

		call( "removeAuthStateListener" );
		call( "signOut" );
		// The auth state listener was removed, so sign-out leaves its last event at the old user,
		// while the id token listener still reports "{}".
		assertEquals( email, last( "onAuthStateChanged" ).getString( "email" ) );
		assertEquals( "{}", last( "onIdTokenChanged" ).toString() );
	}

	@Test
	public void emailAccountsCreateSignInAndOut() throws Exception
	{
		call( "createUserWithEmailAndPassword", email, "12345" );
		// Result codes seen here: 5 weak password, 1 bad email, 0 success, 4 address already in
		// use.
		assertEquals( 5, result( "onCreateNewUserResult" ) );
		assertEquals( "Password should be at least 6 characters", last( "onCreateNewUserResult" ).getString( "msg" ) );
		call( "createUserWithEmailAndPassword", "not-an-email", "secret1" );
		assertEquals( 1, result( "onCreateNewUserResult" ) );
		call( "createUserWithEmailAndPassword", email, "secret1" );
		assertEquals( 0, result( "onCreateNewUserResult" ) );
		assertTrue( last( "onCreateNewUserResult" ).getJSONObject( "additionalUserInfo" ).getBoolean( "newUser" ) );
		call( "createUserWithEmailAndPassword", email, "secret2" );
		assertEquals( 4, result( "onCreateNewUserResult" ) );
		assertEquals( email, last( "onCreateNewUserResult" ).getString( "email" ) );

		call( "signOut" );
		assertEquals( "{}", currentUser().toString() );
		call( "signInWithEmailPass", "x" + email, "secret1" );
		// Signing in reports 2 for an unknown address and 1 for a wrong password.
		assertEquals( 2, result( "onSignInResult" ) );
		call( "signInWithEmailPass", email, "wrong-password" );
		assertEquals( 1, result( "onSignInResult" ) );
		call( "signInWithEmailPass", email, "secret1" );
		assertEquals( 0, result( "onSignInResult" ) );
		JSONObject user = currentUser();
		assertEquals( email, user.getString( "email" ) );
		assertEquals( "password", user.getJSONArray( "providersData" ).getJSONObject( 0 ).getString( "providerId" ) );
		assertFalse( user.getBoolean( "isAnonymous" ) );
	}

	@Test
	public void otherWaysToSignIn() throws Exception
	{
		call( "signInAnonymously" );
		assertEquals( 0, result( "onSignInResult" ) );
		assertTrue( currentUser().getBoolean( "isAnonymous" ) );

		String uid = UUID.randomUUID().toString();
		// The custom token is three dot-separated parts whose middle part is a base64url JSON
		// payload carrying the uid; the signed-in user's userId equals that uid.
		String payload = android.util.Base64.encodeToString( ("{\"uid\":\"" + uid + "\"}").getBytes(), android.util.Base64.URL_SAFE | android.util.Base64.NO_WRAP );
		call( "signInWithCustomToken", "eyJhbGciOiJSUzI1NiJ9." + payload + ".signature" );
		assertEquals( uid, currentUser().getString( "userId" ) );
		call( "signInWithCustomToken", "not a token" );
		assertEquals( 1, result( "onSignInResult" ) );

		String google = credential( "id", "google.com", "idToken", "google-" + uid );
		call( "signInWithCredential", google );
		assertTrue( last( "onSignInResult" ).getJSONObject( "additionalUserInfo" ).getBoolean( "newUser" ) );
		// The same Google credential a second time signs in the existing user, so newUser is
		// false.
		call( "signInWithCredential", google );
		assertEquals( "google.com", last( "onSignInResult" ).getJSONObject( "additionalUserInfo" ).getString( "providerId" ) );
		assertFalse( last( "onSignInResult" ).getJSONObject( "additionalUserInfo" ).getBoolean( "newUser" ) );

		call( "sendSignInLinkToEmail", email, SETTINGS );
		assertEquals( 0, result( "onSendSignInLinkResult" ) );
		// The sign-in link is read from the message sent to the address.
		String link = auth.lastMessageTo( email );
		assertTrue( link.startsWith( "https://example.com/finish?mode=signIn&oobCode=" ) );
		assertEquals( "true", call( "isSignInWithEmailLink", link ).toString() );
		assertEquals( "false", call( "isSignInWithEmailLink", "https://example.com/finish" ).toString() );
		call( "signInWithEmailLink", email, link );
		assertEquals( 0, result( "onSignInResult" ) );
		assertTrue( currentUser().getBoolean( "isEmailVerified" ) );
		call( "signInWithEmailLink", email, link );
		// A link already used once is rejected with 6.
		assertEquals( 6, result( "onSignInResult" ) );
	}

	@Test
	public void emailActionCodes() throws Exception
	{
		call( "createUserWithEmailAndPassword", email, "secret1" );
		call( "fetchSignInMethodsForEmail", email );
		assertEquals( "[\"password\"]", last( "onFetchSigninMethodsForEmailResult" ).getJSONArray( "methods" ).toString() );
		call( "fetchSignInMethodsForEmail", "x" + email );
		assertEquals( "[]", last( "onFetchSigninMethodsForEmailResult" ).getJSONArray( "methods" ).toString() );

		// An empty settings string is passed; the converter returns null for "".
		call( "sendPasswordResetEmail", email, "" );
		assertEquals( 0, result( "onSendPassResetEmailResult" ) );
		String code = auth.lastMessageTo( email );
		call( "verifyPasswordResetCode", code );
		assertEquals( email, last( "onVerifyPassResetCodeResult" ).getString( "email" ) );
		call( "checkActionCode", code );
		assertEquals( ActionCodeResult.PASSWORD_RESET, last( "onCheckActionCodeResult" ).getInt( "operation" ) );
		call( "applyActionCode", code );
		// A password-reset code cannot be applied as an action code (6); confirming works once,
		// and reusing the code also gives 6.
		assertEquals( 6, result( "onApplyActionCodeResult" ) );
		call( "confirmPasswordResetWithCode", code, "secret2" );
		assertEquals( 0, result( "onConfirmPassResetWithCodeResult" ) );
		call( "confirmPasswordResetWithCode", code, "secret3" );
		assertEquals( 6, result( "onConfirmPassResetWithCodeResult" ) );
		call( "signInWithEmailPass", email, "secret2" );
		assertEquals( 0, result( "onSignInResult" ) );

		call( "getCurrentUser" );
		call( "sendEmailVerification", SETTINGS );
		call( "applyActionCode", auth.lastMessageTo( email ) );
		assertEquals( 0, result( "onApplyActionCodeResult" ) );
		call( "reloadCurrentUser" );
		// Reloading the user raises onAuthStateChanged, now with isEmailVerified true.
		assertTrue( last( "onAuthStateChanged" ).getBoolean( "isEmailVerified" ) );
	}

	@Test
	public void managingTheSignedInUser() throws Exception
	{
		String other = "x" + email;
		call( "createUserWithEmailAndPassword", other, "secret1" );
		call( "createUserWithEmailAndPassword", email, "secret1" );
		call( "getCurrentUser" );

		call( "updateProfile", "Ada", "https://example.com/ada.png" );
		call( "updateEmail", other );
		// Changing the email to an address another account holds gives 4, and the three-character
		// password gives 5.
		assertEquals( 4, result( "onEmailUpdateResult" ) );
		call( "updatePassword", "123" );
		assertEquals( 5, result( "onPasswordUpdateResult" ) );
		call( "updatePassword", "secret2" );
		call( "reauthenticate", credential( "id", "password", "email", email, "password", "secret1" ) );
		// After the password change, the old password gives 1 and another account's credential
		// gives 2; the new password gives 0.
		assertEquals( 1, result( "onReauthenticateResult" ) );
		call( "reauthenticate", credential( "id", "password", "email", other, "password", "secret1" ) );
		assertEquals( 2, result( "onReauthenticateResult" ) );
		call( "reauthenticate", credential( "id", "password", "email", email, "password", "secret2" ) );
		assertEquals( 0, result( "onReauthenticateResult" ) );

		call( "linkWithCredential", credential( "id", "github.com", "token", "gh-" + email ) );
		assertEquals( 0, result( "onLinkWithResult" ) );
		JSONObject user = currentUser();
		assertEquals( "Ada", user.getString( "displayName" ) );
		assertEquals( "https://example.com/ada.png", user.getString( "photoUrl" ) );
		// The linked GitHub provider is the second provider entry, after "password".
		assertEquals( "github.com", user.getJSONArray( "providersData" ).getJSONObject( 1 ).getString( "providerId" ) );
		call( "unlink", "github.com" );
		assertEquals( 0, result( "onUnlinkResult" ) );
		call( "unlink", "github.com" );
		// Unlinking a provider that is no longer linked gives -2.
		assertEquals( -2, result( "onUnlinkResult" ) );

		call( "getIdToken", true );
		JSONObject token = last( "onGetUserToken" );
		assertEquals( "password", token.getString( "signInProvider" ) );
		assertEquals( email, token.getJSONObject( "claims" ).getString( "email" ) );
		// The token is valid for 3600 seconds from its issue time.
		assertEquals( 3600, token.getLong( "expirationTimestamp" ) - token.getLong( "issuedAtTimestamp" ) );

		call( "deleteUser" );
		assertEquals( 0, result( "onDeleteUserResult" ) );
		call( "reloadCurrentUser" );
		// After deletion, both reloading and signing in report 2.
		assertEquals( 2, result( "onReloadUserInfo" ) );
		call( "signInWithEmailPass", email, "secret2" );
		assertEquals( 2, result( "onSignInResult" ) );
	}

	@Test
	public void phoneVerification() throws Exception
	{
		// The random eight-digit suffix runs from 10000000 to 99999998.
		String phone = "+4477" + (10000000 + (int) (Math.random() * 89999999));
		call( "verifyPhoneNumber", "12345", 30 );
		assertEquals( 1, result( "onPhoneVerificationResult" ) );
		// An invalid number fails with 1 and leaves no verification in progress.
		assertEquals( "false", call( "isPhoneVerificationInProgress" ).toString() );

		call( "verifyPhoneNumber", phone, 30 );
		assertEquals( "true", call( "isPhoneVerificationInProgress" ).toString() );
		// The last event's level is the verification id itself, not JSON.
		String verificationId = events.get( events.size() - 1 )[1];
		String firstCode = auth.lastMessageTo( phone );
		call( "reVerifyPhoneNumber", phone, 30 );
		// Resending keeps the verification id but sends a new code.
		assertEquals( verificationId, events.get( events.size() - 1 )[1] );
		assertNotEquals( firstCode, auth.lastMessageTo( phone ) );
		// Advancing the looper 30 seconds, the timeout passed, raises the auto-retrieval timeout
		// event.
		shadowOf( Looper.getMainLooper() ).idleFor( Duration.ofSeconds( 30 ) );
		assertEquals( "onPhoneAutoRetrievalTimeOut", events.get( events.size() - 1 )[0] );

		call( "signInWithCredential", credential( "id", "phone", "verificationId", verificationId, "smsCode", firstCode ) );
		// After the resend, the first code is rejected with 1; only the latest code signs in.
		assertEquals( 1, result( "onSignInResult" ) );
		call( "signInWithCredential", credential( "id", "phone", "verificationId", verificationId, "smsCode", auth.lastMessageTo( phone ) ) );
		assertEquals( 0, result( "onSignInResult" ) );
		assertEquals( phone, currentUser().getString( "phoneNumber" ) );

		// verified on this device before: the code is retrieved and the user signed in at once
		call( "signOut" );
		call( "verifyPhoneNumber", phone, 30 );
		// A number already signed in on this device is verified and signed in at once, with result
		// 0.
		assertEquals( 0, result( "onPhoneVerificationResult" ) );
		assertEquals( "phone", last( "onPhoneVerificationResult" ).getString( "provider" ) );
		assertEquals( phone, currentUser().getString( "phoneNumber" ) );
	}

	@Test
	public void languageCode()
	{
		call( "setLanguageCode", "fr" );
		assertEquals( "fr", call( "getLanguageCode" ).getAsString() );
		call( "useAppLanguage" );
		// useAppLanguage sets the code to the default locale's language tag.
		assertEquals( java.util.Locale.getDefault().toLanguageTag(), call( "getLanguageCode" ).getAsString() );
	}

	@Test
	public void dependencyExtensionsAnswerNull()
	{
		for (FREExtension extension : new FREExtension[]{ new com.zalvolio.dependency.firebase.auth.MyExtension(),
				new com.zalvolio.dependency.firebase.crash.MyExtension(), new com.zalvolio.dependency.flags.MyExtension() })
		{
			extension.initialize();
			FREContext dependency = extension.createContext( "" );
			// Each dependency extension's AirCommand returns null even for "init".
			assertNull( dependency.getFunctions().get( "AirCommand" ).call( dependency, new FREObject[]{ FREObject.newObject( "init" ) } ) );
			extension.dispose();
		}
		// AS3_CONTEXT is null after that extension's dispose.
		assertNull( com.zalvolio.dependency.flags.MyExtension.AS3_CONTEXT );
	}

	@Test
	public void eachFailureHasItsResultCode() throws Exception
	{
		AirCommand target = (AirCommand) command;
		Class<?>[] types = { String.class, Exception.class };
		Exception[] failures = { new FirebaseAuthWeakPasswordException( "weak", "too short" ), new FirebaseAuthInvalidCredentialsException( "m" ),
				new FirebaseAuthRecentLoginRequiredException( "m" ), new FirebaseAuthInvalidUserException( "m" ),
				new FirebaseAuthUserCollisionException( "m", "a@b.co", null ), new FirebaseAuthActionCodeException( "m" ),
				new FirebaseAuthEmailException( "m" ), new FirebaseTooManyRequestsException( "m" ), new FirebaseException( "m" ),
				new FirebaseAuthUserCollisionException( "m", null, GoogleAuthProvider.getCredential( "i", null ) ),
				new FirebaseAuthUserCollisionException( "m", null, PhoneAuthProvider.getCredential( "v", "123456" ) ) };
		// Codes pair with failures by index; the assert message names the exception class for a
		// failing pair.
		int[] codes = { 5, 1, 3, 2, 4, 6, 7, 8, -2, 4, 4 };
		for (int i = 0; i < failures.length; i++)
		{
			invoke( target, "dispatchTaskException", types, "onResult", failures[i] );
			assertEquals( failures[i].getClass().getSimpleName(), codes[i], result( "onResult" ) );
		}
		// Each dispatch adds one event, so event 0 is the weak-password failure, whose message is
		// the reason "too short", and event 4 the collision carrying an email.
		assertEquals( "too short", new JSONObject( events.get( 0 )[1] ).getString( "msg" ) );
		assertEquals( "a@b.co", new JSONObject( events.get( 4 )[1] ).getString( "email" ) );
		// The last failure is a collision holding a phone credential, and its event carries that
		// credential's SMS code.
		assertEquals( "123456", last( "onResult" ).getString( "smsCode" ) );
	}

	@Test
	public void credentialsAndSettingsFromJson() throws Exception
	{
		AirCommand target = (AirCommand) command;
		Class<?>[] types = { JSONObject.class };
		String[][] cases = {
				{ "password", "email", email, "password", "secret1" }, { "emailLink", "email", email, "link", "https://x" },
				{ "facebook.com", "accessToken", "a" }, { "google.com", "idToken", "i" }, { "twitter.com", "token", "t", "secret", "s" },
				{ "github.com", "token", "t" }, { "phone", "verificationId", "v", "smsCode", "1" }, { "playgames.google.com", "serverAuthCode", "c" },
				{ "oidc.a", "idToken", "i", "accessToken", "a" }, { "oidc.b", "idToken", "i", "rawNonce", "n" },
				{ "oidc.c", "idToken", "i", "accessToken", "a", "rawNonce", "n" } };
		for (String[] c : cases)
		{
			String[] keyValues = new String[c.length + 1];
			keyValues[0] = "id";
			// "id" is put in front so the case becomes id, provider, then key-value pairs.
			System.arraycopy( c, 0, keyValues, 1, c.length );
			AuthCredential credential = (AuthCredential) invoke( target, "convertJsonToAuthCredential", types, new JSONObject( credential( keyValues ) ) );
			// An email-link credential reports "password" as its provider.
			assertEquals( c[0].equals( "emailLink" ) ? "password" : c[0], credential.getProvider() );
		}
		// An OIDC provider given only an idToken, or only an accessToken, converts to null, as
		// does an empty id.
		assertNull( invoke( target, "convertJsonToAuthCredential", types, new JSONObject( credential( "id", "oidc.d", "idToken", "i" ) ) ) );
		assertNull( invoke( target, "convertJsonToAuthCredential", types, new JSONObject( credential( "id", "oidc.e", "accessToken", "a" ) ) ) );
		assertNull( invoke( target, "convertJsonToAuthCredential", types, new JSONObject( credential() ) ) );

		Class<?>[] settings = { String.class };
		assertNull( invoke( target, "convertJsonToActionCodeSettings", settings, "" ) );
		assertNull( invoke( target, "convertJsonToActionCodeSettings", settings, SETTINGS.replace( "\"url\"", "\"link\"" ) ) );
		assertEquals( "https://example.com/finish", ((ActionCodeSettings) invoke( target, "convertJsonToActionCodeSettings", settings, SETTINGS )).getUrl() );

		// signInWithGoogle throws IllegalArgumentException when called with no further arguments.
		assertThrows( IllegalArgumentException.class, () -> call( "signInWithGoogle" ) );
	}
}
