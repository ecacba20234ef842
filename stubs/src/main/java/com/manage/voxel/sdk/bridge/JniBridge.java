// STAND-IN for the native video decoder and GL renderer (a renderer reached through JNI).
package com.manage.voxel.sdk.bridge;

import android.content.Context;
import android.opengl.GLES20;

/**
 * STAND-IN for the native video decoder and GL renderer (a renderer reached through JNI). It keeps
 * the last packet handed to it and draws the session surface as plain black (grey when blurred);
 * nothing is decoded.
 */
public class JniBridge {
    private static JniBridge sInstance;

    private boolean mBlurEnabled;
    private byte[] mLastFrame;

    public static synchronized JniBridge getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new JniBridge();
        }
        return sInstance;
    }

    public void setBlurEnabled(boolean enabled) {
        mBlurEnabled = enabled;
    }

    public void decodeFrame(byte[] packet) {
        mLastFrame = packet;
    }

    public void glResize(int width, int height, int x, int y, int rotation) {
        GLES20.glViewport(x, y, width, height);
    }

    public void glRender() {
        float grey = mBlurEnabled ? 0.3f : 0f;
        GLES20.glClearColor(grey, grey, grey, 1f);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
    }
}
