package kr.co.callalin.android.sns;

import java.util.List;

public interface NPAuthFriendsListener {
    /**
     * isSNSFlag set means another page of friends can be asked for.
     */
    void onResult(int resultCode, String failmessage, boolean isSNSFlag, List<NPAuthUser> list);
}
