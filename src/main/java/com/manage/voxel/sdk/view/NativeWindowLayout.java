/*
 * Builds a fixed stack of views: the wash first, then the container, with the GL session view and
 * then the preroll player inside the container. Children draw in the order they are added, so the
 * wash stays behind everything and the preroll player covers the session view. Both players start
 * fully transparent, so neither shows until something raises its alpha, for example a fade. The
 * getters hand out these same instances so other code can size, move and animate them.
 */
package com.manage.voxel.sdk.view;

import android.app.Activity;
import android.graphics.Color;
import android.opengl.GLSurfaceView;
import android.view.View;
import android.widget.RelativeLayout;

import com.manage.voxel.sdk.player.TextureVideoPlayer;

/**
 * The dialog's window: a full-screen wash behind a container holding the session's GL view with
 * the preroll video player on top.
 */
public class NativeWindowLayout extends RelativeLayout {
    private final View mWash;
    private final RelativeLayout mContainer;
    private final GLSurfaceView mSessionVideoPlayer;
    private final TextureVideoPlayer mPrerollVideoPlayer;

    public NativeWindowLayout(Activity activity) {
        super(activity);
        mWash = new View(activity);
        mWash.setBackgroundColor(Color.TRANSPARENT);
        // This LayoutParams is RelativeLayout's, inherited by this class, and fills the whole
        // window behind the container.
        addView(mWash, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        mContainer = new RelativeLayout(activity);
        addView(mContainer, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        mSessionVideoPlayer = new GLSurfaceView(activity);
        // The player is hidden with alpha rather than visibility, so it keeps its place in the
        // layout and its surface.
        mSessionVideoPlayer.setAlpha(0f);
        mContainer.addView(mSessionVideoPlayer, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        mPrerollVideoPlayer = new TextureVideoPlayer(activity);
        mPrerollVideoPlayer.setAlpha(0f);
        mContainer.addView(mPrerollVideoPlayer, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public TextureVideoPlayer getPrerollVideoPlayer() {
        return mPrerollVideoPlayer;
    }

    public GLSurfaceView getSessionVideoPlayer() {
        return mSessionVideoPlayer;
    }

    public RelativeLayout getContainer() {
        return mContainer;
    }

    public View getWash() {
        return mWash;
    }
}
