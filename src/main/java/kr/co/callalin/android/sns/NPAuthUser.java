package kr.co.callalin.android.sns;

/**
 * One friend a plugin's getFriends reports.
 */
public class NPAuthUser {
}
