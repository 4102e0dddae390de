/*
 * Turns request maps into stored log records. initialize must run first: it prepares the
 * NxSystemInfo and NxLogInfo singletons, restarts the scheduler, creates the log creator and
 * enqueues an "initialize" log. The enqueue methods strip control fields such as summary_type and
 * createUpTime from the map, add stage or funnel data and pass the rest as the body to
 * enqueueCoreLog. That method builds the header, computes the run time and inserts the serialized
 * log into the database.
 */
package com.callalin.nexonanalyticssdk;

import android.content.Context;
import android.os.Build;
import android.os.SystemClock;

import java.util.Map;
import java.util.concurrent.TimeUnit;

class NxLogManager {
    public static final int STATE_STOP = 0;
    public static final int STATE_INITIALIZED = 1;
    public static final int STATE_COMPLETED_TIMESYNC = 2;
    protected static int currentState = STATE_STOP;

    private NxDatabase database;
    private NxScheduler scheduler;
    private NxLogCreator logCreator;
    private NxLogInfo logInfo;

    /**
     * Removes configInfo so it stays out of the initialize body and deletes the database file
     * before anything is written; context is only read here, and initialize then removes it.
     */
    void initialize_TEST(Map<String, Object> requestParam) {
        Context context = (Context) requestParam.get("context");
        Map<String, Object> configInfo = (Map<String, Object>) requestParam.remove("configInfo");

        context.deleteDatabase(NxDatabase.DATABASE_NAME);
        initialize(requestParam);
        scheduler.setUpConfigInfo_TEST(configInfo);
    }

    /**
     * Removes context from the map so the remainder can serve as the initialize log body; every
     * other method here relies on the fields set below.
     */
    void initialize(Map<String, Object> requestParam) {
        NxLogcat.i("initialize Mode is handling ");
        // load inited data from requestParam
        Context context = (Context) requestParam.remove("context");

        database = NxDatabase.getInstance();

        NxSystemInfo.getInstance().initialize(context);
        logInfo = NxLogInfo.getInstance();
        logInfo.loadADID(context);
        logInfo.loadSystemInfo();

        scheduler = new NxScheduler();
        scheduler.cancelAll();
        scheduler.startAll();

        logCreator = new NxLogCreator(logInfo);

        // get application, device, access info for initialize log
        requestParam.put("moduleVersion", NxLogInfo.VALUE_NEXON_ANALYTICS_SDK_VERSION);
        requestParam.put("app_name", NxSystemInfo.getApplicationName(context));
        requestParam.put("app_version", NxSystemInfo.getAppVersionName(context));
        requestParam.put("os_name", "Android " + Build.VERSION.RELEASE);

        // Read from elapsedRealtime, the clock also used for createUpTime, so enqueueCoreLog can
        // subtract initUpTime from it.
        long uptime = SystemClock.elapsedRealtime();
        enqueueCoreLog(uptime, NxLogInfo.KEY_INITIALIZE_TYPE, requestParam, false);

        NxLogcat.i("Initialize Completed!");
    }

    // prepare log and call core method
    void enqueueStageLog(Map<String, Object> requestParam) {
        // The cast unboxes, so a missing summary_type throws NullPointerException; when it is 1,
        // only the summary entry is recorded and no log is enqueued.
        int summary_type = (int) requestParam.remove("summary_type");
        database.insertSummaryInfo(NxLogInfo.KEY_STABILITY_TYPE, summary_type);

        if(summary_type != 1) {
            // remove singleton data from request
            long createUpTime = (long) requestParam.remove(NxLogInfo.KEY_CREATE_UP_TIME);
            int currentStageCode = (int) requestParam.remove(NxLogInfo.KEY_STAGE_CODE);

            String comments = (String) requestParam.remove(NxLogInfo.KEY_COMMENT);

            // E.g. stage logs for codes 10 and then 20 give the second log stage 20 and prevStage
            // 10.
            requestParam.put(NxLogInfo.KEY_STAGE_CODE, currentStageCode);
            requestParam.put(NxLogInfo.KEY_PREV_STAGE_CODE, logInfo.getPrevStage());
            requestParam.put(NxLogInfo.KEY_ERROR_CODE, NxLogInfo.VALUE_STAGE_INVALID_CODE);
            if (comments != null) {
                requestParam.put(NxLogInfo.KEY_COMMENT, comments);
            }

            // Updated after the map is filled, so this log reports the earlier stage and the next
            // stage log reports this one.
            logInfo.setPrevStage(currentStageCode);
            enqueueCoreLog(createUpTime, NxLogInfo.KEY_STABILITY_TYPE, requestParam, true);
        }
    }
    void enqueueErrorLog(Map<String, Object> requestParam) {
        int summary_type = (int) requestParam.remove("summary_type");
        database.insertSummaryInfo(NxLogInfo.KEY_STABILITY_TYPE, summary_type);

        if(summary_type != 1) {
            // remove singleton data from request
            long createUpTime = (long) requestParam.remove(NxLogInfo.KEY_CREATE_UP_TIME);
            int errorCode = (int) requestParam.remove(NxLogInfo.KEY_ERROR_CODE);

            String comments = (String) requestParam.remove(NxLogInfo.KEY_COMMENT);

            // Reports the last logged stage and the invalid marker as prevStage, and leaves the
            // stage history unchanged.
            requestParam.put(NxLogInfo.KEY_STAGE_CODE, logInfo.getPrevStage());
            requestParam.put(NxLogInfo.KEY_PREV_STAGE_CODE, NxLogInfo.VALUE_STAGE_INVALID_CODE);
            requestParam.put(NxLogInfo.KEY_ERROR_CODE, errorCode);
            if (comments != null) {
                requestParam.put(NxLogInfo.KEY_COMMENT, comments);
            }

            enqueueCoreLog(createUpTime, NxLogInfo.KEY_STABILITY_TYPE, requestParam, true);
        }
    }
    void enqueueLog(Map<String, Object> requestParam) {
        String type = (String) requestParam.remove(NxLogInfo.KEY_LOG_TYPE);
        int summary_type = (int) requestParam.remove("summary_type");
        database.insertSummaryInfo(type, summary_type);

        if(summary_type != 1) {
            // remove createUpTime from request
            long createUpTime = (long) requestParam.remove(NxLogInfo.KEY_CREATE_UP_TIME);

            // Funnel logs also get app and device fields and have their stage name recorded in the
            // database.
            if(type.equals(NxLogInfo.KEY_MOBILE_FUNNEL_TYPE)) {
                NxSystemInfo nxSystemInfo = NxSystemInfo.getInstance();
                requestParam = nxSystemInfo.fillAppInfo(requestParam);
                requestParam = nxSystemInfo.fillDeviceInfo(requestParam);

                // set namespace(tms name) log data enqueue
                String funnelStageName = (String) requestParam.get(NxLogInfo.KEY_FUNNEL_STAGE_NAME);
                database.insertFunnelName(funnelStageName);
            }
            enqueueCoreLog(createUpTime, type, requestParam, true);
        }
    }
    void enqueueSystemInfoLog(Map<String, Object> requestParam) {
        // No summary handling: the body is filled first, then createUpTime is removed so it is not
        // logged.
        NxSnapshotWorker.fillSystemLogBody(requestParam);

        long createUpTime = (long) requestParam.remove(NxLogInfo.KEY_CREATE_UP_TIME);
        enqueueCoreLog(createUpTime, "NXLog_SystemSnapshotM", requestParam, false);
    }

    private void enqueueCoreLog(long createUpTime, String logType,
                               Map<String, Object> logBodyObj, boolean isFillExtraData) {
        // create header for request
        logCreator.createHeaderLog();
        logCreator.addBodyLog(logType, logBodyObj);

        // Both values come from elapsedRealtime. For example, an initUpTime of 5,000 and a
        // createUpTime of 8,500 give a runTime of 3,500 ms.
        long runTime = createUpTime - logInfo.getInitUpTime(); // 초기화 시점부터 로그 생성 시점까지의 경과시간

        scheduler.executeLogSenderInOverCounter();
        // The stored text still holds the date and time sync placeholders written by
        // createHeaderLog.
        database.insertLog(logCreator.toString(), logInfo.getCurrentLogKey(), runTime, logType, isFillExtraData);
    }

    void restartLogSender(Map<String, Object> requestParam) {
        // cancel scheduler and set new duration
        scheduler.cancelLogSender();

        // The casts need a Long period and a TimeUnit; the same delay is passed as both the first
        // and the second argument.
        long delay = (long)requestParam.get(NxLogInfo.KEY_EXTERNAL_PERIOD);
        TimeUnit timeUnit = (TimeUnit)requestParam.get(NxLogInfo.KEY_EXTERNAL_TIMEUNIT);

        scheduler.scheduleLogSender(delay, delay, timeUnit);
    }

}
