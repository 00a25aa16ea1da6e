package com.yy.videoplayer.stat;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

public class VideoDataStatHelper {

    private static ConcurrentHashMap<Long, Integer> mFluencyMap = new ConcurrentHashMap<Long, Integer>();
    private static long mRenderTimeSum = 0;
    private static long mRenderTimeCount = 0;
    private static long mMaxRenderTime = 0;

    public static String toURLEncoded(String text) {
        return URLEncoder.encode(text, StandardCharsets.UTF_8);
    }

    /**
     * Joins the entries as key=value pairs with '&', ordered by key.
     */
    public static String getParamsOrderByKey(Map<String, Object> params) {
        StringBuilder builder = new StringBuilder();
        for (Map.Entry<String, Object> entry : new TreeMap<String, Object>(params).entrySet()) {
            if (builder.length() > 0) {
                builder.append('&');
            }
            builder.append(entry.getKey()).append('=').append(entry.getValue());
        }
        return builder.toString();
    }

    /**
     * Called by the renderer with the time one frame took to render.
     */
    public static synchronized void putRenderTimeToStat(long renderTime) {
        mRenderTimeSum += renderTime;
        mRenderTimeCount++;
        if (renderTime > mMaxRenderTime) {
            mMaxRenderTime = renderTime;
        }
    }

    /**
     * The mean render time, truncated, or 0 before any was reported.
     */
    public static synchronized long getRenderTime() {
        return mRenderTimeCount == 0 ? 0 : mRenderTimeSum / mRenderTimeCount;
    }

    public static synchronized long getMaxRenderTime() {
        return mMaxRenderTime;
    }

    /**
     * Called by the renderer with the stream's fluency.
     */
    public static void setFluency(long streamId, int fluency) {
        mFluencyMap.put(streamId, fluency);
    }

    /**
     * The stream's fluency, or -1 when none was reported.
     */
    public static int getFluency(long streamId) {
        Integer fluency = mFluencyMap.get(streamId);
        return fluency == null ? -1 : fluency;
    }
}
