// STAND-IN for the preroll video player (a renderer drawing video to a texture).
package com.manage.voxel.sdk.player;

import android.content.Context;
import android.graphics.Color;
import android.view.View;

/**
 * STAND-IN for the preroll video player (a renderer drawing video to a texture). It shows a plain
 * dark grey area; play() reports the video prepared, and stop() ends it. Nothing is decoded.
 */
public class TextureVideoPlayer extends View {

    public interface TextureVideoPlayerListener {
        void onVideoPrepared();

        void onPlaybackEnded();
    }

    private TextureVideoPlayerListener mListener;
    private boolean mPlaying;

    public TextureVideoPlayer(Context context) {
        super(context);
        setBackgroundColor(Color.DKGRAY);
    }

    public void setLooping(boolean looping) {
    }

    public void setListener(TextureVideoPlayerListener listener) {
        mListener = listener;
    }

    public void setAppOrientation(int orientation) {
    }

    public void setDeviceRotation(int rotation) {
    }

    public void setDataSource(String url) {
    }

    public void play() {
        mPlaying = true;
        post(new Runnable() {
            @Override
            public void run() {
                if (mPlaying && mListener != null) {
                    mListener.onVideoPrepared();
                }
            }
        });
    }

    public void stop() {
        if (mPlaying) {
            mPlaying = false;
            if (mListener != null) {
                mListener.onPlaybackEnded();
            }
        }
    }
}
