package com.yy.videoplayer.decoder;

import java.util.HashMap;

/**
 * Collects the decoder's live stat entries until the next report takes and clears them.
 */
public class ViewLiveStatManager {

    private static ViewLiveStatManager mInstance;

    private HashMap<String, Object> mLiveStatContent = new HashMap<String, Object>();

    public static synchronized ViewLiveStatManager getInstace() {
        if (mInstance == null) {
            mInstance = new ViewLiveStatManager();
        }
        return mInstance;
    }

    public synchronized void putLiveStatContent(String key, Object value) {
        mLiveStatContent.put(key, value);
    }

    /**
     * Returns a copy, so a report can merge it while the decoder goes on putting entries.
     */
    public synchronized HashMap<String, Object> getLiveStatContent() {
        return new HashMap<String, Object>(mLiveStatContent);
    }

    public synchronized void clear() {
        mLiveStatContent.clear();
    }
}
