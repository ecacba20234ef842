// STAND-IN for the MRAID full-screen video player (a renderer).
package com.manage.managesdk.video;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;

/**
 * STAND-IN for the MRAID full-screen video player (a renderer). It hands the video url to the
 * device's video viewer.
 */
public class MraidVideoViewController {
    private final Activity activity;

    public MraidVideoViewController(Activity activity) {
        this.activity = activity;
    }

    public void loadAndShowVideoUrl(String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.parse(url), "video/*");
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // no viewer on this device
        }
    }
}
