/*
 * Checks VideoPlayerDataStat's report field by field, after report() parses it back into a
 * key-to-value map. Per-stream setters must reach only their own stream's keys. Device values,
 * render stats and live-stat entries must be merged in ascending key order. The decoded-rate
 * series and the render pts windows must start over once they are reported or cleared. The
 * singleton and VideoDataStatHelper's statics persist across tests, so each test uses its own
 * stream ids, and the render-time checks assume no other render times were put first.
 */
package com.yy.videoplayer.stat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.res.Resources;
import android.os.Build;
import android.util.DisplayMetrics;

import com.yy.videoplayer.decoder.ViewLiveStatManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The stat maps are static and shared, so each test uses its own stream ids.
 */
@RunWith(RobolectricTestRunner.class)
public class VideoPlayerDataStatTest {

    private final VideoPlayerDataStat stat = VideoPlayerDataStat.getInstance();

    /**
     * Splits on '&', then splits each pair at its first '='. A value holding '=' stays whole, and
     * an empty value becomes "". The LinkedHashMap keeps the report's order, so the order can be
     * checked.
     */
    private Map<String, String> report(long streamId) {
        Map<String, String> fields = new LinkedHashMap<String, String>();
        for (String pair : stat.getAudienceVideoData(streamId).split("&")) {
            int equals = pair.indexOf('=');
            fields.put(pair.substring(0, equals), pair.substring(equals + 1));
        }
        return fields;
    }

    @Test
    public void perStreamValuesReachTheirStreamsReport() {
        stat.putRenderFrameRateToStat(101, 25);
        stat.putLostRenderFrameToStat(101, 1.5f);
        stat.setIsBlueRay(101, 1);
        stat.setBitRate(101, "1200");
        stat.setDecodeDelayFrameCount(101, 3);
        stat.setFirstFrameDeltaTime(101, 120, 40);
        stat.putVideoDecodeIdToStat(101, 7);
        stat.setDecodeResolution(101, 1080);
        // Stream 102 gets only a bitrate, so its other fields must not pick up stream 101's
        // values.
        stat.setBitRate(102, "600");

        Map<String, String> fields = report(101);
        assertEquals("25", fields.get("dr2"));
        assertEquals("1.5", fields.get("dr9"));
        assertEquals("1", fields.get("dr11"));
        assertEquals("1200", fields.get("dr10"));
        // The one bitrate is expected under both dr10 and dbr.
        assertEquals("1200", fields.get("dbr"));
        assertEquals("3", fields.get("dr18"));
        assertEquals("120", fields.get("dr42"));
        assertEquals("40", fields.get("dr41"));
        assertEquals("7", fields.get("dr1"));
        assertEquals("1080", fields.get("drt"));

        fields = report(102);
        // -1 is what the report shows for a flag the stream was never given.
        assertEquals("-1", fields.get("dr11"));
        assertEquals("600", fields.get("dr10"));
    }

    @Test
    public void reportHoldsDeviceFieldsRenderStatsAndLiveEntriesOrderedByKey() throws Exception {
        VideoDataStatHelper.setFluency(201, 90);
        VideoDataStatHelper.putRenderTimeToStat(10);
        // Render totals are static and never reset, so 10 and 31 give a mean of 41 / 2 = 20 after
        // truncation, and a max of 31, only if nothing else put render times earlier.
        VideoDataStatHelper.putRenderTimeToStat(31);
        stat.setBitRate(201, "800");
        // The live entry for dr10 is expected to win over the stream's own bitrate of 800 in the
        // merged report.
        ViewLiveStatManager.getInstace().putLiveStatContent("dr10", "900");
        ViewLiveStatManager.getInstace().putLiveStatContent("dr12", 0);

        Map<String, String> fields = report(201);
        List<String> sorted = new ArrayList<String>(fields.keySet());
        Collections.sort(sorted);
        // Equality with a sorted copy shows the keys come out in ascending String order.
        assertEquals(sorted, new ArrayList<String>(fields.keySet()));

        // A raw colon would mean dr6 was not URL-encoded; decoded as UTF-8, it must read the fixed
        // label followed by the OS release.
        assertFalse(fields.get("dr6").contains(":"));
        assertEquals("系统版本:" + Build.VERSION.RELEASE,
                URLDecoder.decode(fields.get("dr6"), StandardCharsets.UTF_8.name()));
        DisplayMetrics metrics = Resources.getSystem().getDisplayMetrics();
        // dr8 must match what VideoPlayer derives from the same display metrics.
        assertEquals(metrics.widthPixels + "x" + metrics.heightPixels, fields.get("dr8"));
        // Only presence is checked here, since the values depend on the host running the test; an
        // empty string or the text null fails.
        for (String cpuKey : new String[] {"dr3", "dr4", "dr43", "dr44"}) {
            assertFalse(fields.get(cpuKey).isEmpty() || fields.get(cpuKey).equals("null"));
        }

        assertEquals("90", fields.get("dr7"));
        assertEquals("20", fields.get("dr14"));
        assertEquals("31", fields.get("dr15"));
        assertEquals("900", fields.get("dr10"));
        assertEquals("0", fields.get("dr12"));
        // Building the report empties the live-stat manager, so later entries reach only the next
        // report.
        assertTrue(ViewLiveStatManager.getInstace().getLiveStatContent().isEmpty());

        // A stream with no fluency leaves the last one in place.
        assertEquals("90", report(202).get("dr7"));
    }

    @Test
    public void decodedFpsSeriesLeavesOutZerosAndStartsAfreshAfterReport() {
        // An opening report drops any series stream 301 already had.
        report(301);
        stat.updateVideoDecodedFrameRate(301, 30);
        stat.updateVideoDecodedFrameRate(301, 0);
        stat.updateVideoDecodedFrameRate(301, 25);
        // The 0 sample is left out, and each kept rate is followed by '-', so 30 and 25 give
        // "30-25-".
        assertEquals("30-25-", report(301).get("dfr"));

        stat.updateVideoDecodedFrameRate(301, 20);
        // Only the rate added after the previous report remains.
        assertEquals("20-", report(301).get("dfr"));
    }

    @Test
    public void renderPtsWindowReachesReportOnClear() {
        // Gaps are all 40 ms, so both window series read 40 whatever they measure.
        for (long pts = 5000; pts <= 6040; pts += 40) {
            stat.putVideoRenderPtsStatistics(401, pts, false);
        }
        // The clear moves the collected window into the report.
        stat.clearVideoRenderPtsStatistics(401);
        Map<String, String> fields = report(401);
        assertEquals("40-", fields.get("dr46"));
        assertEquals("40-", fields.get("dr47"));
    }

    @Test
    public void renderPtsCyclePublishesAfterTwentyWindowsOrOnCleanAndStartsOver() {
        // Clearing first gives stream 402 an empty cycle, so the count of twenty starts here.
        stat.clearVideoRenderPtsStatistics(402);
        // Windows of 1050 ms at 50 ms frames: the 20th closes at 31000 and publishes.
        for (long pts = 10000; pts <= 31000; pts += 50) {
            stat.putVideoRenderPtsStatistics(402, pts, false);
        }
        // Twenty windows of equal 50 ms gaps give twenty "50-" entries in each series.
        StringBuilder twenty = new StringBuilder();
        for (int i = 0; i < 20; i++) {
            twenty.append("50-");
        }
        Map<String, String> fields = report(402);
        assertEquals(twenty.toString(), fields.get("dr46"));
        assertEquals(twenty.toString(), fields.get("dr47"));

        // Starting over, 40000 only opens a window: no 9000 ms diff from 31000.
        for (long pts = 40000; pts < 41040; pts += 40) {
            stat.putVideoRenderPtsStatistics(403, pts, false);
        }
        // The true flag publishes the open window, which is the on-clean case in the test's name.
        stat.putVideoRenderPtsStatistics(403, 41040, true);
        fields = report(403);
        assertEquals("40-", fields.get("dr46"));
        assertEquals("40-", fields.get("dr47"));
    }
}
