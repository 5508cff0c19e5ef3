/*
 * Checks that a plain launch with ACTION_MAIN shows the intro text at the top of the prompter.
 */
package com.sylefen.prompter;

import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest extends FreshState {
    @Test
    public void showsTheIntroText() {
        MainActivity activity = launch(MainActivity.class, new Intent(Intent.ACTION_MAIN));
        assertTrue(label(activity, R.id.AutoText).startsWith(activity.getString(R.string.introtext)));
    }
}
