/*
 * Alert view that adds a reward image and a description under the base's title, message and
 * buttons. It finds both views once inflation is done.
 */
package kr.co.callalin.toy.android.ui.common.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.TextView;

import com.callalin.npaccount.R;

import kr.co.callalin.toy.android.ui.common.NXPAlertViewBase;

/**
 * Alert view with a reward image, a message and a description.
 */
public class NXPYoutubeRewardAlertView extends NXPAlertViewBase {
    private ImageView imageView;
    private TextView descriptionView;

    public NXPYoutubeRewardAlertView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        // super must run first so that the base views, messageView among them, are found before
        // setMessageText can use them.
        super.onFinishInflate();
        imageView = findViewById(R.id.nxp_alert_image);
        descriptionView = findViewById(R.id.nxp_alert_description);
    }

    public void setImageResource(int imageResourceId) {
        imageView.setImageResource(imageResourceId);
    }

    public void setMessageText(String messageText) {
        // The text goes into the base class's messageView.
        setMessage(messageText);
    }

    public void setDescriptionText(String descriptionText) {
        // Unlike the header in the scrollable view, an empty description stays visible.
        descriptionView.setText(descriptionText);
    }
}
