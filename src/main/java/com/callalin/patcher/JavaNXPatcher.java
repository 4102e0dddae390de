/*
 * Bridges a patcher library's Java callbacks to native code. Public methods start a check,
 * validation or download through NXPatcher and pass one of the handler objects held in fields.
 * Each handler then forwards results, progress and errors to a matching static native method as
 * primitives, strings and arrays. Two download paths exist, and the static useNewMethod flag picks
 * which handler start, resume and stop hand over; a check-version result clears it and a
 * check-resource result sets it. Configuration is built from flat arguments, where an empty string
 * or a zero quality level leaves that setting unset.
 */
package com.callalin.patcher;

import android.content.Context;

import com.callalin.pub.bar.NXPatcher;
import com.callalin.pub.bar.NXPatcherDownloadSize;

import java.io.File;
import java.util.Collection;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Instance methods delegate to NXPatcher, but the flag and timestamp below are static, so every
 * instance shares the chosen download path and the throttle time.
 */
public class JavaNXPatcher {
    /**
     * Starts true, so a download started before any version or resource check uses
     * downloadHandler.
     */
    private static boolean useNewMethod = true;

	/**
	 * Receives total sizes first, then current sizes, then the build and patch status codes.
	 */
	private static native void nativeCheckVersionOnResult(long totalByte,
			long downloadedByte, int totalFileCount, int downloadedFileCount,
			long currentTotalByte, long currentDownloadedByte,
            int currentTotalFileCount, int currentDownloadedFileCount, int buildStatus, int patchStatus);

	private static native void nativeCheckVersionOnProgress(int position,
			int target);

	private static native void nativeCheckVersionOnError(int errorCode,
			String message);

	/**
	 * Uses the same argument order as nativeCheckVersionOnResult and serves progress on the older
	 * download path.
	 */
	private static native void nativeDownloadOnProgress(long totalByte,
			long downloadedByte, int totalFileCount, int downloadedFileCount,
			long currentTotalByte, long currentDownloadedByte,
            int currentTotalFileCount , int currentDownloadedFileCount, int buildStatus,
            int patchStatus);

	private static native void nativeDownloadOnDownloaded(String key,
			String url);

	private static native void nativeDownloadOnComplete(String[] keys,
			String[] urls);

	private static native void nativeDownloadOnStop();

	private static native void nativeDownloadOnError(int errorCode,
			String message, int remainingFileCount, long remainingSizeByte);


	/**
	 * Holds the milliseconds of the last download start or of the last forwarded progress on the
	 * newer path. It stays 0 until startDownload runs.
	 */
	private static long prevDate;
	/**
	 * The checkVersion overloads and verifyResource all report through checkVersionResultHandler.
	 * Its onResult switches the download path to the older handler.
	 */
	public void checkVersion(Context context) {
		NXPatcher.checkVersion(context, checkVersionResultHandler);
	}

	public void checkVersion(Context context, String downloadUrl) {
		NXPatcher.checkVersion(context, downloadUrl, checkVersionResultHandler);
	}

	public void checkVersion(Context context, boolean useLiveServer) {
		NXPatcher.checkVersion(context, useLiveServer, checkVersionResultHandler);
	}

	public void checkVersion(Context context, String downloadUrl,
			boolean useLiveServer) {
		NXPatcher.checkVersion(context, downloadUrl, useLiveServer, checkVersionResultHandler);
	}

	public void verifyResource(Context context) {
		NXPatcher.verifyResource(context, checkVersionResultHandler);
	}

	public void verifyResource(Context context, String downloadUrl) {
		NXPatcher.verifyResource(context, downloadUrl, checkVersionResultHandler);
	}

	public void startDownload(Context context) {
        // Reset here, so any progress event arriving within 100 ms of starting is dropped rather
        // than forwarded.
        prevDate = System.currentTimeMillis();
        // The handler passed here decides which set of native callbacks the download reports
        // through. Resume and stop pass the same choice only while the flag is unchanged between
        // calls.
        if(useNewMethod)
            NXPatcher.startDownload(context, downloadHandler);
        else
            NXPatcher.startDownload(context, downloadResultHandler);
	}

	/**
	 * prevDate is not reset here, so after a long pause the first progress event is forwarded at
	 * once.
	 */
	public void resumeDownload(Context context) {
        if(useNewMethod)
            NXPatcher.resumeDownload(context, downloadHandler);
        else
            NXPatcher.resumeDownload(context, downloadResultHandler);
	}

	public void stopDownload(Context context) {
        if(useNewMethod)
            NXPatcher.stopDownload(context,downloadHandler);
        else
            NXPatcher.stopDownload(context, downloadResultHandler);
	}

    private NXPatcher.ICheckVersionResultHandler checkVersionResultHandler = new NXPatcher.ICheckVersionResultHandler() {

        @Override
        public void onResult(NXPatcher.PatchInformation patchInformation) {
            // Any later start, resume or stop now uses the older downloadResultHandler, until a
            // checkResource result switches it back.
            useNewMethod = false;
            // c holds the current step's sizes and t the overall sizes; t's four values go first
            // to match the native parameter order.
            NXPatcherDownloadSize c = patchInformation.getCurrentDownloadSize();
            NXPatcherDownloadSize t = patchInformation.getTotalDownloadSize();
            nativeCheckVersionOnResult(t.getTotalByte(), t.getDownloadedByte(),
                    t.getTotalFileCount(), t.getDownloadedFileCount(),
                    c.getTotalByte(), c.getDownloadedByte(),
                    c.getTotalFileCount(), c.getDownloadedFileCount(),
                    patchInformation.getBuildStatus().getCode(), patchInformation.getPatchStatus().getCode());
        }

        @Override
        public void onProgress(int position, int fileCount) {
            nativeCheckVersionOnProgress(position, fileCount);
        }

        @Override
        public void onError(NXPatcher.Error error) {
            nativeCheckVersionOnError(error.getCode(), error.getMessage());
        }
    };

	/**
	 * Older download path, chosen after a check-version result; stop, progress, error, completion
	 * and per-file events each have their own native callback.
	 */
	private NXPatcher.IDownloadResultHandler downloadResultHandler = new NXPatcher.IDownloadResultHandler() {

		@Override
		public void onStop() {
			nativeDownloadOnStop();
		}

		@Override
		public void onProgress(NXPatcher.PatchInformation patchInformation) {
            NXPatcherDownloadSize c = patchInformation.getCurrentDownloadSize();
            NXPatcherDownloadSize t = patchInformation.getTotalDownloadSize();
			nativeDownloadOnProgress(t.getTotalByte(), t.getDownloadedByte(),
                    t.getTotalFileCount(), t.getDownloadedFileCount(),
                    c.getTotalByte(), c.getDownloadedByte(),
                    c.getTotalFileCount(), c.getDownloadedFileCount(),
                    patchInformation.getBuildStatus().getCode(), patchInformation.getPatchStatus().getCode());
		}

		@Override
		public void onError(NXPatcher.Error error, NXPatcher.FilesInfo filesInfo) {
			// These defaults stand when filesInfo is null, so native code then sees 0 files and 0
			// bytes remaining.
			int fileCount = 0;
			long size = 0;
			if (filesInfo != null) {
				fileCount = filesInfo.getCount();
				size = filesInfo.getSize();
			}
			nativeDownloadOnError(error.getCode(), error.getMessage(), fileCount, size);
		}

		@Override
		public void onComplete(Map<String, String> downloaded) {
			// Keys and values are sent as two arrays of the map's size; sizing them up front lets
			// toArray fill the given arrays instead of allocating new ones.
			nativeDownloadOnComplete(downloaded.keySet().toArray(new String[downloaded.size()]),
                    downloaded.values().toArray(new String[downloaded.size()]));
		}

		@Override
		public void onDownloaded(String key, String path) {
			nativeDownloadOnDownloaded(key, path);
		}
	};

	public void setConfig(boolean debug, String appId, boolean allowCellular, String downloadCompletedMessage,
			String downloadProgressMessage, String downloadFailedMessage, String fileRoot, boolean debugMode,
			String language, String textureFormat, int qualityLevel, float storageRate, boolean useNewApi, String marketUrl) {
		// Every string argument must be non-null because equals is called on it. An empty string
		// skips its setter and keeps whatever Config.make produced.
		NXPatcher.Config c = NXPatcher.Config.make(debug);
        if(!appId.equals("")){
            c.setAppId(appId);
        }
			// allowCellular, debugMode, storageRate and useNewApi are always set, with no empty or
			// zero check.
			c.setAllowCellular(allowCellular);
        if(!downloadCompletedMessage.equals("")) {
            c.setDownloadCompletedMessage(downloadCompletedMessage);
        }
        if(!downloadProgressMessage.equals("")){
            c.setDownloadProgressMessage(downloadProgressMessage);
        }
        if(!downloadFailedMessage.equals("")){
            c.setDownloadFailedMessage(downloadFailedMessage);
        }
        if(!fileRoot.equals("")){
            c.setFileRoot(new File(fileRoot));
        }
			c.setDebugMode(debugMode);
        if(!language.equals("")){
            c.setLanguage(language);
        }
        if(!textureFormat.equals("")){
            c.setTextureFormat(textureFormat);
        }
        // Zero means not given, so a quality level of 0 can't be set through this method.
        if(qualityLevel != 0){
            c.setQualityLevel(qualityLevel);
        }
			c.setStorageRate(storageRate);
			c.setUseNewApi(useNewApi);
        if(!marketUrl.equals("")){
            c.setMarketUrl(marketUrl);
        }
		// The built Config is handed to the library only here, so nothing is applied if an earlier
		// argument throws.
		NXPatcher.setConfig(c);
	}

	/**
	 * Reads back the library's current config as a JSON string. Optional string fields that are
	 * null are left out rather than written as null, while the boolean and numeric fields always
	 * appear.
	 */
	public String getConfig() {
		NXPatcher.Config c = NXPatcher.getConfig();
		JSONObject patcherInfo = new JSONObject();
		try {
			patcherInfo.put("debugMode", c.isDebugMode());
			patcherInfo.put("autoMoveToMarket", c.getAutoMoveToMarket());
			if (c.getAppId() != null) {
				patcherInfo.put("appId", c.getAppId());
			}
			patcherInfo.put("allowCellular", c.getAllowCellular());
			if (c.getDownloadCompletedMessage() != null) {
				patcherInfo.put("downloadCompletedMessage",
						c.getDownloadCompletedMessage());
			}
			if (c.getDownloadProgressMessage() != null) {
				patcherInfo.put("downloadProgressMessage",
						c.getDownloadProgressMessage());
			}
			if (c.getFileRoot() != null) {
				patcherInfo.put("fileRoot", c.getFileRoot());
			}
			if (c.getDownloadFailedMessage() != null) {
				patcherInfo.put("downloadFailedMessage",
						c.getDownloadFailedMessage());
			}
			if (c.getLanguage() != null) {
				patcherInfo.put("language", c.getLanguage());
			}
			if (c.getTextureFormat() != null) {
				patcherInfo.put("textureFormat", c.getTextureFormat());
			}
			patcherInfo.put("qualityLevel", c.getQualityLevel());
		patcherInfo.put("storageRate", c.getStorageRate());
		patcherInfo.put("useNewApi", c.getUseNewApi());
			if (c.getMarketUrl() != null) {
				patcherInfo.put("marketUrl", c.getMarketUrl());
			}
		} catch (JSONException e) {
			// Returns null instead of a partial JSON string when any put fails.
			e.printStackTrace();
			return null;
		}

		return patcherInfo.toString();
	}

	private NXPatcher.IPatcherInitHandler patcherInitHandler = new NXPatcher.IPatcherInitHandler() {

		@Override
		public void onInitResult(boolean success, NXPatcher.Error error) {
			// A null error means success, reported with errorCode 0 and a null message; the build,
			// patch version and validate handlers use the same convention.
			if (error != null) {
				nativePatcherInitResult(success, error.getCode(), error.getMessage());
			} else {
				nativePatcherInitResult(success, 0, null);
			}
		}
	};

	/**
	 * The init outcome arrives later through patcherInitHandler, not as a return value.
	 */
	public void init(Context context) {
		NXPatcher.init(context, patcherInitHandler);
	}

	private static native void nativePatcherInitResult(boolean success, int errorCode, String errorMessage);

	private NXPatcher.ICheckBuildHandler checkBuildHandler = new NXPatcher.ICheckBuildHandler() {

		@Override
		public void onCheckBuildResult(NXPatcher.BuildStatus buildStatus, NXPatcher.Error error) {
			// buildStatus is dereferenced on both branches, so it must be non-null even when an
			// error is reported.
			if (error != null) {
				nativeCheckBuildResult(buildStatus.getStatus().getCode(), error.getCode(), error.getMessage());
			} else {
				nativeCheckBuildResult(buildStatus.getStatus().getCode(), 0, null);
			}
		}
	};

	public void checkBuild(Context context) {
		NXPatcher.checkBuild(context, checkBuildHandler);
	}

	private static native void nativeCheckBuildResult(int status, int errorCode, String errorMessage);

	private NXPatcher.ICheckResourceHandler checkResourceHandler = new NXPatcher.ICheckResourceHandler() {

		@Override
		public void onCheckResourceResult(NXPatcher.PatchStatus patchStatus, NXPatcher.DownloadInformation downloadInformation, NXPatcher.Error error) {
            useNewMethod = true;
			String[] download_keys = null;
			int[] download_lists = null;
			// Keys and counts stay null when there is no download group or it is empty, so native
			// code gets null arrays rather than empty ones.
			if ((downloadInformation != null) && (downloadInformation.getDownloadGroup() != null) && (downloadInformation.getDownloadGroup().size() > 0)) {
				// Both arrays get one entry per group: keys come from the group map's keySet and
				// counts from its values.
				download_keys = downloadInformation.getDownloadGroup().keySet().toArray(new String[downloadInformation.getDownloadGroup().keySet().size()]);
				download_lists = toIntArray(downloadInformation.getDownloadGroup().values());
			}

			if (error != null) {
				// On error every size and count is 0 and the status and target patch version are
				// -1, but any group keys and counts found above are still passed.
				nativeCheckResourceResult(0, 0, 0, 0, 0, 0, 0, 0, -1, download_keys, download_lists, -1, error.getCode(), error.getMessage());
			} else {
				// This branch dereferences downloadInformation and patchStatus, so both must be
				// non-null whenever no error is given.
				NXPatcherDownloadSize c = downloadInformation.getCurrentDownloadSize();
				NXPatcherDownloadSize t = downloadInformation.getTotalDownloadSize();
                nativeCheckResourceResult(t.getTotalByte(), t.getDownloadedByte(), t.getTotalFileCount(),
                        t.getDownloadedFileCount(), c.getTotalByte(),
                        c.getDownloadedByte(), c.getTotalFileCount(), c.getDownloadedFileCount(),
                        patchStatus.getStatus().getCode(), download_keys, download_lists,
                        downloadInformation.getTargetPatchVersion(), 0, null);
			}
		}

		@Override
		public void onCheckResourceProgress(int position, int target) {
			nativeCheckResourceProgress(position, target);
		}
	};

	/**
	 * The result comes through checkResourceHandler, which also sets the download path back to
	 * downloadHandler.
	 */
	public void checkResource(Context context, String[] keys, boolean addToDownloadQueue) {
		NXPatcher.checkResource(context, keys, addToDownloadQueue, checkResourceHandler);
	}

	private static native void nativeCheckResourceProgress(int position, int target);

    private static native void nativeCheckResourceResult(long t_size, long t_d_size, int t_count, int t_d_count,
                                                         long c_size, long c_d_size, int c_count, int c_d_count,
                                                         int status, String[] download_keys, int[] download_lists,
                                                         int target_patch_version, int errorCode,
                                                         String errorMessage);

	/**
	 * Unboxes each Integer in the collection's iteration order, and a null element throws
	 * NullPointerException. For example, values {4, 7} give int[]{4, 7}, and an empty collection
	 * gives an empty array.
	 */
	private int[] toIntArray(Collection<Integer> list)  {
		// Passing a zero-length array makes toArray return a new array sized to the collection.
		Integer[] ret = list.toArray(new Integer[0]);
		int[] ret2 = new int[ret.length];
		for (int i = 0; i < ret.length; ++i) {
			ret2[i] = ret[i];
		}

		return ret2;
	}

	private NXPatcher.ICheckPatchVersionHandler checkPatchVersionHandler = new NXPatcher.ICheckPatchVersionHandler() {

		@Override
		public void onCheckPatchVersionResult(NXPatcher.PatchStatus patchStatus, NXPatcher.Error error) {
			if (error != null) {
				nativeCheckPatchVersionResult(patchStatus.getStatus().getCode(), error.getCode(), error.getMessage());
			} else {
				nativeCheckPatchVersionResult(patchStatus.getStatus().getCode(), 0, null);
			}
		}
	};

	public void checkPatchVersion(Context context, String[] keys) {
		// A null key array checks through the overload without keys, while an empty non-null array
		// still takes the keyed call.
		if (keys != null) {
			NXPatcher.checkPatchVersion(context, keys, checkPatchVersionHandler);
		}
		else {
			NXPatcher.checkPatchVersion(context, checkPatchVersionHandler);
		}
	}

	private static native void nativeCheckPatchVersionResult(int status, int errorCode, String errorMessage);

    private NXPatcher.IValidateResourceHandler validateResourceHandler = new NXPatcher.IValidateResourceHandler() {
        @Override
        public void onValidateResourceProgress(int position, int target) {
            nativeValidateResourceProgress(position, target);
        }

        @Override
        public void onValidateResourceResult(NXPatcher.Error error) {
            if (error != null) {
                nativeValidateResourceResult(error.getCode(), error.getMessage());
            } else {
                nativeValidateResourceResult(0, null);
            }
        }
    };

    private static native void nativeValidateResourceProgress(int position, int target);

    private static native void nativeValidateResourceResult(int errorCode, String errorMessage);

    /**
     * Builds a Config with the same empty-string and zero rules as setConfig, but passes it
     * straight to validateResource instead of installing it with setConfig.
     */
    public void validateResource(Context context, boolean debug, String appId, boolean allowCellular,
                                 String downloadCompletedMessage,
                                 String downloadProgressMessage, String downloadFailedMessage, String fileRoot,
                                 boolean debugMode, String language, String textureFormat,
                                 int qualityLevel, float storageRate, boolean useNewApi,
                                 String marketUrl) {
        NXPatcher.Config c = NXPatcher.Config.make(debug);
        if(!appId.equals("")){
            c.setAppId(appId);
        }
        c.setAllowCellular(allowCellular);
        if(!downloadCompletedMessage.equals("")) {
            c.setDownloadCompletedMessage(downloadCompletedMessage);
        }
        if(!downloadProgressMessage.equals("")){
            c.setDownloadProgressMessage(downloadProgressMessage);
        }
        if(!downloadFailedMessage.equals("")){
            c.setDownloadFailedMessage(downloadFailedMessage);
        }
        if(!fileRoot.equals("")){
            c.setFileRoot(new File(fileRoot));
        }
        c.setDebugMode(debugMode);
        if(!language.equals("")){
            c.setLanguage(language);
        }
        if(!textureFormat.equals("")){
            c.setTextureFormat(textureFormat);
        }
        if(qualityLevel != 0){
            c.setQualityLevel(qualityLevel);
        }
        c.setStorageRate(storageRate);
        c.setUseNewApi(useNewApi);
        if(!marketUrl.equals("")){
            c.setMarketUrl(marketUrl);
        }

        // Progress and the final result come back through validateResourceHandler.
        NXPatcher.validateResource(context, c, validateResourceHandler);
    }


    private static native void nativeNewOnFileDownloaded(String key, String path);

    /**
     * Newer download path: progress omits the build and patch status, and completion and errors
     * share one callback.
     */
    private NXPatcher.IDownloadHandler downloadHandler = new NXPatcher.IDownloadHandler() {
        @Override
        public void onDownloadProgress(NXPatcher.DownloadInformation downloadInformation) {
            long currentDate = System.currentTimeMillis();
            // Throttle progress callbacks to at most one per 100 ms
            if(currentDate - prevDate > 100) {
                prevDate = currentDate;
                NXPatcherDownloadSize c = downloadInformation.getCurrentDownloadSize();
                NXPatcherDownloadSize t = downloadInformation.getTotalDownloadSize();
                nativeNewOnDownloadProgress(t.getTotalByte(), t.getDownloadedByte(),
                        t.getTotalFileCount(), t.getDownloadedFileCount(),
                        c.getTotalByte(), c.getDownloadedByte(),
                        c.getTotalFileCount(), c.getDownloadedFileCount());
            }
        }

        @Override
        public void onFileDownloaded(String fileName, String filePath) {
            nativeNewOnFileDownloaded(fileName, filePath);
        }

        @Override
        public void onComplete(Map<String, String> downloadedFiles, int errorCnt, NXPatcher.Error error) {
            // On error both file arrays are null and errorCnt still goes through; otherwise
            // errorCode is 0 and the message null.
            if (error != null)
                nativeNewOnComplete(null, null, errorCnt, error.getCode(), error.getMessage());
            else
                nativeNewOnComplete(downloadedFiles.keySet().toArray(new String[downloadedFiles.size()]),
                        downloadedFiles.values().toArray(new String[downloadedFiles.size()]), errorCnt, 0, null);

        }
    };

    /**
     * Uses the same size order as the older progress callback, without the two status codes.
     */
    private static native void nativeNewOnDownloadProgress(long t_size, long t_d_size, int t_count, int t_d_count,
                                                           long c_size, long c_d_size, int c_count, int c_d_count);

    private static native void nativeNewOnComplete(String[] download_keys, String[] download_lists, int errorCnt,
                                                    int errorCode, String errorMessage);
}
