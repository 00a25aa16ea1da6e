/*
 * Reads CPU facts from Linux proc and sysfs files, and turns a missing file, a read failure or an
 * empty file into the N/A marker, so callers always get a non-null string. getCpuInfo scans
 * /proc/cpuinfo for a line naming the CPU, and the three frequency getters each read one line
 * under cpu0's cpufreq directory through readFirstLine.
 */
package com.yy.videoplayer.utils;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;

/**
 * Reads the device's CPU name and cpu0's frequencies (kHz). A value the device does not offer
 * is "N/A".
 */
public class CPUTool {

    private static final String UNKNOWN = "N/A";
    private static final String CPU_FREQ_DIR = "/sys/devices/system/cpu/cpu0/cpufreq/";

    public static String getCpuInfo() {
        try (BufferedReader reader = new BufferedReader(new FileReader("/proc/cpuinfo"))) {
            String line;
            while ((line = reader.readLine()) != null) {
                int colon = line.indexOf(':');
                if (colon < 0) {
                    continue;
                }
                String key = line.substring(0, colon).trim();
                // Any of the three keys is accepted, and the first line holding one wins; "model
                // name : X" splits at its first colon and gives "X".
                if (key.equals("Hardware") || key.equals("model name") || key.equals("Processor")) {
                    return line.substring(colon + 1).trim();
                }
            }
        } catch (IOException e) {
            // Falls through to the marker.
        }
        return UNKNOWN;
    }

    public static String getCurCpuFreq() {
        return readFirstLine(CPU_FREQ_DIR + "scaling_cur_freq");
    }

    public static String getMaxCpuFreq() {
        return readFirstLine(CPU_FREQ_DIR + "cpuinfo_max_freq");
    }

    public static String getMinCpuFreq() {
        return readFirstLine(CPU_FREQ_DIR + "cpuinfo_min_freq");
    }

    private static String readFirstLine(String path) {
        try (BufferedReader reader = new BufferedReader(new FileReader(path))) {
            String line = reader.readLine();
            // An empty file makes readLine return null, which maps to N/A instead of failing on
            // trim.
            return line == null ? UNKNOWN : line.trim();
        } catch (IOException e) {
            return UNKNOWN;
        }
    }
}
