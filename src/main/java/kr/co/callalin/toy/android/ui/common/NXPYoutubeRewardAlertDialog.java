/*
 * A full-window variant of the scrollable alert that inflates a different layout with an image,
 * message text and description. It repeats the parent's button wiring on its own view, so the
 * parent's stored listeners and dismiss-after-click behaviour still apply. After the parent's
 * onCreate sets the content, it stretches the window to match the parent in both directions. Its
 * Builder keeps shared values in the parent's DialogParams and image and description in a
 * DialogExtrasParams, and its own create() applies both.
 */
package kr.co.callalin.toy.android.ui.common;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.callalin.core.util.NXStringUtil;
import com.callalin.npaccount.R;

import kr.co.callalin.mdev.android.view.listener.NXClickListener;
import kr.co.callalin.npaccount.NXToyLocaleManager;
import kr.co.callalin.toy.android.ui.common.view.NXPYoutubeRewardAlertView;

public class NXPYoutubeRewardAlertDialog extends NXPScrollableAlertDialog {
    protected NXPYoutubeRewardAlertDialog(Context context) {
        // Always uses ToyDialogTheme, so the parent inflates the view with getContext().
        super(context, R.style.ToyDialogTheme);
    }

    @Override
    protected NXPAlertViewBase createAlertView(Context context) {
        // Called from the parent constructor. The cast needs the layout root to be an
        // NXPYoutubeRewardAlertView.
        NXPYoutubeRewardAlertView alertView = (NXPYoutubeRewardAlertView) View.inflate(context, R.layout.nxp_youtube_reward_alert_dialog_view, null);
        {
            alertView.setPositiveButtonClickListener(new NXClickListener() {
                @Override
                protected void onSwallowClick(View view) {
                    if (positiveBtnClickListener != null) {
                        positiveBtnClickListener.onClick(view);
                    }

                    dismiss();
                }
            });

            alertView.setNegativeButtonClickListener(new NXClickListener() {
                @Override
                protected void onSwallowClick(View view) {
                    if (negativeBtnClickListener != null) {
                        negativeBtnClickListener.onClick(view);
                    }

                    dismiss();
                }
            });
        }

        return alertView;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Window window = getWindow();
        if (window != null) {
            // Runs after super.onCreate has set the content view, so the full-size layout applies
            // to the window holding the reward view.
            window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
        }
    }

    public void setImageResourceId(int imageResourceId) {
        // The instanceof check makes this a no-op if an override of createAlertView returns
        // another view type. The same holds for the two setters below.
        if (this.alertView != null && this.alertView instanceof NXPYoutubeRewardAlertView) {
            ((NXPYoutubeRewardAlertView)this.alertView).setImageResource(imageResourceId);
        }
    }

    public void setMessageText(String messageText) {
        if (this.alertView != null && this.alertView instanceof NXPYoutubeRewardAlertView) {
            ((NXPYoutubeRewardAlertView)this.alertView).setMessageText(messageText);
        }
    }

    public void setDescriptionText(String descriptionText) {
        if (this.alertView != null && this.alertView instanceof NXPYoutubeRewardAlertView) {
            ((NXPYoutubeRewardAlertView)this.alertView).setDescriptionText(descriptionText);
        }
    }

    public static class Builder extends NXPScrollableAlertDialog.Builder {
        public Builder(Context context) {
            super(context);
        }

        /**
         * Separate from p. Only its image and description fields are read.
         */
        protected DialogExtrasParams extrasParams = new DialogExtrasParams();

        @Override
        public NXPYoutubeRewardAlertDialog createDialog() {
            return new NXPYoutubeRewardAlertDialog(this.context);
        }

        @Override
        public NXPYoutubeRewardAlertDialog create() {
            // Unlike the parent's create(), this one does not apply header, footer, scrollable or
            // maxHeight.
            NXPYoutubeRewardAlertDialog dialog = createDialog();
            {
                if (this.p.title != null) {
                    dialog.setTitle(this.p.title);
                }

                if (this.p.cancelable != null) {
                    dialog.setCancelable(this.p.cancelable);
                }

                if (NXStringUtil.isNotNull(this.p.positiveButtonText)) {
                    dialog.setPositiveButtonText(this.p.positiveButtonText);
                } else {
                    dialog.setPositiveButtonText(NXToyLocaleManager.getInstance(this.context).getString(R.string.confirm));
                }

                if (NXStringUtil.isNotNull(this.p.negativeButtonText)) {
                    dialog.setNegativeButtonText(this.p.negativeButtonText);
                }

                // Any non-null value, true or false, triggers hiding.
                if(this.p.hideSoftNavigation != null) {
                    dialog.hideSoftNavigation(dialog, this.context);
                }

                // The message reaches the view twice: here through setMessage and later through
                // setMessageText.
                dialog.setMessage(this.p.message);
                dialog.setPositiveButtonClickListener(this.p.positiveBtnClickListener);
                dialog.setNegativeButtonClickListener(this.p.negativeBtnClickListener);
                dialog.setOnCancelListener(this.p.cancelListener);

                // Dialog Outside 터치시
                dialog.setCanceledOnTouchOutside(false);

                // Gravity.CENTER unless a builder subclass overrides getGravity.
                int gravity = getGravity();
                Window window = dialog.getWindow();
                if (window != null) {
                    window.setGravity(gravity);
                }

                // Without a setImageResource call, the id passed is 0.
                dialog.setImageResourceId(this.extrasParams.imageResourceId);
                dialog.setMessageText(this.p.message);
                dialog.setDescriptionText(this.extrasParams.descriptionText);
            }

            return dialog;
        }

        @Override
        public Builder setTitle(String title) {
            super.setTitle(title);

            return this;
        }

        @Override
        public Builder setMessage(String message) {
            super.setMessage(message);

            return this;
        }

        public Builder setDescription(String description) {
            this.extrasParams.descriptionText = description;

            return this;
        }

        public Builder setImageResource(int imageResourceId) {
            this.extrasParams.imageResourceId = imageResourceId;

            return this;
        }
    }

    /**
     * Inherits DialogParams, but the builder uses only the two fields added here.
     */
    protected static class DialogExtrasParams extends DialogParams {
        int imageResourceId;
        String descriptionText;
    }
}
