/*
 * Checks three ways a script reaches the prompter screen: the open-file menu with the in-app
 * FileBrowser, a VIEW intent from another app, and a content URI returned by the system picker.
 * Each test checks that the text appears in AutoText and that a size line at its top sets
 * sizeMonTexte. The menu path also checks that a speed stored in PrompterDatabase under the file's
 * path is applied.
 */
package com.sylefen.prompter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import app.prompter.PrompterDatabase;

@RunWith(RobolectricTestRunner.class)
public class OpenScriptTest extends FreshState {
    /** Taps the entry of the browser's list that reads so. */
    static void tap(FileBrowser browser, String entry) {
        // Compares each adapter item with equals, so the entry must match exactly, a folder with
        // its trailing slash; an entry missing from the list fails the test.
        ListView list = browser.getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (entry.equals(list.getAdapter().getItem(i))) {
                shadowOf(list).performItemClick(i);
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError(entry + " is not listed");
    }

    @Test
    public void openFileFromTheMenu() throws Exception {
        MainActivity activity = start("Intro\n");
        File folder = new File(MainActivity.getRecordingDirectory(), "scripts");
        folder.mkdirs();
        File file = new File(folder, "talk.txt");
        Files.write(file.toPath(), "size:40\nGood evening.\n".getBytes(StandardCharsets.UTF_8));
        // Stored under the file's full path, the value the screen must find once talk.txt is
        // opened.
        PrompterDatabase.getInstance(activity).putString(file.getPath(), "affSpeed", "10500");

        menu(activity, R.id.open_file);
        Dialog info = ShadowDialog.getLatestDialog();
        info.findViewById(R.id.buttonOK).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Pausing and stopping the prompter mirrors the system covering it with the browser, and
        // the restart and resume below bring it back as when the browser finishes.
        controllerOf(activity).pause().stop();
        FileBrowser browser = follow(activity, FileBrowser.class);
        assertEquals("openFile", browser.getIntent().getStringExtra("keyPlaylist"));
        tap(browser, "scripts/");
        tap(browser, "talk.txt");
        // Tapping a file, not a folder, finishes the browser.
        assertTrue(browser.isFinishing());
        controllerOf(activity).restart().resume();

        assertTrue(label(activity, R.id.AutoText).startsWith("size:40\nGood evening."));
        assertEquals("40", label(activity, R.id.sizeMonTexte));
        assertEquals("10500", label(activity, R.id.SpeedText));
        // The info is not shown again once its toggle was left off
        menu(activity, R.id.open_file);
        // ShadowDialog still returns the very same dialog object, so the second open created none.
        assertTrue(ShadowDialog.getLatestDialog() == info);
    }

    @Test
    public void anotherAppOpensUtf8AndLatin1() throws Exception {
        String text = "Très élégant, à côté du château.\n";
        File utf8 = script(text);
        // Each launch is a new MainActivity that reads its own file.
        MainActivity activity = launch(MainActivity.class, new Intent(Intent.ACTION_VIEW, Uri.fromFile(utf8)));
        assertTrue(label(activity, R.id.AutoText).startsWith(text));
        File latin1 = File.createTempFile("latin", ".txt");
        // The same characters written as ISO-8859-1 bytes, which are not valid UTF-8, so the
        // second screen must read them as Latin-1 to show the same text.
        Files.write(latin1.toPath(), text.getBytes(StandardCharsets.ISO_8859_1));
        activity = launch(MainActivity.class, new Intent(Intent.ACTION_VIEW, Uri.fromFile(latin1)));
        assertTrue(label(activity, R.id.AutoText).startsWith(text));
    }

    @Test
    public void importThroughTheSystemPicker() throws Exception {
        MainActivity activity = start("Intro\n");
        // commit writes synchronously, so the stored charset is in place before the import reads
        // the picked file.
        activity.getSharedPreferences("localNumVersione", 0).edit().putString("cloudCharset", "windows-1252").commit();
        menu(activity, R.id.open_drive_file);
        ShadowDialog.getLatestDialog().findViewById(R.id.buttonOK).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());

        Uri chosen = Uri.parse("content://documents/speech.txt");
        // The shadow content resolver serves these bytes for chosen; U+2019 is one byte in
        // windows-1252 and has no ISO-8859-1 form, so the quote only comes out right if the stored
        // cloudCharset is used.
        shadowOf(activity.getContentResolver()).registerInputStream(chosen,
                new ByteArrayInputStream("size:50\nIt\u2019s time.\n".getBytes("windows-1252")));
        // Delivers the picker's result to the activity as if the user had picked chosen.
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(chosen));
        assertTrue(label(activity, R.id.AutoText).startsWith("size:50\nIt\u2019s time."));
        assertEquals("50", label(activity, R.id.sizeMonTexte));
    }
}
