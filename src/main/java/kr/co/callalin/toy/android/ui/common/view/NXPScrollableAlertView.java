/*
 * Scrollable alert view that adds a header and footer, each hidden when empty, and a message that
 * scrolls within a settable maximum height. It fills in the setters the base class leaves empty.
 */
package kr.co.callalin.toy.android.ui.common.view;

import android.content.Context;
import android.text.method.ScrollingMovementMethod;
import android.util.AttributeSet;
import android.widget.TextView;

import com.callalin.npaccount.R;

import kr.co.callalin.toy.android.ui.common.NXPAlertViewBase;

/**
 * Alert view with a header and footer around a message that scrolls within its maximum height.
 */
public class NXPScrollableAlertView extends NXPAlertViewBase {
    private TextView headerView;
    private TextView footerView;

    public NXPScrollableAlertView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        headerView = findViewById(R.id.nxp_alert_header);
        footerView = findViewById(R.id.nxp_alert_footer);
        // This runs after super has found messageView, which setScrollable needs, so the message
        // scrolls from inflation on.
        setScrollable(true);
    }

    @Override
    public void setHeader(String header) {
        // setOptionalText hides the header for a null or empty text.
        setOptionalText(headerView, header);
    }

    @Override
    public void setFooter(String footer) {
        setOptionalText(footerView, footer);
    }

    @Override
    public void setScrollable(boolean scrollable) {
        // A null movement method takes touch scrolling away when scrolling is turned off.
        messageView.setMovementMethod(scrollable ? ScrollingMovementMethod.getInstance() : null);
        messageView.setVerticalScrollBarEnabled(scrollable);
    }

    @Override
    public void setMessageMaxHeight(int maxHeight) {
        messageView.setMaxHeight(maxHeight);
    }
}
