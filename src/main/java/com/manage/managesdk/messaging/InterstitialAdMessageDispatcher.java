package com.manage.managesdk.messaging;

import com.manage.managesdk.InterstitialAdListener;

/**
 * Routes the messages of the HTML and MRAID ad screens: a click or a close goes to the ad's
 * listener (if set), the screen going away to the ad itself.
 */
public class InterstitialAdMessageDispatcher implements MessageCenter.IMessageReceiver {

    public interface InterstitialAdMessageListener {
        void onAdWillDisappear();
    }

    private final InterstitialAdMessageListener interstitialAdMessageListener;
    private InterstitialAdListener interstitialAdListener;

    public InterstitialAdMessageDispatcher(InterstitialAdMessageListener interstitialAdMessageListener) {
        this.interstitialAdMessageListener = interstitialAdMessageListener;
    }

    public void setInterstitialAdMessageListener(InterstitialAdListener interstitialAdListener) {
        this.interstitialAdListener = interstitialAdListener;
    }

    @Override
    public void onMessage(MessageCenter.IMessage message) {
        String msg = message.getMessage();

        if (msg.equals("ad_clicked")) {
            if (interstitialAdListener != null) {
                interstitialAdListener.willDisappear(InterstitialAdListener.DisappearReason.UserClicked);
            }
        } else if (msg.equals("close_btn_clicked")) {
            if (interstitialAdListener != null) {
                interstitialAdListener.willDisappear(InterstitialAdListener.DisappearReason.UserClosed);
            }
        } else if (msg.equals("will_disappear")) {
            interstitialAdMessageListener.onAdWillDisappear();
        }
    }
}
