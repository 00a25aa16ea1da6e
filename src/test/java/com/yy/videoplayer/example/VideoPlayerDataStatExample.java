package com.yy.videoplayer.example;

import com.yy.videoplayer.decoder.ViewLiveStatManager;
import com.yy.videoplayer.stat.VideoDataStatHelper;
import com.yy.videoplayer.stat.VideoPlayerDataStat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Example: feeds two streams as a player's decoder and renderer would, then prints each
 * stream's report. Run it with the example command in README.md.
 */
@RunWith(RobolectricTestRunner.class)
public class VideoPlayerDataStatExample {

    @Test
    public void reportTwoStreams() {
        VideoPlayerDataStat stat = VideoPlayerDataStat.getInstance();
        long[] streams = {1001, 1002};
        for (int i = 0; i < streams.length; i++) {
            long streamId = streams[i];
            // Decoder side.
            stat.putVideoDecodeIdToStat(streamId, i + 1);
            stat.setDecodeResolution(streamId, i == 0 ? 1080 : 720);
            stat.setBitRate(streamId, i == 0 ? "2500" : "1200");
            stat.setIsBlueRay(streamId, i == 0 ? 1 : 0);
            stat.setDecodeDelayFrameCount(streamId, i);
            stat.setFirstFrameDeltaTime(streamId, 150 + i * 50, 30 + i * 10);
            stat.updateVideoDecodedFrameRate(streamId, 30 - i * 5);
            stat.updateVideoDecodedFrameRate(streamId, 29 - i * 5);
            ViewLiveStatManager.getInstace().putLiveStatContent("dr13", i);

            // Renderer side: one second of frames, 40 ms apart for the first stream, 50 for the other.
            int frameInterval = 40 + i * 10;
            for (long pts = 5000; pts <= 6000 + frameInterval; pts += frameInterval) {
                stat.putVideoRenderPtsStatistics(streamId, pts, false);
                VideoDataStatHelper.putRenderTimeToStat(4 + i);
            }
            stat.clearVideoRenderPtsStatistics(streamId);
            stat.putRenderFrameRateToStat(streamId, 1000 / frameInterval);
            stat.putLostRenderFrameToStat(streamId, i * 0.5f);
            VideoDataStatHelper.setFluency(streamId, 98 - i * 8);

            System.out.println("stream " + streamId + ": " + stat.getAudienceVideoData(streamId));
        }
    }
}
