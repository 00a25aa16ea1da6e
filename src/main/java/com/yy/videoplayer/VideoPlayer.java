/*
 * Gives one lazily created, process-wide VideoPlayer whose getPlayerInfo answers queries by enum.
 * Only RESOLUTION is answered, from the system display metrics, so every stream id gets the same
 * value.
 */
package com.yy.videoplayer;

import android.content.res.Resources;
import android.util.DisplayMetrics;

public class VideoPlayer {

    private static VideoPlayer mInstance;

    public static enum VideoPlayerInfoEnum {
        RESOLUTION,
    }

    public static synchronized VideoPlayer getInstance() {
        if (mInstance == null) {
            mInstance = new VideoPlayer();
        }
        return mInstance;
    }

    /**
     * RESOLUTION is the device display's resolution as "widthxheight".
     */
    public String getPlayerInfo(long streamId, VideoPlayerInfoEnum info) {
        if (info == VideoPlayerInfoEnum.RESOLUTION) {
            DisplayMetrics metrics = Resources.getSystem().getDisplayMetrics();
            return metrics.widthPixels + "x" + metrics.heightPixels;
        }
        // A null info also ends here.
        return null;
    }
}
