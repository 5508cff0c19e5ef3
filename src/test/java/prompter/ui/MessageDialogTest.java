/*
 * Tests MessageDialog under Robolectric. The OK button posts a message to the supplied Handler:
 * its what is 1 when the remind toggle is checked and 0 when it is not, and the dialog closes
 * afterwards. A dialog built without a handler hides that toggle. A title that is neither a String
 * nor a resource id is rejected.
 */
package prompter.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.ToggleButton;

import com.sylefen.prompter.R;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MessageDialogTest {
    @Test
    public void okTellsTheHandlerWhetherToRemind() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        final List<Integer> received = new ArrayList<>();
        // Bound to the main looper, so the posted messages stay queued until the looper is idled
        // below.
        Handler handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message message) {
                received.add(message.what);
            }
        };
        MessageDialog dialog = new MessageDialog(activity, "Title", "<b>Body</b>", handler);
        dialog.showDialog(true);
        // showDialog(true) makes the "no more" text visible; the test relies on this before it
        // ticks the toggle.
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.DisplaytextViewNoMore).getVisibility());
        ((ToggleButton) dialog.findViewById(R.id.DisplaytoggleButtonRemindMeLater)).setChecked(true);
        dialog.findViewById(R.id.buttonOK).performClick();
        // This second dialog uses resource ids and is left with its toggle as shown, so its OK
        // should report 0.
        dialog = new MessageDialog(activity, R.string.info, R.string.openInfo, handler);
        dialog.show();
        dialog.findViewById(R.id.buttonOK).performClick();
        // Runs both queued messages in posting order, so received holds 1 from the first dialog
        // and then 0 from the second.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of(1, 0), received);
        assertTrue(!dialog.isShowing());

        MessageDialog plain = new MessageDialog(activity, "Title", "Body");
        assertEquals(View.GONE, plain.findViewById(R.id.DisplaytoggleButtonRemindMeLater).getVisibility());
    }

    @Test(expected = IllegalArgumentException.class)
    public void onlyStringsAndResourceIds() {
        // 1.5 is boxed to a Double, which is neither a String nor an int resource id.
        new MessageDialog(Robolectric.buildActivity(Activity.class).setup().get(), 1.5, "Body");
    }
}
