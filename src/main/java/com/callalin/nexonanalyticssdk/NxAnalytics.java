package com.callalin.nexonanalyticssdk;

import android.content.Context;
import android.os.SystemClock;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * The start of the analytics log: one call for each thing a game logs. Calls are serialized,
 * since the log manager builds one log at a time.
 */
public class NxAnalytics {
    private static NxLogManager logManager;

    /**
     * gameClientInfo goes into every log's header; its KEY_MID is replaced by the mid kept for
     * this device, and KEY_REGION_DOMAIN is the collector's address. A configInfo map (null
     * otherwise) starts test mode: an empty store, and configInfo's KEY_REGION_DOMAIN as the
     * collector's address.
     */
    public static synchronized void initialize(Context context, Map<String, Object> gameClientInfo,
                                               Map<String, Object> configInfo) {
        NxDatabase.create(context);
        NxLogInfo.getInstance().initialize(context, gameClientInfo);

        Map<String, Object> requestParam = new HashMap<>();
        requestParam.put("context", context);
        logManager = new NxLogManager();
        if (configInfo != null) {
            requestParam.put("configInfo", configInfo);
            logManager.initialize_TEST(requestParam);
        } else {
            logManager.initialize(requestParam);
        }
        NxDatabase.getInstance().loadFunnelNames();
    }

    public static synchronized void stage(int stageCode, String comment) {
        Map<String, Object> requestParam = newRequest(2);
        requestParam.put(NxLogInfo.KEY_STAGE_CODE, stageCode);
        requestParam.put(NxLogInfo.KEY_COMMENT, comment);
        logManager.enqueueStageLog(requestParam);
    }

    public static synchronized void error(int errorCode, String comment) {
        Map<String, Object> requestParam = newRequest(2);
        requestParam.put(NxLogInfo.KEY_ERROR_CODE, errorCode);
        requestParam.put(NxLogInfo.KEY_COMMENT, comment);
        logManager.enqueueErrorLog(requestParam);
    }

    /**
     * A Mobile_Funnel log whose funnel stage name was logged before, and a OncePerKeyLog_ type
     * logged before, are only counted, not stored.
     */
    public static synchronized void log(String type, Map<String, Object> body) {
        boolean isNew = true;
        if (NxLogInfo.KEY_MOBILE_FUNNEL_TYPE.equals(type)) {
            isNew = NxLogInfo.checkAndSetFunnelName((String) body.get(NxLogInfo.KEY_FUNNEL_STAGE_NAME));
        } else if (type.startsWith(NxLogInfo.ONLYONCE_PRE_TAG)) {
            isNew = NxLogInfo.checkAndSetOnlyOnceType(type);
        }
        Map<String, Object> requestParam = newRequest(isNew ? 2 : 1);
        requestParam.putAll(body);
        requestParam.put(NxLogInfo.KEY_LOG_TYPE, type);
        logManager.enqueueLog(requestParam);
    }

    public static synchronized void systemSnapshot() {
        Map<String, Object> requestParam = new HashMap<>();
        requestParam.put(NxLogInfo.KEY_CREATE_UP_TIME, SystemClock.elapsedRealtime());
        logManager.enqueueSystemInfoLog(requestParam);
    }

    public static synchronized void setSendPeriod(long period, TimeUnit timeUnit) {
        Map<String, Object> requestParam = new HashMap<>();
        requestParam.put(NxLogInfo.KEY_EXTERNAL_PERIOD, period);
        requestParam.put(NxLogInfo.KEY_EXTERNAL_TIMEUNIT, timeUnit);
        logManager.restartLogSender(requestParam);
    }

    /**
     * userInfo goes into the header of each log from now on; initialize clears it.
     */
    public static synchronized void setUserInfo(Map<String, Object> userInfo) {
        NxLogInfo.getInstance().setUserInfo(userInfo);
    }

    /**
     * Adds a key to the user info; false when no user info has been set.
     */
    public static synchronized boolean setExtraUserInfo(String key, String value) {
        return NxLogInfo.getInstance().setExtraUserInfo(key, value);
    }

    // summary_type 2 counts the log as requested, 1 as failed and not stored
    private static Map<String, Object> newRequest(int summaryType) {
        Map<String, Object> requestParam = new HashMap<>();
        requestParam.put(NxLogInfo.KEY_CREATE_UP_TIME, SystemClock.elapsedRealtime());
        requestParam.put("summary_type", summaryType);
        return requestParam;
    }
}
