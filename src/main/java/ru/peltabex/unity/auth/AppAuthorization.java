/*
 * Runs the app-based login as a short-lived activity of its own. onCreate passes every extra it
 * was started with to the external login activity, or fails at once when no such activity
 * resolves. onActivityResult turns the answer into one Unity message on the plugin's game object.
 * It then finishes with a matching result.
 */
package ru.peltabex.unity.auth;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.unity3d.player.UnityPlayer;

import ru.peltabex.unity.OKAndroidPlugin;

/**
 * Logs in through the OK app's login activity and answers the game with SSOAuthSuccessAndroid
 * ("token;secret;expires") or SSOAuthFailed (the error text).
 */
public class AppAuthorization extends Activity {
	/**
	 * Request code for the login activity started in onCreate.
	 */
	private static final int OK_APP_REQUEST_CODE = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		Intent intent = new Intent();
		intent.setClassName("ru.ok.android", "ru.ok.android.external.LoginExternal");
		// client_id, client_secret and scopes go on as they came from SSOAuth.
		intent.putExtras(getIntent());

		// resolveActivity returns null when nothing installed matches the explicit component, so
		// the game gets SSOAuthFailed with an empty text instead of a failed start.
		if (getPackageManager().resolveActivity(intent, 0) == null) failed(null);
		else startActivityForResult(intent, OK_APP_REQUEST_CODE);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		String token = data != null ? data.getStringExtra("access_token") : null;
		String error = data != null ? data.getStringExtra("error") : null;
		// Any one of three signs fails the login: a result other than RESULT_OK, no access_token
		// extra, or an error extra even when a token is present.
		if (resultCode != RESULT_OK || token == null || error != null)
		{
			failed(error);
			return;
		}

		// The three extras are joined by ';', so tok, sec and 3600 give "tok;sec;3600"; a missing
		// secret or expiry shows as the text null.
		UnityPlayer.UnitySendMessage(OKAndroidPlugin.GAME_OBJECT, OKAndroidPlugin.CALLBACK_SSO_SUCCESS,
				token + ";" + data.getStringExtra("session_secret_key") + ";" + data.getStringExtra("expires_in"));
		// The login's own data goes back as this activity's result.
		setResult(RESULT_OK, data);
		finish();
	}

	private void failed(String error)
	{
		// A null error becomes "", so the game always receives a string.
		UnityPlayer.UnitySendMessage(OKAndroidPlugin.GAME_OBJECT, OKAndroidPlugin.CALLBACK_SSO_FAILED,
				error == null ? "" : error);
		setResult(RESULT_CANCELED);
		finish();
	}
}
