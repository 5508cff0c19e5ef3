/*
 * Checks the prompter screen's own controls on scripts built by lines: play and pause, the speed
 * buttons and keys, the countdown before scrolling, jumps and home, the end of the text with or
 * without loop mode, text size from the bar and from a pinch, display toggles, locked buttons and
 * the mirror modes. Each test starts a fresh screen through FreshState and acts on it with clicks,
 * menu items and key or touch events. It uses run and waitFor wherever the scroll thread must move
 * the text in real time.
 */
package com.sylefen.prompter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.content.pm.ActivityInfo;
import android.view.View;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;


@RunWith(RobolectricTestRunner.class)
public class PrompterScreenTest extends FreshState {
    @Test
    public void playScrollsCountsDownAndPauseHolds() throws Exception {
        MainActivity activity = start(lines(200));
        ScrollView scroll = activity.findViewById(R.id.horizontalScrollView);
        // Remaining time before play, so the wait below ends as soon as the countdown shows any
        // other value.
        String timeLeft = label(activity, R.id.leftTimeText);
        click(activity, R.id.runOrPauseButton);
        assertTrue(waitFor(() -> !timeLeft.equals(label(activity, R.id.leftTimeText))));
        assertTrue(scroll.getScrollY() > 0);
        click(activity, R.id.runOrPauseButton);
        // Waits 300 ms first so that scrolling already posted settles before the position is
        // taken; the position must then hold for 800 ms.
        run(300);
        int held = scroll.getScrollY();
        run(800);
        assertEquals(held, scroll.getScrollY());
        // A tap on the text and the space bar start it too
        click(activity, R.id.AutoText);
        // A copy, because held is reassigned below and the lambda needs an effectively final
        // value.
        int paused = held;
        assertTrue(waitFor(() -> scroll.getScrollY() > paused));
        // Space here pauses the scrolling that the tap started.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_SPACE));
        run(300);
        held = scroll.getScrollY();
        run(600);
        assertEquals(held, scroll.getScrollY());
    }

    @Test
    public void fasterAndSlowerChangeTheSpeedByTheStep() throws Exception {
        MainActivity activity = start(lines(10));
        int speed = Integer.parseInt(label(activity, R.id.SpeedText));
        click(activity, R.id.fasterButton);
        // Each click moves the speed by 200: from S, faster gives S + 200, and two slowers then
        // give S - 200.
        assertEquals(speed + 200, Integer.parseInt(label(activity, R.id.SpeedText)));
        click(activity, R.id.slowerButton);
        click(activity, R.id.slowerButton);
        assertEquals(speed - 200, Integer.parseInt(label(activity, R.id.SpeedText)));
        // Volume up lowers the speed one more step, to S - 400, as slower does.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        assertEquals(speed - 400, Integer.parseInt(label(activity, R.id.SpeedText)));
    }

    @Test
    public void countdownThenScrolling() throws Exception {
        MainActivity activity = start(lines(200));
        // A long press opens the countdown dialog, whose field proposes 5.
        activity.findViewById(R.id.runOrPauseButton).performLongClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("5", ((TextView) dialog.findViewById(R.id.time_to_wait)).getText().toString());
        ((TextView) dialog.findViewById(R.id.time_to_wait)).setText("2");
        press(dialog, AlertDialog.BUTTON_POSITIVE);
        // After 300 ms of a 2-second countdown, the overlay must still be up and still read 2.
        run(300);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.layoutDessusGlobal).getVisibility());
        assertEquals("2", label(activity, R.id.texteDessusGlobal));
        assertTrue(waitFor(() -> ((ScrollView) activity.findViewById(R.id.horizontalScrollView)).getScrollY() > 0));
        // An empty field waits no time
        click(activity, R.id.runOrPauseButton);
        activity.findViewById(R.id.runOrPauseButton).performLongClick();
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((TextView) dialog.findViewById(R.id.time_to_wait)).setText("");
        press(dialog, AlertDialog.BUTTON_POSITIVE);
        // isScrolling is a static of MainActivity that is restored before each test, so only this
        // test's play can have set it.
        assertTrue(waitFor(() -> activity.findViewById(R.id.layoutDessusGlobal).getVisibility() != View.VISIBLE && MainActivity.isScrolling));
    }

    @Test
    public void homeAndJumps() throws Exception {
        MainActivity activity = start(lines(200));
        ScrollView scroll = activity.findViewById(R.id.horizontalScrollView);
        click(activity, R.id.scrollForward);
        // One forward jump puts the top at 301, and a back jump after two forwards returns there,
        // so both jumps move by the same amount.
        assertEquals(301, scroll.getScrollY());
        click(activity, R.id.scrollForward);
        click(activity, R.id.scrollBack);
        assertEquals(301, scroll.getScrollY());
        click(activity, R.id.homeButton);
        assertEquals(0, scroll.getScrollY());
    }

    @Test
    public void theEndStopsOrLoops() throws Exception {
        MainActivity activity = start(lines(60));
        // Five clicks raise the speed by 5 × 200, so 60 lines reach their end within waitFor's
        // five seconds.
        for (int i = 0; i < 5; i++) click(activity, R.id.fasterButton);
        click(activity, R.id.runOrPauseButton);
        assertTrue(waitFor(() -> activity.getString(R.string.endoftext).equals(ShadowToast.getTextOfLatestToast())));
        // The endoftext toast must come with scrolling stopped.
        assertTrue(!MainActivity.isScrolling);
    }

    @Test
    public void loopModeStartsAgainFromTheTop() throws Exception {
        MainActivity activity = start(lines(60));
        menu(activity, R.id.loop_param);
        for (int i = 0; i < 5; i++) click(activity, R.id.fasterButton);
        click(activity, R.id.runOrPauseButton);
        ScrollView scroll = activity.findViewById(R.id.horizontalScrollView);
        boolean wrapped = false;
        int last = 0;
        // Samples every 150 ms, at most 30 times (about 4.5 s); a position below the last sample
        // means the text went back to the top.
        for (int i = 0; i < 30 && !wrapped; i++) {
            run(150);
            wrapped = scroll.getScrollY() < last;
            last = scroll.getScrollY();
        }
        assertTrue(wrapped);
        // Unlike the plain end, loop mode keeps isScrolling true.
        assertTrue(MainActivity.isScrolling);
    }

    static MotionEvent pinch(int action, float spread) {
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[2];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[2];
        for (int i = 0; i < 2; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            // Two pointers level at y 500 and spread on either side of x 540, so their distance is
            // twice spread, for example 600 at a spread of 300.
            coords[i].x = 540 + (i == 0 ? -spread : spread);
            coords[i].y = 500;
        }
        // After the coordinates come meta and button states 0, x and y precision 1, then device,
        // edge flags, source and flags 0; the down and event times are 0.
        return MotionEvent.obtain(0, 0, action, 2, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    @Test
    public void sizeBarAndPinchChangeTheSize() throws Exception {
        MainActivity activity = start(lines(10));
        SeekBar bar = activity.findViewById(R.id.sizeSeekBar);
        // Calls the bar's listener as a user drag to position 81 would, and the screen must show
        // that as size 115.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 81, true);
        assertEquals("115", label(activity, R.id.sizeMonTexte));
        View scroll = activity.findViewById(R.id.horizontalScrollView);
        // Second finger down, with pointer index 1 packed into the action bits, the fingers 600
        // apart.
        scroll.onTouchEvent(pinch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 300));
        // The moves take the fingers from 640 to 1000 apart in steps of 40.
        for (int spread = 320; spread <= 500; spread += 20) {
            scroll.onTouchEvent(pinch(MotionEvent.ACTION_MOVE, spread));
        }
        // The pinch grows the text from the bar's size
        assertTrue(Integer.parseInt(label(activity, R.id.sizeMonTexte)) > 115);
    }

    @Test
    public void displayToggles() throws Exception {
        MainActivity activity = start(lines(10));
        TextView text = activity.findViewById(R.id.AutoText);
        click(activity, R.id.inverseVideoButton);
        // Inverse video switches the text between black and white; a second click must switch it
        // back.
        assertEquals(Color.BLACK, text.getCurrentTextColor());
        click(activity, R.id.inverseVideoButton);
        assertEquals(Color.WHITE, text.getCurrentTextColor());
        menu(activity, R.id.bolder_font);
        assertEquals(Typeface.BOLD, text.getTypeface().getStyle());
        click(activity, R.id.propButton);
        // propButton switches the text to the monospace typeface.
        assertEquals(Typeface.MONOSPACE, text.getTypeface());
        menu(activity, R.id.center_text);
        assertEquals(Gravity.CENTER_HORIZONTAL, text.getGravity() & Gravity.HORIZONTAL_GRAVITY_MASK);
        menu(activity, R.id.seekbar_param);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.layoutDuHaut).getVisibility());
        menu(activity, R.id.button_bottom);
        // button_bottom shows topHorizontalScrollView in place of horizontalScrollView.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.topHorizontalScrollView).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.horizontalScrollView).getVisibility());
        menu(activity, R.id.lock_landscape);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
        menu(activity, R.id.back_old_interface);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.inverseVideoButton).getVisibility());
        menu(activity, R.id.set_full_screen);
        click(activity, R.id.runOrPauseButton);
        // In full-screen mode, starting play hides paramsLayout.
        assertEquals(View.GONE, activity.findViewById(R.id.paramsLayout).getVisibility());
    }

    @Test
    public void lockedButtonsDoNothing() throws Exception {
        MainActivity activity = start(lines(10));
        menu(activity, R.id.lock_buttons);
        // Seeing the same object afterwards means the mic click requested no permission while the
        // buttons were locked.
        Object lastRequest = shadowOf(activity).getLastRequestedPermission();
        click(activity, R.id.micButton);
        assertTrue(lastRequest == shadowOf(activity).getLastRequestedPermission());
    }

    @Test
    public void masterMirrorOnThenOff() throws Exception {
        MainActivity activity = start(lines(10));
        UpsideDownOrNot text = activity.findViewById(R.id.AutoText);
        menu(activity, R.id.set_master_mirror);
        // The menu item toggles: choosing it once mirrors the text, choosing it twice draws it
        // normally again.
        assertTrue(drawnMirrored(text));
        menu(activity, R.id.set_master_mirror);
        assertFalse(drawnMirrored(text));
    }

    /** Whether the view draws its text scaled by -1, that is mirrored. */
    static boolean drawnMirrored(View view) {
        boolean[] mirrored = {false};
        // A Canvas subclass records whether any scale call had a negative x factor; the 10 by 10
        // bitmap only gives it somewhere to draw, and a flip in y alone is not counted.
        view.draw(new android.graphics.Canvas(android.graphics.Bitmap.createBitmap(10, 10, android.graphics.Bitmap.Config.ARGB_8888)) {
            @Override
            public void scale(float sx, float sy) {
                mirrored[0] |= sx < 0;
                super.scale(sx, sy);
            }
        });
        return mirrored[0];
    }

    @Test
    public void mirrorShowsTheEndOfTheText() throws Exception {
        MainActivity activity = start(lines(200));
        ScrollView scroll = activity.findViewById(R.id.horizontalScrollView);
        menu(activity, R.id.set_mirror);
        // Mirror mode scrolls to the bottom, text height minus viewport height, and home keeps it
        // there rather than going to 0.
        assertEquals(activity.findViewById(R.id.AutoText).getHeight() - scroll.getHeight(), scroll.getScrollY());
        click(activity, R.id.homeButton);
        assertEquals(activity.findViewById(R.id.AutoText).getHeight() - scroll.getHeight(), scroll.getScrollY());
    }
}
