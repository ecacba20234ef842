package com.manage.managesdk.video;

import android.net.Uri;

/**
 * Results of caching an ad video.
 */
public interface VideoCacheHelperListener {
    void onFileReadyToPlay(Uri uri);

    void onFileReady();

    void onNoCacheFileFound();

    void onCacheError(int code);
}
