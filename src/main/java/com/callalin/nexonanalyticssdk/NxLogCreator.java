/*
 * Builds one analytics log as a map. createHeaderLog starts a new map with shared header values,
 * addBodyLog adds the type and body, and toString serializes it, so these calls must run in that
 * order. The static fillInLogContents later puts real values in place of the date and time sync
 * placeholders in serialized text.
 */
package com.callalin.nexonanalyticssdk;

import java.util.HashMap;
import java.util.Map;

class NxLogCreator {
    private NxLogInfo logInfo;
    private Map<String, Object> log;

    public NxLogCreator(NxLogInfo logInfo) {
        this.logInfo = logInfo;
    }

    // make header log object for send to server from shared values
    public Map<String, Object> createHeaderLog() {
        // A fresh map each call, so no type or body from a previous log carries over; a map
        // already obtained through getLog is not changed.
        log = new HashMap<>();
        log.put(NxLogInfo.KEY_SEQUENCE_NO, logInfo.getSequenceNo());
        // "N" followed by the log key plus 10000, e.g. a log key of 5 gives "N10005".
        log.put(NxLogInfo.KEY_SESSION_ID, String.format("N%d", logInfo.getCurrentLogKey() + 10000L));
        log.put(NxLogInfo.KEY_CREATE_DATE, NxLogInfo.VALUE_DEFAULT_CREATE_DATE);
        log.put(NxLogInfo.KEY_TIME_SYNC, NxLogInfo.VALUE_DEFAULT_TIME_SYNC);
        log.put(NxLogInfo.KEY_CLIENT_IP_ADDRESS, logInfo.getClientIPAddress());
        log.put(NxLogInfo.KEY_CURRENT_STEP, NxLogInfo.VALUE_EXECUTION_STAGE);
        log.put(NxLogInfo.KEY_UUID2, logInfo.getUuid2());
        log.put(NxLogInfo.KEY_ADID, logInfo.getAdid());
        log.put(NxLogInfo.KEY_VERSION, NxLogInfo.VALUE_NXLOG_VERSION);
        log.put(NxLogInfo.KEY_APPVERSION, logInfo.getAppVersion());
        log.put(NxLogInfo.KEY_APPVERSIONCODE, logInfo.getAppVersionCode());
        log.put(NxLogInfo.KEY_OSNAME, logInfo.getOsName());
        log.put(NxLogInfo.KEY_OSPLATFORM, logInfo.getOsPlatform());
        log.put(NxLogInfo.KEY_DEVICENAME, logInfo.getDeviceName());
        log.put(NxLogInfo.KEY_COUNTRYNAME, NxSystemInfo.getInstance().getCountryName());
        log.put(NxLogInfo.KEY_APPLOCALE, NxSystemInfo.getInstance().getAppLocale());
        log.put(NxLogInfo.KEY_APPID, logInfo.getPackageName());

        // add GameClient Info Data (include MID (DeviceID))
        log.putAll(logInfo.getGameClientInfo());

        // add UserInfo Data (nxsn, etc...)
        if (logInfo.getUserInfo() != null)
            log.putAll(logInfo.getUserInfo());

        return log;
    }

    // add type, body log
    public boolean addBodyLog(String type, Map<String, Object> bodyLog) {
        // A null or empty type, or a null body, leaves the log untouched and returns false;
        // otherwise the body sits under a key equal to the type, e.g. "type":"initialize" plus
        // "initialize":{...}.
        if (type != null && !type.isEmpty() && bodyLog != null) {
            log.put(NxLogInfo.KEY_LOG_TYPE, type);
            log.put(type, bodyLog);
            return true;
        } else {
            return false;
        }
    }

    // fill some of logContents from logValue
    public static StringBuilder fillInLogContents(int startSubIndex, StringBuilder logContents,
                                                  long currentTime, boolean isTimeSync) {
        // create_date
        int findByIndex = logContents.indexOf(NxLogInfo.VALUE_DEFAULT_CREATE_DATE,
                startSubIndex);
        // The placeholder must occur at or after startSubIndex: indexOf would give -1 and replace
        // would then throw StringIndexOutOfBoundsException. The builder is changed in place.
        logContents.replace(findByIndex,
                findByIndex + NxLogInfo.VALUE_DEFAULT_CREATE_DATE.length(),
                NxUtils.convertToStringTime(currentTime, isTimeSync));

        // time_sync
        findByIndex = logContents.indexOf(NxLogInfo.VALUE_DEFAULT_TIME_SYNC,
                startSubIndex);
        logContents.replace(findByIndex,
                findByIndex + NxLogInfo.VALUE_DEFAULT_TIME_SYNC.length(),
                String.valueOf(isTimeSync));

        return logContents;
    }

    public Map<String, Object> getLog() {
        return log;
    }

    @Override
    public String toString() {
        return NxUtils.convertMapToString(log);
    }
}
