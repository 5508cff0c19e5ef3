/*
 * Checks how hardware remotes and the keyboard drive the prompter, and how a remote is taught new
 * keys. withRemote enables the Bluetooth adapter shadow, opens the network manager from the menu
 * and confirms one of the spinner's remote types, idling the main looper so posted work runs
 * before each next step. Key presses go through dispatchKeyEvent as down and up pairs, so the
 * activity handles them as it would for a real device, and the scroll view, speed label, scrolling
 * flag and toasts show the effect. Learned keys live in the PrompterDatabase under
 * LearnRemote.learnSectionName and are read from there at key time.
 */
package com.sylefen.prompter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.Spinner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import app.prompter.PrompterDatabase;

@RunWith(RobolectricTestRunner.class)
public class RemoteTest extends FreshState {
    static Dialog networkDialog() {
        // getShownDialogs keeps every dialog shown during the test, so the network dialog is found
        // by its spinner, and only while it is still showing, so a dialog closed earlier is never
        // returned.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.findViewById(R.id.spinnerChooser) != null && dialog.isShowing()) return dialog;
        }
        throw new AssertionError("no network dialog");
    }

    MainActivity withRemote(int mode) throws Exception {
        // Without an enabled adapter the menu item does not lead to this dialog, as
        // noBluetoothShowsTheAlert shows for an unsupported adapter.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        MainActivity activity = start(lines(200));
        menu(activity, R.id.bluetooth_network_manager);
        Dialog dialog = networkDialog();
        ((Spinner) dialog.findViewById(R.id.spinnerChooser)).setSelection(mode);
        // The spinner's selection listener is posted, so the looper is idled before the button
        // reads the chosen mode.
        shadowOf(Looper.getMainLooper()).idle();
        dialog.findViewById(R.id.buttonChooser).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    static void press(android.app.Activity activity, int keyCode) {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        // Both halves are sent because the handler may act on either one; idling runs what they
        // post.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
        shadowOf(Looper.getMainLooper()).idle();
    }

    static int background(android.app.Activity activity, int id) {
        // Throws ClassCastException if the view's background is not a plain ColorDrawable.
        return ((ColorDrawable) activity.findViewById(id).getBackground()).getColor();
    }

    @Test
    public void theDialogAppliesTheRemoteAndStartsLearning() throws Exception {
        MainActivity activity = withRemote(3);
        // Spinner position 3 confirms with this exact toast.
        assertEquals("Ikan", ShadowToast.getTextOfLatestToast());
        // Its play key ends an edit
        menu(activity, R.id.edit_text);
        // The remote's play key, while editing, must leave edit mode and start scrolling: the text
        // stops taking focus and the menu item shows its edit title again.
        press(activity, 7);
        assertTrue(MainActivity.isScrolling);
        assertFalse(activity.findViewById(R.id.AutoText).isFocusableInTouchMode());
        assertEquals(activity.getString(R.string.edit_text), EditSaveTest.optionsMenu(activity).findItem(R.id.edit_text).getTitle());
        menu(activity, R.id.bluetooth_network_manager);
        networkDialog().findViewById(R.id.buttonToLearn).performClick();
        assertEquals(LearnRemote.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void noBluetoothShowsTheAlert() throws Exception {
        org.robolectric.shadows.ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        MainActivity activity = start("Text\n");
        menu(activity, R.id.bluetooth_network_manager);
        assertEquals(activity.getString(R.string.no_bt),
                shadowOf(org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    }

    @Test
    public void learnAKeyThenCheckIt() throws Exception {
        MainActivity activity = start("Text\n");
        // The main screen is started first so the database instance is tied to its context.
        LearnRemote learn = launch(LearnRemote.class, null);
        click(learn, R.id.learnRunOrPauseButton);
        press(learn, KeyEvent.KEYCODE_P);
        click(learn, R.id.endLearn);
        PrompterDatabase store = PrompterDatabase.getInstance(activity);
        // Learning stores the key code as the key and the button name as the value.
        assertEquals("playButton", store.getParam(LearnRemote.learnSectionName, String.valueOf(KeyEvent.KEYCODE_P)));
        click(learn, R.id.learnFasterButton);
        press(learn, KeyEvent.KEYCODE_P);
        click(learn, R.id.endLearn);
        // Teaching the same key to another button replaces its entry, and the old button name must
        // then have no value, so one key maps to one button.
        assertEquals("rabbitButton", store.getParam(LearnRemote.learnSectionName, String.valueOf(KeyEvent.KEYCODE_P)));
        assertEquals(null, store.getValue(LearnRemote.learnSectionName, "playButton"));

        // In check mode a known key turns its button green and an unknown key only gives a toast.
        click(learn, R.id.checkRemote);
        press(learn, KeyEvent.KEYCODE_P);
        assertEquals(Color.GREEN, background(learn, R.id.learnFasterButton));
        press(learn, KeyEvent.KEYCODE_Q);
        assertEquals(learn.getString(R.string.unknownbutton), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void eachRemoteDrivesThePrompter() throws Exception {
        // Custom remote: the learned key
        MainActivity activity = withRemote(5);
        // Stored after the remote is chosen; the press below still uses it, so the key is looked
        // up when pressed.
        PrompterDatabase.getInstance(activity).putInt(LearnRemote.learnSectionName, "rabbitButton", KeyEvent.KEYCODE_P);
        int speed = Integer.parseInt(label(activity, R.id.SpeedText));
        press(activity, KeyEvent.KEYCODE_P);
        // One remote press adds 200 to the speed shown in the label.
        assertEquals(speed + 200, Integer.parseInt(label(activity, R.id.SpeedText)));
        // Mini remote: its stored codes
        activity = withRemote(4);
        press(activity, 24);
        assertTrue(MainActivity.isScrolling);
        // A second press of the same key leaves scrolling toggled back so the next remote starts
        // clean.
        press(activity, 24);
        // AirTurn: the left pedal goes home
        activity = withRemote(1);
        // Scrolls forward first so the move back to 0 is a real change.
        click(activity, R.id.scrollForward);
        press(activity, 21);
        assertEquals(0, ((android.widget.ScrollView) activity.findViewById(R.id.horizontalScrollView)).getScrollY());
    }

    @Test
    public void theKeyboardWithoutARemote() throws Exception {
        MainActivity activity = start(lines(200));
        click(activity, R.id.scrollForward);
        // With no remote chosen, the keyboard's home key still scrolls back to the top and the
        // right arrow adds 200, as a remote's faster key does.
        press(activity, KeyEvent.KEYCODE_MOVE_HOME);
        assertEquals(0, ((android.widget.ScrollView) activity.findViewById(R.id.horizontalScrollView)).getScrollY());
        int speed = Integer.parseInt(label(activity, R.id.SpeedText));
        press(activity, KeyEvent.KEYCODE_DPAD_RIGHT);
        assertEquals(speed + 200, Integer.parseInt(label(activity, R.id.SpeedText)));
    }
}
