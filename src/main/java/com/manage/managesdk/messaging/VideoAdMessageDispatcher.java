/*
 * Routes video-ad messages from the message center to up to three listeners, choosing the target
 * by the exact message text. The listener given to the constructor handles finish, progress,
 * disappear and back-to-static messages and is called without a null check. The two listeners set
 * through setters are optional and are skipped while unset. A message whose text matches no branch
 * is ignored.
 */
package com.manage.managesdk.messaging;

import tracking.AdTrackingHelper;

import com.manage.managesdk.IVideoAdListener;
import com.manage.managesdk.InterstitialAdListener;

public class VideoAdMessageDispatcher implements MessageCenter.IMessageReceiver {
    private final static String TAG = "MANAGE." + VideoAdMessageDispatcher.class
            .getSimpleName();

    /**
     * This listener is required: onMessage calls it directly, so a null here throws on the first
     * finish, progress, disappear or back-to-static message.
     */
    private final VideoAdMessageListener videoAdMessageListener;
    /**
     * This listener may be left null or replaced at any time; while it is null, reward, click and
     * close messages have no effect.
     */
    private InterstitialAdListener interstitialAdListener;
    private IVideoAdListener videoAdListener;


    public VideoAdMessageDispatcher(final VideoAdMessageListener videoAdMessageListener) {
        this.videoAdMessageListener = videoAdMessageListener;
    }

    public void setInterstitialAdMessageListener(final InterstitialAdListener interstitialAdListener) {
        this.interstitialAdListener = interstitialAdListener;
    }
    public void setVideoAdMessageListener(final IVideoAdListener videoAdListener) {
        this.videoAdListener = videoAdListener;
    }

    @Override
    public void onMessage(MessageCenter.IMessage imsg) {
        String msg = imsg.getMessage();

        // The chain calls equals on the message text, so a message with null text throws
        // NullPointerException before any listener runs.
        if (msg.equals("video_start_to_play")) {
            AdTrackingHelper.logDebug();
            if (videoAdListener!= null) {
                videoAdListener.onAdStartPlay();
            }
        } else if (msg.equals("video_finish_playing")) {
            AdTrackingHelper.logDebug();
            // On finish, the required listener is notified before the optional video listener.
            videoAdMessageListener.onFinishPlaying();
            if (videoAdListener!= null) {
                videoAdListener.onVideoAdsFinishPlaying();
            }
        } else if (msg.equals("video_finish_playing_reward")) {
            AdTrackingHelper.logDebug();
            if (interstitialAdListener != null) {
                interstitialAdListener.onRewardedAdFinished();
            }
        } else if (msg.equals("video_progress")) {
            // A progress message must carry a non-null object, because toString is called on it
            // before the listener is reached.
            final String debugMsg = "video ad play progress at " + imsg.getObject().toString();
            AdTrackingHelper.logDebug();
            videoAdMessageListener.onVideoProgress(imsg);
        } else if (msg.equals("video_ad_clicked")) {
            // A click on the ad and a click on close both become willDisappear; only the reason
            // passed differs.
            if (interstitialAdListener != null) {
                interstitialAdListener.willDisappear(InterstitialAdListener.DisappearReason.UserClicked);
            }
        } else if (msg.equals("video_close_clicked")) {
            if (interstitialAdListener != null) {
                interstitialAdListener.willDisappear(InterstitialAdListener.DisappearReason.UserClosed);
            }
        } else if (msg.equals("video_ad_disappear")) {
            // Disappear and back-to-static messages go only to the required listener; neither
            // optional listener hears them.
            videoAdMessageListener.onAdWillDisappear();
        } else if (msg.equals("back_to_static")) {
            videoAdMessageListener.onLongVideoLatencyBackToStatic(imsg);
        }
    }

    /**
     * These are the callbacks for the required listener; the progress and back-to-static callbacks
     * receive the whole message so they can read its payload.
     */
    public interface VideoAdMessageListener {
        void onAdWillDisappear();

        void onFinishPlaying();

        void onVideoProgress(final MessageCenter.IMessage imsg);

        void onLongVideoLatencyBackToStatic(final MessageCenter.IMessage imsg);
    }

}
