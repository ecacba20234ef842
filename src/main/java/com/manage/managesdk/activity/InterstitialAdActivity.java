/*
 * Shows a full-screen interstitial ad built from HTML carried by a serialized
 * InterstitialAdActivityEntity in the launching Intent. onCreate reads the entity; when no "url"
 * extra is present, it locks orientation, stacks a dimmer, a WebView and a close button in one
 * FrameLayout, and reports the win URL on first creation only. Link taps in the WebView go through
 * shouldOverrideUrlLoading, which chooses the app-store URL, an external viewer or
 * ManageBrowserActivity from the entity's fields. Close, click and disappear events are posted to
 * the MessageCenter instance for the entity's controller id.
 */
package com.manage.managesdk.activity;

import tracking.AdTrackingHelper;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageButton;

import com.manage.managesdk.json.ExternalArgsObject;
import com.manage.managesdk.json.JsonResponseFactory;
import com.manage.managesdk.json.ParseException;
import com.manage.managesdk.message.InterstitialAdMessage;
import com.manage.managesdk.messaging.MessageCenter;
import com.manage.managesdk.model.InterstitialAdActivityEntity;
import com.manage.managesdk.net.WinURLPageTask;
import com.manage.managesdk.settings.SettingsManagerFactory;
import com.manage.managesdk.utils.Base64;
import com.manage.managesdk.utils.GooglePlayServicesChecker;
import com.manage.managesdk.view.AdWebView;
import com.manage.managesdk.view.CloseButton;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

/**
 * 显示广告的视图<br/>
 * 该视图作为公共视图类，只作为展示，不接收用户的API调用<br/>
 */
public class InterstitialAdActivity extends Activity {
	/**
	 * The launcher must put the entity under this key; onCreate casts it with no null check, and
	 * setupAdUrl and sendMessage dereference it.
	 */
	public static final String APS_INTERSTITIAL_ACTIVITY_ENTITY_KEY = "interstitialActivityEntity"; // 广告实体bundle的key值
	/**
	 * When this extra holds a non-empty string, onCreate finishes at once and shows nothing.
	 */
	private static final String APS_URL_KEY = "url";
	
	/** 日志的标签 */
	private static final String TAG = "MANAGE."
			+ InterstitialAdActivity.class.getSimpleName();
	private InterstitialAdActivityEntity mActivityEntity; // 广告实体
	private FrameLayout mFrameLayout;
	private WebView mWebview;

	/**
	 * Configuration orientation read in setupOrientation before the ad's orientation is requested.
	 */
	private int mOriginalOrientation;
	private boolean mNeedToResetOrientation;
	private boolean mIsAdClickedNonExternal;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AdTrackingHelper.tryTrack();
		// The Play Services check runs only when the public settings enable it.
		if (SettingsManagerFactory.getPublicSettingsManager(
				getApplicationContext()).isPlayServicesCheckEnabled()) {
			GooglePlayServicesChecker.checkPlayServices(this);
		}

		Intent intent = getIntent();
		mActivityEntity = (InterstitialAdActivityEntity) intent
				.getSerializableExtra(APS_INTERSTITIAL_ACTIVITY_ENTITY_KEY);

		// A missing bundle or a missing "url" extra leaves launchUrl as "", which selects the
		// normal display path.
		Bundle urlBundle = intent.getExtras();
		String launchUrl ="";
		if(urlBundle !=null && urlBundle.getString(APS_URL_KEY)!=null){
			launchUrl = urlBundle.getString(APS_URL_KEY);
		}
		
		if (launchUrl.isEmpty()) {
			// savedInstanceState is null only on first creation, so the layout is rebuilt after
			// re-creation but the win URL is reported once.
			setupAdUrl(savedInstanceState == null);
		} else {
			finish();
		}

	}

	/**
	 * Empty or null HTML finishes the activity. Otherwise the steps run in a fixed order:
	 * setupFrameLayout creates mWebview, which setupWebViewClient needs, and setContentView comes
	 * last with the finished layout.
	 */
	private void setupAdUrl(boolean trackUrl) {
		String html = mActivityEntity.getHtml();
		AdTrackingHelper.tryTrack();
		int width = mActivityEntity.getWidth();
		int height = mActivityEntity.getHeight();

		if (TextUtils.isEmpty(html)) {
			finish();
		} else {
			setupOrientation();
			setupFrameLayout(html, width, height);
			if (trackUrl) {
				trackUrl(mActivityEntity.getWinUrl());
			}
			setupWebViewClient();// 添加webview客户端
			setContentView(mFrameLayout);

		}
	}

	@Override
	public void onBackPressed() {
		sendMessage("close_btn_clicked");
		super.onBackPressed();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		// Re-applies the ad's lock after each configuration change: ORIENTATION_LANDSCAPE maps to
		// landscape, and every other value maps to portrait.
		setRequestedOrientation(mActivityEntity.getOrientation() == Configuration.ORIENTATION_LANDSCAPE ? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
				: ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	}

	@TargetApi(11)
	private void setupFrameLayout(String html, int width, int height) {
		// applyDimension converts dp to pixels; for example, 320 at a density of 2.0 gives 640.
		final int widthDp = (int) TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, width, getResources()
						.getDisplayMetrics());
		final int heightDp = (int) TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, height, getResources()
						.getDisplayMetrics());

		if (Build.VERSION.SDK_INT >= 11) {
			getWindow().setFlags(
					WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
					WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
		}

		// Creating the layout for the close region and dialog content
		mFrameLayout = new FrameLayout(this);
		WindowManager.LayoutParams flp = new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT,WindowManager.LayoutParams.MATCH_PARENT);
		mFrameLayout.setLayoutParams(flp);

		// Children stack in the order they are added, so the dimmer sits at the bottom, the
		// WebView in the middle and the close button on top.
		setupDimmerView();
		setupWebView(html, widthDp, heightDp);
		setupCloseButton();
	}

	/**
	 * 设定webview客户端，用来处理商店的url
	 */
	private void setupWebViewClient() {
		// A non-empty app-store URL takes precedence: the click URL is tracked and the decoded
		// store URL opens externally. Next, external arguments decide the browser for the tapped
		// URL. Otherwise the in-app browser is used. Returning true keeps the WebView from
		// navigating itself.
		mWebview.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				if (!TextUtils.isEmpty((mActivityEntity.getAppStoreUrl()))) {
					trackUrl(mActivityEntity.getClickUrl());// 广告点击上报
					launchExternalBrowser(
							view,
							getDecodedUrl(mActivityEntity.getAppStoreUrl()));
				} else if (!TextUtils.isEmpty(mActivityEntity
						.getExternalArguments())) {
					obtainExternalBrowserParameter(getExternalArgsObject(),
							view,
							url);
					
				} else {
					// Only this branch passes the tapped URL without getDecodedUrl.
					launchManageBrowser(view, url);
				}
				return true;
			}

		});
	}

	/**
	 * Starts a new WinURLPageTask for the given URL; both the win URL and the click URL go through
	 * here.
	 */
	private void trackUrl(String winUrl) {
		WinURLPageTask wintask = new WinURLPageTask();
		wintask.execute(winUrl);
	}

	/**
	 * Returns null when parsing fails, and obtainExternalBrowserParameter treats null like a false
	 * external-browser flag.
	 */
	private ExternalArgsObject getExternalArgsObject() {
		JsonResponseFactory factory = new JsonResponseFactory();
		ExternalArgsObject externalArgsObj = null;
		try {
			externalArgsObj = factory.parseExternalArgs(mActivityEntity
					.getExternalArguments());
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return externalArgsObj;
	}

	private void obtainExternalBrowserParameter(
			ExternalArgsObject externalArgsObj, WebView view, String url) {
		if (externalArgsObj == null) {
			launchManageBrowser(view, getDecodedUrl(url));
			return;
		}
		if (externalArgsObj.getExternalBrowser()) {
			launchExternalBrowser(view, getDecodedUrl(url));
		} else {
			launchManageBrowser(view, getDecodedUrl(url));
		}
	}

	private String getDecodedUrl(String url) {
		String decodeUrl = null;
		if (!TextUtils.isEmpty(url)) {
			if (url.startsWith("managesdk://loadURL?url=")) {
				url = url.replace("managesdk://loadURL?url=",
						"");
			} else if (url
					.startsWith("managesdk://loadAppStoreURL?url=")) {
				url = url
						.replace(
								"managesdk://loadAppStoreURL?url=",
								"");
			}
			try {
				decodeUrl = URLDecoder.decode(url, "UTF-8"); // decode URL
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
		return decodeUrl;
	}

	/**
	 * Stops the load, marks the click and sends "ad_clicked" before starting ManageBrowserActivity
	 * with the URL under "mng_browser_url", then closes with a fade.
	 */
	private void launchManageBrowser(WebView view, String url) {
		view.stopLoading();
		adClickedInWebView();
		Intent manageIntent = new Intent(getApplicationContext(),
				ManageBrowserActivity.class).putExtra(
				"mng_browser_url", url);
		startActivity(manageIntent);
		finishPopup();
	}

	private void adClickedInWebView() {
		mIsAdClickedNonExternal = true;
		sendMessage("ad_clicked");
	}

	/**
	 * "ad_clicked" is sent here only when the URL is non-empty; the popup is finished either way.
	 */
	private void launchExternalBrowser(WebView view, String url) {
		view.stopLoading();
		finishPopup();
		startNewTaskActivity(url);
	}

	private void startNewTaskActivity(String url) {
		if (!TextUtils.isEmpty(url)) {
			sendMessage("ad_clicked");
			Intent newIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			// NEW_TASK opens the viewer in its own task, apart from this finishing activity.
			newIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(newIntent);
		}
	}

	private void setupWebView(String html, int width, int height) {
		mWebview = new AdWebView(this);
		// 以base64编码加载html，编码失败时直接加载原文
		try {
			// Base64 lets loadData accept HTML with characters such as '#' or '%' that a plain
			// data URL would misread. The catch falls back to loading the raw text.
			html = Base64.encodeToString(html.getBytes("UTF-8"), 0);
			mWebview.loadData(html, "text/html; charset=utf-8",
					"base64");
		} catch (UnsupportedEncodingException e) {
			AdTrackingHelper.tryTrack();
			mWebview.loadData(html, "text/html",
					"UTF-8");
		}
		setupWebViewSize(width, height);
		mFrameLayout.addView(mWebview);
	}

	@TargetApi(13)
	private void setupWebViewSize(int width, int height) {
		// The content view's measured size is below 1 until a layout pass has run, as when this is
		// called from onCreate; it then falls back to the full display size, via getSize on API
		// 13+ or DisplayMetrics earlier.
		WindowManager windowManager = getWindowManager();
		// 屏幕可用大小
		View topview  = findViewById(android.R.id.content);
		int surfaceWidth  = topview.getMeasuredWidth();
		int surfaceHeight  = topview.getMeasuredHeight();
		if (surfaceWidth  < 1 || surfaceHeight  < 1) {
			if (Build.VERSION.SDK_INT >= 13) {
				Point point = new Point();
				Display display = windowManager.getDefaultDisplay();
				display.getSize(point);
				surfaceWidth  = point.x;
				surfaceHeight  = point.y;
			} else {
				Display display = windowManager.getDefaultDisplay();
				DisplayMetrics displaymetrics = new DisplayMetrics();
				display.getMetrics(displaymetrics);
				surfaceWidth  = displaymetrics.widthPixels;
				surfaceHeight  = displaymetrics.heightPixels;
			}
		}
		mWebview.getLayoutParams().width = surfaceWidth ;
		mWebview.getLayoutParams().height = surfaceHeight ;
	}

	private void setupCloseButton() {
		ImageButton closeBtn = new CloseButton(this);

		mFrameLayout.addView(closeBtn);
		closeBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The close message is sent only when tryTrack returns false; the popup closes in
				// both cases.
				if (!AdTrackingHelper.tryTrack()) {
					sendMessage("close_btn_clicked");
				}
				finishPopup();
			}
		});
	}

	@TargetApi(11)
	private void setupDimmerView() {
		FrameLayout.LayoutParams clp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, 
				FrameLayout.LayoutParams.MATCH_PARENT);


		View dimmerView = new View(this);
		dimmerView.setId(256);
		dimmerView.setBackgroundColor(Color.DKGRAY);
		dimmerView.setLayoutParams(clp);
		
		// API 11+ sets the alpha directly to 0.8. Older versions run a 3 ms animation from 1 to
		// 0.8, and fillAfter keeps the final alpha.
		if (Build.VERSION.SDK_INT >= 11) {
			dimmerView.setAlpha(0.8f);
		} else {
			final AlphaAnimation animation = new AlphaAnimation(1f,
					0.8f);
			animation.setDuration(3L);
			animation.setFillAfter(true);
			dimmerView.startAnimation(animation);
		}

		mFrameLayout.addView(dimmerView);
	}

	/**
	 * A new orientation is requested only when the current configuration differs from the ad's.
	 */
	private void setupOrientation() {
		mOriginalOrientation = getResources().getConfiguration().orientation;
		if (mOriginalOrientation != mActivityEntity.getOrientation()) {
			mNeedToResetOrientation = true;
			setRequestedOrientation(mActivityEntity.getOrientation() == Configuration.ORIENTATION_LANDSCAPE ? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
					: ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Sent on every destroy, whatever path closed the activity.
		sendMessage("will_disappear");
	}

	@Override
	public void finish() {
		super.finish();
	}

	private void finishPopup() {
		finish();

		// Applies a fade in place of the default transition for the finish just requested.
		overridePendingTransition(android.R.anim.fade_in,
				android.R.anim.fade_out);
	}

	/**
	 * Routes each event to the MessageCenter instance for this ad's controller id.
	 */
	private void sendMessage(String messages) {
		MessageCenter.getInstance(mActivityEntity.getControllerId())
				.sendMessage(new InterstitialAdMessage(messages));
	}
}
