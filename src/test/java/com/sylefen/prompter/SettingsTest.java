/*
 * Checks the settings screen and both ways of changing language. settings() opens the settings
 * screen from the prompter's button, moving the prompter through pause and stop as a covering
 * screen would, and follow returns the started PrefsActivity. Choices are made on the spinners and
 * switches; the settings screen is then destroyed and the prompter restarted and resumed, and the
 * assertions read what the prompter applied from the stored values. A language change from either
 * place ends in the prompter finishing and starting itself again.
 */
package com.sylefen.prompter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest extends FreshState {
    PrefsActivity settings(MainActivity activity) {
        click(activity, R.id.newParamsButton);
        // Pause and stop mirror what the platform does to the prompter when the new screen covers
        // it, so its restart later runs the reload path.
        controllerOf(activity).pause().stop();
        PrefsActivity prefs = follow(activity, PrefsActivity.class);
        // It stays open until a choice is made
        assertFalse(prefs.isFinishing());
        return prefs;
    }

    static void choose(PrefsActivity prefs, int spinner, int position) {
        ((Spinner) prefs.findViewById(spinner)).setSelection(position);
        // Idled because the selection listener is posted, and the stored value only changes once
        // it runs.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void settingsAreShownStoredAndApplied() throws Exception {
        MainActivity activity = start(lines(10));
        click(activity, R.id.inverseVideoButton);
        PrefsActivity prefs = settings(activity);
        // Inverse video turned on in the prompter must already show as checked here, so the screen
        // reads the stored state on open.
        assertTrue(((Switch) prefs.findViewById(R.id.inverseVideoSwitch)).isChecked());
        assertFalse(((Switch) prefs.findViewById(R.id.centerTextSwitch)).isChecked());
        // Each switch is clicked once, so each flips from its current state: inverse video goes
        // off and the others go on.
        for (int id : new int[] {R.id.inverseVideoSwitch, R.id.centerTextSwitch, R.id.showSeekbarSwitch,
                R.id.loopModeSwitch, R.id.backToOldInterface, R.id.bigButtonsSwitch}) {
            click(prefs, id);
        }
        choose(prefs, R.id.orientationPrefsSpinner, 2);
        choose(prefs, R.id.speedStepPrefsSpinner, 0);
        choose(prefs, R.id.mirrorPrefsSpinner, 1);
        // Destroying the settings screen and then restarting the prompter is the order in which
        // the new values are stored and then read.
        controllerOf(prefs).pause().stop().destroy();
        controllerOf(activity).restart().resume();
        shadowOf(Looper.getMainLooper()).idle();

        TextView text = activity.findViewById(R.id.AutoText);
        assertEquals(Color.WHITE, text.getCurrentTextColor());
        assertEquals(Gravity.CENTER_HORIZONTAL, text.getGravity() & Gravity.HORIZONTAL_GRAVITY_MASK);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.layoutDuHaut).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.inverseVideoButton).getVisibility());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
        int speed = Integer.parseInt(label(activity, R.id.SpeedText));
        click(activity, R.id.fasterButton);
        // Speed step position 0 makes one faster click add 100, half the 200 a remote key adds.
        assertEquals(speed + 100, Integer.parseInt(label(activity, R.id.SpeedText)));
        assertTrue(activity.getResources().getDrawable(R.drawable.big_ic_play_arrow_24dp).getConstantState()
                .equals(((android.widget.ImageButton) activity.findViewById(R.id.runOrPauseButton)).getDrawable().getConstantState()));
    }

    @Test
    public void languageFromTheMenu() throws Exception {
        MainActivity activity = start("Text\n");
        menu(activity, R.id.lang_de);
        // The menu sets the process default locale, and the activity must finish to restart in it.
        assertEquals("de", Locale.getDefault().toString());
        assertTrue(activity.isFinishing());
        MainActivity again = follow(activity, MainActivity.class);
        // The new screen shows the same text, with no intro put in front of it
        assertEquals("Text\n", label(again, R.id.AutoText));
        menu(again, R.id.lang_de);
        // Choosing the language already in use does nothing, so the screen does not finish again.
        assertFalse(again.isFinishing());
    }

    @Test
    public void languageFromTheSettingsScreen() throws Exception {
        // Forced to English first, so that spinner position 5, giving Italian, is always a change
        // whatever locale the run started with.
        Locale.setDefault(new Locale("en"));
        MainActivity activity = start("Text\n");
        PrefsActivity prefs = settings(activity);
        choose(prefs, R.id.chooseLangSpinner, 5);
        assertEquals("it", Locale.getDefault().toString());
        assertTrue(prefs.isFinishing());
        controllerOf(activity).restart().resume();
        // The prompter notices the change on its return and finishes, starting a fresh
        // MainActivity in its place.
        assertTrue(activity.isFinishing());
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
