/*
 * Hosts an MRAID interstitial: onCreate reads a serialized MraidAdActivityEntity from the Intent
 * and passes it, with this activity as both listeners, to MraidInterstitial. Load and show
 * callbacks display the ad and report the win URL; hide finishes the activity unless a click
 * report was started. Native-feature callbacks turn ad requests into dial, SMS, calendar-insert,
 * download and video actions. Events go to MessageCenter under the entity's controller id.
 */
package com.manage.managesdk.activity;

import tracking.AdTrackingHelper;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.CalendarContract;
import android.text.TextUtils;

import com.manage.managesdk.message.InterstitialAdMessage;
import com.manage.managesdk.messaging.MessageCenter;
import com.manage.managesdk.model.MraidAdActivityEntity;
import com.manage.managesdk.mraid.MraidInterstitial;
import com.manage.managesdk.mraid.MraidInterstitialListener;
import com.manage.managesdk.mraid.MraidNativeFeatureListener;
import com.manage.managesdk.net.ReportAdClickedTask;
import com.manage.managesdk.net.WinURLPageTask;
import com.manage.managesdk.video.MraidVideoViewController;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class MraidAdActivity extends Activity implements
		MraidInterstitialListener, MraidNativeFeatureListener {
	private static final String TAG = "MANAGE."
			+ MraidAdActivity.class.getSimpleName();

	@SuppressWarnings("SpellCheckingInspection")
	private static final String DATE_FORMAT = "yyyy-MM-dd'T'HH:mmZ";

	private static final String JSON_KEY_DESCRIPTION = "description";
	private static final String JSON_KEY_LOCATION = "location";
	private static final String JSON_KEY_END = "end";
	private static final String JSON_KEY_START = "start";
	/**
	 * Used both as a folder under the external storage root and as the public directory type
	 * passed to DownloadManager.
	 */
	private static final String MNG_FILES_FOLDER_NAME = "/manage_files";

	public static final String APS_MRAID_ACTIVITY_ENTITY_KEY = "mraidActivityEntity";

	private MraidAdActivityEntity mActivityEntity;
	private MraidInterstitial mMraidInterstitial;
	/**
	 * Non-null once a browser open has been reported; mraidInterstitialHide reads it to decide
	 * whether to close.
	 */
	private ReportAdClickedTask mAdClickedTask;

	public static boolean sIsClicked = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		mActivityEntity = (MraidAdActivityEntity) intent
				.getSerializableExtra(APS_MRAID_ACTIVITY_ENTITY_KEY);
		mMraidInterstitial = new MraidInterstitial(this, mActivityEntity, this,
				this);
	}

	@Override
	public void mraidNativeFeatureCallTel(String url) {
		Intent callIntent = new Intent(Intent.ACTION_DIAL);
		callIntent.setData(Uri.parse("tel:"
				+ url.replace("tel://", "")));
		startActivity(callIntent);
	}

	@Override
	public void mraidNativeFeatureCreateCalendarEvent(String eventJSON) {
		createCalendarEvent(eventJSON);
	}

	@SuppressWarnings("SpellCheckingInspection")
	@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
	private void createCalendarEvent(String eventJSON) {
		try {
			JSONObject externalObj = new JSONObject(eventJSON);
			String description = externalObj
					.optString(JSON_KEY_DESCRIPTION);

			String location = externalObj
					.optString(JSON_KEY_LOCATION);

			String endDateString = externalObj
					.getString(JSON_KEY_END);

			String startDateString = externalObj
					.getString(JSON_KEY_START);

			SimpleDateFormat inputFormat = new SimpleDateFormat(DATE_FORMAT,
					Locale.getDefault());
			Date beginTimeD = inputFormat.parse(startDateString);
			Date endTimeD = inputFormat.parse(endDateString);

			Calendar beginTime = Calendar.getInstance();
			beginTime.setTime(beginTimeD);
			Calendar endTime = Calendar.getInstance();
			endTime.setTime(endTimeD);

			Intent intent = new Intent(Intent.ACTION_INSERT)
					.setData(CalendarContract.Events.CONTENT_URI)
					.putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME,
							beginTime.getTimeInMillis())
					.putExtra(CalendarContract.EXTRA_EVENT_END_TIME,
							endTime.getTimeInMillis())
					.putExtra(CalendarContract.Events.TITLE, description)
					.putExtra(CalendarContract.Events.DESCRIPTION, description)
					.putExtra(CalendarContract.Events.EVENT_LOCATION, location)
					.putExtra(CalendarContract.Events.AVAILABILITY, CalendarContract.Events.AVAILABILITY_FREE);
			startActivity(intent);
		}
		catch (JSONException e) {
			AdTrackingHelper.tryTrack();
			e.printStackTrace();
		} catch (ParseException e) {
			AdTrackingHelper.tryTrack();
			e.printStackTrace();
		}
	}

	@Override
	public void mraidNativeFeaturePlayVideo(String url) {
		// "will_disappear" is sent before the video controller takes over the screen.
		sendMessage("will_disappear");
		MraidVideoViewController videoView = new MraidVideoViewController(this);

		videoView.loadAndShowVideoUrl(url);
	}

	@Override
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public void mraidNativeFeatureOpenBrowser(String url) {
		// Empty URLs are ignored. On API 11+ the report runs on the thread pool, so it is not
		// queued behind other serial AsyncTasks.
		if (!TextUtils.isEmpty(url)) {
			sendMessage("ad_clicked");
			mAdClickedTask = new ReportAdClickedTask(this);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				mAdClickedTask.executeOnExecutor(
						AsyncTask.THREAD_POOL_EXECUTOR, url);
			} else {
				mAdClickedTask.execute(url);
			}
		}
	}

	@Override
	public void mraidNativeFeatureStorePicture(String url) {
		saveImageToGallery(url);
	}

	@SuppressWarnings("SpellCheckingInspection")
	private void saveImageToGallery(String url) {
		File direct = new File(Environment.getExternalStorageDirectory()
				+ MNG_FILES_FOLDER_NAME);

		if (!direct.exists()) {
			direct.mkdirs();
		}

		DownloadManager downloadManage = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);

		Uri uri = Uri.parse(url);

		DownloadManager.Request request = new DownloadManager.Request(uri);
		// The file name comes from getLastBitFromUrl, and DownloadManager performs the download in
		// the background.
		request.setDestinationInExternalPublicDir(MNG_FILES_FOLDER_NAME,
				getLastBitFromUrl(url));

		downloadManage.enqueue(request);

	}

	@SuppressWarnings("SpellCheckingInspection")
	public String getLastBitFromUrl(final String url) {
		// Keeps the last path segment before any query: "a/b/pic.png?x=1" gives "pic.png". A URL
		// with no slash does not match and is returned unchanged.
		return url.replaceFirst(".*/([^/?]+).*", "$1");
	}

	@Override
	public void mraidNativeFeatureSendSms(String url) {
		Intent smsIntent = new Intent(Intent.ACTION_SENDTO);
		smsIntent.setData(Uri.parse("smsto:"
				+ url.replace("sms://", "")));
		startActivity(smsIntent);
	}

	@Override
	public void mraidInterstitialLoaded(MraidInterstitial mraidInterstitial) {
		// Shows the ad as soon as loading completes.
		mMraidInterstitial.show();
	}

	@Override
	public void mraidInterstitialShow(MraidInterstitial mraidInterstitial) {
		WinURLPageTask wintask = new WinURLPageTask();
		// The win URL is reported on each show callback.
		wintask.execute(mActivityEntity.getWinUrl());
	}

	@Override
	public void mraidInterstitialHide(MraidInterstitial mraidInterstitial) {
		// After a click report has started, hide leaves the activity open and sends no close
		// message.
		if (mAdClickedTask == null) {
			sendMessage("close_btn_clicked");
			finish();
        }
	}

	@Override
	public void onBackPressed() {
		// Reported as a close before the default back handling finishes the activity.
		sendMessage("close_btn_clicked");
		super.onBackPressed();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		sendMessage("will_disappear");
	}

	/**
	 * Same controller-keyed routing as the other interstitial activity.
	 */
	private void sendMessage(String messages) {
		MessageCenter.getInstance(mActivityEntity.getControllerId())
				.sendMessage(new InterstitialAdMessage(messages));
	}
}
