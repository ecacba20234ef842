package com.manage.managesdk.view;

import android.content.Context;
import android.widget.VideoView;

/**
 * The video ad's player view.
 */
public class VideoAdView extends VideoView {
    public VideoAdView(Context context) {
        super(context);
    }
}
