/*
 * Builds a MessageDialog on a bare Activity and checks its texts, layout, pressed background and
 * dismiss behaviour through the views it exposes.
 */
package app.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.widget.LinearLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MessageDialogTest {

    Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    @Test
    public void showsTitleMessageAndTwoButtonsThatCloseThenRunTheirListener() {
        final boolean[] clicked = new boolean[1];
        // The listener records whether the root view is already hidden when it runs, which shows
        // the dialog closes before the listener is called.
        MessageDialog dialog = new MessageDialog.Builder(activity).setTitle("Title").setMessage("Message")
                .setPositiveText("OK").setPositiveColor(Color.BLUE).setNegativeText("Cancel")
                .setPositiveListener(v -> clicked[0] = !v.getRootView().isShown()).build();
        dialog.show();
        assertEquals("Title", dialog.titleView.getText().toString());
        assertEquals("Message", dialog.messageView.getText().toString());
        assertEquals(Color.BLUE, dialog.positiveButton.getCurrentTextColor());
        LinearLayout row = (LinearLayout) dialog.positiveButton.getParent();
        assertEquals(LinearLayout.HORIZONTAL, row.getOrientation());
        assertEquals(dialog.negativeButton, row.getChildAt(1));
        assertEquals(300, ((LinearLayout) row.getParent()).getLayoutParams().width);

        dialog.positiveButton.setPressed(true);
        // getCurrent() returns the shape the StateListDrawable picked for the pressed state.
        GradientDrawable pressed = (GradientDrawable) dialog.positiveButton.getBackground().getCurrent();
        assertEquals(Color.parseColor("#0F000000"), pressed.getColor().getDefaultColor());
        // Index 6 is the bottom-left x radius in the eight-value radii array.
        assertEquals(11f, pressed.getCornerRadii()[6], 0);

        dialog.positiveButton.performClick();
        assertFalse(dialog.isShowing());
        assertTrue(clicked[0]);

        // With nothing set, the dialog still gets a negative button, and clicking it dismisses the
        // dialog.
        MessageDialog plain = new MessageDialog.Builder(activity).build();
        plain.show();
        plain.negativeButton.performClick();
        assertFalse(plain.isShowing());
    }
}
