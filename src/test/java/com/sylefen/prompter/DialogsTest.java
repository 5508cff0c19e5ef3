/*
 * Checks MainActivity's dialogs and side screens under Robolectric: the help screen with its image
 * spans and highlighted buttons, and the about box's version. It also covers the upgrade prompt
 * and its store link, the quit confirmation on back and the invitation intent. Each test starts a
 * MainActivity with a one-line script and reads the resulting dialog or started activity through
 * the shadows.
 */
package com.sylefen.prompter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.KeyEvent;
import android.widget.SeekBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;


@RunWith(RobolectricTestRunner.class)
public class DialogsTest extends FreshState {
    /**
     * Assumes the view's background is a ColorDrawable; any other drawable makes the cast throw
     * ClassCastException.
     */
    static int background(Activity activity, int id) {
        return ((ColorDrawable) activity.findViewById(id).getBackground()).getColor();
    }

    @Test
    public void helpScreen() throws Exception {
        MainActivity activity = start("Text\n");
        menu(activity, R.id.help);
        PrompterHelpActivity help = follow(activity, PrompterHelpActivity.class);
        Spanned intro = (Spanned) ((android.widget.TextView) help.findViewById(R.id.helpText)).getText();
        // The help intro embeds four images as ImageSpans.
        assertEquals(4, intro.getSpans(0, intro.length(), ImageSpan.class).length);
        click(help, R.id.helpFasterButton);
        // A tapped help button turns green and shows its explanation. Tapping another one turns
        // the first back to gray.
        assertEquals(Color.GREEN, background(help, R.id.helpFasterButton));
        assertTrue(label(help, R.id.helpText).contains(help.getString(R.string.buttonRabbit)));
        click(help, R.id.helpHomeButton);
        assertEquals(Color.GREEN, background(help, R.id.helpHomeButton));
        assertEquals(Color.GRAY, background(help, R.id.helpFasterButton));
        SeekBar bar = help.findViewById(R.id.helpSizeSeekBar);
        // The listener is called directly with fromUser true, as a drag by the user would call it.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 10, true);
        assertTrue(label(help, R.id.helpText).contains(help.getString(R.string.helpSeekBar)));
        // A 1080 px wide phone: the playlist buttons show and the speed row goes
        assertEquals(android.view.View.VISIBLE, help.findViewById(R.id.helpPlaylistFfButton).getVisibility());
        assertEquals(android.view.View.GONE, help.findViewById(R.id.helpLayoutSpeed).getVisibility());
    }

    @Test
    public void aboutShowsTheVersion() throws Exception {
        MainActivity activity = start("Text\n");
        menu(activity, R.id.about);
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().endsWith("v5.0"));
    }

    @Test
    public void upgradeDialog() throws Exception {
        MainActivity activity = start("Text\n");
        // After four openings, the latest dialog is the gameover one, whose positive button starts
        // an ACTION_VIEW intent.
        for (int shown = 1; shown <= 4; shown++) {
            menu(activity, R.id.upgrade);
        }
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.gameover), shadowOf(dialog).getTitle());
        press(dialog, AlertDialog.BUTTON_POSITIVE);
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        menu(activity, R.id.upgrade);
        press(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_NEGATIVE);
        // After the negative button, opening upgrade again shows no new dialog, so the latest
        // dialog is still the same object.
        AlertDialog stopped = ShadowAlertDialog.getLatestAlertDialog();
        menu(activity, R.id.upgrade);
        assertTrue(stopped == ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void backAsksBeforeQuitting() throws Exception {
        MainActivity activity = start("Text\n");
        RemoteTest.press(activity, KeyEvent.KEYCODE_BACK);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.really_quit_question), shadowOf(dialog).getMessage());
        // The neutral button keeps the activity running, and the positive one on a second back
        // finishes it.
        press(dialog, AlertDialog.BUTTON_NEUTRAL);
        assertFalse(activity.isFinishing());
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        press(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void inviteGoesThroughTheInvitationService() throws Exception {
        MainActivity activity = start("Text\n");
        menu(activity, R.id.invite);
        org.robolectric.shadows.ShadowActivity.IntentForResult invitation = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(0, invitation.requestCode);
        assertTrue(invitation.intent.getStringExtra(Intent.EXTRA_TEXT).startsWith(activity.getString(R.string.invitation_message)));
    }
}
