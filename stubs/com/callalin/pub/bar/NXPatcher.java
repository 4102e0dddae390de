/*
 * Stand-in for the maker's patcher SDK, which no registry serves. It patches from a local folder:
 * the download URL is the folder's path or a file: URL, the last one given serves the calls that
 * take none, and each file below it is a resource whose key is its path in the folder
 * (patch.properties aside). A file is in place when the Config's fileRoot holds it with the same
 * size (a version check) or the same bytes (a verify or a validation); a download copies what is
 * not. patch.properties may give "build", the lowest app version code the patch fits, and
 * "version", the patch version. Resource keys of checkResource are sub-folders of the source.
 */
package com.callalin.pub.bar;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.function.BiConsumer;

public class NXPatcher {
    public static final int ERROR_SOURCE = 1;
    public static final int ERROR_COPY = 2;
    public static final int ERROR_STOPPED = 3;
    public static final int ERROR_INVALID = 4;

    private static final String PATCH_PROPERTIES = "patch.properties";

    private static Config config = Config.make(false);
    private static String downloadUrl;
    private static Status buildStatus = Status.LATEST;
    // key -> source file of what the next download copies
    private static final Map<String, File> downloadQueue = new LinkedHashMap<>();
    private static volatile boolean stopRequested;

    public interface IPatcherInitHandler {
        void onInitResult(boolean success, Error error);
    }

    public interface ICheckVersionResultHandler {
        void onResult(PatchInformation patchInformation);
        void onProgress(int position, int fileCount);
        void onError(Error error);
    }

    public interface IDownloadResultHandler {
        void onStop();
        void onProgress(PatchInformation patchInformation);
        void onError(Error error, FilesInfo filesInfo);
        void onComplete(Map<String, String> downloaded);
        void onDownloaded(String key, String path);
    }

    public interface IDownloadHandler {
        void onDownloadProgress(DownloadInformation downloadInformation);
        void onFileDownloaded(String fileName, String filePath);
        void onComplete(Map<String, String> downloadedFiles, int errorCnt, Error error);
    }

    public interface ICheckBuildHandler {
        void onCheckBuildResult(BuildStatus buildStatus, Error error);
    }

    public interface ICheckResourceHandler {
        void onCheckResourceResult(PatchStatus patchStatus, DownloadInformation downloadInformation, Error error);
        void onCheckResourceProgress(int position, int target);
    }

    public interface ICheckPatchVersionHandler {
        void onCheckPatchVersionResult(PatchStatus patchStatus, Error error);
    }

    public interface IValidateResourceHandler {
        void onValidateResourceProgress(int position, int target);
        void onValidateResourceResult(Error error);
    }

    public enum Status {
        UNKNOWN(-1), LATEST(0), UPDATE_REQUIRED(1);

        private final int code;

        Status(int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }
    }

    public static class BuildStatus {
        private final Status status;

        BuildStatus(Status status) {
            this.status = status;
        }

        public Status getStatus() {
            return status;
        }
    }

    public static class PatchStatus {
        private final Status status;

        PatchStatus(Status status) {
            this.status = status;
        }

        public Status getStatus() {
            return status;
        }
    }

    public static class Error {
        private final int code;
        private final String message;

        Error(int code, String message) {
            this.code = code;
            this.message = message;
        }

        public int getCode() {
            return code;
        }

        public String getMessage() {
            return message;
        }
    }

    public static class FilesInfo {
        private final int count;
        private final long size;

        FilesInfo(int count, long size) {
            this.count = count;
            this.size = size;
        }

        public int getCount() {
            return count;
        }

        public long getSize() {
            return size;
        }
    }

    public static class PatchInformation {
        private final NXPatcherDownloadSize total;
        private final NXPatcherDownloadSize current;
        private final Status patchStatus;

        PatchInformation(NXPatcherDownloadSize total, NXPatcherDownloadSize current, Status patchStatus) {
            this.total = total;
            this.current = current;
            this.patchStatus = patchStatus;
        }

        public NXPatcherDownloadSize getTotalDownloadSize() {
            return total;
        }

        public NXPatcherDownloadSize getCurrentDownloadSize() {
            return current;
        }

        public Status getBuildStatus() {
            return buildStatus;
        }

        public Status getPatchStatus() {
            return patchStatus;
        }
    }

    public static class DownloadInformation {
        private final NXPatcherDownloadSize total;
        private final NXPatcherDownloadSize current;
        private final Map<String, Integer> downloadGroup;
        private final int targetPatchVersion;

        DownloadInformation(NXPatcherDownloadSize total, NXPatcherDownloadSize current,
                            Map<String, Integer> downloadGroup, int targetPatchVersion) {
            this.total = total;
            this.current = current;
            this.downloadGroup = downloadGroup;
            this.targetPatchVersion = targetPatchVersion;
        }

        public NXPatcherDownloadSize getTotalDownloadSize() {
            return total;
        }

        public NXPatcherDownloadSize getCurrentDownloadSize() {
            return current;
        }

        /**
         * Resource key -> count of its files still to download.
         */
        public Map<String, Integer> getDownloadGroup() {
            return downloadGroup;
        }

        public int getTargetPatchVersion() {
            return targetPatchVersion;
        }
    }

    public static class Config {
        private String appId;
        private boolean allowCellular;
        private String downloadCompletedMessage;
        private String downloadProgressMessage;
        private String downloadFailedMessage;
        private File fileRoot;
        private boolean debugMode;
        private String language;
        private String textureFormat;
        private int qualityLevel;
        private float storageRate;
        private boolean useNewApi;
        private String marketUrl;

        public static Config make(boolean debug) {
            Config config = new Config();
            config.debugMode = debug;
            return config;
        }

        public String getAppId() { return appId; }
        public void setAppId(String appId) { this.appId = appId; }
        public boolean getAllowCellular() { return allowCellular; }
        public void setAllowCellular(boolean allowCellular) { this.allowCellular = allowCellular; }
        public String getDownloadCompletedMessage() { return downloadCompletedMessage; }
        public void setDownloadCompletedMessage(String message) { this.downloadCompletedMessage = message; }
        public String getDownloadProgressMessage() { return downloadProgressMessage; }
        public void setDownloadProgressMessage(String message) { this.downloadProgressMessage = message; }
        public String getDownloadFailedMessage() { return downloadFailedMessage; }
        public void setDownloadFailedMessage(String message) { this.downloadFailedMessage = message; }
        public File getFileRoot() { return fileRoot; }
        public void setFileRoot(File fileRoot) { this.fileRoot = fileRoot; }
        public boolean isDebugMode() { return debugMode; }
        public void setDebugMode(boolean debugMode) { this.debugMode = debugMode; }
        public String getLanguage() { return language; }
        public void setLanguage(String language) { this.language = language; }
        public String getTextureFormat() { return textureFormat; }
        public void setTextureFormat(String textureFormat) { this.textureFormat = textureFormat; }
        public int getQualityLevel() { return qualityLevel; }
        public void setQualityLevel(int qualityLevel) { this.qualityLevel = qualityLevel; }
        public float getStorageRate() { return storageRate; }
        public void setStorageRate(float storageRate) { this.storageRate = storageRate; }
        public boolean getUseNewApi() { return useNewApi; }
        public void setUseNewApi(boolean useNewApi) { this.useNewApi = useNewApi; }
        public String getMarketUrl() { return marketUrl; }
        public void setMarketUrl(String marketUrl) { this.marketUrl = marketUrl; }

        /**
         * Moving to the market is for a build update, which this stand-in never starts.
         */
        public boolean getAutoMoveToMarket() { return false; }
    }

    /**
     * What a comparison of (part of) the source with fileRoot found.
     */
    private static class Scan {
        final Map<String, File> missing = new LinkedHashMap<>();
        long totalByte;
        long missingByte;
        int totalCount;

        NXPatcherDownloadSize total() {
            return new NXPatcherDownloadSize(totalByte, totalByte - missingByte, totalCount, totalCount - missing.size());
        }

        NXPatcherDownloadSize current() {
            return new NXPatcherDownloadSize(missingByte, 0, missing.size(), 0);
        }

        Status status() {
            return missing.isEmpty() ? Status.LATEST : Status.UPDATE_REQUIRED;
        }
    }

    public static void setConfig(Config c) {
        config = c;
    }

    public static Config getConfig() {
        return config;
    }

    public static void init(Context context, IPatcherInitHandler handler) {
        File root = fileRoot(context, config);
        if (root.isDirectory() || root.mkdirs()) {
            handler.onInitResult(true, null);
        } else {
            handler.onInitResult(false, new Error(ERROR_COPY, "cannot create " + root));
        }
    }

    public static void checkVersion(Context context, ICheckVersionResultHandler handler) {
        check(context, null, false, handler);
    }

    public static void checkVersion(Context context, String downloadUrl, ICheckVersionResultHandler handler) {
        check(context, downloadUrl, false, handler);
    }

    public static void checkVersion(Context context, boolean useLiveServer, ICheckVersionResultHandler handler) {
        check(context, null, false, handler);
    }

    public static void checkVersion(Context context, String downloadUrl, boolean useLiveServer,
                                    ICheckVersionResultHandler handler) {
        check(context, downloadUrl, false, handler);
    }

    public static void verifyResource(Context context, ICheckVersionResultHandler handler) {
        check(context, null, true, handler);
    }

    public static void verifyResource(Context context, String downloadUrl, ICheckVersionResultHandler handler) {
        check(context, downloadUrl, true, handler);
    }

    // The whole source against fileRoot; what is not in place becomes the download queue.
    private static void check(Context context, String url, boolean byContent, ICheckVersionResultHandler handler) {
        if (url != null) {
            downloadUrl = url;
        }
        try {
            File source = source();
            Scan scan = new Scan();
            compare(source, "", fileRoot(context, config), byContent, scan, handler::onProgress);
            buildStatus = buildStatus(context, source);
            downloadQueue.clear();
            downloadQueue.putAll(scan.missing);
            handler.onResult(new PatchInformation(scan.total(), scan.current(), scan.status()));
        } catch (IOException e) {
            handler.onError(new Error(ERROR_SOURCE, e.getMessage()));
        }
    }

    public static void checkBuild(Context context, ICheckBuildHandler handler) {
        try {
            handler.onCheckBuildResult(new BuildStatus(buildStatus(context, source())), null);
        } catch (IOException e) {
            handler.onCheckBuildResult(new BuildStatus(Status.UNKNOWN), new Error(ERROR_SOURCE, e.getMessage()));
        }
    }

    public static void checkResource(Context context, String[] keys, boolean addToDownloadQueue,
                                     ICheckResourceHandler handler) {
        try {
            File source = source();
            Scan scan = new Scan();
            Map<String, Integer> group = new LinkedHashMap<>();
            for (String key : keys) {
                int before = scan.missing.size();
                compare(new File(source, key), key + "/", fileRoot(context, config), false, scan,
                        handler::onCheckResourceProgress);
                group.put(key, scan.missing.size() - before);
            }
            if (addToDownloadQueue) {
                downloadQueue.putAll(scan.missing);
            }
            handler.onCheckResourceResult(new PatchStatus(scan.status()),
                    new DownloadInformation(scan.total(), scan.current(), group, patchVersion(source)), null);
        } catch (IOException e) {
            handler.onCheckResourceResult(new PatchStatus(Status.UNKNOWN), null, new Error(ERROR_SOURCE, e.getMessage()));
        }
    }

    public static void checkPatchVersion(Context context, ICheckPatchVersionHandler handler) {
        checkPatchVersion(context, new String[] {""}, handler);
    }

    public static void checkPatchVersion(Context context, String[] keys, ICheckPatchVersionHandler handler) {
        try {
            File source = source();
            Scan scan = new Scan();
            for (String key : keys) {
                compare(new File(source, key), key.isEmpty() ? "" : key + "/", fileRoot(context, config), false, scan,
                        (position, target) -> { });
            }
            handler.onCheckPatchVersionResult(new PatchStatus(scan.status()), null);
        } catch (IOException e) {
            handler.onCheckPatchVersionResult(new PatchStatus(Status.UNKNOWN), new Error(ERROR_SOURCE, e.getMessage()));
        }
    }

    public static void validateResource(Context context, Config c, IValidateResourceHandler handler) {
        try {
            Scan scan = new Scan();
            compare(source(), "", fileRoot(context, c), true, scan, handler::onValidateResourceProgress);
            handler.onValidateResourceResult(scan.missing.isEmpty() ? null
                    : new Error(ERROR_INVALID, scan.missing.size() + " files differ from the source"));
        } catch (IOException e) {
            handler.onValidateResourceResult(new Error(ERROR_SOURCE, e.getMessage()));
        }
    }

    public static void startDownload(Context context, IDownloadResultHandler handler) {
        download(context, handler, null);
    }

    public static void startDownload(Context context, IDownloadHandler handler) {
        download(context, null, handler);
    }

    /**
     * The queue holds only what is still to download, so resuming is starting again.
     */
    public static void resumeDownload(Context context, IDownloadResultHandler handler) {
        download(context, handler, null);
    }

    public static void resumeDownload(Context context, IDownloadHandler handler) {
        download(context, null, handler);
    }

    /**
     * A running download stops before its next file.
     */
    public static void stopDownload(Context context, IDownloadResultHandler handler) {
        stopRequested = true;
    }

    public static void stopDownload(Context context, IDownloadHandler handler) {
        stopRequested = true;
    }

    // Reports to whichever of the two handlers is given.
    private static void download(Context context, IDownloadResultHandler result, IDownloadHandler handler) {
        stopRequested = false;
        File root = fileRoot(context, config);
        long totalByte = 0;
        for (File file : downloadQueue.values()) {
            totalByte += file.length();
        }
        int totalCount = downloadQueue.size();
        long downloadedByte = 0;
        Map<String, String> downloaded = new LinkedHashMap<>();
        Iterator<Map.Entry<String, File>> queue = downloadQueue.entrySet().iterator();
        while (queue.hasNext()) {
            if (stopRequested) {
                if (result != null) {
                    result.onStop();
                } else {
                    handler.onComplete(downloaded, downloadQueue.size(), new Error(ERROR_STOPPED, "download stopped"));
                }
                return;
            }
            Map.Entry<String, File> entry = queue.next();
            File target = new File(root, entry.getKey());
            try {
                Files.createDirectories(target.getParentFile().toPath());
                Files.copy(entry.getValue().toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
            } catch (IOException e) {
                Error error = new Error(ERROR_COPY, "cannot write " + target);
                if (result != null) {
                    result.onError(error, new FilesInfo(downloadQueue.size(), totalByte - downloadedByte));
                } else {
                    handler.onComplete(downloaded, downloadQueue.size(), error);
                }
                return;
            }
            queue.remove();
            downloadedByte += target.length();
            downloaded.put(entry.getKey(), target.getPath());
            NXPatcherDownloadSize size = new NXPatcherDownloadSize(totalByte, downloadedByte, totalCount, downloaded.size());
            if (result != null) {
                result.onDownloaded(entry.getKey(), target.getPath());
                result.onProgress(new PatchInformation(size, size,
                        downloadQueue.isEmpty() ? Status.LATEST : Status.UPDATE_REQUIRED));
            } else {
                handler.onFileDownloaded(entry.getKey(), target.getPath());
                handler.onDownloadProgress(new DownloadInformation(size, size, null, 0));
            }
        }
        if (result != null) {
            result.onComplete(downloaded);
        } else {
            handler.onComplete(downloaded, 0, null);
        }
    }

    private static File source() throws IOException {
        if (downloadUrl == null) {
            throw new IOException("no download URL given");
        }
        File folder = downloadUrl.startsWith("file:") ? new File(URI.create(downloadUrl)) : new File(downloadUrl);
        if (!folder.isDirectory()) {
            throw new IOException("cannot read the patch source " + downloadUrl);
        }
        return folder;
    }

    private static File fileRoot(Context context, Config c) {
        return c.getFileRoot() != null ? c.getFileRoot() : new File(context.getFilesDir(), "patch");
    }

    /**
     * Adds each file below folder (keys under prefix) to the scan, and to its missing files
     * where root does not hold it in place. progress gets (files compared, files in all).
     */
    private static void compare(File folder, String prefix, File root, boolean byContent, Scan scan,
                                BiConsumer<Integer, Integer> progress) throws IOException {
        Map<String, File> files = new LinkedHashMap<>();
        list(folder, prefix, files);
        int position = 0;
        for (Map.Entry<String, File> entry : files.entrySet()) {
            File file = entry.getValue();
            File target = new File(root, entry.getKey());
            boolean inPlace = target.isFile() && (byContent
                    ? Arrays.equals(Files.readAllBytes(file.toPath()), Files.readAllBytes(target.toPath()))
                    : target.length() == file.length());
            scan.totalCount++;
            scan.totalByte += file.length();
            if (!inPlace) {
                scan.missing.put(entry.getKey(), file);
                scan.missingByte += file.length();
            }
            progress.accept(++position, files.size());
        }
    }

    private static void list(File folder, String prefix, Map<String, File> files) throws IOException {
        File[] children = folder.listFiles();
        if (children == null) {
            throw new IOException("cannot read the patch source folder " + folder);
        }
        Arrays.sort(children);
        for (File child : children) {
            if (child.isDirectory()) {
                list(child, prefix + child.getName() + "/", files);
            } else if (!(prefix + child.getName()).equals(PATCH_PROPERTIES)) {
                files.put(prefix + child.getName(), child);
            }
        }
    }

    private static Properties patchProperties(File source) throws IOException {
        Properties properties = new Properties();
        File file = new File(source, PATCH_PROPERTIES);
        if (file.isFile()) {
            try (InputStream in = new FileInputStream(file)) {
                properties.load(in);
            }
        }
        return properties;
    }

    private static int patchVersion(File source) throws IOException {
        return Integer.parseInt(patchProperties(source).getProperty("version", "0").trim());
    }

    private static Status buildStatus(Context context, File source) throws IOException {
        long lowestBuild = Long.parseLong(patchProperties(source).getProperty("build", "0").trim());
        long appBuild;
        try {
            appBuild = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).getLongVersionCode();
        } catch (Exception e) {
            return Status.UNKNOWN;
        }
        return appBuild < lowestBuild ? Status.UPDATE_REQUIRED : Status.LATEST;
    }
}
