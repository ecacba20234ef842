/*
 * Shows an ad full-screen as a translucent dialog with two layers: a preroll video player and an
 * OpenGL session view drawn by SessionVideoRenderer, both inside a container that JavaScript
 * bridge commands move, resize and tint. Position, size and wash commands are queued and then
 * applied on the UI thread in arrival order whenever the queue is drained. The queue drains when
 * the preroll video is prepared, when its playback ends without it ever being prepared, when a
 * background image is applied, or when startIfNoMediaLoaded or continueIfPrerollNotReady is
 * called. Display-override strings equal to "js" turn off native preroll, session or postroll
 * handling. When session rendering starts, the dialog reports first-frame latency to the bridge
 * and then swaps the preroll for the session view.
 */
package com.manage.voxel.sdk.view;

import tracking.AdTrackingHelper;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.opengl.GLSurfaceView;
import android.os.Build.VERSION;
import android.os.Build.VERSION_CODES;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import com.manage.voxel.sdk.VoxelSDK;
import com.manage.voxel.sdk.bridge.JavascriptBridge;
import com.manage.voxel.sdk.bridge.JniBridge;
import com.manage.voxel.sdk.info.SessionConfig;
import com.manage.voxel.sdk.info.SessionConfig.ProtocolInfo;
import com.manage.voxel.sdk.info.SessionConfig.VideoCodec;
import com.manage.voxel.sdk.player.SessionVideoRenderer;
import com.manage.voxel.sdk.player.TextureVideoPlayer;
import com.manage.voxel.sdk.utils.AnimationUtils;
import com.manage.voxel.sdk.utils.AnimationUtils.EasingInfo;
import com.manage.voxel.sdk.utils.LogHelper;
import com.manage.voxel.sdk.utils.UIUtils;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

@TargetApi(VERSION_CODES.JELLY_BEAN)
public class AdNativeViewDialog extends Dialog {

    private final Activity mActivity;

    // Components
    private final WindowManager mWindowManager;
    private final TextureVideoPlayer mPrerollVideoPlayer;
    private final GLSurfaceView mSessionVideoPlayer;
    private final RelativeLayout mContainer;
    private final SessionVideoRenderer mSessionVideoRenderer;
    private final NativeWindowLayout mWindowLayout;

    private final JavascriptBridge mJsBridge;

    private boolean mIsRendering;

    // state and orientation
    private boolean mImageLoaded;
    private boolean mVideoLoaded;
    private String mPrerollDisplayOverride;
    private String mSessionDisplayOverride;
    private String mPostrollDisplayOverride;
    private int mDeviceRotation;
    private int mAppOrientation;
    private boolean mIsNaturallyLandscape;

    // Pending events - queue them to process once assets are ready/available
    private final List<EventData> mReceivedEventsQueue;


    private boolean mImageLoadStarted;
    private boolean mVideoLoadStarted;

    // Handling callbacks from player to know when to display preroll and session view
    private final TextureVideoPlayer.TextureVideoPlayerListener mVideoPlayerListener = new TextureVideoPlayer.TextureVideoPlayerListener() {
        @Override
        public void onVideoPrepared() {
            LogHelper.d(TAG, "Video prepared to play.");
            // Recorded before the queue is drained, so onPlaybackEnded can tell a failed load from
            // a normal end.
            mVideoLoaded = true;
            mPrerollVideoPlayer.setLooping(true);
            if (AdTrackingHelper.isEnabled()) {
                // Fades the preroll player to full opacity over 400 ms and shows the session view
                // only after the fade ends; the other branch shows both views at once.
                AnimationUtils.alphaAnimation(mPrerollVideoPlayer, 1.0f, 400,
                        null, null, new AnimEndListener() {

                            @Override
                            public void onAnimationEnd() {
                                mSessionVideoPlayer.setAlpha(1.0f);
                            }
                        }, mJsBridge);
            } else {
                mPrerollVideoPlayer.setAlpha(1.0f);
                mSessionVideoPlayer.setAlpha(1.0f);
            }

            processQueuedEvents();
        }

        @Override
        public void onPlaybackEnded() {
            LogHelper.d(TAG, "Video playback ended.");
            // Only a load that was started but never prepared drains here, so queued events still
            // run when the preroll cannot play; a normal end of a prepared video does nothing.
            if (mVideoLoadStarted && !mVideoLoaded) {
                LogHelper.d(TAG, "Could not play preroll video, continue anyway.");
                AdTrackingHelper.isEnabled();
                processQueuedEvents();
            }
        }
    };

    // Handling callbacks from surface to start displaying session view
    private final VideoRenderingListener mRenderingListener = new VideoRenderingListener() {

        @Override
        public void onRenderingStarted() {
            LogHelper.d(TAG, "Video Rendering Started");
            AdTrackingHelper.isEnabled();
            LogHelper.d(TAG, "Requesting best latency test result.");
            mJsBridge.getBestLatencyTestResult(new JavascriptBridge.BestLatencyResultListener() {
                @Override
                public void onBestLatencyResult(long result) {
                    LogHelper.d(TAG, "Best latency test result received: " + result);
                    // Picks the latency to report: a non-zero override from the internal tester
                    // wins, then a zero bridge result gives the no-argument notify, otherwise the
                    // bridge result. Example: tester absent and result 120 gives
                    // notifyFirstFrameReceived(120).
                    long latency = 0;
                    if (mInternalTester != null) {
                        latency = mInternalTester.getOverrideFirstFrameLatency();
                    }
                    if (latency != 0) {
                        mJsBridge.notifyFirstFrameReceived(latency);
                    } else if (result == 0) {
                        mJsBridge.notifyFirstFrameReceived();
                    } else {
                        mJsBridge.notifyFirstFrameReceived(result);
                    }

                    // The latency callback may arrive off the UI thread, and the view swap in
                    // transitionPrerollToSession must run on it.
                    mActivity.runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            transitionPrerollToSession();
                        }
                    });
                }
            });
        }

        @Override
        public void onRenderingStopped() {
            LogHelper.d(TAG, "Video Rendering Stopped.");
            if (AdTrackingHelper.isEnabled()) {
                close();
            }
        }
    };

    /**
     * Only logs surface lifecycle events; the renderer owns the GL surface work.
     */
    private final SurfaceHolder.Callback mSurfaceHolderCallback = new SurfaceHolder.Callback() {

        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            LogHelper.d(TAG, "SurfaceHolder callback - surfaceCreated");
        }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            LogHelper.d(TAG, "SurfaceHolder callback - surfaceChanged");
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
            LogHelper.d(TAG, "SurfaceHolder callback - surfaceDestroyed");

        }

    };
    /**
     * Optional; when null, the first-frame latency always comes from the bridge result.
     */
    private VoxelSDK.InternalTester mInternalTester;

    /**
     * Builds the whole view tree in code, wires the preroll listener and the GL renderer, and
     * reads the current display rotation before any caller can ask for the surface rotation.
     */
    public AdNativeViewDialog(Activity activity) {
        super(activity, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
        mActivity = activity;

        mReceivedEventsQueue = new ArrayList<EventData>();
        mJsBridge = JavascriptBridge.getInstance();

        // Build interface from code instead of inflating from xml

        mWindowLayout = new NativeWindowLayout(activity);
        setContentView(mWindowLayout);

        mWindowManager = (WindowManager) mActivity.getSystemService(Context.WINDOW_SERVICE);
        mPrerollVideoPlayer = mWindowLayout.getPrerollVideoPlayer();
        mSessionVideoPlayer = mWindowLayout.getSessionVideoPlayer();
        mContainer = mWindowLayout.getContainer();

        mPrerollVideoPlayer.setListener(mVideoPlayerListener);

        // The renderer is created before setRenderer because GLSurfaceView accepts one renderer
        // and starts its GL thread on that call.
        mSessionVideoRenderer = new SessionVideoRenderer(mActivity, mSessionVideoPlayer);
        // Must come before setRenderer, which is the point where GLSurfaceView picks its EGL
        // config for an OpenGL ES 2 context.
        mSessionVideoPlayer.setEGLContextClientVersion(2);
        mSessionVideoPlayer.setRenderer(mSessionVideoRenderer);
        mSessionVideoPlayer.getHolder().addCallback(mSurfaceHolderCallback);

        // Must come after setRenderer because it talks to the GL thread; frames are then drawn
        // only when the renderer requests them.
        mSessionVideoPlayer.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);

        // Runs after mPrerollVideoPlayer is assigned, because updateDeviceRotation passes the
        // rotation on to it.
        updateDeviceRotation();

        // The container starts at 1 by 1 and keeps that size until a size event is applied through
        // doSetSize.
        UIUtils.setViewsSize(mActivity, 1, 1, mContainer);
    }

    /**
     * getSurfaceRotation reads both the app orientation and the device rotation, so the device
     * rotation is refreshed here as well.
     */
    public void setAppOrientation(int orientation) {
        mAppOrientation = orientation;
        mPrerollVideoPlayer.setAppOrientation(mAppOrientation);
        updateDeviceRotation();
    }

    /**
     * mImageLoadStarted is set before the fetch thread starts; the queue drains only after the
     * image is set as the background.
     */
    public void loadImage(String url) {
        mImageLoadStarted = true;
        loadImageBackground(url);
    }

    /**
     * Preparation reports back through mVideoPlayerListener, which drains the event queue.
     */
    public void loadPrerollVideo(String url) {
        mVideoLoadStarted = true;
        mPrerollVideoPlayer.setDataSource(url);
        mPrerollVideoPlayer.play();
    }

    /**
     * Only keys that are present replace earlier values, so a partial object keeps the other
     * overrides. A JSONException leaves every value assigned before it in place.
     */
    public void overrideDisplayInterstitialOptions(JSONObject displayOptions) {
        if (displayOptions != null) {
            try {
                if (displayOptions.has("prerollDisplay")) {
                    mPrerollDisplayOverride = displayOptions.getString(("prerollDisplay"));
                }

                if (displayOptions.has("sessionDisplay")) {
                    mSessionDisplayOverride = displayOptions.getString(("sessionDisplay"));
                }

                if (displayOptions.has("postrollDisplay")) {
                    mPostrollDisplayOverride = displayOptions.getString(("postrollDisplay"));
                }
            } catch (JSONException e) {
            }
        }
    }

    /**
     * Used when there is no image or video to wait for; marks the image as loaded and releases any
     * queued events.
     */
    public void startIfNoMediaLoaded() {
        mImageLoaded = true;
        processQueuedEvents();
    }

    public void continueIfPrerollNotReady() {
        if (!isPrerollInterfaceReady()) {
            LogHelper.d(TAG, "Forcing preroll to continue.");
            mImageLoaded = true;
            processQueuedEvents();
        }
    }

    /**
     * With a "js" preroll override, the native player view is removed from layout on the UI
     * thread; any other value leaves it as it is.
     */
    public void prepareToStartPreroll() {
        if (mPrerollDisplayOverride != null && mPrerollDisplayOverride.equals("js")) {
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mPrerollVideoPlayer.setVisibility(View.GONE);
                }
            });
        }

    }

    public void stopPrerollVideo() {
        mPrerollVideoPlayer.stop();
    }

    public void prepareToStartSession() {
    }

    /**
     * Runs on the UI thread. Makes the session view fully opaque and sets the preroll view to
     * GONE, so it no longer takes space in the layout.
     */
    private void transitionPrerollToSession() {
        LogHelper.d(TAG, "Transition from preroll to session");
        if (true) {
            mSessionVideoPlayer.setAlpha(1.0f);
            mPrerollVideoPlayer.setVisibility(View.GONE);
        } else {
            AnimationUtils.alphaAnimation(mPrerollVideoPlayer, 0.0f, 400,
                    null, null, new AnimEndListener() {

                        @Override
                        public void onAnimationEnd() {
                            mPrerollVideoPlayer.stop();
                            mPrerollVideoPlayer.setVisibility(View.GONE);
                        }
                    }, mJsBridge);
        }
    }

    /**
     * The native path sets rotation and listener before start so the renderer uses the current
     * orientation. The JS path skips rendering and swaps the views at once.
     */
    public void startSessionRendering(SessionConfig config, SessionConfig.ProtocolInfo protocolInfo) {
        if (displaySessionNatively(protocolInfo)) {
            mSessionVideoRenderer.setSurfaceRotation(getSurfaceRotation());
            mSessionVideoRenderer.setRenderingListener(mRenderingListener);
            mSessionVideoRenderer.start(config, protocolInfo);
        } else {
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    transitionPrerollToSession();
                }
            });
        }
    }

    public void stopSessionRendering() {
        mSessionVideoRenderer.stop();
    }

    /**
     * Rendering stops only under a "js" postroll override; otherwise the session keeps drawing.
     */
    public void startPostroll() {
        if (mPostrollDisplayOverride != null && mPostrollDisplayOverride.equals("js")) {
            LogHelper.d(TAG, "Postroll setup to be displayed from JS, stopping rendering");
            stopSessionRendering();
        }
    }

    public void pauseAudio() {
        mSessionVideoRenderer.pauseAudio();
    }

    public void resumeAudio() {
        mSessionVideoRenderer.resumeAudio();
    }

    /**
     * Clears the rendering flag, stops both players and then dismisses, so no playback outlives
     * the dialog window.
     */
    public void close() {
        mIsRendering = false;
        stopSessionRendering();
        stopPrerollVideo();
        dismiss();
    }

    /**
     * isPrerollInterfaceReady returns false, so the event is always queued and is applied only at
     * the next drain.
     */
    public void setPosition(final Integer x, final Integer y, final long time,
                            final EasingInfo easing, final String label) {
        if (!isPrerollInterfaceReady()) {
            LogHelper.d(TAG, "JS Event - Adding position event to queue: [" + x + ", " + y + "]");
            addEventToQueue(new PositionEventData(x, y, time, easing, label));
        } else {
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    doSetPosition(x, y, time, easing, label);
                }
            });
        }
    }

    /**
     * A zero time places the container at once and sends both label notifications together so the
     * JS side still sees a finished animation. Any other time animates over that duration with the
     * label passed through.
     */
    private void doSetPosition(final Integer x, final Integer y, final long time,
                               final EasingInfo easing, final String label) {
        if (time == 0) {
            LogHelper.d(TAG, "JS Event - Setting Position [" + x + ", " + y + "]");
            UIUtils.setViewsPosition(mActivity, x, y, mContainer);

            if (label != null) {
                mJsBridge.notifyStartingAnim(label);
                mJsBridge.notifyAnimFinished(label);
            }
        } else {
            LogHelper.d(TAG, "JS Event - Animate Position [" + x + ", " + y + "]");
            AnimationUtils.translateAnimation(mContainer, x, y, time, easing,
                    label, null, mJsBridge);
        }
    }

    /**
     * Queued the same way as setPosition and applied later by doSetSize.
     */
    public void setSize(final Integer width, final Integer height, final long time,
                        final EasingInfo easing, final String label) {
        if (!isPrerollInterfaceReady()) {
            LogHelper.d(TAG, "JS Event - Adding size event to queue: [" + width + ", " + height + "]");
            addEventToQueue(new SizeEventData(width, height, time, easing, label));
        } else {
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    doSetSize(width, height, time, easing, label);
                }
            });
        }
    }

    private void doSetSize(final Integer width, final Integer height, final long time,
                           final EasingInfo easing, final String label) {
        // Applies the size at once on every call. A non-null label gets its start and finish
        // notifications, back to back.
        LogHelper.d(TAG, "JS Event - Setting Size [" + width + ", " + height + "]");
        UIUtils.setViewsSize(mActivity, width, height, mContainer);
        if (label != null) {
            mJsBridge.notifyStartingAnim(label);
            mJsBridge.notifyAnimFinished(label);
        }
    }

    /**
     * Goes straight to the native bridge and is neither queued nor posted to the UI thread.
     */
    public void setBlurState(boolean enable) {
        JniBridge.getInstance(mActivity).setBlurEnabled(enable);
    }

    /**
     * Targets the wash view inside the layout. The target view is captured when the event is
     * queued, and the animation runs only when the queue drains.
     */
    public void setWash(final int red, final int green, final int blue, final float alpha,
                        final long duration, final EasingInfo easing, final String label) {
        if (!isPrerollInterfaceReady()) {
            LogHelper.d(TAG, "JS Event - Adding backgroundColor event (wash) event to queue");
            addEventToQueue(new BackgroundColorEventData(mWindowLayout.getWash(), red, green, blue,
                    alpha, duration, easing, label));
        } else {
            LogHelper.d(TAG, "JS Event - Processing backgroundColor event (wash)");
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    AnimationUtils.backgroundColorAnimation(mWindowLayout.getWash(), red, green,
                            blue, alpha, duration, easing, label, null, mJsBridge);
                }
            });
        }
    }

    /**
     * Unlike setWash, this targets the whole window layout and is never queued; it is posted to
     * the UI thread at once.
     */
    public void setBackgroundColor(final int red, final int green, final int blue,
                                   final float alpha, final long duration, final EasingInfo easing,
                                   final String label) {
        LogHelper.d(TAG, "JS Event - Processing background color event");
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AnimationUtils.backgroundColorAnimation(mWindowLayout, red, green, blue, alpha,
                        duration, easing, label, null, mJsBridge);
            }
        });
    }

    /**
     * Traced with landscape fixed to false: ROTATION_90 gives 270, ROTATION_270 gives 90 unless
     * the app orientation is 90 (then 270), and ROTATION_0 or ROTATION_180 give 0.
     */
    public int getSurfaceRotation() {
        // Rotation is computed as for a device that is not naturally landscape
        boolean landscape = false;
        int rotation = 270;

        if ((landscape || mDeviceRotation != Surface.ROTATION_90)
                && (!landscape || mDeviceRotation != Surface.ROTATION_0)) {
            if ((!landscape && mDeviceRotation == Surface.ROTATION_270)
                    || (landscape && mDeviceRotation == Surface.ROTATION_180)) {
                if (mAppOrientation != 90) {
                    rotation = 90;
                }
            } else {
                rotation = 0;
            }
        }

        return rotation;
    }

    /**
     * The natural orientation is recomputed on every call, and the new rotation is pushed to the
     * preroll player so the two stay in step.
     */
    private void updateDeviceRotation() {
        Display display = mWindowManager.getDefaultDisplay();

        setNaturalDeviceOrientation();
        mDeviceRotation = display.getRotation();
        mPrerollVideoPlayer.setDeviceRotation(mDeviceRotation);
    }

    /**
     * The device counts as naturally portrait if it is taller than wide at rotation 0 or 180, or
     * wider than tall at 90 or 270. Example: rotation 90 with 1920x1080 gives portrait; rotation 0
     * with 1920x1080 gives landscape.
     */
    private void setNaturalDeviceOrientation() {
        Display display = mWindowManager.getDefaultDisplay();
        int rotation = display.getRotation();
        DisplayMetrics dm = new DisplayMetrics();
        display.getMetrics(dm);
        int width = dm.widthPixels;
        int height = dm.heightPixels;

        if (((rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180) && height > width) ||
                ((rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270) && width > height)) {
            LogHelper.d(TAG, "Device natural orientation: Portrait.");
            mIsNaturallyLandscape = false;
        } else {
            LogHelper.d(TAG, "Device natural orientation: Landscape.");
            mIsNaturallyLandscape = true;
        }
    }

    /**
     * Compares the current display metrics only; a square display reports false.
     */
    public boolean isDeviceLandscape() {
        Display display = mWindowManager.getDefaultDisplay();
        DisplayMetrics dm = new DisplayMetrics();
        display.getMetrics(dm);
        int width = dm.widthPixels;
        int height = dm.heightPixels;

        return width > height;
    }

    public int getViewWidth() {
        return mContainer.getWidth();
    }

    public int getViewHeight() {
        return mContainer.getHeight();
    }

    /**
     * getX includes any translation from running animations; the float is truncated to int.
     */
    public int getViewLeft() {
        return (int) mContainer.getX();
    }

    public int getViewTop() {
        return (int) mContainer.getY();
    }

    // Always reports not ready, so incoming events are queued until processQueuedEvents runs
    private boolean isPrerollInterfaceReady() {
        return false;
    }

    /**
     * Synchronized on the dialog, like the drain runnable, so bridge threads can add events while
     * the UI thread iterates.
     */
    private synchronized void addEventToQueue(EventData event) {
        mReceivedEventsQueue.add(event);
    }

    /**
     * Posts the drain to the UI thread and locks again there, because the list may change between
     * the post and the run. If this is called on the UI thread, runOnUiThread runs the drain at
     * once, and the reentrant monitor means the nested lock does not block. Events are applied in
     * arrival order and then cleared; events added later wait for the next drain.
     */
    private synchronized void processQueuedEvents() {
        if (mReceivedEventsQueue != null && !mReceivedEventsQueue.isEmpty()) {
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    synchronized (AdNativeViewDialog.this) {
                        LogHelper.d(TAG, "JS Event --- Processing Events Queue ---");
                        for (EventData ev : mReceivedEventsQueue) {
                            if (ev.getType() == EventData.EventType.POSITION) {
                                PositionEventData evData = (PositionEventData) ev;
                                doSetPosition(evData.x, evData.y, evData.duration, evData.easing, evData.label);
                            } else if (ev.getType() == EventData.EventType.SIZE) {
                                SizeEventData evData = (SizeEventData) ev;
                                doSetSize(evData.width, evData.height, evData.duration, evData.easing, evData.label);
                            } else if (ev.getType() == EventData.EventType.BACKGROUND_COLOR) {
                                BackgroundColorEventData evData = (BackgroundColorEventData) ev;
                                LogHelper.d(TAG, "JS Event - Processing backgroundColor event from queue");
                                AnimationUtils.backgroundColorAnimation(evData.view, evData.red,
                                        evData.green, evData.blue, evData.alpha, evData.duration,
                                        evData.easing, evData.label, null, mJsBridge);
                            }
                        }
                        mReceivedEventsQueue.clear();
                        LogHelper.d(TAG, "JS Event --- Events Queue processing done ---");
                    }
                }
            });
        }
    }

    /**
     * The fetch runs on a new thread because network I/O on the main thread throws
     * NetworkOnMainThreadException. On a bad URL or an I/O error only a log line is written, and
     * this path does not drain the queue.
     */
    private void loadImageBackground(final String imageUrl) {
        Runnable r = new Runnable() {
            @Override
            public void run() {
                try {
                    URL url = new URL(imageUrl);
                    InputStream is = url.openStream();
                    // The finally block closes the stream even if decoding or posting throws.
                    try {
                        BitmapDrawable bmp = new BitmapDrawable(mActivity.getResources(), is);
                        setBackgroundOnUiThread(bmp);
                    } finally {
                        is.close();
                    }
                } catch (MalformedURLException e) {
                    LogHelper.e(TAG, "Invalid image url.", e);
                } catch (IOException e) {
                    LogHelper.e(TAG, "IOException fetching image content from URL.", e);
                }
            }
        };

        new Thread(r).start();
    }

    /**
     * setBackground exists from API 16, and older versions fall back to setBackgroundDrawable. The
     * queue drains only after the background is set.
     */
    private void setBackgroundOnUiThread(final BitmapDrawable bmp) {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (VERSION.SDK_INT >= VERSION_CODES.JELLY_BEAN) {
                    mContainer.setBackground(bmp);
                } else {
                    mContainer.setBackgroundDrawable(bmp);
                }

                processQueuedEvents();
            }
        });
    }

    /**
     * Returns false, handing the session to JS, if the protocol's codec is JS or the session
     * override is "js"; a null protocolInfo with no override renders natively.
     */
    private boolean displaySessionNatively(ProtocolInfo protocolInfo) {
        if ((protocolInfo != null && protocolInfo.getVideoCodec() == VideoCodec.JS) ||
                (mSessionDisplayOverride != null && mSessionDisplayOverride.equals("js"))) {
            LogHelper.d(TAG, "displaySessionNatively retruning false");
            return false;
        }

        return true;
    }

    public void setInternalTester(VoxelSDK.InternalTester internalTester) {
        mInternalTester = internalTester;
    }

    /**
     * Base of the queued bridge commands; getType selects the cast and the handler used in
     * processQueuedEvents.
     */
    private static abstract class EventData {
        public enum EventType {
            SIZE,
            POSITION,
            BACKGROUND_COLOR
        }

        abstract EventType getType();
    }

    /**
     * A queued position command holding the arguments that doSetPosition gets when the queue
     * drains.
     */
    private static class PositionEventData extends EventData {
        Integer x;
        Integer y;
        long duration;
        EasingInfo easing;
        String label;

        public PositionEventData(Integer x, Integer y, long duration,
                                 EasingInfo easing, String label) {
            this.x = x;
            this.y = y;
            this.duration = duration;
            this.easing = easing;
            this.label = label;
        }

        @Override
        public EventType getType() {
            return EventType.POSITION;
        }
    }

    /**
     * A queued size command; duration and easing are stored but doSetSize applies the size at
     * once.
     */
    private static class SizeEventData extends EventData {
        Integer width;
        Integer height;
        long duration;
        EasingInfo easing;
        String label;

        public SizeEventData(Integer width, Integer height, long duration,
                             EasingInfo easing, String label) {
            this.width = width;
            this.height = height;
            this.duration = duration;
            this.easing = easing;
            this.label = label;
        }

        @Override
        public EventType getType() {
            return EventType.SIZE;
        }
    }

    /**
     * A queued color command that also stores its target view, so the view resolved at queue time
     * is the one animated.
     */
    private static class BackgroundColorEventData extends EventData {
        View view;
        int red;
        int green;
        int blue;
        float alpha;
        long duration;
        EasingInfo easing;
        String label;

        public BackgroundColorEventData(View view, int red, int green, int blue,
                                        float alpha, long duration, EasingInfo easing,
                                        String label) {
            this.view = view;
            this.red = red;
            this.green = green;
            this.blue = blue;
            this.alpha = alpha;
            this.duration = duration;
            this.easing = easing;
            this.label = label;
        }

        @Override
        public EventType getType() {
            return EventType.BACKGROUND_COLOR;
        }
    }

    /**
     * Passed to AnimationUtils to run code once a fade ends.
     */
    public interface AnimEndListener {
        void onAnimationEnd();
    }

    /**
     * Implemented by mRenderingListener; start triggers latency reporting and the view swap.
     */
    public interface VideoRenderingListener {
        void onRenderingStarted();

        void onRenderingStopped();
    }

    /**
     * Log tag shared by every log call in this class.
     */
    private static final String TAG = AdNativeViewDialog.class.getSimpleName();
}
