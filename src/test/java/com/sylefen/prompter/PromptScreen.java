/*
 * Runs the prompter screen once under Robolectric and prints its text, speed, size and time
 * readouts to standard output. With prompter.file unset or empty, it starts with a MAIN intent and
 * no file. Otherwise it opens that file through a VIEW intent with a file URI, a relative path
 * being resolved against the working directory. It extends nothing, so no statics are reset and
 * nothing is destroyed afterwards.
 */
package com.sylefen.prompter;

import android.content.Intent;
import android.net.Uri;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

/**
 * The start command (README): launches the prompter screen, with the text file named by
 * -Dprompter.file opened through the VIEW intent, and prints what the screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class PromptScreen {
    @Test
    public void show() {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        String file = System.getProperty("prompter.file", "");
        if (!file.isEmpty()) {
            intent = new Intent(Intent.ACTION_VIEW, Uri.fromFile(new File(file).getAbsoluteFile()));
        }
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().windowFocusChanged(true).get();
        System.out.println("==== Prompter screen ====");
        System.out.println(((TextView) activity.findViewById(R.id.AutoText)).getText());
        System.out.println("==== Speed: " + ((TextView) activity.findViewById(R.id.SpeedText)).getText()
                + "   Size: " + ((TextView) activity.findViewById(R.id.sizeMonTexte)).getText()
                + "   Time: " + ((TextView) activity.findViewById(R.id.TimeText)).getText());
    }
}
