package com.sylefen.prompter;

import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class StartTest extends FreshState {
    @Test
    public void showsTheIntroText() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        TextView text = activity.findViewById(R.id.AutoText);
        assertTrue(text.getText().toString().startsWith(activity.getString(R.string.introtext)));
    }
}
