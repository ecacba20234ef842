// STAND-IN for the session's AAC audio stream player (a streaming service).
package com.manage.voxel.sdk.player;

import android.app.Activity;

import com.manage.voxel.sdk.info.SessionConfig;

/**
 * STAND-IN for the session's AAC audio stream player (a streaming service). It has no decoder, so
 * isDecoderSupported() answers false and the session runs without sound.
 */
public class AacAudioPlayer extends BaseAudioPlayer {

    public static boolean isDecoderSupported() {
        return false;
    }

    public void setServerInfo(String host, int port, String token, String syncKey,
                              SessionConfig.ProtocolInfo protocolInfo, Activity activity) {
    }

    @Override
    public void start() {
    }

    @Override
    public void stop() {
    }

    @Override
    public void pause() {
    }

    @Override
    public void resume() {
    }
}
