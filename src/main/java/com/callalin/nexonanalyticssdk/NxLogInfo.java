/*
 * Keeps, in one shared instance, everything a log header needs: key and placeholder constants,
 * device and app identifiers, system values, user info, a sequence counter and the clock base.
 * initialize must run before headers are built; it resolves and stores the mid, reads uuid2, IP
 * address and package name, clears userInfo and resets the counter. loadADID and loadSystemInfo
 * fill the advertising id and device fields. NxLogCreator reads the getters for each header, and
 * NxLogManager reads and updates the previous stage. Two static sets remember funnel names and
 * once-only types, and initialize does not clear them.
 */
package com.callalin.nexonanalyticssdk;

import android.content.Context;
import android.os.SystemClock;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Single-element enum used as the singleton; getInstance returns INSTANCE, so every caller shares
 * these fields.
 */
enum NxLogInfo {
    INSTANCE;

    public static final int VALUE_EXECUTION_STAGE = 4; // 앱 시작 ~ 종료
    /**
     * Written into each header by createHeaderLog; fillInLogContents later finds them by exact
     * text and replaces them with the real date and the time sync flag.
     */
    public static final String VALUE_DEFAULT_CREATE_DATE = "YYYY-MM-DDTHH:MM:SS.SSSZ";
    public static final String VALUE_DEFAULT_TIME_SYNC = "XXXXX";
    public static final String VALUE_NXLOG_VERSION = "1.0.0";
    public static final String VALUE_NEXON_ANALYTICS_SDK_VERSION = "2.1.9.0";
    /**
     * Marks a code that does not apply: stage logs carry it as their error code, error logs as
     * their previous stage.
     */
    public static final int VALUE_STAGE_INVALID_CODE = -9999;

    public static final String KEY_SEQUENCE_NO = "sequenceno";
    public static final String KEY_LOG_TYPE = "type";
    public static final String KEY_SESSION_ID= "sessionid";
    public static final String KEY_CLIENT_IP_ADDRESS = "ipaddress";
    public static final String KEY_CREATE_DATE = "createdate";
    public static final String KEY_TIME_SYNC = "timesync";
    public static final String KEY_CURRENT_STEP = "currentstep";

    public static final String KEY_UUID2 = "uuid2";
    public static final String KEY_ADID = "adid";
    public static final String KEY_APPLOCALE = "applocale";
    public static final String KEY_MID = "mid";
    public static final String KEY_PREV_STAGE_CODE = "prevStage";

    public static final String KEY_GAMECLIENT_INFO = "gameclientInfo";
    public static final String KEY_APPVERSION = "appversion";
    public static final String KEY_APPVERSIONCODE = "appversioncode";
    public static final String KEY_OSNAME = "osname";
    public static final String KEY_OSPLATFORM = "osplatform";
    public static final String KEY_DEVICENAME = "devicename";
    public static final String KEY_COUNTRYNAME = "countryname";
    public static final String KEY_APPID = "appid";
    public static final String KEY_VERSION = "version";
    public static final String KEY_CREATE_UP_TIME = "createUpTime";
    public static final String KEY_SERVICE_ID = "serviceid";

    public static final String KEY_INITIALIZE_TYPE = "initialize";

    public static final String KEY_FUNNEL_INFO = "funnelinfo";
    public static final String KEY_FUNNEL_STAGE_NAME = "funnelstagename";
    public static final String KEY_STABILITY_TYPE = "stability";
    public static final String KEY_STAGE_CODE= "stage";
    public static final String KEY_ERROR_CODE = "errorCode";
    public static final String KEY_COMMENT = "comment";

    public static final String KEY_UMK = "umk";
    public static final String KEY_TPATYPE = "tpatype";
    public static final String KEY_NEXONSN = "nexonsn";
    public static final String KEY_NPSN = "npsn";    // 넥슨 통합 아이디에 할당되는 NPSN
    public static final String KEY_ACCOUNTTYPE = "accounttype";  // 계정 타입
    public static final String KEY_ACCOUNTNO = "accountno";  // 게임별 캐릭터명, 게임한국닉네임등으로 게임별 자율적인것

    public static final String KEY_NULL_TYPE = "null_type";
    public static final String VALUE_DEFAULT_TYPE = "log";

    public static final String KEY_DEV_LOG_TYPE = "NXLog_DevLog";
    public static final String KEY_DEV_LEVEL = "level";
    public static final String KEY_DEV_MESSAGE = "message";

    public static final String KEY_EXTERNAL_PERIOD = "external_period"; // LogSender가 동작할 주기
    public static final String KEY_EXTERNAL_TIMEUNIT = "external_timeunit"; // LogSender에서 period에 설정할 값의 시간단위

    // OncePerKey
    public static final String ONLYONCE_PRE_TAG = "OncePerKeyLog_";

    /**
     * HashSet.add returns true only the first time a value is added, which makes the two
     * check-and-set methods below first-time tests.
     */
    private static Set<String> onceTypeContainer = new HashSet<>(); // OncePerKey에 해당하는 타입을 저장하는 집합
    private static Set<String> funnelNameContainer = new HashSet<>(); // Mobile_Funnel에서 funnelName을 저장하는 집합

    public static final String KEY_MOBILE_FUNNEL_TYPE = "Mobile_Funnel";
    public static final String KEY_REGION_DOMAIN = "region_domain";


    //--------------------------------------------------------------------------------
    // Data From outside (from init api)
    // 초기 세팅 후 계속 사용되는 정보들임..
    // ------------------------------------------------------------------------
    // must need data from outside
    private Map<String, Object> gameClientInfo;
    // => KEY_MID, KEY_UMK, KEY_TPATYPE, KEY_NEXONSN, KEY_NPSN
    // => "umk", "tpatype" null 가능


    
    // Data from inside
    private String clientIPAddress;

    // Data from init api (this values will not be changed)
    private String uuid2;
    /**
     * Set by initialize from midForDevice, the same value written back into gameClientInfo.
     */
    private String mid;
    private String packageName;

    // Data from system Info
    private String appVersion;
    private long appVersionCode;
    private String osName;
    private String deviceName;
    private String osPlatform;

    /**
     * Null until initialize or setSequenceNo supplies a counter; getSequenceNo throws
     * NullPointerException before that.
     */
    private AtomicLong sequenceNo = null;

    // userInfo 구성에 필요한 옵션 정보
    // sequenceNo, uuid2, clientIPAddress는 userInfo 안에 포함시키지 않는다
    // accountno, accounttype,
    private Map<String, Object> userInfo;

    // Data from Self ( for calculate global time)
    private long currentLogKey;
    private long initUpTime;

    private boolean timeSync;

    private NxSharedPreference sharedPreference;

    /**
     * The first stage log carries -3 as prevStage; later ones carry the code of the stage logged
     * before them.
     */
    private int prevStage = -3;

    /**
     * Keeps this text until loadADID succeeds.
     */
    private String adid = "NotLoaded";

    private int devLogLevel = 99999;

    // Singleton
    public static NxLogInfo getInstance() {
        return INSTANCE;
    }

    /**
     * The mid is resolved first and written back into the caller's map, which is then kept by
     * reference, so later changes to that map appear in every header. A null gameClientInfo throws
     * NullPointerException at the first get.
     */
    public void initialize(Context context, Map<String, Object> gameClientInfo) {

        // Data from init api (this values will not be changed)
        // must need data from outside
        String mid = midForDevice(context, (String)gameClientInfo.get(KEY_MID));
        gameClientInfo.put(KEY_MID, mid);
        this.gameClientInfo = gameClientInfo;

        //mid, uuid2, clientIP
        this.mid = mid;
        this.uuid2 = NxUtils.loadMachineId(context);
        this.clientIPAddress = NxUtils.getLocalIpV4Address();

        // userInfo 초기화
        userInfo = null;

        packageName = context.getApplicationContext().getPackageName();

        // sequenceNo init
        if(sequenceNo == null) {
            sequenceNo = new AtomicLong(0);
        }
        // An existing counter is reset rather than replaced, so the first getSequenceNo after
        // initialize returns 1.
        sequenceNo.set(0L);
    }
    // 실패하면 이전에 저장된 ADID를 반환한다
    public String loadADID(Context context) {
        // Any exception from the advertising id lookup, including the one it throws on the main
        // thread, is caught and logged, and the adid held before is returned.
        try {
            AdvertisingIdClient.Info info = AdvertisingIdClient.getAdvertisingIdInfo(context);
            this.adid = info.getId();
        } catch (Exception Ex) {
            NxLogcat.e("loadADID Exception : " + Ex.getMessage());
        }

        return adid;
    }

    /**
     * A mid already in preferences wins and inputMid is ignored. Only when the preference reports
     * "isNotExist" is inputMid used, or a generated UUID if inputMid is null, and that value is
     * stored for later calls.
     */
    public String midForDevice(Context context, String inputMid) {
        String devMid;

        sharedPreference = new NxSharedPreference();
        String inPreferenceKey = sharedPreference.getUuidInNxPreference(context);
        if (inPreferenceKey.equals("isNotExist")) {
            if (inputMid != null) {
                NxLogcat.d("UUID is not exist In preference!");
                devMid = inputMid;
            } else
                devMid = NxUtils.generateUUID();

            sharedPreference.setDataInNxPreference(context, KEY_MID, devMid);
        } else {
            devMid = inPreferenceKey; // stored in preference
        }
        return devMid;
    }

    public void loadSystemInfo() {
        NxSystemInfo systemInfo = NxSystemInfo.getInstance();
        deviceName = systemInfo.getDeviceName();
        osName = systemInfo.getOsName();
        // Fixed to "Mobile"; the other four fields copy NxSystemInfo's values at call time, which
        // is why NxLogManager initializes NxSystemInfo first.
        osPlatform = "Mobile"; // only mobile
        appVersionCode = systemInfo.getVersionCode();
        appVersion = systemInfo.getVersionName();
    }

    public boolean setExtraUserInfo(String key, String value) {
        // Stores into the same map object given to setUserInfo, so the caller's map changes too;
        // nothing is stored when NxUtils.isNullOrEmpty(userInfo) holds.
        if (NxUtils.isNullOrEmpty(userInfo)) {
            return false;
        } else {
            userInfo.put(key, value);
            return true;
        }
    }

    public static boolean checkAndSetFunnelName(String funnelName) {
        return funnelNameContainer.add(funnelName);
    }

    public static boolean checkAndSetOnlyOnceType(String type) {
        return onceTypeContainer.add(type);
    }

    public void setPrevStage(int prevStage) {this.prevStage = prevStage;}

    public int getPrevStage() {return this.prevStage;}

    /**
     * Every call advances the counter, so each createHeaderLog uses one number; after initialize
     * the values run 1, 2, 3.
     */
    public long getSequenceNo() {
        return sequenceNo.incrementAndGet();
    }

    public String getAdid() {
        return adid;
    }

    public String getMid() {
        return mid;
    }

    public String getUuid2() {
        return uuid2;
    }

    public String getClientIPAddress() {
        return clientIPAddress;
    }

    public Map<String, Object> getUserInfo() {
        return userInfo;
    }

    public void setUserInfo(Map<String, Object> userInfo) { this.userInfo = userInfo; }

    /**
     * Used for the header's session id and as the key for the database base time in
     * getCurrentBaseTime.
     */
    public long getCurrentLogKey() {
        return currentLogKey;
    }

    public void setCurrentLogKey(long currentLogKey) {
        this.currentLogKey = currentLogKey;
    }

    public Map<String, Object> getGameClientInfo() {
        return gameClientInfo;
    }

    /**
     * Expected to be an elapsedRealtime reading, since getCurrentBaseTime and NxLogManager's run
     * time subtract it from such readings.
     */
    public void setInitUpTime(long initUpTime) {
        this.initUpTime = initUpTime;
    }

    public long getInitUpTime() {
        return this.initUpTime;
    }

    public void setIpAdress(String ipAddress) {
        this.clientIPAddress = ipAddress;
    }

    public String getAppVersion() {
        return appVersion;
    }

    public long getAppVersionCode() {
        return appVersionCode;
    }

    public String getOsName() {
        return osName;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public String getOsPlatform() {
        return osPlatform;
    }

    public boolean isTimeSync() {
        return timeSync;
    }

    public void setTimeSync(boolean timeSync) {
        this.timeSync = timeSync;
    }

    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public void setUuid2(String uuid) {
        this.uuid2 = uuid;
    }

    public void setAdid(String adid) { this.adid = adid; }

    public void setMid(String mid) {
        this.mid = mid;
    }

    public void setClientIPAddress(String clientIPAddress) { this.clientIPAddress = clientIPAddress; }

    public void setSequenceNo(AtomicLong sequenceNo) { this.sequenceNo = sequenceNo; }

    public void setAppVersion(String appVersion) {
        this.appVersion = appVersion;
    }

    public void setAppVersionCode(long appVersionCode) { this.appVersionCode = appVersionCode; }

    public void setOsName(String osName) { this.osName = osName; }

    public void setDeviceName(String deviceName) { this.deviceName = deviceName; }

    public void setOsPlatform(String osPlatform) { this.osPlatform = osPlatform; }

    public void setGameClientInfo(Map<String, Object> gameClientInfo) {this.gameClientInfo = gameClientInfo; }

    public int getDevLogLevel() {
        return devLogLevel;
    }

    public void setDevLogLevel(int initDevLogLevel) {
        this.devLogLevel = initDevLogLevel;
    }

    // DB의 기준 시각에 초기화 이후 경과시간을 더한 현재 시각
    public long getCurrentBaseTime() {
        // For example, a base time of 1,000,000, an initUpTime of 5,000 and a current elapsed
        // realtime of 65,000 give 1,060,000. elapsedRealtime keeps counting during deep sleep.
        return NxDatabase.getInstance().getBaseTime(currentLogKey) + (SystemClock.elapsedRealtime() - initUpTime);
    }
}
