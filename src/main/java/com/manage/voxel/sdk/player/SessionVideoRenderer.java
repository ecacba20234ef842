/*
 * Plays a remote session stream on a GLSurfaceView. start() chooses a transport from the protocol
 * info, connects a MediaPacketReader (and an audio player if enabled) that calls back into this
 * object, and stop() tears them down. Each received video packet is decoded through the JNI bridge
 * and then followed by a render request. That request makes the GL thread call onDrawFrame, which
 * resizes when flagged and then draws natively. Rotation and size changes are flagged through
 * volatile fields so the GL thread applies them on its next frame.
 */
package com.manage.voxel.sdk.player;

import android.app.Activity;
import android.opengl.GLSurfaceView;
import android.os.Build;

import com.manage.voxel.sdk.bridge.JavascriptBridge;
import com.manage.voxel.sdk.bridge.JniBridge;
import com.manage.voxel.sdk.info.SessionConfig;
import com.manage.voxel.sdk.utils.LogHelper;
import com.manage.voxel.sdk.utils.SessionMetricsHandler;
import com.manage.voxel.sdk.view.AdNativeViewDialog;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class SessionVideoRenderer implements GLSurfaceView.Renderer, MediaPacketReader.PacketReaderListener {
    private static final String TAG = SessionVideoRenderer.class.getSimpleName();
    // Indicates whether the media packet stream has been started or not.
    private boolean mStarted;
    /**
     * Target of requestRender and source of the width and height given to glResize; start() throws
     * if it is null.
     */
    private final GLSurfaceView mSurfaceView;
    private final JavascriptBridge mJsBridge;
    private final JniBridge mJniBridge;
    /**
     * Created on each start() for non-JS codecs and cleared by stop(); stays null while video is
     * streamed by JS.
     */
    private MediaPacketReader mVideoPacketReader;
    // Holds the audio player implementation (AAC or UDP).
    private BaseAudioPlayer mAudioPlayer;
    // Whether the first frame has been seen.
    private boolean mDidReceiveFirstFrame;
    /**
     * Told once per started stream when the first frame is ready, and again on every stop().
     */
    private AdNativeViewDialog.VideoRenderingListener mRenderingListener;

    /**
     * Written by setSurfaceRotation on the caller's thread and read by onDrawFrame on the GL
     * thread, hence volatile; passed as the last argument of glResize.
     */
    private volatile int mSurfaceRotation;
    /**
     * Set by setSurfaceRotation and onSurfaceChanged and consumed by onDrawFrame, so a resize
     * happens on the next frame drawn after either call.
     */
    private volatile boolean mSizeChanged;

    private final Activity mActivity;
    private final SessionMetricsHandler mSessionMetrics;

    /**
     * True on API 16 and above; a device on API 15 gets false.
     */
    public static boolean isDecoderSupported() {
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN);
    }

    public SessionVideoRenderer(final Activity activity,
                                final GLSurfaceView surfaceView) {
        mActivity = activity;
        mSurfaceView = surfaceView;
        mJsBridge = JavascriptBridge.getInstance();
        mJniBridge = JniBridge.getInstance(activity);
        mSessionMetrics = SessionMetricsHandler.getInstance(activity);
    }

    /**
     * Starts the session's video (and, if enabled, audio) stream.
     *
     * @param sessionConfig Base session configuration
     * @param protocolInfo  Protocol info for establishing a connection with the stream
     */
    public synchronized void start(final SessionConfig sessionConfig, final SessionConfig.ProtocolInfo protocolInfo) {
        // A second start() while started does nothing; call stop() first to restart with new
        // settings.
        if (!mStarted) {
            if (mSurfaceView == null) {
                throw new IllegalStateException("SurfaceView is not available yet");
            }

            // Set that we've started
            mStarted = true;
            mDidReceiveFirstFrame = false;

            // With the JS codec, no packet reader or audio player is created here.
            if (protocolInfo.getVideoCodec() == SessionConfig.VideoCodec.JS) {
                LogHelper.d(TAG, "Video streaming by JS.");
            } else {
                // WEBSOCKET uses a VIDEO_TCP reader that delivers through the TCP listener; every
                // other transport takes the RTP branch below.
                if (protocolInfo.getVideoTransport() == SessionConfig.VideoTransport.WEBSOCKET) {
                    mVideoPacketReader = new MediaPacketReader(sessionConfig.getHost(), sessionConfig.getPort(), sessionConfig.getToken(),
                                                               sessionConfig.getSyncKey(), MediaPacketReader.MediaType.VIDEO_TCP,
                                                               protocolInfo, mActivity);
                    mVideoPacketReader.setTcpPacketListener(this);

                    // Audio needs both the protocol flag and decoder support; if either is false
                    // no player is created, and pauseAudio and resumeAudio do nothing.
                    if (protocolInfo.getAudioEnabled() && AacAudioPlayer.isDecoderSupported()) {
                        // Set up the TCP or WEBSOCKET audio stream reader
                        mAudioPlayer = new AacAudioPlayer();
                        ((AacAudioPlayer) mAudioPlayer).setServerInfo(sessionConfig.getHost(), sessionConfig.getPort(),
                                                                      sessionConfig.getToken(), sessionConfig.getSyncKey(),
                                                                      protocolInfo, mActivity);
                        mAudioPlayer.start();
                    }

                } else {
                    mVideoPacketReader = new MediaPacketReader(sessionConfig.getHost(), sessionConfig.getPort(), sessionConfig.getToken(),
                                                               sessionConfig.getSyncKey(), MediaPacketReader.MediaType.MEDIA_RTP,
                                                               protocolInfo, mActivity);
                    mVideoPacketReader.setRtpVideoListener(this);

                    if (protocolInfo.getAudioEnabled() && UdpAudioPlayer.isDecoderSupported()) {
                        // Set up the UDP audio stream
                        mAudioPlayer = new UdpAudioPlayer();
                        // In the RTP case the video reader is also given the UDP player as its
                        // audio listener.
                        mVideoPacketReader.setUdpAudioListener((UdpAudioPlayer) mAudioPlayer);
                        mAudioPlayer.start();
                    }
                }

                // Set before connecting, so the size is in place before any packet is read.
                mVideoPacketReader.setVideoSize(sessionConfig.getWidth(), sessionConfig.getHeight());

                // Start reading packets
                mVideoPacketReader.connectAndReadPackets();
            }
        }
    }

    /**
     * May be called from any thread; the new rotation takes effect at the next onDrawFrame, not at
     * once.
     */
    public void setSurfaceRotation(int surfaceRotation) {
        mSurfaceRotation = surfaceRotation;
        mSizeChanged = true;
    }

    /**
     * Stops the packet reader and the audio player.
     */
    public synchronized void stop() {
        // Cleared first so that callbacks arriving during teardown fail the mStarted checks in the
        // packet, render and disconnect handlers.
        mStarted = false;

        if (mVideoPacketReader != null) {
            mVideoPacketReader.stopReading();
            mVideoPacketReader = null;
        }

        // Fires even if no frame was ever rendered.
        if (mRenderingListener != null) {
            mRenderingListener.onRenderingStopped();
        }

        if (mAudioPlayer != null) {
            mAudioPlayer.stop();
            mAudioPlayer = null;
        }
    }

    /**
     * Pauses the audio stream.
     */
    public void pauseAudio() {
        if (mAudioPlayer != null) {
            mAudioPlayer.pause();
        }
    }

    /**
     * Resumes the audio stream.
     */
    public void resumeAudio() {
        if (mAudioPlayer != null) {
            mAudioPlayer.resume();
        }
    }

    public void setRenderingListener(AdNativeViewDialog.VideoRenderingListener renderingListener) {
        mRenderingListener = renderingListener;
    }

    /*
     * OVERRIDE CALLBACKS FOR DECODE UPDATES OR ERRORS
     *****************************************************/
    @Override
    public void onRenderReady() {
        // Frames that arrive before start() or after stop() get no render request and no frame
        // count.
        if (!mStarted) {
            LogHelper.d(TAG, "Decoder not started.");
        } else {
            // onRenderingStarted fires at most once per started stream, because start() resets
            // this flag.
            if (!mDidReceiveFirstFrame) {
                mDidReceiveFirstFrame = true;
                if (mRenderingListener != null) {
                    mRenderingListener.onRenderingStarted();
                }
            }

            // Invoke a render of OpenGL for the surface view
            if (mSurfaceView != null) {
                mSurfaceView.requestRender();
            }

            // Counted only while started, once for each decoded packet on the reader path.
            mSessionMetrics.incrFrameCount();
        }
    }

    @Override
    public void onPacketReceived(final byte[] packetBytes) {
        if (mStarted && mSurfaceView != null) {
            // Update the video buffers, after this we can kick off a new render
            mJniBridge.decodeFrame(packetBytes);
            onRenderReady();
        }
    }

    @Override
    public void onDisconnect() {
        if (mStarted) {
            LogHelper.d(TAG, "PacketReader disconnected.");
            // Disconnects and connection errors both end playback this way, but only while
            // started, so a reader that stops after stop() does not end the session twice.
            mJsBridge.stopSessionPlay();
        }
    }

    @Override
    public void onConnectionError() {
        if (mStarted) {
            LogHelper.d(TAG, "PacketReader disconnected.");
            mJsBridge.stopSessionPlay();
        }
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        LogHelper.d(TAG, "Renderer - onSurfaceCreated");
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        LogHelper.d(TAG, "Renderer - onSurfaceChanged");
        // Only flags a resize; the GL width and height given here are not used, and onDrawFrame
        // reads the view's own size instead.
        mSizeChanged = true;
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        if (mSurfaceView != null) {
            if ((mSizeChanged) && (mSurfaceView != null)) {
                // Cleared before resizing so glResize runs once per size or rotation change.
                mSizeChanged = false;
                // Example: on a 1080x1920 view after a rotation, this passes 1080, 1920, offsets 0
                // and 0, and the stored rotation value.
                mJniBridge.glResize(mSurfaceView.getWidth(), mSurfaceView.getHeight(), 0, 0, mSurfaceRotation);
            }
            // Runs on every draw call, whether or not a resize was pending.
            mJniBridge.glRender();
        }
    }

    public enum StreamingType {
        RTP, TCP
    }
}
