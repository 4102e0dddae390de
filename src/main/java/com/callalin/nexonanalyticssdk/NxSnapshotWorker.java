/*
 * Fills a log body with the processor count, the app's heap use and limit, and the device's total
 * and available memory plus its low-memory flag. It reads the context from NxSystemInfo, so that
 * class must be initialized first.
 */
package com.callalin.nexonanalyticssdk;

import android.app.ActivityManager;
import android.content.Context;

import java.util.Map;

/**
 * Takes a snapshot of the device's and the application's memory for the system snapshot log.
 */
class NxSnapshotWorker {

    static void fillSystemLogBody(Map<String, Object> body) {
        Runtime runtime = Runtime.getRuntime();
        body.put("cpu_count", runtime.availableProcessors());
        // Heap in use is what the runtime has claimed minus what is free inside it: 64 MB claimed
        // with 40 MB free gives 24 MB.
        body.put("app_memory_used", runtime.totalMemory() - runtime.freeMemory());
        body.put("app_memory_max", runtime.maxMemory());

        Context context = NxSystemInfo.getInstance().getContext();
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
        activityManager.getMemoryInfo(memoryInfo);
        body.put("device_memory_total", memoryInfo.totalMem);
        body.put("device_memory_available", memoryInfo.availMem);
        body.put("low_memory", memoryInfo.lowMemory);
    }
}
