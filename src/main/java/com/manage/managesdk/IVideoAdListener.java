package com.manage.managesdk;

/**
 * Playback callbacks of a video ad.
 */
public interface IVideoAdListener {
    void onAdStartPlay();

    void onVideoAdsFinishPlaying();
}
