/*
 * A dialog whose content is an alert view it inflates itself; it passes text and layout settings
 * on to that view and keeps the click and cancel callbacks in its own fields. The view is built in
 * the constructor through the overridable createAlertView, so the setters work before the dialog
 * is shown. onCreate then attaches the view as content and installs a cancel relay. A button click
 * runs the stored listener, if any, and then dismisses. The nested Builder gathers values in a
 * DialogParams, and create() applies them to a new dialog, with defaults for the positive button
 * text, outside-touch cancelling and window gravity.
 */
package kr.co.callalin.toy.android.ui.common;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;

import com.callalin.core.util.NXStringUtil;
import com.callalin.npaccount.R;

import kr.co.callalin.mdev.android.view.listener.NXClickListener;
import kr.co.callalin.npaccount.NXToyLocaleManager;
import kr.co.callalin.toy.android.ui.common.view.NXPScrollableAlertView;

public class NXPScrollableAlertDialog extends AlertDialog {
    /**
     * Built once in the constructor. Subclasses supply a different view by overriding
     * createAlertView.
     */
    protected NXPAlertViewBase alertView;
    /**
     * Both button listeners are read at click time rather than handed to the view, so they can be
     * set or replaced at any point before the click.
     */
    protected View.OnClickListener positiveBtnClickListener;
    protected View.OnClickListener negativeBtnClickListener;
    /**
     * Filled by the setOnCancelListener override and read by the relay that onCreate installs.
     */
    protected DialogInterface.OnCancelListener cancelListener;

    protected NXPScrollableAlertDialog(Context context) {
        super(context, R.style.ToyDialogTheme);
        // createAlertView runs inside the constructor, so an override executes before the
        // subclass's own field initializers and must depend only on fields of this class.
        this.alertView = createAlertView(context);
    }

    protected NXPScrollableAlertDialog(Context context, int theme) {
        super(context, theme);
        // Inflates with getContext(), the dialog's own context, whereas the one-argument
        // constructor inflates with the caller's context.
        this.alertView = createAlertView(getContext());
    }

    protected NXPAlertViewBase createAlertView(Context context) {
        // The cast requires the layout's root to be an NXPScrollableAlertView; any other root
        // throws ClassCastException.
        NXPScrollableAlertView alertView = (NXPScrollableAlertView) View.inflate(context, R.layout.nxp_scrollable_alret_dialog_view, null);
        {
            alertView.setPositiveButtonClickListener(new NXClickListener() {
                @Override
                protected void onSwallowClick(View view) {
                    if (positiveBtnClickListener != null) {
                        positiveBtnClickListener.onClick(view);
                    }

                    // Dismissal follows the caller's listener whether or not one was set, so
                    // either button always closes the dialog.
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

        // Because the view already exists, any text set before show() is already on it when it
        // becomes the content.
        setContentView(this.alertView);

        // Calls super because this class's setOnCancelListener only stores the listener. A fixed
        // relay lets the stored listener be changed, or set to null, at any time.
        super.setOnCancelListener(new OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                if (cancelListener != null) {
                    cancelListener.onCancel(dialog);
                }
            }
        });
    }

    public void setTitle(String title) {
        // The guard only has an effect if an override of createAlertView returns null.
        if (this.alertView != null) {
            this.alertView.setTitle(title);
        }
    }

    public void setHeader(String header) {
        if (this.alertView != null) {
            this.alertView.setHeader(header);
        }
    }

    public void setMessage(String message) {
        if (this.alertView != null) {
            this.alertView.setMessage(message);
        }
    }

    public void setFooter(String footer) {
        if (this.alertView != null) {
            this.alertView.setFooter(footer);
        }
    }

    public void setNegativeButtonText(String text) {
        if (this.alertView != null) {
            this.alertView.setNegativeButtonText(text);
        }
    }

    public void setNegativeButtonClickListener(View.OnClickListener clickListener) {
        this.negativeBtnClickListener = clickListener;
    }

    public void setPositiveButtonText(String text) {
        if (this.alertView != null) {
            this.alertView.setPositiveButtonText(text);
        }
    }

    public void setPositiveButtonClickListener(View.OnClickListener clickListener) {
        this.positiveBtnClickListener = clickListener;
    }

    public void setScrollable(boolean scrollable) {
        if (this.alertView != null) {
            this.alertView.setScrollable(scrollable);
        }
    }

    public void setMaxHeight(int maxHeight) {
        if (this.alertView != null) {
            // The limit is passed to the view's message area.
            this.alertView.setMessageMaxHeight(maxHeight);
        }
    }

    /**
     * Hides the navigation bar while the dialog's window is shown; a swipe brings it back for a
     * moment.
     */
    protected void hideSoftNavigation(Dialog dialog, Context context) {
        Window window = dialog.getWindow();
        // A null window leaves the flags unset.
        if (window != null) {
            window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        }
    }

    @Override
    public void setOnCancelListener(OnCancelListener listener) {
        // Does not call super, so the framework's cancel listener remains the relay from onCreate.
        this.cancelListener = listener;
    }

    public static class Builder {
        /**
         * Fields left null mean "keep the dialog's default". Title, cancelable, scrollable and
         * maxHeight are applied only when set, which is why they use boxed types.
         */
        protected DialogParams p = new DialogParams();
        protected Context context;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setTitle(String title) {
            this.p.title = title;
            return this;
        }

        public Builder setNegativeButton(String text, View.OnClickListener clickListener) {
            this.p.negativeButtonText = text;
            this.p.negativeBtnClickListener = clickListener;
            return this;
        }

        public Builder setPositiveButton(String text, View.OnClickListener clickListener) {
            this.p.positiveButtonText = text;
            this.p.positiveBtnClickListener = clickListener;
            return this;
        }

        public Builder setCancelable(boolean cancelable) {
            this.p.cancelable = cancelable;
            return this;
        }

        public Builder setMessage(String message) {
            this.p.message = message;
            return this;
        }

        public Builder setHeader(String header) {
            p.header = header;
            return this;
        }

        public Builder setFooter(String footer) {
            p.footer = footer;
            return this;
        }

        public Builder setScrollable(boolean scrollable) {
            p.scrollable = scrollable;
            return this;
        }

        public Builder setMaxHeight(int height) {
            p.maxHeight = height;
            return this;
        }

        public Builder setOnCancelListener(OnCancelListener cancelListener) {
            this.p.cancelListener = cancelListener;
            return this;
        }

        /**
         * Hook read by the reward dialog builder's create(). The create() here sets Gravity.CENTER
         * directly.
         */
        protected int getGravity() {
            return Gravity.CENTER;
        }

        /**
         * Factory hook. Subclass builders return their own dialog type here.
         */
        protected NXPScrollableAlertDialog createDialog() {
            return new NXPScrollableAlertDialog(this.context);
        }

        public NXPScrollableAlertDialog create() {
            NXPScrollableAlertDialog dialog = createDialog();
            {
                if (this.p.title != null) {
                    dialog.setTitle(this.p.title);
                }

                if (this.p.cancelable != null) {
                    dialog.setCancelable(this.p.cancelable);
                }

                if (this.p.scrollable != null) {
                    dialog.setScrollable(this.p.scrollable);
                }

                // Example: with no setPositiveButton call, the text is null, so the button shows
                // the localized R.string.confirm.
                if (NXStringUtil.isNotNull(this.p.positiveButtonText)) {
                    dialog.setPositiveButtonText(this.p.positiveButtonText);
                } else {
                    dialog.setPositiveButtonText(NXToyLocaleManager.getInstance(this.context).getString(R.string.confirm));
                }

                // Without negative text, the view keeps whatever its layout shows.
                if (NXStringUtil.isNotNull(this.p.negativeButtonText)) {
                    dialog.setNegativeButtonText(this.p.negativeButtonText);
                }

                if (NXStringUtil.isNotNull(p.header)) {
                    dialog.setHeader(p.header);
                }

                if (NXStringUtil.isNotNull(p.footer)) {
                    dialog.setFooter(p.footer);
                }

                // The message is passed even when null.
                dialog.setMessage(this.p.message);

                if (p.maxHeight != null) {
                    dialog.setMaxHeight(p.maxHeight);
                }

                // Null listeners are passed too, so those buttons just dismiss.
                dialog.setPositiveButtonClickListener(this.p.positiveBtnClickListener);
                dialog.setNegativeButtonClickListener(this.p.negativeBtnClickListener);
                // Goes through the override, so it only stores the listener for the relay.
                dialog.setOnCancelListener(this.p.cancelListener);

                // Dialog Outside 터치시
                dialog.setCanceledOnTouchOutside(false);

                // Centering is applied to the window before show().
                int gravity = Gravity.CENTER;
                Window window = dialog.getWindow();
                if (window != null) {
                    window.setGravity(gravity);
                }
            }

            return dialog;
        }

        public NXPScrollableAlertDialog show() {
            // Each call builds a new dialog from the builder's current values.
            NXPScrollableAlertDialog dialog = create();
            dialog.show();

            return dialog;
        }
    }

    /**
     * Holds the builder's values until create(). Each field is package-visible so builders in this
     * package can read it.
     */
    protected static class DialogParams {
        String title;
        Boolean cancelable;
        String header;
        String message;
        String footer;
        String positiveButtonText;
        String negativeButtonText;
        Boolean scrollable;
        /**
         * Read only by the reward dialog's builder, which tests whether it is non-null.
         */
        Boolean hideSoftNavigation;
        Integer maxHeight;
        View.OnClickListener positiveBtnClickListener;
        View.OnClickListener negativeBtnClickListener;
        DialogInterface.OnCancelListener cancelListener;
    }
}
