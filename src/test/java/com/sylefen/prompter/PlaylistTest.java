package com.sylefen.prompter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest extends FreshState {
    File folder;

    MainActivity withScripts(String... texts) throws Exception {
        MainActivity activity = start("Intro\n");
        folder = new File(MainActivity.getRecordingDirectory(), "scripts");
        folder.mkdirs();
        char name = 'a';
        for (String text : texts) {
            Files.write(new File(folder, name++ + ".txt").toPath(), text.getBytes(StandardCharsets.UTF_8));
        }
        return activity;
    }

    FileBrowser browse(MainActivity activity, int item) throws Exception {
        menu(activity, item);
        controllerOf(activity).pause().stop();
        return follow(activity, FileBrowser.class);
    }

    void back(MainActivity activity) {
        controllerOf(activity).restart().resume();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    File playlist() {
        return new File(MainActivity.getRecordingDirectory(), "Playlists/playlist1.lst");
    }

    MainActivity played(String... texts) throws Exception {
        MainActivity activity = withScripts(texts);
        FileBrowser browser = browse(activity, R.id.create_playlist);
        OpenScriptTest.tap(browser, "scripts/");
        for (int i = 0; i < texts.length; i++) OpenScriptTest.tap(browser, (char) ('a' + i) + ".txt");
        back(activity);
        browser = browse(activity, R.id.start_playlist);
        OpenScriptTest.tap(browser, "playlist1.lst");
        assertTrue(browser.isFinishing());
        back(activity);
        return activity;
    }

    @Test
    public void createAPlaylist() throws Exception {
        MainActivity activity = withScripts("A\n", "B\n", "C\n");
        FileBrowser browser = browse(activity, R.id.create_playlist);
        assertEquals("createPlaylist", browser.getIntent().getStringExtra("keyPlaylist"));
        OpenScriptTest.tap(browser, "scripts/");
        OpenScriptTest.tap(browser, "c.txt");
        OpenScriptTest.tap(browser, "a.txt");
        assertEquals("c.txt:" + folder + "\na.txt:" + folder + "\n", read(playlist()));
    }

    @Test
    public void editAPlaylist() throws Exception {
        MainActivity activity = withScripts("A\n", "B\n", "C\n");
        File list = playlist();
        list.getParentFile().mkdirs();
        Files.write(list.toPath(), ("a.txt:" + folder + "\nb.txt:" + folder + "\n").getBytes(StandardCharsets.UTF_8));
        FileBrowser browser = browse(activity, R.id.edit_playlist);
        OpenScriptTest.tap(browser, "playlist1.lst");
        OpenScriptTest.tap(browser, "- a.txt:" + folder);
        OpenScriptTest.tap(browser, "scripts/");
        OpenScriptTest.tap(browser, "c.txt");
        assertEquals("b.txt:" + folder + "\nc.txt:" + folder + "\n", read(list));
    }

    @Test
    public void playNextAndPrevious() throws Exception {
        MainActivity activity = played("First script\n", "Second script\n", "Third script\n");
        assertTrue(label(activity, R.id.AutoText).startsWith("First script"));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.playlistFfButton).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.playlistRwButtonBas).getVisibility());
        click(activity, R.id.playlistFfButton);
        assertTrue(label(activity, R.id.AutoText).startsWith("Second script"));
        click(activity, R.id.playlistFfButton);
        assertTrue(label(activity, R.id.AutoText).startsWith("Third script"));
        click(activity, R.id.playlistRwButtonBas);
        assertTrue(label(activity, R.id.AutoText).startsWith("Second script"));
    }

    @Test
    public void theEndOfAScriptChainsOrWaits() throws Exception {
        MainActivity activity = played("First script\n", "Second script\n", "Third script\n");
        click(activity, R.id.runOrPauseButton);
        assertTrue(waitFor(() -> label(activity, R.id.AutoText).startsWith("Second script")));
        menu(activity, R.id.playlist_stop_end);
        click(activity, R.id.runOrPauseButton);
        assertTrue(waitFor(() -> activity.getString(R.string.waitfornexttext).equals(ShadowToast.getTextOfLatestToast())));
        assertTrue(label(activity, R.id.AutoText).startsWith("Second script"));
        click(activity, R.id.runOrPauseButton);
        run(300);
        assertTrue(label(activity, R.id.AutoText).startsWith("Third script"));
    }
}
