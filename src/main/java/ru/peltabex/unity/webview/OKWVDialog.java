package ru.peltabex.unity.webview;

import android.app.Activity;
import android.app.Dialog;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * The one login dialog on the game's activity: a WebView that fills it.
 */
public class OKWVDialog extends Dialog {
	public interface DialogListener {
		/**
		 * True means the dialog does not load the URL.
		 */
		boolean shouldOverrideUrlLoading(OKWVDialog dialog, String url);
	}

	/**
	 * There is at most one dialog at a time. Init replaces it and destroy clears it.
	 */
	private static OKWVDialog instance;
	private final Activity activity;
	private final WebView webView;

	private OKWVDialog(Activity activity, final DialogListener listener)
	{
		super(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
		this.activity = activity;
		webView = new WebView(activity);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url)
			{
				// Returning true keeps the WebView from loading the URL, so the listener decides
				// every navigation.
				return listener.shouldOverrideUrlLoading(OKWVDialog.this, url);
			}
		});
		setContentView(webView, new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		// The window takes the full real display size from the start, system bars included.
		updateContentSize();
	}

	/**
	 * An earlier dialog is destroyed first.
	 */
	public static void Init(Activity activity, DialogListener listener)
	{
		if (instance != null) instance.destroy();
		instance = new OKWVDialog(activity, listener);
	}

	/**
	 * Null before Init and after destroy.
	 */
	public static OKWVDialog Instance()
	{
		return instance;
	}

	public void load(String url)
	{
		webView.loadUrl(url);
	}

	public void setShow(boolean show)
	{
		if (show) show();
		else hide();
	}

	public void destroy()
	{
		dismiss();
		webView.destroy();
		// If Init has already replaced this dialog, destroying it leaves the newer instance in
		// place.
		if (instance == this) instance = null;
	}

	/**
	 * Fits the window to the activity's current display, as after a rotation.
	 */
	public void updateContentSize()
	{
		DisplayMetrics metrics = new DisplayMetrics();
		// getRealMetrics counts the system bars, so the window also covers the area they use.
		activity.getWindowManager().getDefaultDisplay().getRealMetrics(metrics);
		getWindow().setLayout(metrics.widthPixels, metrics.heightPixels);
	}

	/**
	 * Immersive sticky full screen: status and navigation bars hidden.
	 */
	public void HideSystemUI()
	{
		getWindow().getDecorView().setSystemUiVisibility(
				View.SYSTEM_UI_FLAG_LAYOUT_STABLE
				| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
				| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
				| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
				| View.SYSTEM_UI_FLAG_FULLSCREEN
				| View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
	}

	/**
	 * The dialog's window takes focus and input.
	 */
	public void goForeGround()
	{
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
	}

	/**
	 * Focus goes to the game's window below while the dialog stays shown.
	 */
	public void goBackGround()
	{
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
	}
}
