package com.manage.managesdk.message;

import com.manage.managesdk.messaging.MessageCenter;

/**
 * A message from an HTML or MRAID ad screen: "ad_clicked", "close_btn_clicked", "will_disappear".
 */
public class InterstitialAdMessage implements MessageCenter.IMessage {
    private final String message;

    public InterstitialAdMessage(String message) {
        this.message = message;
    }

    @Override
    public String getMessage() {
        return message;
    }

    @Override
    public Object getObject() {
        return null;
    }
}
