package com.manage.managesdk.message;

import com.manage.managesdk.messaging.MessageCenter;

/**
 * A message from the video ad screen, with an optional object (the percentage played for
 * "video_progress").
 */
public class VideoAdMessage implements MessageCenter.IMessage {
    private final String message;
    private final Object object;

    public VideoAdMessage(String message) {
        this(message, null);
    }

    public VideoAdMessage(String message, Object object) {
        this.message = message;
        this.object = object;
    }

    @Override
    public String getMessage() {
        return message;
    }

    @Override
    public Object getObject() {
        return object;
    }
}
