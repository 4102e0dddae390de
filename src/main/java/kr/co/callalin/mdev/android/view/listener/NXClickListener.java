package kr.co.callalin.mdev.android.view.listener;

import android.os.SystemClock;
import android.view.View;

/**
 * Hands a click to onSwallowClick, and swallows a click that comes within MIN_CLICK_INTERVAL_MS
 * of the last one handed on.
 */
public abstract class NXClickListener implements View.OnClickListener {
    private static final long MIN_CLICK_INTERVAL_MS = 500;

    private long lastClickTime = -MIN_CLICK_INTERVAL_MS;

    @Override
    public void onClick(View view) {
        long now = SystemClock.uptimeMillis();
        if (now - lastClickTime < MIN_CLICK_INTERVAL_MS) {
            return;
        }
        lastClickTime = now;
        onSwallowClick(view);
    }

    protected abstract void onSwallowClick(View view);
}
