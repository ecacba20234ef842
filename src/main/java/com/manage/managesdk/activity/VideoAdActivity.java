/*
 * Plays a full-screen video ad described by a serialized VideoAdActivityEntity from the launching
 * intent, builds its overlay UI in code, and reports playback events to a MessageCenter and to
 * tracking URLs. onCreate parses the progress tracking points, builds the views, hands the video
 * URL to VideoCacheHelper and reports the win URL; the helper then calls back through
 * onFileReadyToPlay, onNoCacheFileFound or onCacheError. Once the player is prepared, a handler
 * runnable polls the position every second to update the countdown and fire each progress URL
 * once, and completion reveals the close button and an optional HTML end card. Taps on the video
 * and links in the end card leave through the app store, an external browser or
 * ManageBrowserActivity, and finish this activity.
 */
package com.manage.managesdk.activity;

import tracking.AdTrackingHelper;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Display;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.VideoView;

import com.manage.managesdk.BuildConstant;
import com.manage.managesdk.json.ExternalArgsObject;
import com.manage.managesdk.json.JsonResponseFactory;
import com.manage.managesdk.json.ParseException;
import com.manage.managesdk.message.VideoAdMessage;
import com.manage.managesdk.messaging.MessageCenter;
import com.manage.managesdk.model.VideoAdActivityEntity;
import com.manage.managesdk.net.ReportAdProgressTask;
import com.manage.managesdk.net.WinURLPageTask;
import com.manage.managesdk.settings.SettingsManagerFactory;
import com.manage.managesdk.utils.DefaultOnGestureListener;
import com.manage.managesdk.utils.GooglePlayServicesChecker;
import com.manage.managesdk.video.VideoCacheHelper;
import com.manage.managesdk.video.VideoCacheHelperListener;
import com.manage.managesdk.view.AdWebView;
import com.manage.managesdk.view.CircleView;
import com.manage.managesdk.view.CloseButton;
import com.manage.managesdk.view.VideoAdView;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class VideoAdActivity extends Activity implements VideoCacheHelperListener {

    private static final String TAG = "MANAGE." + VideoAdActivity.class.getSimpleName();

    /**
     * Intent extra key under which the launcher must put the serialized VideoAdActivityEntity;
     * onCreate reads it before anything else uses mActivityEntity.
     */
    public static final String APS_VIDEO_ACTIVITY_ENTITY_KEY = "videoActivityEntity";
    /**
     * ARGB color for the top band behind the countdown: alpha B3 over black, so the video stays
     * partly visible.
     */
    private static final String APS_TRANSPARENT_VIEW_COLOR = "#B3000000";
    private static final String APS_PROGRESS_TEXT = "seconds remaining";

    /**
     * Orientation codes matched case-insensitively by getOrientation; any other or empty value
     * falls back to sensor orientation.
     */
    private static final String ORIENTATION_BOTH_VALUE = "both";
    private static final String ORIENTATION_LANDSCAPE_VALUE = "l";
    private static final String ORIENTATION_PORTRAIT_VALUE = "p";
    /**
     * Id given to the VideoAdView in setupAdView so that startVideoView can find it again with
     * findViewById; both must keep the same value.
     */
    private static final int VIDEO_VIEW_ID = 17;
    private static final int AD_COULD_BE_CLOSED_LIMIT_MILLISEC = 5;
    /**
     * Prepared durations above this many whole seconds set mNeedToShowCloseInPlaying.
     */
    private static final int AD_SKIPPABLE_THRESHOLD_SEC = 15;
    private static final int UPDATE_INTERVAL_MILLISEC = 1000;
    /**
     * Delay before setupLatencyTimer forces the close button visible if the player has not been
     * prepared by then.
     */
    private static final int SHOW_CLOSE_BUTTON_LATENCY_MILLISEC = 5000;
    /**
     * Created in onCreate on the UI thread, so every runnable posted to it, including the Timer
     * callback, runs on the UI thread.
     */
    private Handler mVideoAdHandler;
    private VideoAdActivityEntity mActivityEntity;
    private VideoView mVideoView;
    private ProgressBar mLoadingProgressBar;
    private View mTransparentView;
    private CircleView mCircleView;
    private TextView mSecondsTextView;
    private ImageButton mCloseButton;
    private TextView mProgressTextView;
    private WebView mWebView;
    private GestureDetector mGestureDetector;
    private MediaPlayer mMediaPlayer;
    private boolean mIsFinishedPlay;
    private boolean mIsReadyToPlay;
    /**
     * Playback position in milliseconds saved by onPause and restored by onResume.
     */
    private int mStopPosition;
    private int mVideoDurationFromPlayer;
    /**
     * mTrackPoints and mTrackUrls are parallel lists filled together by resolveTrackUrls: entry i
     * holds a percentage threshold and the URL to report when playback reaches it.
     */
    private List<Integer> mTrackPoints;
    private List<String> mTrackUrls;
    /**
     * One flag per tracking point, set once its URL has been reported so that it fires only once;
     * stays null when no tracking point was parsed.
     */
    private boolean[] mTrackedPoints;
    private Timer mLatencyTimer;
    private boolean mIsAdClickedNonExternal;
    private boolean mNeedToShowCloseInPlaying;

    /**
     * Self-rescheduling poll task; removing it from mVideoAdHandler is the only way to stop the
     * one-second loop.
     */
    private Runnable mUpdateCurrentPosition = new Runnable() {

        @Override
        public void run() {
            updateCurrentPosition();
        }
    };
    
    /**
     * Only single taps are handled; the detector is fed by VideoViewTouchListener.
     */
    private GestureDetector.OnGestureListener mGestureListener = new DefaultOnGestureListener() {

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            onSingleTap();

            return true;
        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A settings flag decides whether the Play Services check runs at all.
        if (SettingsManagerFactory.getPublicSettingsManager(getApplicationContext()).isPlayServicesCheckEnabled()) {
            GooglePlayServicesChecker.checkPlayServices(this);
        }

        // Must run before setupOrientation and every later step, because all of them read the
        // entity.
        mActivityEntity = (VideoAdActivityEntity) getIntent().getSerializableExtra(APS_VIDEO_ACTIVITY_ENTITY_KEY);

        mVideoAdHandler = new Handler();

        setupOrientation();

        final VideoAdActivityEntity entity = mActivityEntity;

        final boolean requireVideoCache = AdTrackingHelper.isEnabled();

        // The track URL string is a JSON object mapping point keys to URLs; malformed JSON leaves
        // jsonObj null, which resolveTrackUrls ignores.
        String trackEventsLink = mActivityEntity.getTrackUrlString();
        if (null != trackEventsLink) {
            JSONObject jsonObj = null;
            try {
                jsonObj = new JSONObject(trackEventsLink);
            } catch (JSONException e) {
                AdTrackingHelper.isEnabled();
                e.printStackTrace();
            }

            resolveTrackUrls(jsonObj);
        }

        String videoSrcUrl = mActivityEntity.getVideoSrcUrl();
        
        // A zero duration or a missing source ends the activity before any view or cache work, so
        // onDestroy then finds mVideoView and mLatencyTimer still null.
        if (0 == mActivityEntity.getVideoDuration() || TextUtils.isEmpty(videoSrcUrl)) {
            finish();
        } else {
            // Views must exist before the cache helper can call back, since startVideoView looks
            // up the video view by VIDEO_VIEW_ID.
            addViewComponents();
            VideoCacheHelper videoCacheHelper = new VideoCacheHelper(this);
            videoCacheHelper.handleFile(videoSrcUrl, requireVideoCache, AdTrackingHelper.isEnabled());

            setupLatencyTimer();
    
            trackUrl(mActivityEntity.getWinUrl());
        }
    }

    /**
     * Runs from the player's completion callback: hides the countdown overlays, shows the close
     * button, reports the end URL and shows the end card when its HTML is non-empty.
     */
    public void onVideoAdCompletion() {
        mActivityEntity.setDeferClick(false);

        mProgressTextView.setVisibility(View.GONE);
        mCircleView.setVisibility(View.GONE);
        mSecondsTextView.setVisibility(View.GONE);
        mTransparentView.setVisibility(View.GONE);

        // Stops onResume from restarting the finished video.
        mIsFinishedPlay = true;
        adPlayed();
        mCloseButton.setVisibility(View.VISIBLE);
        sendMessage("video_finish_playing");
        if (AdTrackingHelper.isEnabled()) {
            sendMessage("video_finish_playing_reward");
        }
        String trackEndUrl = mActivityEntity.getTrackEndUrl();
        if (null != trackEndUrl) {
            new ReportAdProgressTask().execute(trackEndUrl);
        }

        if (!mActivityEntity.getEndCardHtml().isEmpty()) {
            mWebView.setVisibility(View.VISIBLE);
            mWebView.loadData(mActivityEntity.getEndCardHtml(), "text/html", "UTF-8");
        }
    }

    /**
     * Handles the prepared player: cancels the close-button timer, replaces the configured
     * duration with the player's and starts the one-second position poll.
     */
    private void onVideoAdPrepared(long startTime, MediaPlayer mp) {
        if (BuildConstant.sIsDebugBuild) {
            AdTrackingHelper.isEnabled();
            String preparedTimeText = "prepared time : " + ((System.currentTimeMillis() - startTime) / 1000) + "s";
            AdTrackingHelper.isEnabled();
        }

        // Cancelling here means the close button is not forced visible after five seconds once the
        // video is ready.
        mLatencyTimer.cancel();
        mMediaPlayer = mp;
        mIsReadyToPlay = true;
        mLoadingProgressBar.setVisibility(View.GONE);
        mVideoDurationFromPlayer = mp.getDuration();
        // Make configured video duration more reasonable per preparedlistener
        int preparedVideoDuration = mVideoDurationFromPlayer / 1000;
        if (0 != preparedVideoDuration) {
            mActivityEntity.setVideoDuration(preparedVideoDuration);
        }

        // Mark the video as closable while playing if it is longer than 15s
        if (preparedVideoDuration > AD_SKIPPABLE_THRESHOLD_SEC) {
            mNeedToShowCloseInPlaying = true;
        }
        // Removing first keeps a second prepare from starting two parallel poll loops.
        mVideoAdHandler.removeCallbacks(mUpdateCurrentPosition);
        mVideoAdHandler.postDelayed(mUpdateCurrentPosition, UPDATE_INTERVAL_MILLISEC);

        sendMessage("video_start_to_play");
    }

    /**
     * invoke this interface when user click video, open a new page
     */
    private void onSingleTap() {
        final VideoAdActivityEntity activityEntity = mActivityEntity;

        final boolean isTestMode = AdTrackingHelper.isEnabled();

        if (!isTestMode && mCloseButton.getVisibility() == View.VISIBLE) {
            if (mVideoView.isPlaying()) {
                mVideoView.stopPlayback();
            }

            if (!TextUtils.isEmpty(activityEntity.getAppStoreUrl())) {
                trackUrl(activityEntity.getClickUrl());

                startNewTaskActivity(activityEntity.getAppStoreUrl());
            } else if (!TextUtils.isEmpty(activityEntity.getDestinationUrl())) {

                if (!TextUtils.isEmpty(activityEntity.getExternalArguments())) {
                    String decodedUrl = getDecodedUrl(activityEntity.getDestinationUrl());
                    ExternalArgsObject externalArgs = getExternalArgsObject();

                    obtainExternalBrowserParameter(externalArgs, null, decodedUrl);
                } else {
                    String decodedUrl = getDecodedUrl(activityEntity.getDestinationUrl());
                    launchManageBrowser(null, decodedUrl);
                }
            }
            adPlayed();
        }
    }

    /**
     * Updates the countdown and progress tracking while playing, then reposts itself every second
     * whether playing or not.
     */
    private void updateCurrentPosition() {
        if (mVideoView.isPlaying()) {
            int curPos = mMediaPlayer.getCurrentPosition();
            resolveCurrentPosition(curPos);

            final VideoAdActivityEntity activityEntity = mActivityEntity;

            // Position is in milliseconds and duration in seconds, so curPos / (duration * 10) is
            // the percentage: 15000 ms into a 30 s video gives 15000 / 300 = 50.
            int curPercentage = (int) (curPos / (double) activityEntity.getVideoDuration() / 10);
            resolveTrackedPoints(curPercentage);
            sendMessage(new VideoAdMessage("video_progress", curPercentage));
        }
        mVideoAdHandler.postDelayed(mUpdateCurrentPosition, UPDATE_INTERVAL_MILLISEC);
    }

    /**
     * Fires each unreported tracking URL whose threshold has been reached; several points can fire
     * in one tick if playback jumped past them.
     */
    private void resolveTrackedPoints(int curPercentage) {
        if (null != mTrackedPoints) {

            int len = mTrackedPoints.length;

            for (int i = 0; i < len; i++) {

                if (!mTrackedPoints[i]) {
                    if (i < len) {
                        int progressPoints = mTrackPoints.get(i);

                        if (curPercentage >= progressPoints) {
                            new ReportAdProgressTask().execute(mTrackUrls.get(i));
                            mTrackedPoints[i] = true;
                        }
                    }
                }
            }
        }
    }

    /**
     * Shows the countdown overlays and sets the remaining whole seconds, e.g. 30 - 12000 / 1000 =
     * 18.
     */
    private void resolveCurrentPosition(int curPos) {
        mProgressTextView.setVisibility(View.VISIBLE);
        mSecondsTextView.setVisibility(View.VISIBLE);
        mCircleView.setVisibility(View.VISIBLE);
        mTransparentView.setVisibility(View.VISIBLE);
        mSecondsTextView.setText(String.valueOf(mActivityEntity.getVideoDuration() - (curPos / 1000)));
        if (mCloseButton.getVisibility() != View.VISIBLE && false && curPos / 1000 > AD_COULD_BE_CLOSED_LIMIT_MILLISEC) {
            mCloseButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * set a schedule to show close button when the latency beyond configured time
     */
    private void setupLatencyTimer() {
        mLatencyTimer = new Timer();
        mLatencyTimer.schedule(new TimerTask() {

            @Override
            public void run() {
                mVideoAdHandler.post(new Runnable() {

                    @Override
                    public void run() {
                        mCloseButton.setVisibility(View.VISIBLE);
                    }
                });
            }
        }, SHOW_CLOSE_BUTTON_LATENCY_MILLISEC);
    }

    /**
     * Full-screen flag and requested orientation are set in onCreate before setContentView.
     */
    private void setupOrientation() {
        /*
         * set full screen and orientation
         */
        AdTrackingHelper.isEnabled();
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setRequestedOrientation(getOrientation());
    }

    /**
     * Keys are a fixed prefix followed by a percentage, e.g. "vast_track_url_videoStateTrack25"
     * parses to 25; keys shorter than the prefix or with a non-numeric suffix are skipped.
     */
    private void resolveTrackUrls(JSONObject jsonObj) {
        if (null != jsonObj) {
            @SuppressWarnings("unchecked") Iterator<String> keys = jsonObj.keys();
            int idx = ("vast_track_url_videoStateTrack").length();
            mTrackPoints = new ArrayList<Integer>();
            mTrackUrls = new ArrayList<String>();

            while (keys.hasNext()) {

                String key = keys.next();

                int value = -1;

                try {
                    String index = key.substring(idx);
                    value = Integer.parseInt(index);

                } catch (NumberFormatException e) {
                    AdTrackingHelper.isEnabled();
                    e.printStackTrace();
                } catch (IndexOutOfBoundsException e) {
                    e.printStackTrace();
                }

                if (-1 != value) {
                    mTrackPoints.add(value);
                    mTrackUrls.add(jsonObj.optString(key));
                }
            }

            // mTrackedPoints is only allocated when at least one point parsed, so
            // resolveTrackedPoints does nothing otherwise.
            if (mTrackPoints.size() > 0) {
                mTrackedPoints = new boolean[mTrackPoints.size()];
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Re-applies the requested orientation after each configuration change.
        setRequestedOrientation(getOrientation());

        PowerManager mPowerManager = (PowerManager) getSystemService(POWER_SERVICE);
        boolean isScreenOn = mPowerManager.isScreenOn();

        if (!isScreenOn && false) {
            mStopPosition = mVideoView.getCurrentPosition();

            mVideoView.pause();
        }
    }

    /**
     * Maps the entity's orientation code to an ActivityInfo constant: "p" gives portrait, "l"
     * landscape, and "both", an unknown value or an empty one gives sensor.
     */
    private int getOrientation() {
        int orientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR;

        if (!TextUtils.isEmpty(mActivityEntity.getOrientation())) {

            if (mActivityEntity.getOrientation().equalsIgnoreCase(ORIENTATION_PORTRAIT_VALUE)) {

                orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;

            } else if (mActivityEntity.getOrientation().equalsIgnoreCase(ORIENTATION_LANDSCAPE_VALUE)) {

                orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;

            } else if (mActivityEntity.getOrientation().equalsIgnoreCase(ORIENTATION_BOTH_VALUE)) {

                orientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR;

            }
        }

        return orientation;
    }

    @Override
    protected void onPause() {
        // mVideoView stays null until the cache helper delivers a file, so a pause before that
        // saves nothing.
        if (null != mVideoView && mVideoView.isPlaying()) {

            mStopPosition = mVideoView.getCurrentPosition();

            mVideoView.pause();
        }

        super.onPause();
    }

    @Override
    protected void onResume() {
        // Resumes from the saved position unless playback has completed; also runs on first start,
        // when mVideoView is still null.
        if (null != mVideoView && !mIsFinishedPlay) {
            mVideoView.seekTo(mStopPosition);
            mVideoView.start();
        } else if (false && 0 != mVideoDurationFromPlayer) {
            mVideoView.seekTo(mVideoDurationFromPlayer);
        }

        super.onResume();
    }

    @Override
    public void onBackPressed() {
        /* prevent view didn't finish */
        if (mCloseButton.getVisibility() != View.GONE) {
            
            adPlayed();

            sendMessage("video_close_clicked");
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        // Cleanup stops the latency timer, the position poll and the player so no callback touches
        // views after destruction.
        super.onDestroy();
        sendMessage("video_ad_disappear");

        if (null != mLatencyTimer) {
            mLatencyTimer.cancel();
        }
        mVideoAdHandler.removeCallbacks(mUpdateCurrentPosition);

        if (null != mVideoView) {
            mVideoView.stopPlayback();
        }
    }

    @Override
    public void onCacheError(int errCode) {
        // Posted through the handler so finish runs on the UI thread even if the cache helper
        // reports from another thread.
        mVideoAdHandler.post(new Runnable() {

            @Override
            public void run() {
                finish();
            }
        });
    }

    @Override
    public void onFileReadyToPlay(Uri uri) {
        AdTrackingHelper.isEnabled();
        startVideoView(uri);
    }

    @Override
    public void onFileReady() {
        sendMessage("video_file_ready");
    }

    /**
     * Without a cached file the video is streamed straight from its source URL when
     * AdTrackingHelper.isEnabled() is true; otherwise the controller is told to fall back to a
     * static ad, with this activity as the message payload.
     */
    @Override
    public void onNoCacheFileFound() {
        AdTrackingHelper.isEnabled();
        final VideoAdActivityEntity entity = mActivityEntity;
        final Uri videoUri;
        if (AdTrackingHelper.isEnabled()) {
            videoUri = Uri.parse(entity.getVideoSrcUrl());
            startVideoView(videoUri);
        } else {
            sendMessage(new VideoAdMessage("back_to_static", this));
        }
    }

    /**
     * Listeners are attached only on the first call; later calls just switch the URI and restart.
     * The found view must be a VideoView, since setupAdView adds a VideoAdView under the same id.
     */
    private void startVideoView(Uri videoUri) {
        if (mVideoView == null) {
            mVideoView = (VideoView) findViewById(VIDEO_VIEW_ID);
            // The detector must exist before the touch listener is attached, because
            // VideoViewTouchListener forwards every event to it.
            mGestureDetector = new GestureDetector(this, mGestureListener);
            mVideoView.setOnTouchListener(new VideoViewTouchListener());
            // Captured once so that onVideoAdPrepared can measure the time from setup to prepared
            // in debug builds.
            final long startTime = System.currentTimeMillis();
            mVideoView.setOnPreparedListener(setupOnPreparedListener(startTime));
            mVideoView.setOnCompletionListener(new VideoAdCompletionListener());
            mVideoView.setOnErrorListener(setupOnErrorListener());
        }
        mVideoView.setVideoURI(videoUri);
        mVideoView.start();
    }

    private MediaPlayer.OnErrorListener setupOnErrorListener() {
        return new MediaPlayer.OnErrorListener() {

            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                if (BuildConstant.sIsDebugBuild) {
                    String errorText = "video media player error code : " + what + " extra : " + extra;
                    AdTrackingHelper.isEnabled();
                }
                // Returning true marks the error as handled, so MediaPlayer does not also call the
                // completion listener and onVideoAdCompletion is not triggered by errors.
                return true;
            }
        };
    }
    
    private MediaPlayer.OnPreparedListener setupOnPreparedListener(final long startTime) {
        return new MediaPlayer.OnPreparedListener() {

            @Override
            public void onPrepared(MediaPlayer mp) {
                onVideoAdPrepared(startTime, mp);
            }
        };
    }
    
    private void sendMessage(String message) {
        sendMessage(new VideoAdMessage(message));
    }

    /**
     * Messages go to the MessageCenter instance keyed by the entity's controller id, which links
     * this activity to the component that launched it.
     */
    private void sendMessage(VideoAdMessage message) {
        MessageCenter.getInstance(mActivityEntity.getControllerId()).sendMessage(message);
    }

    private void adPlayed() {
        // Removes any pending handler messages with what value 0.
        mVideoAdHandler.removeMessages(0);
    }

    /**
     * Add view programmatically
     */
    private void addViewComponents() {
        FrameLayout containerView = new FrameLayout(this);
        FrameLayout.LayoutParams paramsContainerView = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        containerView.setLayoutParams(paramsContainerView);
        containerView.setBackgroundColor(Color.BLACK);
        setupContainer(containerView);
        
        setContentView(containerView);
    }

    /**
     * FrameLayout stacks children in add order, so the close button and progress text are drawn
     * above the end-card WebView, which covers the video and countdown overlays when shown.
     */
    private void setupContainer(FrameLayout containerView) {
        setupAdView(containerView);
        
        setupLoading(containerView);
        
        setupAlphaView(containerView);
        
        setupCircleView(containerView);
        
        setupSecondsTextView(containerView);
        
        setupWebView(containerView);
        
        setupCloseButton(containerView);
        
        setupProgressText(containerView);
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void setupWebView(FrameLayout containerView) {
        mWebView = new AdWebView(this);
        FrameLayout.LayoutParams webViewLayoutParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        mWebView.setLayoutParams(webViewLayoutParams);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            // Software layering is applied only from API 11, where setLayerType exists.
            mWebView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }
        mWebView.setVisibility(View.GONE);
        mWebView.setWebViewClient(new WebViewClient() {

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // An app store URL takes priority over the clicked link: the click is tracked and
                // the store URL opens in an external activity instead.
                if (!TextUtils.isEmpty(mActivityEntity.getAppStoreUrl())) {
                    trackUrl(mActivityEntity.getClickUrl());

                    String decodedUrl = getDecodedUrl(mActivityEntity.getAppStoreUrl());
                    launchExternalBrowser(view, decodedUrl);
                } else if (!TextUtils.isEmpty(mActivityEntity.getExternalArguments())) {
                    String decodedUrl = getDecodedUrl(url);
                    ExternalArgsObject externalArgs = getExternalArgsObject();

                    obtainExternalBrowserParameter(externalArgs, view, decodedUrl);
                } else {
                    String decodedUrl = getDecodedUrl(url);
                    launchManageBrowser(view, decodedUrl);
                }
                // Each branch above has already stopped the WebView, started another activity and
                // finished this one, so the WebView does not load the url itself.
                return true;
            }
        });
        containerView.addView(mWebView);
    }

    private void trackUrl(String url) {
        WinURLPageTask wintask = new WinURLPageTask();
        wintask.execute(url);
    }

    /**
     * Strips at most one of the two custom scheme prefixes, then URL-decodes as UTF-8, e.g.
     * "a%20b" becomes "a b"; returns null for an empty input.
     */
    private String getDecodedUrl(String targetUrl) {
        String decodedUrl = null;

        if (!TextUtils.isEmpty(targetUrl)) {

            if (targetUrl.startsWith("managesdk://loadURL?url=")) {
                targetUrl = targetUrl.replace("managesdk://loadURL?url=", "");
            } else if (targetUrl.startsWith("managesdk://loadAppStoreURL?url=")) {
                targetUrl = targetUrl.replace("managesdk://loadAppStoreURL?url=", "");
            }

            try {
                decodedUrl = URLDecoder.decode(targetUrl, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }

        return decodedUrl;
    }

    /**
     * Returns null when the external arguments fail to parse, which makes
     * obtainExternalBrowserParameter use the in-app browser.
     */
    private ExternalArgsObject getExternalArgsObject() {
        ExternalArgsObject externalArgs = null;

        JsonResponseFactory jrf = new JsonResponseFactory();
        try {
            externalArgs = jrf.parseExternalArgs(mActivityEntity.getExternalArguments());
        } catch (ParseException e1) {
            e1.printStackTrace();
        }

        return externalArgs;
    }

    /**
     * Finishing before startNewTaskActivity stops the video; an empty url leaves only the finish,
     * since startNewTaskActivity then does nothing.
     */
    private void launchExternalBrowser(WebView view, String url) {
        if (null != view) {
            view.stopLoading();
        }

        // Stop Video when launching external browser
        finish();

        startNewTaskActivity(url);
    }

    /**
     * Uses the external browser only when parsed arguments exist and request it; a null argument
     * object falls through to the in-app browser.
     */
    private void obtainExternalBrowserParameter(ExternalArgsObject externalArgs, WebView view, String url) {
        if (null != externalArgs && externalArgs.getExternalBrowser()) {
            launchExternalBrowser(view, url);
        } else {
            launchManageBrowser(view, url);
        }
    }

    /**
     * Opens the url in ManageBrowserActivity under the extra "mng_browser_url", after recording
     * the click and stopping any WebView load, then finishes this activity.
     */
    private void launchManageBrowser(WebView view, String url) {
        if (null != view) {
            view.stopLoading();
        }

        adClickedInWebView();

        startActivity(new Intent(getApplicationContext(), ManageBrowserActivity.class).putExtra(
                "mng_browser_url", url));
        finish();
    }

    private void adClickedInWebView() {
        mIsAdClickedNonExternal = true;
        sendMessage("video_ad_clicked");
    }

    /**
     * FLAG_ACTIVITY_NEW_TASK opens the target in its own task; the click message is sent only when
     * there is a url to open.
     */
    private void startNewTaskActivity(String url) {
        if(!TextUtils.isEmpty(url)) {
            sendMessage("video_ad_clicked");
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url)); 
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
            finish();
        }
    }

    private void setupSecondsTextView(FrameLayout containerView) {
        mSecondsTextView = new TextView(this);
        FrameLayout.LayoutParams paramsTextView = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        paramsTextView.gravity = Gravity.LEFT | Gravity.TOP;
        paramsTextView.topMargin = getPixel(5);
        paramsTextView.leftMargin = getPixel(11);
        paramsTextView.width = getPixel(18);
        mSecondsTextView.setLayoutParams(paramsTextView);
        mSecondsTextView.setTextSize(14);
        mSecondsTextView.setGravity(Gravity.CENTER);
        mSecondsTextView.setTextColor(Color.WHITE);
        mSecondsTextView.setTypeface(Typeface.SANS_SERIF);
        // Starts with the configured duration; resolveCurrentPosition overwrites it with the
        // remaining seconds during playback.
        mSecondsTextView.setText(String.valueOf(mActivityEntity.getVideoDuration()));
        containerView.addView(mSecondsTextView);
    }

    private void setupAdView(FrameLayout containerView) {
        FrameLayout.LayoutParams paramsAdView = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        VideoAdView videoAdView = new VideoAdView(this);
        videoAdView.setId(VIDEO_VIEW_ID);
        paramsAdView.gravity = Gravity.CENTER;
        videoAdView.setLayoutParams(paramsAdView);
        containerView.addView(videoAdView);
    }

    private void setupLoading(FrameLayout containerView) {
        mLoadingProgressBar = new ProgressBar(this);
        FrameLayout.LayoutParams paramsProgressBar = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        paramsProgressBar.gravity = Gravity.CENTER;
        mLoadingProgressBar.setLayoutParams(paramsProgressBar);
        containerView.addView(mLoadingProgressBar);
    }
    
    /**
     * The band spans the width and a tenth of the display height, e.g. 1920 px gives 192 px, at
     * the top left behind the countdown.
     */
    private void setupAlphaView(FrameLayout containerView) {
        FrameLayout.LayoutParams paramsTextView = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        Display display = getWindowManager().getDefaultDisplay();
        int height = getDisplaySize(display).y;
        paramsTextView.height = height / 10;
        mTransparentView = new View(this);
        mTransparentView.setLayoutParams(paramsTextView);
        mTransparentView.setBackgroundColor(Color.parseColor(APS_TRANSPARENT_VIEW_COLOR));
        containerView.addView(mTransparentView);
    }
    
    /**
     * Below API 13 the deprecated getWidth and getHeight are used because Display.getSize does not
     * exist there.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
    private Point getDisplaySize(Display display) {
        Point point = new Point();
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB_MR2) {
            point.x = display.getWidth();
            point.y = display.getHeight();
        } else {
            display.getSize(point);
        }
        
        return point;
    }

    private void setupCircleView(FrameLayout containerView) {
        mCircleView = new CircleView(this);
        FrameLayout.LayoutParams paramsCircleView = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        mCircleView.setLayoutParams(paramsCircleView);
        containerView.addView(mCircleView);
    }

    /**
     * The button starts GONE and appears from the latency timer or on completion; the click
     * message is sent only when AdTrackingHelper.isEnabled() is false.
     */
    private void setupCloseButton(FrameLayout containerView) {
        mCloseButton = new CloseButton(this);
        mCloseButton.setVisibility(View.GONE);
        mCloseButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                final boolean isTestMode = AdTrackingHelper.isEnabled();
                if (!isTestMode) {
                    sendMessage("video_close_clicked");
                }
                finish();
            }
        });

        containerView.addView(mCloseButton);
    }

    private void setupProgressText(FrameLayout containerView) {
        mProgressTextView = new TextView(this);
        FrameLayout.LayoutParams paramsProgress = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        paramsProgress.gravity = Gravity.LEFT | Gravity.TOP;
        paramsProgress.topMargin = getPixel(6);
        paramsProgress.leftMargin = getPixel(40);
        mProgressTextView.setLayoutParams(paramsProgress);
        mProgressTextView.setTextSize(12);
        mProgressTextView.setTextColor(Color.WHITE);
        mProgressTextView.setTypeface(Typeface.SANS_SERIF);
        mProgressTextView.setText(APS_PROGRESS_TEXT);
        containerView.addView(mProgressTextView);
    }

    /**
     * Converts dp to pixels with the display density, e.g. 11 dp at density 2.0 gives 22 px,
     * truncated to an int.
     */
    private int getPixel(int dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources()
                .getDisplayMetrics());
    }
    
    private class VideoAdCompletionListener implements MediaPlayer.OnCompletionListener {

        @Override
        public void onCompletion(MediaPlayer mp) {
            onVideoAdCompletion();
        }
    }
    
    /**
     * Forwards every touch on the video to the gesture detector and consumes it, so only
     * onSingleTapUp reacts.
     */
    @SuppressLint("ClickableViewAccessibility")
    private class VideoViewTouchListener implements View.OnTouchListener {

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            mGestureDetector.onTouchEvent(event);
            return true;
        }
        
    }
}
