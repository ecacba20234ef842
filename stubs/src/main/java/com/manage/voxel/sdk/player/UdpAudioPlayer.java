// STAND-IN for the session's UDP audio stream player (a streaming service).
package com.manage.voxel.sdk.player;

/**
 * STAND-IN for the session's UDP audio stream player (a streaming service). It has no decoder, so
 * isDecoderSupported() answers false and the session runs without sound.
 */
public class UdpAudioPlayer extends BaseAudioPlayer {

    public static boolean isDecoderSupported() {
        return false;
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
