/*
 * Static bridge between Unity scripts and Android for sign-in, a WebView dialog and device
 * identifiers. Sign-in either starts the AppAuthorization activity for a result or goes through
 * the dialog. The dialog's okauth redirect is turned into a success or failure message sent to a
 * Unity game object. Each OKWV_ call is queued to the UI thread through OnUI and acts on the
 * dialog from OKWVDialog.Instance(), doing nothing while there is none, so OKWV_Init must come
 * first. Lifecycle overrides toggle the dialog on pause, on resume and on configuration changes.
 */
package ru.peltabex.unity;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.Signature;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;
import android.webkit.CookieManager;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.unity3d.player.UnityPlayer;

import java.io.IOException;

import ru.peltabex.unity.auth.AppAuthorization;
import ru.peltabex.unity.webview.OKWVDialog;

public class OKAndroidPlugin extends Activity {
	public static final String GAME_OBJECT = "Odnoklassniki";
	public static final String CALLBACK_OAUTH_SUCCESS = "OAuthSuccess";
	public static final String CALLBACK_OAUTH_FAILED = "OAuthFailed";
	public static final String CALLBACK_SSO_FAILED = "SSOAuthFailed";
	public final static String CALLBACK_SSO_SUCCESS = "SSOAuthSuccessAndroid";
	public static final String LOG_TAG = GAME_OBJECT;
	/**
	 * The request code under which the AppAuthorization result returns to the starting activity.
	 */
	private static final int SSO_AUTH_REQUEST_CODE = 51337;
	private static final String DEFAULT_SECRET_KEY = "YOUR_CLIENT_SECRET";
	/**
	 * Target of OAuthFailed; replaced by OKWV_Init.
	 */
	private static String OK_GAMEOBJECT = GAME_OBJECT;
	/**
	 * Milliseconds onResume waits before calling ToggleBackground(true).
	 */
	private static final int RESUME_DELAY = 250;
	public static Activity getActivity()
	{
		// The activity Unity currently runs; most methods here depend on it being set.
		return UnityPlayer.currentActivity;
	}
	
	public static void SSOAuth(String key, String scopes)
	{
		Intent intent = new Intent(getActivity(), AppAuthorization.class);
		intent.putExtra("client_id", key);
		intent.putExtra("client_secret", DEFAULT_SECRET_KEY);
		intent.putExtra("scopes", scopes);
		// The result is delivered to the activity returned by getActivity(), under
		// SSO_AUTH_REQUEST_CODE.
		getActivity().startActivityForResult(intent, SSO_AUTH_REQUEST_CODE);
	}
	public static boolean IsNativeAppInstalled()
	{
		// Explicit component of the native app's external login screen; resolveActivity returns
		// null when that app is not installed.
		Intent appIntent = new Intent();
		appIntent.setClassName("ru.ok.android","ru.ok.android.external.LoginExternal");
		ResolveInfo info = getActivity().getPackageManager().resolveActivity(appIntent, 0);
		if (info != null)
		{
			try
			{
				PackageInfo packageInfo = getActivity().getPackageManager().getPackageInfo(info.activityInfo.packageName, PackageManager.GET_SIGNATURES);
				// Accepts the package only if one of its signing certificates, as a hex char
				// string, matches the embedded one; a package that vanishes between the two
				// lookups falls through to false.
				for (Signature signature: packageInfo.signatures)
				{
					if (signature.toCharsString().equals(
						"3082025b308201c4a00302010202044f6760f9300d06092a864886f70d01010505003071310c300a06035504061303727573310c300a06035504081303737062310c300a0603550407130373706231163014060355040a130d4f646e6f6b6c6173736e696b6931143012060355040b130b6d6f62696c65207465616d311730150603550403130e416e647265792041736c616d6f763020170d3132303331393136333831375a180f32303636313232313136333831375a3071310c300a06035504061303727573310c300a06035504081303737062310c300a0603550407130373706231163014060355040a130d4f646e6f6b6c6173736e696b6931143012060355040b130b6d6f62696c65207465616d311730150603550403130e416e647265792041736c616d6f7630819f300d06092a864886f70d010101050003818d003081890281810080bea15bf578b898805dfd26346b2fbb662889cd6aba3f8e53b5b27c43a984eeec9a5d21f6f11667d987b77653f4a9651e20b94ff10594f76a93a6a36e6a42f4d851847cf1da8d61825ce020b7020cd1bc2eb435b0d416908be9393516ca1976ff736733c1d48ff17cd57f21ad49e05fc99384273efc5546e4e53c5e9f391c430203010001300d06092a864886f70d0101050500038181007d884df69a9748eabbdcfe55f07360433b23606d3b9d4bca03109c3ffb80fccb7809dfcbfd5a466347f1daf036fbbf1521754c2d1d999f9cbc66b884561e8201459aa414677e411e66360c3840ca4727da77f6f042f2c011464e99f34ba7df8b4bceb4fa8231f1d346f4063f7ba0e887918775879e619786728a8078c76647ed"))
								return true;
				}
			}
			catch (PackageManager.NameNotFoundException ignore) { }
		}
		return false;
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		ToggleBackground(false);
	}

	@Override
	protected void onResume() {
		super.onResume();
		ToggleBackground(false);
		// A Handler made here binds to the main looper, since onResume runs on the main thread, so
		// the delayed call runs there too.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				ToggleBackground(true);
			}
		}, RESUME_DELAY);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		
		OKWVDialog dialog = OKWVDialog.Instance();
			
		if(dialog == null) return;

		// Resizes the dialog to the new screen after rotation or a similar change.
		dialog.updateContentSize();
		dialog.HideSystemUI();
	}

	static String parseToken(String url)
	{
		return url.substring(url.indexOf("#"))
				.replace("#access_token=","")
				.replace("&session_secret_key=",";")
				.replace("&expires_in=",";");
	}
	/******************************
	  * WebView Dialog
	  */
	public static void OKWV_Init(final String gameObject)
	{
		// Stored before queueing, so OAuthFailed targets the new object at once.
		OK_GAMEOBJECT = gameObject;
		OnUI(new Runnable() { @Override public void run() {
			OKWVDialog.DialogListener listener = new OKWVDialog.DialogListener() {				
				@Override
				public boolean shouldOverrideUrlLoading(OKWVDialog dialog, String url)
				{
					// The okauth redirect carries the token in its fragment; it is sent to Unity
					// and not loaded in the view. One without a token, such as an error, is sent
					// whole as a failure.
					if (url.startsWith("okauth://"))
					{
						if (url.contains("#access_token=")) UnityPlayer.UnitySendMessage(gameObject, CALLBACK_OAUTH_SUCCESS, parseToken(url));
						else UnityPlayer.UnitySendMessage(gameObject, CALLBACK_OAUTH_FAILED, url);
						return true;
					}
					
					return false;
				}
			};
				
			// Runs later on the UI thread; load, show and hide calls posted after this one run
			// after it, since runOnUiThread keeps their order.
			OKWVDialog.Init(getActivity(), listener);
		} });
	}
	
	public static void OAuthFailed(String error)
	{
		UnityPlayer.UnitySendMessage(OK_GAMEOBJECT, CALLBACK_OAUTH_FAILED, error);
	}
	
	public static void OKWV_Load(final String url)
	{
		OnUI(new Runnable() { @Override public void run() {
			OKWVDialog dialog = OKWVDialog.Instance();

			if(dialog != null) dialog.load(url);
		} });
	}
	
	public static void OKWV_Show()
	{
		OnUI(new Runnable() { @Override public void run() {		
			OKWVDialog dialog = OKWVDialog.Instance();
			
			if(dialog != null) dialog.setShow(true);
		} });
	}
	
	public static void OKWV_Hide()
	{
		OnUI(new Runnable() { @Override public void run() {		
			OKWVDialog dialog = OKWVDialog.Instance();
			
			if(dialog != null) dialog.setShow(false);
		} });
	}
	
	public static void OKWV_ClearCookies()
	{
		OnUI(new Runnable() { @Override public void run() {		
			CookieManager cookieManager = CookieManager.getInstance();
			
			// Before Lollipop only the synchronous removeAllCookie is available; later versions
			// use the asynchronous call, passing no completion callback.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) cookieManager.removeAllCookie();
			else cookieManager.removeAllCookies(null);
		} });
	}
	
	public static void OKWV_Destroy()
	{
		OnUI(new Runnable() { @Override public void run() {		
			OKWVDialog dialog = OKWVDialog.Instance();
			
			if(dialog != null) dialog.destroy();
		} });
	}
	
	public static void OKWV_Resize()
	{
		OnUI(new Runnable() { @Override public void run() {		
			OKWVDialog dialog = OKWVDialog.Instance();
			
			if(dialog != null) dialog.updateContentSize();
		} });
	}
	
	/******************************
	  *  Tools
	  */	
	private static void OnUI(final Runnable action)
	{
		// Asynchronous when called from other threads, so callers return before the action runs; a
		// failure is only logged, and Unity receives no error.
		getActivity().runOnUiThread(new Runnable()
		{
			public void run()
			{
				try {action.run();}
				catch (Exception ex) {Log.d(LOG_TAG, "Failed running on UI: " + ex.getMessage());}
			}
		});
	}

	protected void ToggleBackground(boolean val)
	{
		OKWVDialog dialog = OKWVDialog.Instance();
		
		if(dialog == null) return;
		
		// True calls goBackGround and false calls goForeGround; the system UI is hidden again
		// either way.
		if(val) dialog.goBackGround();
		else dialog.goForeGround();
		
		dialog.HideSystemUI();
	}

	/**
	 * Call this off the main thread, because the advertising ID lookup blocks and refuses the main
	 * thread. Falls back to ANDROID_ID when Play services throw one of the caught exceptions or
	 * return no ID.
	 */
	public static String getAdvertisingId(){
		String id = null;
		try {
			id = AdvertisingIdClient.getAdvertisingIdInfo(OKAndroidPlugin.getActivity()).getId();
		} catch (GooglePlayServicesNotAvailableException | GooglePlayServicesRepairableException | IOException ignored) { }
		if (id == null) {
			id = Settings.Secure.getString(getActivity().getContentResolver(), Settings.Secure.ANDROID_ID);
		}

		return id;
	}
}
