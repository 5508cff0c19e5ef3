package com.sylefen.prompter;

import static org.junit.Assert.assertNotNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest extends FreshState {
    @Test
    public void theOtherScreensStartFromThePrompter() {
        Robolectric.buildActivity(MainActivity.class).setup();
        assertNotNull(Robolectric.buildActivity(PrefsActivity.class).setup().get().findViewById(R.id.chooseLangSpinner));
        assertNotNull(Robolectric.buildActivity(PrompterHelpActivity.class).setup().get().findViewById(R.id.helpText));
        assertNotNull(Robolectric.buildActivity(LearnRemote.class).setup().get().findViewById(R.id.statustext));
    }
}
