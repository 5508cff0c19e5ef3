/*
 * Checks that the settings, help and learn screens each start after the prompter has started and
 * inflate their layout, found by one view each.
 */
package com.sylefen.prompter;

import static org.junit.Assert.assertNotNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest extends FreshState {
    @Test
    public void theOtherScreensStartFromThePrompter() {
        launch(MainActivity.class, null);
        assertNotNull(launch(PrefsActivity.class, null).findViewById(R.id.chooseLangSpinner));
        assertNotNull(launch(PrompterHelpActivity.class, null).findViewById(R.id.helpText));
        assertNotNull(launch(LearnRemote.class, null).findViewById(R.id.statustext));
    }
}
