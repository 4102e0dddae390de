package kr.co.callalin.android.sns;

/**
 * The callback a plugin's login, connection, user info, token and logout calls answer through.
 */
public interface NPAuthListener {
}
