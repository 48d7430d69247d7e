/*
 * Sorts the device into a performance tier from its total RAM, its core count and the low-RAM
 * flag.
 */
package cz.dorvezo.softphone.jitsi;

import android.app.ActivityManager;
import android.content.Context;

import cz.dorvezo.ali.AndroidUtil;

/**
 * Helpers of the Together conferencing.
 */
public final class TogetherUtil {
    /**
     * A binary gigabyte as a long, so 6 * GB (6442450944) does not overflow int.
     */
    private static final long GB = 1024L * 1024L * 1024L;

    private TogetherUtil() {
    }

    public static TogetherMessageSender.DevicePerformanceProfile getPerformanceProfile() {
        final ActivityManager manager = (ActivityManager) AndroidUtil.getContext().getSystemService(Context.ACTIVITY_SERVICE);
        final ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        manager.getMemoryInfo(memory);
        final int cores = Runtime.getRuntime().availableProcessors();
        // Any single weak trait gives LOW, so 8 GB with 2 cores is LOW.
        if (manager.isLowRamDevice() || memory.totalMem < 3 * GB || cores < 4) {
            return TogetherMessageSender.DevicePerformanceProfile.LOW;
        }
        // HIGH needs both thresholds, so 8 GB with 4 cores, or 4 GB with 8 cores, is MID.
        if (memory.totalMem >= 6 * GB && cores >= 8) {
            return TogetherMessageSender.DevicePerformanceProfile.HIGH;
        }
        return TogetherMessageSender.DevicePerformanceProfile.MID;
    }
}
