package com.manage.voxel.sdk.player;

/**
 * A session's audio stream player.
 */
public abstract class BaseAudioPlayer {
    public abstract void start();

    public abstract void stop();

    public abstract void pause();

    public abstract void resume();
}
