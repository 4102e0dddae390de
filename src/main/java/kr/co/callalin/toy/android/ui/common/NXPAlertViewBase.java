package kr.co.callalin.toy.android.ui.common;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.callalin.npaccount.R;

/**
 * The content of an alert dialog: title, message and two buttons, found by id in the layout that
 * inflates the subclass. A view whose layout has no header, footer or message limit ignores those
 * setters.
 */
public abstract class NXPAlertViewBase extends LinearLayout {
    protected TextView titleView;
    protected TextView messageView;
    protected Button positiveButton;
    protected Button negativeButton;

    public NXPAlertViewBase(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        titleView = findViewById(R.id.nxp_alert_title);
        messageView = findViewById(R.id.nxp_alert_message);
        positiveButton = findViewById(R.id.nxp_alert_positive);
        negativeButton = findViewById(R.id.nxp_alert_negative);
    }

    public void setTitle(String title) {
        titleView.setText(title);
    }

    public void setMessage(String message) {
        messageView.setText(message);
    }

    public void setHeader(String header) {
    }

    public void setFooter(String footer) {
    }

    public void setScrollable(boolean scrollable) {
    }

    public void setMessageMaxHeight(int maxHeight) {
    }

    public void setPositiveButtonText(String text) {
        positiveButton.setText(text);
    }

    /**
     * The negative button is hidden until it is given a text.
     */
    public void setNegativeButtonText(String text) {
        negativeButton.setText(text);
        negativeButton.setVisibility(View.VISIBLE);
    }

    public void setPositiveButtonClickListener(View.OnClickListener listener) {
        positiveButton.setOnClickListener(listener);
    }

    public void setNegativeButtonClickListener(View.OnClickListener listener) {
        negativeButton.setOnClickListener(listener);
    }

    /**
     * Shows the text, or hides the view when the text is null or empty.
     */
    protected static void setOptionalText(TextView view, String text) {
        view.setText(text);
        view.setVisibility(text == null || text.isEmpty() ? View.GONE : View.VISIBLE);
    }
}
