package com.callalin.nexonanalyticssdk;

import android.os.SystemClock;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Runs the log sender: each pass sends the stored logs, oldest log key first, in batches of
 * LOG_SEND_COUNT to the collector. The executor and the scheduled sender are static, so a new
 * scheduler's cancelAll stops the one an earlier initialize started.
 */
class NxScheduler {
    static final int LOG_SEND_COUNT = 50;
    static final long DEFAULT_SEND_PERIOD_SECONDS = 30;
    static final String SUMMARY_LOG_TYPE = "NXLog_Summary";

    private static final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();
    private static ScheduledFuture<?> logSender;
    private static String collectorUrl_TEST;

    private final Runnable logSenderTask = new Runnable() {
        @Override
        public void run() {
            try {
                sendLogs();
            } catch (Exception e) {
                NxLogcat.e("log sender : " + e);
            }
        }
    };

    /**
     * Begins this run's log key, whose base time is now (see NxDatabase.getLatestLogKey), and the
     * first summary's begin time, then starts the log sender. It runs after test mode has
     * emptied the store.
     */
    void startAll() {
        NxDatabase database = NxDatabase.getInstance();
        NxLogInfo logInfo = NxLogInfo.getInstance();
        database.insertBaseTime(System.currentTimeMillis());
        if (database.getSummaryBeginTime() == 0) {
            database.insertSummaryBeginTime(System.currentTimeMillis());
        }
        logInfo.setCurrentLogKey(database.getLatestLogKey());
        logInfo.setInitUpTime(SystemClock.elapsedRealtime());
        scheduleLogSender(DEFAULT_SEND_PERIOD_SECONDS, DEFAULT_SEND_PERIOD_SECONDS, TimeUnit.SECONDS);
    }

    void cancelAll() {
        cancelLogSender();
        collectorUrl_TEST = null;
    }

    void cancelLogSender() {
        synchronized (NxScheduler.class) {
            if (logSender != null) {
                logSender.cancel(false);
                logSender = null;
            }
        }
    }

    void scheduleLogSender(long delay, long period, TimeUnit timeUnit) {
        synchronized (NxScheduler.class) {
            logSender = executor.scheduleAtFixedRate(logSenderTask, delay, period, timeUnit);
        }
    }

    /**
     * In test mode the collector's address comes from configInfo's KEY_REGION_DOMAIN instead of
     * the game client info.
     */
    void setUpConfigInfo_TEST(Map<String, Object> configInfo) {
        if (configInfo != null) {
            collectorUrl_TEST = (String) configInfo.get(NxLogInfo.KEY_REGION_DOMAIN);
        }
    }

    /**
     * Called before each log is stored: sends at once when a whole batch is waiting, and drops
     * the oldest logs so that the new one stays within the storage limit.
     */
    void executeLogSenderInOverCounter() {
        NxDatabase database = NxDatabase.getInstance();
        synchronized (database) {
            int logCount = database.getLogCount();
            if (logCount >= LOG_SEND_COUNT) {
                executor.execute(logSenderTask);
            }
            int overCount = logCount - database.getStorageLimitCount() + 1;
            if (overCount > 0) {
                List<Object[]> deleted = database.selectLogToDelete(overCount);
                if (!deleted.isEmpty()) {
                    database.insertBulkSummaryInfo(deleted, 4);
                    database.deleteLog(deleted);
                }
            }
        }
    }

    private void sendLogs() {
        NxDatabase database = NxDatabase.getInstance();
        long currentLogKey = NxLogInfo.getInstance().getCurrentLogKey();
        while (true) {
            long logKey;
            String bulkLog;
            String logIds;
            List<String> logTypes;
            synchronized (database) {
                logKey = database.getOldestLogKey();
                if (logKey == 0) {
                    return;
                }
                if (database.loadNxLogInfo(logKey, LOG_SEND_COUNT) == 0) {
                    // An older run's key whose logs have all been sent is done with. Once the
                    // current key's logs are sent too, a new summary goes out as one more log.
                    boolean more = logKey == currentLogKey ? storeSummaryLog(database) : database.deleteLogKey(logKey);
                    if (!more) {
                        return;
                    }
                    continue;
                }
                bulkLog = database.getBulkLog();
                logIds = database.getLogIds();
                logTypes = new ArrayList<>(database.getBulkNxLogType());
            }
            if (!post(bulkLog)) {
                database.insertBulkSummaryInfo(logTypes, 1);
                return;
            }
            synchronized (database) {
                database.insertBulkSummaryInfo(logTypes, 3);
                database.deleteLog(logIds);
            }
        }
    }

    /**
     * Stores what summary_info has counted since the last summary as an NXLog_Summary log, under
     * no NxLog type so that it does not count itself. Returns false when nothing new was counted.
     */
    private boolean storeSummaryLog(NxDatabase database) {
        Map<String, Object> summary = database.popSummaryInfo();
        if (summary == null) {
            return false;
        }
        summary.put("summary_begin_time", database.getSummaryBeginTime());
        database.updateSummaryBeginTime(System.currentTimeMillis());

        NxLogInfo logInfo = NxLogInfo.getInstance();
        NxLogCreator logCreator = new NxLogCreator(logInfo);
        logCreator.createHeaderLog();
        logCreator.addBodyLog(SUMMARY_LOG_TYPE, summary);
        long runTime = SystemClock.elapsedRealtime() - logInfo.getInitUpTime();
        database.insertLog(logCreator.toString(), logInfo.getCurrentLogKey(), runTime, SUMMARY_LOG_TYPE, false);
        return true;
    }

    private String getCollectorUrl() {
        if (collectorUrl_TEST != null) {
            return collectorUrl_TEST;
        }
        return (String) NxLogInfo.getInstance().getGameClientInfo().get(NxLogInfo.KEY_REGION_DOMAIN);
    }

    private boolean post(String bulkLog) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(getCollectorUrl()).openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(bulkLog.getBytes(StandardCharsets.UTF_8));
            }
            int responseCode = connection.getResponseCode();
            return responseCode >= 200 && responseCode < 300;
        } catch (Exception e) {
            NxLogcat.e("send logs : " + e);
            return false;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
