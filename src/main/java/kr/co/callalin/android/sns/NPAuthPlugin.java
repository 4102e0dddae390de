/*
 * Defines the shared contract for per-service social login plugins: subclasses implement login,
 * connection checks, user info, friend paging, token lookup and logout, and report results through
 * listener callbacks. This base class supplies the result key names, gender and error code
 * constants, and common helpers. getFriendsAll calls the subclass's getFriends once per page and
 * merges the pages into one list. Each instance keeps the context given to its constructor; it
 * uses that context to open the private preference file on first use and to choose the friend
 * limit. needToLinkMemIdToNpsn and supportSocialConnectWithGuest default to true and false and are
 * not final.
 */
package kr.co.callalin.android.sns;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import com.callalin.core.requestpostman.constants.NXToyErrorCode;

import java.util.ArrayList;
import java.util.List;

/**
 * SNS 별 인증을 처리해주는 Plugin 클래스
 */
public abstract class NPAuthPlugin {
    /**
     * Key names for values carried in plugin results; each constant's value is the lookup string
     * itself.
     */
    public static final String KEY_SNS_NAME = "KEY_SNS_NAME";
    public static final String KEY_SECRETTOKEN = "KEY_SECRETTOKEN";
    public static final String KEY_ACCESSTOKEN = "KEY_ACCESSTOKEN";                 // 토큰
    public static final String KEY_NAME = "KEY_PERSON_NAME";
    public static final String KEY_ID = "KEY_ID";                                                  // SNS User ID
    public static final String KEY_EMAIL = "KEY_EMAIL";
    public static final String KEY_HAS_NEXT = "KEY_HAS_NEXT";                       // 친구 리스트 가져오기 시, 다음 페이지가 있는지 체크
    public static final String KEY_ACCOUNTNAME = "KEY_ACCOUNTNAME";
    public static final String KEY_PLAYER_STATS = "KEY_PLAYER_STATS";
    public static final String KEY_PLAYER_SCORE  = "KEY_PLAYER_SCORE";
    public static final String KEY_ACH_LIST  = "KEY_ACH_LIST";                                           // 업적 정보
    public static final String KEY_ACH_NAME  = "KEY_ACH_NAME";                                           // 업적 정보 : ACH 이름
    public static final String KEY_ACH_ID  = "KEY_ACH_ID";                                           // 업적 정보 : ACH ID
    public static final String KEY_ACH_TYPE  = "KEY_ACH_TYPE";                                      	// 업적 정보 : ACH Type
    public static final String KEY_ACH_STATE  = "KEY_ACH_STATE";                                     	// 업적 정보 : ACH State
    public static final String KEY_ACH_TOTAL_STEP  = "KEY_ACH_TOTAL_STEP";                          // 업적 정보 : ACH Total Step
    public static final String KEY_ACH_CUR_STEP  = "KEY_ACH_CUR_STEP";                             // 업적 정보 : ACH Current Step
    public static final String KEY_TOY_RESULT = "toyresult";
    public static final String KEY_POST_ID = "KEY_POST_ID";		                            	// Post ID
    public static final String KEY_URL = "KEY_URL";					                                	// URL

    public static final String KEY_FRIENDS_JSON = "KEY_FRIENDS_JSON";					            // Friends JSONArray 데이터
    public static final String KEY_FRIENDS_IDS_JSON = "KEY_FRIENDS_IDS_JSON";					    // Friends ID JSONArray 데이터

    public static final String KEY_GENDER = "KEY_GENDER";				// 성별
    public static final String KEY_BIRTHDAY = "KEY_BIRTHDAY";			// 생일
    public static final String KEY_AGERANGE_MIN = "KEY_AGERANGE_MIN";	// 나이대
    public static final String KEY_AGERANGE_MAX = "KEY_AGERANGE_MAX";	// 나이대
    public static final String KEY_LASTNAME = "KEY_LASTNAME";			// 이름
    public static final String KEY_MIDDLENAME = "KEY_MIDDLENAME"; 		// 이름
    public static final String KEY_FIRSTNAME = "KEY_FIRSTNAME"; 		// 이름

    public static final String KEY_PICTURE_URL = "KEY_PICTURE_URL"; 		// 프로필 사진
    public static final String KEY_SERVER_AUTH_CODE = "KEY_SERVER_AUTH_CODE";   // 서버 인증 코드
    public static final String KEY_SERVER_ID_TOKEN = "KEY_SERVER_ID_TOKEN";     // 서버 아이디 토큰
    public static final String KEY_FB_BIZ_TOKEN = "KEY_FB_BIZ_TOKEN";     // Facebook Biz 토큰

    /*
     * 레거시 인증 정보 Key
     */
    public static final String KEY_LEGACY_AUTH_INFO = "legacy_auth_info_for_email_and_arena";

    /**
     * Gender codes numbered 0 to 3 in the order male, female, other, none.
     */
    public static final int GENDER_MALE = 0;
    public static final int GENDER_FEMALE = 1;
    public static final int GENDER_OTHER = 2;
    public static final int GENDER_NONE = 3;

    /**
     * SNS 에 Login 처리하는 메서드
     * @param activity Activity
     * @param listener 결과 콜백 리스너
     */
    public abstract void login(Activity activity, NPAuthListener listener);

    /**
     * Each of these operations reports only through its listener; a context is passed in on each
     * call, separate from the one the instance holds.
     */
    public abstract void isConnect(Context applicationContext, NPAuthListener listener);
    public abstract void getUserInfo(Context applicationContext, NPAuthListener listener);
    /**
     * With nextPage false the request starts from the first page, and with true it continues from
     * there. getFriendsAll treats the listener's isSNSFlag as meaning another page remains.
     */
    public abstract void getFriends(Context applicationContext, boolean nextPage, NPAuthFriendsListener listener);
    public abstract void getAccessToken(Context applicationContext, NPAuthListener listener);
    public abstract void logout(Context applicationContext, NPAuthListener listener);

    /**
     * Requests pages until one arrives with isSNSFlag false, calling getFriends again with
     * nextPage true and the same callback each time. For example, pages of 100, 100 and 40 users
     * end in one success call holding 240 users. A failed page stops the loop and reports its code
     * with a null list, so pages already gathered are dropped.
     */
    public void getFriendsAll(final Context applicationContext, final NPAuthFriendsListener listener) {
        // Shared by every page's callback, because the same listener object handles each request.
        final List<NPAuthUser> userList = new ArrayList<>();
        final int CODE_SUCCESS = NXToyErrorCode.SUCCESS.getCode();
        getFriends(applicationContext, false, new NPAuthFriendsListener() {
            @Override
            public void onResult(int resultCode, String failmessage, boolean isSNSFlag, List<NPAuthUser> list) {
                if (resultCode != CODE_SUCCESS) {
                    listener.onResult(resultCode, failmessage, false, null);
                    return;
                }

                // A null or empty page adds nothing, but it still lets the loop go on or finish.
                if (null != list && !list.isEmpty()) {
                    userList.addAll(list);
                }

                if (isSNSFlag) {
                    // Passing this keeps userList and the outer listener attached to the follow-up
                    // request.
                    getFriends(applicationContext, true, this);
                } else {
                    // The final report always has an empty message and isSNSFlag false.
                    listener.onResult(CODE_SUCCESS, "", false, userList);
                }
            }
        });
    }

    /**
     * Set only by the constructor; used for the preference file and the package-name check.
     */
    protected Context applicationContext;

    public NPAuthPlugin(Context context) {
        this.applicationContext = context;
    }

    //是否连接
    public abstract boolean isConnected();
    public abstract int getProviderCode();
    /**
     * 서비스 명 을 가져오는 메서드
     * @return 서비스명
     */
    public abstract String getServiceName();

    /**
     * Plugin error codes, numbered in sequence from 90200.
     */
    public static final int CODE_NOT_SUPPORT = 90200;
    public static final int CODE_USER_CANCEL = 90201;
    public static final int CODE_UNKNOWN_ERROR = 90202;
    public static final int CODE_INVITE_FAIL =  90203;

    /**
     * Free-form string a caller can set; it is null until setExtraData is called, and this class
     * does not read it itself.
     */
    protected String extraData = null;

    public void setExtraData(final String extraData){
        this.extraData = extraData;
    }

    private SharedPreferences pref = null;

    public boolean needToLinkMemIdToNpsn() {
        return true;
    }

    /**
     * Creates the NPSNSPref preference handle on first use and then returns the cached one. The
     * second null check, made inside a lock on the class, stops two threads from both creating it.
     */
    protected SharedPreferences getPref(){
        if (null == pref){
            synchronized (NPAuthPlugin.class){
                if(null == pref){
                    pref = applicationContext.getSharedPreferences("NPSNSPref", Context.MODE_PRIVATE);
                }
            }
        }
        return pref;
    }

    /**
     * Each call returns a new editor on the same preferences; changes stay pending until the
     * caller commits or applies them.
     */
    protected SharedPreferences.Editor getEditor(){
        return getPref().edit();
    }

    /**
     * Returns 10 when the app's package name equals the sample package written here, and 100
     * otherwise.
     */
    protected int getFriendLimitCount(){
        if("com.callalin.platform.sdk.sample".equals(applicationContext.getPackageName())){
            return 10;
        }
        return 100;
    };

    /**
	 * SNS 비 로그인 시, Guest 계정(독립 계정)으로 SNS 친구 기능을 사용이 가능 여부
	 * @return 특정 SNS는 true, 그 이외 false
	 */
	public boolean supportSocialConnectWithGuest(){
		return false;
	}

}
