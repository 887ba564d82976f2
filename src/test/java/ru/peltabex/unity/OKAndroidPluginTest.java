/*
 * Exercises the login plugin from the game's side under Robolectric. It covers the web login
 * dialog driven by the static OKWV_ calls and the app-based login through SSOAuth and
 * AppAuthorization. It also checks that the login app is detected only by its signing certificate,
 * and that the advertising id falls back to ANDROID_ID. Messages to the game are read back from
 * the "Unity" log tag as "object.method(argument)" strings. Each test destroys the dialog
 * afterwards.
 */
package ru.peltabex.unity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.google.firebase.MessagingUnityPlayerActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPackageManager;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import ru.peltabex.unity.auth.AppAuthorization;
import ru.peltabex.unity.webview.OKWVDialog;

@RunWith(RobolectricTestRunner.class)
public class OKAndroidPluginTest {
	/**
	 * Signing certificate as hex text for Signature; installing the package with it must make
	 * detection succeed, and any other certificate must not.
	 */
	private static final String OK_CERTIFICATE = "3082025b308201c4a00302010202044f6760f9300d06092a864886f70d01010505003071310c300a06035504061303727573310c300a06035504081303737062310c300a0603550407130373706231163014060355040a130d4f646e6f6b6c6173736e696b6931143012060355040b130b6d6f62696c65207465616d311730150603550403130e416e647265792041736c616d6f763020170d3132303331393136333831375a180f32303636313232313136333831375a3071310c300a06035504061303727573310c300a06035504081303737062310c300a0603550407130373706231163014060355040a130d4f646e6f6b6c6173736e696b6931143012060355040b130b6d6f62696c65207465616d311730150603550403130e416e647265792041736c616d6f7630819f300d06092a864886f70d010101050003818d003081890281810080bea15bf578b898805dfd26346b2fbb662889cd6aba3f8e53b5b27c43a984eeec9a5d21f6f11667d987b77653f4a9651e20b94ff10594f76a93a6a36e6a42f4d851847cf1da8d61825ce020b7020cd1bc2eb435b0d416908be9393516ca1976ff736733c1d48ff17cd57f21ad49e05fc99384273efc5546e4e53c5e9f391c430203010001300d06092a864886f70d0101050500038181007d884df69a9748eabbdcfe55f07360433b23606d3b9d4bca03109c3ffb80fccb7809dfcbfd5a466347f1daf036fbbf1521754c2d1d999f9cbc66b884561e8201459aa414677e411e66360c3840ca4727da77f6f042f2c011464e99f34ba7df8b4bceb4fa8231f1d346f4063f7ba0e887918775879e619786728a8078c76647ed";
	private static final String OK_PACKAGE = "ru.ok.android";
	/**
	 * The explicit component that AppAuthorization targets in onCreate.
	 */
	private static final ComponentName OK_LOGIN = new ComponentName(OK_PACKAGE, "ru.ok.android.external.LoginExternal");

	private Activity game;

	@Before
	public void startGame() {
		game = Robolectric.buildActivity(MessagingUnityPlayerActivity.class).setup().get();
	}

	@After
	public void closeDialog() {
		// OKWVDialog keeps a static instance, so destroying it here stops one test's dialog
		// reaching the next.
		OKAndroidPlugin.OKWV_Destroy();
	}

	/** What the game objects were sent, as the UnityPlayer stand-in logs it. */
	private static List<String> toGame() {
		List<String> sent = new ArrayList<>();
		// Messages come back in the order sent, so lastToGame takes the newest.
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) sent.add(item.msg);
		return sent;
	}

	private static String lastToGame() {
		List<String> sent = toGame();
		return sent.get(sent.size() - 1);
	}

	private static WebView webViewOf(OKWVDialog dialog) {
		// setContentView made the WebView the only child of the content frame, so child 0 is the
		// WebView.
		return (WebView) ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0);
	}

	private static boolean focusable(OKWVDialog dialog) {
		// Focusable means FLAG_NOT_FOCUSABLE is clear: goForeGround clears it and goBackGround
		// sets it.
		return (dialog.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE) == 0;
	}

	private static boolean immersive(OKWVDialog dialog) {
		int flags = dialog.getWindow().getDecorView().getSystemUiVisibility();
		// Checks two of the flags HideSystemUI sets: sticky immersion and hidden navigation.
		return (flags & View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY) != 0 && (flags & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) != 0;
	}

	private void assertFitsDisplay(OKWVDialog dialog) {
		DisplayMetrics metrics = new DisplayMetrics();
		game.getWindowManager().getDefaultDisplay().getRealMetrics(metrics);
		// updateContentSize sizes the window to the real display metrics, so the attributes must
		// match the current metrics.
		assertEquals(metrics.widthPixels, dialog.getWindow().getAttributes().width);
		assertEquals(metrics.heightPixels, dialog.getWindow().getAttributes().height);
	}

	@Test
	public void webLoginSendsTheTokenFromTheRedirect() {
		OKAndroidPlugin.OKWV_Init("LoginPanel");
		OKAndroidPlugin.OKWV_Load("https://connect.ok.ru/oauth/authorize?client_id=1");
		OKAndroidPlugin.OKWV_Show();

		OKWVDialog dialog = OKWVDialog.Instance();
		assertTrue(dialog.isShowing());
		WebView web = webViewOf(dialog);
		assertEquals("https://connect.ok.ru/oauth/authorize?client_id=1", shadowOf(web).getLastLoadedUrl());
		assertTrue(web.getSettings().getJavaScriptEnabled());

		WebViewClient client = shadowOf(web).getWebViewClient();
		// The client forwards to the plugin's listener: an ordinary page URL loads (false), while
		// an okauth redirect is taken over (true) and reported to the object passed to OKWV_Init.
		assertFalse(client.shouldOverrideUrlLoading(web, "https://connect.ok.ru/dk?st.cmd=OAuth2Login"));
		assertTrue(client.shouldOverrideUrlLoading(web,
				"okauth://ok123#access_token=tok&session_secret_key=sec&expires_in=3600"));
		// The fragment values are sent joined by ';' in the order token, secret, expiry.
		assertEquals("LoginPanel.OAuthSuccess(tok;sec;3600)", lastToGame());
		assertTrue(client.shouldOverrideUrlLoading(web, "okauth://ok123?error=access_denied"));
		// A redirect without a token sends the whole redirect URL as the failure text.
		assertEquals("LoginPanel.OAuthFailed(okauth://ok123?error=access_denied)", lastToGame());

		// New qualifiers change the display size, so OKWV_Resize must refit the window to it.
		RuntimeEnvironment.setQualifiers("w480dp-h800dp");
		OKAndroidPlugin.OKWV_Resize();
		assertFitsDisplay(dialog);

		OKAndroidPlugin.OKWV_Hide();
		assertFalse(dialog.isShowing());
	}

	@Test
	public void callsAndActivityEventsAfterDestroyDoNothing() {
		OKAndroidPlugin.OKWV_Init("LoginPanel");
		OKAndroidPlugin.OKWV_Destroy();
		assertNull(OKWVDialog.Instance());

		// After destroy, later calls and the plugin activity's pause and configuration change must
		// neither recreate a dialog nor message the game; the message count is compared before and
		// after.
		int sent = toGame().size();
		OKAndroidPlugin.OKWV_Load("https://ok.ru");
		OKAndroidPlugin.OKWV_Show();
		OKAndroidPlugin.OKWV_Resize();
		OKAndroidPlugin.OKWV_Destroy();
		Robolectric.buildActivity(OKAndroidPlugin.class).setup().pause()
				.configurationChange(game.getResources().getConfiguration());
		assertNull(OKWVDialog.Instance());
		assertEquals(sent, toGame().size());
	}

	@Test
	public void clearCookiesRemovesTheWebViewsCookies() {
		// CookieManager is the process-wide store that WebViews use, so clearing it must remove
		// this cookie.
		CookieManager.getInstance().setCookie("https://ok.ru", "sid=42");
		OKAndroidPlugin.OKWV_ClearCookies();
		assertNull(CookieManager.getInstance().getCookie("https://ok.ru"));
	}

	@Test
	public void failedOAuthGoesToTheLastInitialisedGameObject() {
		OKAndroidPlugin.OKWV_Init("LoginPanel");
		// The failure goes to the object named in the latest OKWV_Init, with the error as its
		// argument.
		OKAndroidPlugin.OAuthFailed("access_denied");
		assertEquals("LoginPanel.OAuthFailed(access_denied)", lastToGame());
	}

	@Test
	public void pluginActivityKeepsTheDialogPlaced() {
		OKAndroidPlugin.OKWV_Init("LoginPanel");
		OKAndroidPlugin.OKWV_Show();
		OKWVDialog dialog = OKWVDialog.Instance();

		// With the plugin activity started over the shown dialog, the dialog must have focus and
		// be immersive at once, then give focus back to the game after 250 ms.
		ActivityController<OKAndroidPlugin> plugin = Robolectric.buildActivity(OKAndroidPlugin.class).setup();
		assertTrue(focusable(dialog));
		assertTrue(immersive(dialog));
		ShadowLooper.idleMainLooper(250, TimeUnit.MILLISECONDS);
		assertFalse(focusable(dialog));

		// Pausing the plugin activity must make the dialog focusable again.
		plugin.pause();
		assertTrue(focusable(dialog));

		// Rotating to landscape must refit the window to the display and keep immersive mode on.
		RuntimeEnvironment.setQualifiers("+land");
		plugin.configurationChange(game.getResources().getConfiguration());
		assertFitsDisplay(dialog);
		assertTrue(immersive(dialog));
	}

	private AppAuthorization startSso() {
		OKAndroidPlugin.SSOAuth("app42", "VALUABLE_ACCESS");
		// SSOAuth must start AppAuthorization from the game for a result; that request is then
		// built as an activity, so its onCreate runs with the same extras.
		Intent request = shadowOf(game).getNextStartedActivityForResult().intent;
		assertEquals(AppAuthorization.class.getName(), request.getComponent().getClassName());
		return Robolectric.buildActivity(AppAuthorization.class, request).setup().get();
	}

	private void installOkApp(String certificate) {
		ShadowPackageManager pm = shadowOf(game.getPackageManager());
		PackageInfo ok = new PackageInfo();
		ok.packageName = OK_PACKAGE;
		ok.signatures = new Signature[] { new Signature(certificate) };
		pm.installPackage(ok);
		// Both the signed package and the login activity are registered: AppAuthorization needs
		// the activity to resolve, and detection checks the certificate.
		pm.addActivityIfNotPresent(OK_LOGIN);
	}

	@Test
	public void ssoLoginThroughTheOkApp() {
		installOkApp(OK_CERTIFICATE);
		AppAuthorization auth = startSso();

		ShadowActivity.IntentForResult login = shadowOf(auth).getNextStartedActivityForResult();
		assertEquals(OK_LOGIN, login.intent.getComponent());
		// The client id and scope given to SSOAuth must arrive unchanged as extras of the login
		// intent.
		assertEquals("app42", login.intent.getStringExtra("client_id"));
		assertEquals("VALUABLE_ACCESS", login.intent.getStringExtra("scopes"));

		Intent answer = new Intent().putExtra("access_token", "tok")
				.putExtra("session_secret_key", "sec").putExtra("expires_in", "3600");
		// Feeding the result back runs AppAuthorization's onActivityResult.
		shadowOf(auth).receiveResult(login.intent, Activity.RESULT_OK, answer);

		// Success goes to a fixed game object, not the one from OKWV_Init, and the activity
		// finishes with RESULT_OK.
		assertEquals("Odnoklassniki.SSOAuthSuccessAndroid(tok;sec;3600)", lastToGame());
		assertEquals(Activity.RESULT_OK, shadowOf(auth).getResultCode());
		assertTrue(auth.isFinishing());
	}

	@Test
	public void ssoFailsWithoutTheOkAppAndOnItsError() {
		// Without the app installed, onCreate fails at once with an empty error text and a
		// cancelled result.
		AppAuthorization auth = startSso();
		assertEquals("Odnoklassniki.SSOAuthFailed()", lastToGame());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(auth).getResultCode());
		assertTrue(auth.isFinishing());

		installOkApp(OK_CERTIFICATE);
		auth = startSso();
		// RESULT_OK with only an error extra still fails, and the error text is passed on.
		shadowOf(auth).receiveResult(shadowOf(auth).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
				new Intent().putExtra("error", "user_cancelled"));
		assertEquals("Odnoklassniki.SSOAuthFailed(user_cancelled)", lastToGame());
	}

	@Test
	public void okAppIsDetectedOnlyWithItsCertificate() {
		assertFalse(OKAndroidPlugin.IsNativeAppInstalled());
		// A package with the right name but a different certificate must not count as installed.
		installOkApp("308201");
		assertFalse(OKAndroidPlugin.IsNativeAppInstalled());
		installOkApp(OK_CERTIFICATE);
		assertTrue(OKAndroidPlugin.IsNativeAppInstalled());
	}

	@Test
	public void advertisingIdFallsBackToAndroidId() throws InterruptedException {
		// This fixed ANDROID_ID is what getAdvertisingId must return when it falls back.
		Settings.Secure.putString(game.getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
		String[] id = new String[1];
		// The call runs on a separate thread and join waits for it, so it is made off the main
		// thread.
		Thread background = new Thread(() -> id[0] = OKAndroidPlugin.getAdvertisingId());
		background.start();
		background.join();
		assertEquals("9774d56d682e549c", id[0]);
	}
}
