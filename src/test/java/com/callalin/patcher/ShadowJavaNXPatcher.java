/*
 * Replaces JavaNXPatcher's native callbacks under Robolectric and logs every call into one static
 * list, in call order, as an array of a short label followed by the call's arguments. Tests read
 * the log back through calls(name), which drops the label, and clear the log and the hook
 * themselves because both are static. onDownloaded runs synchronously inside the two per-file
 * callbacks, so a test can call back into the patcher, such as stopDownload, in the middle of a
 * download. Labels differ from the method names, and the two progress callbacks keep only the
 * downloaded bytes and file count.
 */
package com.callalin.patcher;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The host engine's side of JavaNXPatcher's native methods: records each call as its name
 * followed by its arguments. onDownloaded, when set, runs after each file a download reports.
 */
@Implements(JavaNXPatcher.class)
public class ShadowJavaNXPatcher {
    /**
     * Each entry has the label at index 0 and the arguments after it; shared by every test in the
     * JVM until cleared.
     */
    static final List<Object[]> calls = new ArrayList<>();
    static Runnable onDownloaded;

    private static void record(String name, Object... args) {
        // One slot longer than the arguments so the label fits in front.
        Object[] call = new Object[args.length + 1];
        call[0] = name;
        System.arraycopy(args, 0, call, 1, args.length);
        calls.add(call);
    }

    /**
     * The calls of that name, arguments only, in order.
     */
    static List<Object[]> calls(String name) {
        // Linear scan over the whole log; the returned arrays are copies without the label, so
        // index 0 is the callback's first argument.
        List<Object[]> found = new ArrayList<>();
        for (Object[] call : calls) {
            if (call[0].equals(name)) {
                found.add(Arrays.copyOfRange(call, 1, call.length));
            }
        }
        return found;
    }

    @Implementation
    protected static void nativeCheckVersionOnResult(long totalByte, long downloadedByte, int totalFileCount,
            int downloadedFileCount, long currentTotalByte, long currentDownloadedByte, int currentTotalFileCount,
            int currentDownloadedFileCount, int buildStatus, int patchStatus) {
        // Arguments are kept in parameter order, so tests can index by position, for example [6]
        // for currentTotalFileCount.
        record("checkVersionResult", totalByte, downloadedByte, totalFileCount, downloadedFileCount,
                currentTotalByte, currentDownloadedByte, currentTotalFileCount, currentDownloadedFileCount,
                buildStatus, patchStatus);
    }

    @Implementation
    protected static void nativeCheckVersionOnProgress(int position, int target) {
        record("checkVersionProgress", position, target);
    }

    @Implementation
    protected static void nativeCheckVersionOnError(int errorCode, String message) {
        record("checkVersionError", errorCode, message);
    }

    @Implementation
    protected static void nativeDownloadOnProgress(long totalByte, long downloadedByte, int totalFileCount,
            int downloadedFileCount, long currentTotalByte, long currentDownloadedByte, int currentTotalFileCount,
            int currentDownloadedFileCount, int buildStatus, int patchStatus) {
        // Only two of the ten arguments are kept: downloadedByte and downloadedFileCount.
        record("downloadProgress", downloadedByte, downloadedFileCount);
    }

    @Implementation
    protected static void nativeDownloadOnDownloaded(String key, String url) {
        record("downloaded", key, url);
        // The hook runs after the call is logged, so anything it triggers, such as a stop, is
        // logged after this "downloaded" entry.
        if (onDownloaded != null) {
            onDownloaded.run();
        }
    }

    @Implementation
    protected static void nativeDownloadOnComplete(String[] keys, String[] urls) {
        record("downloadComplete", keys, urls);
    }

    @Implementation
    protected static void nativeDownloadOnStop() {
        record("downloadStop");
    }

    @Implementation
    protected static void nativeDownloadOnError(int errorCode, String message, int remainingFileCount,
            long remainingSizeByte) {
        // remainingFileCount and remainingSizeByte land at indexes 2 and 3 of the returned
        // arguments.
        record("downloadError", errorCode, message, remainingFileCount, remainingSizeByte);
    }

    @Implementation
    protected static void nativePatcherInitResult(boolean success, int errorCode, String errorMessage) {
        record("init", success, errorCode, errorMessage);
    }

    @Implementation
    protected static void nativeCheckBuildResult(int status, int errorCode, String errorMessage) {
        record("checkBuild", status, errorCode, errorMessage);
    }

    @Implementation
    protected static void nativeCheckResourceProgress(int position, int target) {
        record("checkResourceProgress", position, target);
    }

    @Implementation
    protected static void nativeCheckResourceResult(long t_size, long t_d_size, int t_count, int t_d_count,
            long c_size, long c_d_size, int c_count, int c_d_count, int status, String[] download_keys,
            int[] download_lists, int target_patch_version, int errorCode, String errorMessage) {
        // All fourteen arguments in order: status at index 8, keys at 9, per-key file counts at
        // 10, target patch version at 11 and error code at 12.
        record("checkResource", t_size, t_d_size, t_count, t_d_count, c_size, c_d_size, c_count, c_d_count,
                status, download_keys, download_lists, target_patch_version, errorCode, errorMessage);
    }

    @Implementation
    protected static void nativeCheckPatchVersionResult(int status, int errorCode, String errorMessage) {
        record("checkPatchVersion", status, errorCode, errorMessage);
    }

    @Implementation
    protected static void nativeValidateResourceProgress(int position, int target) {
        record("validateProgress", position, target);
    }

    @Implementation
    protected static void nativeValidateResourceResult(int errorCode, String errorMessage) {
        record("validate", errorCode, errorMessage);
    }

    @Implementation
    protected static void nativeNewOnFileDownloaded(String key, String path) {
        record("newDownloaded", key, path);
        // Same hook as the version-check path, so one stop trigger works for both download
        // handlers.
        if (onDownloaded != null) {
            onDownloaded.run();
        }
    }

    @Implementation
    protected static void nativeNewOnDownloadProgress(long t_size, long t_d_size, int t_count, int t_d_count,
            long c_size, long c_d_size, int c_count, int c_d_count) {
        // Keeps only t_d_size and t_d_count of the eight arguments.
        record("newProgress", t_d_size, t_d_count);
    }

    @Implementation
    protected static void nativeNewOnComplete(String[] download_keys, String[] download_lists, int errorCnt,
            int errorCode, String errorMessage) {
        record("newComplete", download_keys, download_lists, errorCnt, errorCode, errorMessage);
    }
}
