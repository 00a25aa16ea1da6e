/*
 * Collects per-stream playback statistics for the audience side into static maps keyed by stream
 * id, and flattens them into one key/value report string in getAudienceVideoData. Most setters
 * just overwrite the latest value for a stream. Render timestamps are grouped into windows of just
 * over one second; every 20 windows, or on request, the per-window mean and max gaps are written
 * out as dash-joined strings. Decoded fps samples build up per stream until a report is produced,
 * and the next sample after that starts a new list. The maps are static, so every instance shares
 * them; syncLock guards the timestamp accumulator, the fps lists and the report flags.
 */
package com.yy.videoplayer.stat;

import android.os.Build;

import com.yy.videoplayer.VideoPlayer;
import com.yy.videoplayer.decoder.ViewLiveStatManager;
import com.yy.videoplayer.utils.CPUTool;
import com.yy.videoplayer.utils.YMFLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

public class VideoPlayerDataStat {

    /**
     * Created on the first getInstance call and returned by every later call.
     */
    private static VideoPlayerDataStat mInstance;

    private static String TAG = "VideoPlayerDataStat";
    /**
     * Number of one-second windows per cycle: once the max-gap list holds 20 entries, both lists
     * are written out and reset.
     */
    private static final int mStaticsCycle = 20; // 20个ptsDiff作为一个分析周期
    //观众数据统计相关。包含hiido统计数据
    private static LinkedHashMap<String, Object> mAudienceHashMap = new LinkedHashMap<String, Object>();
    /**
     * Each of these per-stream maps keeps only the most recent value put for a stream id.
     */
    private static HashMap<Long, Object> mRenderMap = new HashMap<Long, Object>();
    private static HashMap<Long, Object> mLostRenderMap = new HashMap<Long, Object>();
    private static HashMap<Long, Object> mIsBlueRayMap = new HashMap<Long, Object>();
    private static HashMap<Long, Object> mBitRateMap = new HashMap<Long, Object>();
    private static HashMap<Long, Object> mDecodeDelayFrameCountMap = new HashMap<Long, Object>();
    private static HashMap<Long, Object> mFirstFramePreparedDeltaTimeMap = new HashMap<Long, Object>();
    private static HashMap<Long, Object> mFirstFrameArrive2RenderDeltaTimeMap = new HashMap<Long, Object>();
    private static HashMap<Long, Object> mDecodeIdHashMap = new HashMap<Long, Object>();
    private static HashMap<Long, Object> mDecodeResolutionMap = new HashMap<Long, Object>();
    private static HashMap<Long, Object> mDecodeFrameRateMap = new HashMap<Long, Object>();
    /**
     * Holds the dash-joined mean-gap string per stream, written by updateVideoRenderPtsDiff
     * outside the lock.
     */
    private static ConcurrentHashMap<Long, Object> mVideoRenderPtsMeanDiffMap = new ConcurrentHashMap<Long, Object>();
    private static ConcurrentHashMap<Long, Object> mVideoRenderPtsMaxDiffMap = new ConcurrentHashMap<Long, Object>();
    /**
     * One accumulator for all streams; the stream id passed in only decides which map entry
     * receives the flushed strings.
     */
    private static VideoRenderTimeStamp mVideoRenderTimeStamp = new VideoRenderTimeStamp();
    /**
     * Raw decoded fps samples per stream, rewritten into mDecodeFrameRateMap as a string after
     * each sample.
     */
    private static HashMap<Long, List<Integer>> mDecodeFpsMap = new HashMap<Long, List<Integer>>();

    /**
     * Instance lock guarding mVideoRenderTimeStamp, mDecodeFpsMap and mBCleanFlag; it is
     * reentrant, so the lock taken inside updateVideoRenderPtsDiff works when a caller already
     * holds it.
     */
    private Object syncLock = new Object();

    public static VideoPlayerDataStat getInstance() {
        if (mInstance == null) {
            mInstance = new VideoPlayerDataStat();
        }
        return mInstance;
    }

    /**
     * Window state: mStartStamp opens the window, mLastStamp is the previous timestamp, mFpsCount
     * counts gaps, and mMeanTimeStampDiffPerSecond holds the gap sum until it becomes the mean. A
     * zero start or last stamp means no window is open.
     */
    public static class VideoRenderTimeStamp {
        public VideoRenderTimeStamp() {
            mVideoRenderPtsMaxDiffList = new ArrayList<Long>(40);
            mVideoRenderPtsMeanDiffList = new ArrayList<Long>(40);
            mStartStamp = 0;
            mLastStamp = 0;
            mFpsCount = 0;
            mMeanTimeStampDiffPerSecond = 0;
            mMaxTimeStampDiffPerSecond = 0;
        }

        public List<Long> mVideoRenderPtsMaxDiffList;
        public List<Long> mVideoRenderPtsMeanDiffList;
        public long mStartStamp;
        public long mLastStamp;
        public int mFpsCount;
        public long mMeanTimeStampDiffPerSecond;
        public long mMaxTimeStampDiffPerSecond;
    }

    public static enum BluRayType {
        Non_BluRay,
        BluRay,
    }

    /**
     * Stores the decoder id that the report sends under the dr1 key.
     */
    public void putVideoDecodeIdToStat(long streamId, int VideoDecodeId) {
        YMFLog.info(this, "putAudiencePowerInfo putVideoDecodeIdToStat:" + this);
        mDecodeIdHashMap.put(streamId, VideoDecodeId);
    }

    /**
     * Copies this stream's stored values into the shared map, adds device, CPU and render-time
     * fields, merges and then clears the live-stat content, and serializes the result. It ends by
     * marking the stream so its next decoded fps sample starts a fresh list.
     */
    public String getAudienceVideoData(long streamId) {

        Object render = mRenderMap.get(streamId);
        if (render != null) {
            mAudienceHashMap.put(AudienceHiidoStatInfoKey.RenderFrameRate, render);
        }
        Object lostRender = mLostRenderMap.get(streamId);
        if (lostRender != null) {
            mAudienceHashMap.put(AudienceHiidoStatInfoKey.LostRenderFrame, lostRender);
        }
        // The report carries -1 when no value was set for this stream.
        int isblueray = -1;
        Object object = mIsBlueRayMap.get(streamId);
        if (object != null) {
            isblueray = (int) object;
        }
        mAudienceHashMap.put(AudienceHiidoStatInfoKey.IsBluRay, isblueray);


        Object bitRate = mBitRateMap.get(streamId);
        if (bitRate != null) {
            mAudienceHashMap.put(AudienceHiidoStatInfoKey.BitRate, bitRate);
        }

        Object delayFrameCount = mDecodeDelayFrameCountMap.get(streamId);
        if (delayFrameCount != null) {
            mAudienceHashMap.put(AudienceHiidoStatInfoKey.DecodeDelayFrameCount, delayFrameCount);
        }

        mAudienceHashMap.put(AudienceHiidoStatInfoKey.OperationSystemInfo,
                VideoDataStatHelper.toURLEncoded(getAndroidInfo()));
        mAudienceHashMap.put(AudienceHiidoStatInfoKey.DPI,
                VideoPlayer.getInstance().getPlayerInfo(streamId, VideoPlayer.VideoPlayerInfoEnum.RESOLUTION));

        // Adds Fluency only when the helper returns a value other than -1.
        getFluencyToStat(streamId);

        // Merged after the earlier keys, so any matching keys are overwritten by the live-stat
        // values, and later puts overwrite those in turn.
        HashMap hashMap = ViewLiveStatManager.getInstace().getLiveStatContent();
        if (hashMap != null) {
            mAudienceHashMap.putAll(hashMap);
        }

        mAudienceHashMap.put(AudienceHiidoStatInfoKey.RenderAVGTime,
                VideoDataStatHelper.getRenderTime());
        mAudienceHashMap.put(AudienceHiidoStatInfoKey.RenderMaxTime,
                VideoDataStatHelper.getMaxRenderTime());

        // These two are put even when absent; LinkedHashMap stores the null value under the key.
        mAudienceHashMap.put(AudienceHiidoStatInfoKey.DecodeCreate2Arrive,
                mFirstFramePreparedDeltaTimeMap.get(streamId));
        mAudienceHashMap.put(AudienceHiidoStatInfoKey.Decode2Render,
                mFirstFrameArrive2RenderDeltaTimeMap.get(streamId));
        mAudienceHashMap.put(AudienceHiidoStatInfoKey.CpuName, CPUTool.getCpuInfo());
        mAudienceHashMap.put(AudienceHiidoStatInfoKey.CpuFrequency, CPUTool.getCurCpuFreq());
        mAudienceHashMap.put(AudienceHiidoStatInfoKey.CpuMaxFrequency, CPUTool.getMaxCpuFreq());
        mAudienceHashMap.put(AudienceHiidoStatInfoKey.CpuMinFrequency, CPUTool.getMinCpuFreq());

        Object VideoDecodeId = mDecodeIdHashMap.get(streamId);
        if (VideoDecodeId != null) {
            mAudienceHashMap.put(AudienceHiidoStatInfoKey.VideoDecodeId, VideoDecodeId);
        }

        Object renderMeanDiffList = mVideoRenderPtsMeanDiffMap.get(streamId);
        if (renderMeanDiffList != null) {
            mAudienceHashMap.put(AudienceHiidoStatInfoKey.VideoRenderPtsMeanDiff, renderMeanDiffList);
        }

        Object renderMaxDiffList = mVideoRenderPtsMaxDiffMap.get(streamId);
        if (renderMaxDiffList != null) {
            mAudienceHashMap.put(AudienceHiidoStatInfoKey.VideoRenderPtsMaxDiff, renderMaxDiffList);
        }

        Object decodeResolution = mDecodeResolutionMap.get(streamId);
        if (decodeResolution != null) {
            mAudienceHashMap.put(AudienceHiidoStatInfoKey.DecoderResolution, decodeResolution);
        }

        // Reads the same bitrate map again, so one value is reported under both dr10 and dbr.
        Object decodeBitRate = mBitRateMap.get(streamId);
        if (decodeBitRate != null) {
            mAudienceHashMap.put(AudienceHiidoStatInfoKey.DecoderBitRate, decodeBitRate);
        }

        Object decodeFrameRate = mDecodeFrameRateMap.get(streamId);
        if (decodeFrameRate != null) {
            mAudienceHashMap.put(AudienceHiidoStatInfoKey.DecoderFrameRate, decodeFrameRate);
        }

        String videoData = VideoDataStatHelper.getParamsOrderByKey(mAudienceHashMap);

        // Clearing after serialization means the next report only contains live-stat data gathered
        // after this one.
        ViewLiveStatManager.getInstace().clear();

        YMFLog.info(TAG, "upload hiido data, " + videoData);
        // Consumed by updateVideoDecodedFrameRate, which clears the stream's fps list on its next
        // sample.
        synchronized (syncLock) {
            mBCleanFlag.put(streamId, true);
        }
        return videoData;
    }


    private static String getAndroidInfo() {
        String handSetInfo = "系统版本:"
                + Build.VERSION.RELEASE;
        return handSetInfo;
    }

    /**
     * 获取流畅度
     *
     * @param streamId
     */
    private void getFluencyToStat(long streamId) {
        // A result of -1 leaves any earlier Fluency value in the shared map.
        int fluency = VideoDataStatHelper.getFluency(streamId);
        if (fluency == -1) {
            return;
        }
        mAudienceHashMap.put(AudienceHiidoStatInfoKey.Fluency, fluency);
    }


    /**
     * 观众端统计渲染帧率
     *
     * @param streamId
     * @param frameCount
     */
    public void putRenderFrameRateToStat(long streamId, int frameCount) {
        if (mRenderMap != null) {
            mRenderMap.put(streamId, frameCount);
        }

    }

    /**
     * Stores the float count as given; the report shows the latest value only.
     */
    public void putLostRenderFrameToStat(long streamId, float lostFrmCnt) {
        if (mLostRenderMap != null) {
            mLostRenderMap.put(streamId, lostFrmCnt);
        }
    }

    /**
     * Flushes the partial cycle into the string maps before resetting, so gaps collected so far
     * still appear in the next report; afterwards the next timestamp opens a new window.
     */
    public void clearVideoRenderPtsStatistics(long streamId) {
        synchronized (syncLock) {
            this.updateVideoRenderPtsDiff(streamId);
            mVideoRenderTimeStamp.mVideoRenderPtsMaxDiffList.clear();
            mVideoRenderTimeStamp.mVideoRenderPtsMeanDiffList.clear();
            mVideoRenderTimeStamp.mFpsCount = 0;
            mVideoRenderTimeStamp.mLastStamp = 0;
            mVideoRenderTimeStamp.mStartStamp = 0;
            mVideoRenderTimeStamp.mMeanTimeStampDiffPerSecond = 0;
            mVideoRenderTimeStamp.mMaxTimeStampDiffPerSecond = 0;
        }
    }

    /**
     * Example with millisecond stamps every 40: 1000 opens the window; calls 1040 through 2040 add
     * 26 gaps summing to 1040. At 2040 the span 1040 is over 1000, so the mean 1040/26 = 40 and
     * max 40 are appended and a new window starts at 2040.
     */
    public void putVideoRenderPtsStatistics(long streamId, long renderTimeStamp, boolean bClean) {
        if (mVideoRenderTimeStamp != null) {
            synchronized (syncLock) {
                // With no open window, the timestamp is only recorded and no gap is measured.
                if (mVideoRenderTimeStamp.mStartStamp == 0 || mVideoRenderTimeStamp.mLastStamp == 0) {
                    mVideoRenderTimeStamp.mFpsCount = 0;
                    mVideoRenderTimeStamp.mLastStamp = renderTimeStamp;
                    mVideoRenderTimeStamp.mStartStamp = renderTimeStamp;
                    mVideoRenderTimeStamp.mMeanTimeStampDiffPerSecond = 0;
                    mVideoRenderTimeStamp.mMaxTimeStampDiffPerSecond = 0;
                    return;
                }

                long diff = renderTimeStamp - mVideoRenderTimeStamp.mLastStamp;
                if (diff >= mVideoRenderTimeStamp.mMaxTimeStampDiffPerSecond) {
                    mVideoRenderTimeStamp.mMaxTimeStampDiffPerSecond = diff;
                }

                mVideoRenderTimeStamp.mMeanTimeStampDiffPerSecond += diff;

                mVideoRenderTimeStamp.mLastStamp = renderTimeStamp;

                mVideoRenderTimeStamp.mFpsCount += 1;
                // Integer division truncates the mean; a window closes at the first timestamp more
                // than 1000 past its start.
                if (renderTimeStamp - mVideoRenderTimeStamp.mStartStamp > 1000L
                        && mVideoRenderTimeStamp.mFpsCount != 0) {

                    mVideoRenderTimeStamp.mMeanTimeStampDiffPerSecond =
                            mVideoRenderTimeStamp.mMeanTimeStampDiffPerSecond
                            / mVideoRenderTimeStamp.mFpsCount;

                    mVideoRenderTimeStamp.mVideoRenderPtsMeanDiffList.add
                            (mVideoRenderTimeStamp.mMeanTimeStampDiffPerSecond);
                    mVideoRenderTimeStamp.mVideoRenderPtsMaxDiffList.add
                            (mVideoRenderTimeStamp.mMaxTimeStampDiffPerSecond);
                    // The closing timestamp also starts the next window, so the next gap is
                    // measured from it.
                    mVideoRenderTimeStamp.mStartStamp = renderTimeStamp;
                    mVideoRenderTimeStamp.mLastStamp = renderTimeStamp;

                    mVideoRenderTimeStamp.mMeanTimeStampDiffPerSecond = 0;
                    mVideoRenderTimeStamp.mMaxTimeStampDiffPerSecond = 0;
                    mVideoRenderTimeStamp.mFpsCount = 0;
                }

                // The check uses the max list, which grows in step with the mean list. At 20
                // entries, or when bClean is true, the lists are flushed and everything is zeroed,
                // so the next call only reopens a window.
                if (mVideoRenderTimeStamp.mVideoRenderPtsMaxDiffList.size() > mStaticsCycle - 1 ||
                        bClean == true) {
                    updateVideoRenderPtsDiff(streamId);
                    mVideoRenderTimeStamp.mVideoRenderPtsMaxDiffList.clear();
                    mVideoRenderTimeStamp.mVideoRenderPtsMeanDiffList.clear();
                    mVideoRenderTimeStamp.mFpsCount = 0;
                    mVideoRenderTimeStamp.mLastStamp = 0;
                    mVideoRenderTimeStamp.mStartStamp = 0;
                    mVideoRenderTimeStamp.mMeanTimeStampDiffPerSecond = 0;
                    mVideoRenderTimeStamp.mMaxTimeStampDiffPerSecond = 0;
                }
            }
        }
    }

    /**
     * Joins each non-zero list entry followed by a dash, e.g. [40, 0, 42] gives "40-42-"; empty
     * lists give "", which replaces any earlier string for the stream.
     */
    public void updateVideoRenderPtsDiff(long streamId) {
        if (mVideoRenderTimeStamp != null) {
            StringBuilder stringBuilderMeanDiff = new StringBuilder();
            StringBuilder stringBuilderMaxDiff = new StringBuilder();
            synchronized (syncLock) {
                for (Long diff : mVideoRenderTimeStamp.mVideoRenderPtsMeanDiffList) {
                    if (diff != 0) {
                        stringBuilderMeanDiff.append(diff).append("-");
                    }
                }

                for (Long diff : mVideoRenderTimeStamp.mVideoRenderPtsMaxDiffList) {
                    if (diff != 0) {
                        stringBuilderMaxDiff.append(diff).append("-");
                    }
                }
            }

            // Written after the lock is released; the ConcurrentHashMap handles the concurrent
            // put.
            mVideoRenderPtsMeanDiffMap.put(streamId,
                    stringBuilderMeanDiff.toString());
            mVideoRenderPtsMaxDiffMap.put(streamId,
                    stringBuilderMaxDiff.toString());

        }
    }

    /**
     * Read in the report, where a missing value becomes -1.
     */
    public void setIsBlueRay(long streamId, int isBlueRay) {
        if (mIsBlueRayMap != null) {
            mIsBlueRayMap.put(streamId, isBlueRay);
        }
    }

    /**
     * Stored as a string and reported under two keys, dr10 and dbr.
     */
    public void setBitRate(long streamId, String bitrate) {
        if (mBitRateMap != null) {
            mBitRateMap.put(streamId, bitrate);
        }
    }

    public void setDecodeResolution(long streamId, int resolution) {
        if (mDecodeResolutionMap != null) {
            mDecodeResolutionMap.put(streamId, resolution);
        }
    }

    /**
     * Appends the sample to the stream's list and rebuilds the whole string, e.g. samples 25, 0,
     * 24 give "25-24-". After a report has been built, the list restarts from the new sample.
     */
    public void updateVideoDecodedFrameRate(long streamId, int fps) {
        if (mDecodeFpsMap != null) {
            StringBuilder stringBuilderDecoderFps = new StringBuilder();
            synchronized (syncLock) {
                List<Integer> fpsList = mDecodeFpsMap.get(streamId);
                if (fpsList == null) {
                    fpsList = new ArrayList<Integer>(40);
                    fpsList.add(fps);
                    mDecodeFpsMap.put(streamId, fpsList);
                    // A report built before the first sample must not drop this fresh list.
                    mBCleanFlag.remove(streamId);
                } else {
                    // True only after a report for this stream. The flag is reset to false so the
                    // list is cleared once, and the next report covers only samples taken since
                    // the last one.
                    if (mBCleanFlag.get(streamId) != null &&
                            mBCleanFlag.get(streamId) == true) {
                        mBCleanFlag.put(streamId, false);
                        fpsList.clear();
                    }
                    fpsList.add(fps);
                }

                // Zero samples stay in the list but are left out of the string.
                for (Integer frameRate : fpsList) {
                    if (frameRate != 0) {
                        stringBuilderDecoderFps.append(frameRate).append("-");
                    }
                }

                // Rewritten on every sample, so the report always reflects the whole current list.
                mDecodeFrameRateMap.put(streamId,
                        stringBuilderDecoderFps.toString());
            }
        }
    }

    /**
     * Reported under dr18 and overwritten on each call.
     */
    public void setDecodeDelayFrameCount(long streamId, int frameCount) {
        if (mDecodeDelayFrameCountMap != null) {
            mDecodeDelayFrameCountMap.put(streamId, frameCount);
        }
    }

    /**
     * The first delta is reported as dr42 and the second as dr41; both are overwritten per stream
     * on every call.
     */
    public void setFirstFrameDeltaTime(long streamId, long deltaStreamPreparedTime,
            long deltaFirstFrameArrived2RenderedTime) {
        if (mFirstFramePreparedDeltaTimeMap != null) {
            mFirstFramePreparedDeltaTimeMap.put(streamId,
                    deltaStreamPreparedTime);
        }

        if (mFirstFrameArrive2RenderDeltaTimeMap != null) {
            mFirstFrameArrive2RenderDeltaTimeMap.put(streamId,
                    deltaFirstFrameArrived2RenderedTime);
        }
    }

    /**
     * Wire keys used in the report string; changing a value changes the field name that receivers
     * see.
     */
    public static interface AudienceHiidoStatInfoKey {
        public static final String VideoDecodeId = "dr1";
        public static final String RenderFrameRate = "dr2";
        public static final String CpuName = "dr3";
        public static final String CpuFrequency = "dr4";
        public static final String OperationSystemInfo = "dr6";
        public static final String Fluency = "dr7";
        public static final String DPI = "dr8";
        public static final String LostRenderFrame = "dr9";
        public static final String BitRate = "dr10";
        public static final String IsBluRay = "dr11";
        public static final String IsRoot = "dr12";
        public static final String ViewType = "dr13";
        public static final String RenderAVGTime = "dr14";
        public static final String RenderMaxTime = "dr15";
        public static final String DecodeAVGTime = "dr16";
        public static final String DecodeMaxTime = "dr17";
        public static final String DecodeDelayFrameCount = "dr18";
        public static final String Decode2Render = "dr41";
        public static final String DecodeCreate2Arrive = "dr42";
        public static final String CpuMaxFrequency = "dr43";
        public static final String CpuMinFrequency = "dr44";
        public static final String VideoRenderPtsMeanDiff = "dr46";
        public static final String VideoRenderPtsMaxDiff = "dr47";
        public static final String DecoderResolution = "drt";
        public static final String DecoderFrameRate = "dfr";
        public static final String DecoderBitRate = "dbr";
    }

    /**
     * Per-stream report flag: set true by getAudienceVideoData, then set false or removed by
     * updateVideoDecodedFrameRate, always while holding syncLock.
     */
    private static HashMap<Long, Boolean> mBCleanFlag = new HashMap<Long, Boolean>();

}
