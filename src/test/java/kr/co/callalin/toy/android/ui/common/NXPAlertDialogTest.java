/*
 * Drives NXPScrollableAlertDialog and the NXPYoutubeRewardAlertDialog builder on a Robolectric
 * activity, finding views by id to check texts, visibility, button and cancel listeners, the
 * double-click guard, message scrolling and the reward layout. Button and cancel listeners append
 * labels to events, so each test asserts both which callbacks fired and in what order.
 */
package kr.co.callalin.toy.android.ui.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.callalin.npaccount.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NXPAlertDialogTest {
    private Activity activity;
    private final List<String> events = new ArrayList<>();

    @Before
    public void setUp() {
        // setup() moves the activity through create, start and resume, so dialogs built on it can
        // be shown.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /**
     * Reads a dialog view by id as a TextView and returns its text as a String.
     */
    private String text(NXPScrollableAlertDialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    @Test
    public void scrollableDialogShowsItsTextsAndPositiveClickRunsListenerThenDismisses() {
        NXPScrollableAlertDialog dialog = new NXPScrollableAlertDialog.Builder(activity)
                .setTitle("Title")
                .setHeader("Header")
                .setMessage("Message")
                .setFooter("Footer")
                .setPositiveButton("OK", view -> events.add("positive"))
                .setNegativeButton("Cancel", view -> events.add("negative"))
                .show();

        assertTrue(dialog.isShowing());
        assertEquals("Title", text(dialog, R.id.nxp_alert_title));
        assertEquals("Header", text(dialog, R.id.nxp_alert_header));
        assertEquals("Message", text(dialog, R.id.nxp_alert_message));
        assertEquals("Footer", text(dialog, R.id.nxp_alert_footer));
        assertEquals("OK", text(dialog, R.id.nxp_alert_positive));
        assertEquals("Cancel", text(dialog, R.id.nxp_alert_negative));
        // The header is shown because a header text was set; the next test covers the unset case.
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.nxp_alert_header).getVisibility());

        dialog.findViewById(R.id.nxp_alert_positive).performClick();

        assertEquals(List.of("positive"), events);
        // A positive click runs its listener and then dismisses the dialog.
        assertFalse(dialog.isShowing());
    }

    @Test
    public void missingTextsFallBackOrHide() {
        NXPScrollableAlertDialog dialog = new NXPScrollableAlertDialog.Builder(activity)
                .setMessage("Message")
                .show();

        // Without a positive text the button falls back to the "confirm" string resource.
        assertEquals(activity.getString(R.string.confirm), text(dialog, R.id.nxp_alert_positive));
        // Unset negative button, header and footer are hidden with GONE, not left empty.
        assertEquals(View.GONE, dialog.findViewById(R.id.nxp_alert_negative).getVisibility());
        assertEquals(View.GONE, dialog.findViewById(R.id.nxp_alert_header).getVisibility());
        assertEquals(View.GONE, dialog.findViewById(R.id.nxp_alert_footer).getVisibility());

        // a click with no listener still dismisses
        dialog.findViewById(R.id.nxp_alert_positive).performClick();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void negativeClickAndCancelReachTheirListeners() {
        NXPScrollableAlertDialog dialog = new NXPScrollableAlertDialog.Builder(activity)
                .setNegativeButton("No", view -> events.add("negative"))
                .setOnCancelListener(d -> events.add("cancel"))
                .show();
        dialog.findViewById(R.id.nxp_alert_negative).performClick();
        // A negative click dismisses, and no "cancel" is logged for it, as the final event list
        // confirms.
        assertFalse(dialog.isShowing());

        dialog = new NXPScrollableAlertDialog.Builder(activity)
                .setOnCancelListener(d -> events.add("cancel"))
                .show();
        // Dialog delivers its cancel listener through a message on the main looper, so the looper
        // is idled before the listener's effect is checked.
        dialog.cancel();
        ShadowLooper.idleMainLooper();

        // "cancel" comes only from the explicit cancel(), not from the earlier negative click.
        assertEquals(List.of("negative", "cancel"), events);
    }

    @Test
    public void quickSecondClickIsSwallowed() {
        NXPScrollableAlertDialog dialog = new NXPScrollableAlertDialog.Builder(activity)
                .setPositiveButton("OK", view -> events.add("positive"))
                .show();
        Button positive = dialog.findViewById(R.id.nxp_alert_positive);

        positive.performClick();
        // Made right after the first, so the dialog ignores it.
        positive.performClick();
        // Moving the clock one second ahead puts the next click outside the ignore window.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
        positive.performClick();

        // Two of the three clicks reach the listener.
        assertEquals(List.of("positive", "positive"), events);
    }

    @Test
    public void scrollingAndMaxHeightApplyToTheMessage() {
        NXPScrollableAlertDialog dialog = new NXPScrollableAlertDialog.Builder(activity)
                .setMessage("Message")
                .setMaxHeight(120)
                .show();
        TextView message = dialog.findViewById(R.id.nxp_alert_message);
        // Messages scroll by default, which gives the TextView a movement method.
        assertNotNull(message.getMovementMethod());
        // The value passed to setMaxHeight becomes the message TextView's max height, 120.
        assertEquals(120, message.getMaxHeight());

        dialog = new NXPScrollableAlertDialog.Builder(activity).setScrollable(false).show();
        // With scrolling turned off the message has no movement method.
        assertNull(((TextView) dialog.findViewById(R.id.nxp_alert_message)).getMovementMethod());
    }

    @Test
    public void rewardDialogShowsImageMessageAndDescriptionFullScreen() {
        // The reward builder returns a dialog typed as NXPScrollableAlertDialog, so the same
        // helper and ids apply.
        NXPScrollableAlertDialog dialog = new NXPYoutubeRewardAlertDialog.Builder(activity)
                .setTitle("Reward")
                .setMessage("You got a reward")
                .setDescription("Watch to the end")
                .setImageResource(android.R.drawable.star_on)
                .setPositiveButton("Take", view -> events.add("take"))
                .show();

        assertTrue(dialog.isShowing());
        assertEquals("Reward", text(dialog, R.id.nxp_alert_title));
        assertEquals("You got a reward", text(dialog, R.id.nxp_alert_message));
        assertEquals("Watch to the end", text(dialog, R.id.nxp_alert_description));
        // The image resource set on the builder is loaded into the image view.
        assertNotNull(((ImageView) dialog.findViewById(R.id.nxp_alert_image)).getDrawable());
        WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
        assertEquals(WindowManager.LayoutParams.MATCH_PARENT, params.width);
        // The reward dialog's window fills the screen in both width and height.
        assertEquals(WindowManager.LayoutParams.MATCH_PARENT, params.height);

        dialog.findViewById(R.id.nxp_alert_positive).performClick();
        assertEquals(List.of("take"), events);
        // The positive click on the reward dialog also runs its listener and then dismisses.
        assertFalse(dialog.isShowing());
    }
}
