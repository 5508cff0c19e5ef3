/*
 * Tests playlists from start to finish: scripts are written under the recording directory's
 * scripts folder, playlist1.lst is built or edited through FileBrowser, and then played on the
 * prompter screen. The helpers run in order: withScripts opens the screen and writes the files,
 * browse opens a menu's browser while pausing the screen, tap picks entries, back resumes the
 * screen, and startPlaylist loads the list. Each playlist line reads "name:folder", and the tests
 * check its bytes, the screen's text, the next and previous buttons, and what a script's end leads
 * to.
 */
package com.sylefen.prompter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest extends FreshState {
    /**
     * Set by withScripts and used in expected playlist lines, so it holds a value only after that
     * call.
     */
    File folder;

    MainActivity withScripts(String... texts) throws Exception {
        MainActivity activity = start("Intro\n");
        folder = new File(MainActivity.getRecordingDirectory(), "scripts");
        folder.mkdirs();
        // Accented names: the playlist holds them in UTF-8
        char name = 'à';
        for (String text : texts) {
            Files.write(new File(folder, name++ + ".txt").toPath(), text.getBytes(StandardCharsets.UTF_8));
        }
        return activity;
    }

    FileBrowser browse(MainActivity activity, int item) throws Exception {
        menu(activity, item);
        // Paused and stopped as the system would when the browser covers the screen.
        controllerOf(activity).pause().stop();
        return follow(activity, FileBrowser.class);
    }

    void back(MainActivity activity) {
        controllerOf(activity).restart().resume();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String read(File file) throws Exception {
        // Decoded as UTF-8, the encoding the accented names must be stored in.
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    File playlist() {
        return new File(MainActivity.getRecordingDirectory(), "Playlists/playlist1.lst");
    }

    MainActivity played(String... texts) throws Exception {
        MainActivity activity = withScripts(texts);
        FileBrowser browser = browse(activity, R.id.create_playlist);
        OpenScriptTest.tap(browser, "scripts/");
        // Taps the files in creation order, so the playlist holds them in the order given.
        for (int i = 0; i < texts.length; i++) OpenScriptTest.tap(browser, (char) ('à' + i) + ".txt");
        back(activity);
        startPlaylist(activity);
        return activity;
    }

    void startPlaylist(MainActivity activity) throws Exception {
        FileBrowser browser = browse(activity, R.id.start_playlist);
        OpenScriptTest.tap(browser, "playlist1.lst");
        assertTrue(browser.isFinishing());
        back(activity);
    }

    /** Plays the script shown until the prompter waits for the next text. */
    static void playToTheEnd(MainActivity activity) {
        // Counts toasts first, so a wait toast shown earlier cannot satisfy the check.
        int toasts = ShadowToast.shownToastCount();
        click(activity, R.id.runOrPauseButton);
        assertTrue(waitFor(() -> ShadowToast.shownToastCount() > toasts
                && activity.getString(R.string.waitfornexttext).equals(ShadowToast.getTextOfLatestToast())));
    }

    @Test
    public void createAPlaylist() throws Exception {
        MainActivity activity = withScripts("A\n", "B\n", "C\n");
        FileBrowser browser = browse(activity, R.id.create_playlist);
        assertEquals("createPlaylist", browser.getIntent().getStringExtra("keyPlaylist"));
        OpenScriptTest.tap(browser, "scripts/");
        OpenScriptTest.tap(browser, "â.txt");
        OpenScriptTest.tap(browser, "à.txt");
        // Entries keep tap order, not name order: â before à, each followed by its folder.
        assertEquals("â.txt:" + folder + "\nà.txt:" + folder + "\n", read(playlist()));
    }

    @Test
    public void editAPlaylist() throws Exception {
        MainActivity activity = withScripts("A\n", "B\n", "C\n");
        File list = playlist();
        list.getParentFile().mkdirs();
        // Written directly, à then á, so the edit starts from known contents.
        Files.write(list.toPath(), ("à.txt:" + folder + "\ná.txt:" + folder + "\n").getBytes(StandardCharsets.UTF_8));
        FileBrowser browser = browse(activity, R.id.edit_playlist);
        OpenScriptTest.tap(browser, "playlist1.lst");
        // A listed entry, shown with a leading "- ", is removed by tapping it; a file tapped
        // afterwards is appended, leaving á then â.
        OpenScriptTest.tap(browser, "- à.txt:" + folder);
        OpenScriptTest.tap(browser, "scripts/");
        OpenScriptTest.tap(browser, "â.txt");
        assertEquals("á.txt:" + folder + "\nâ.txt:" + folder + "\n", read(list));
    }

    @Test
    public void playNextAndPrevious() throws Exception {
        MainActivity activity = played("First script\n", "Second script\n", "Third script\n");
        assertTrue(label(activity, R.id.AutoText).startsWith("First script"));
        // With a playlist running, both playlist buttons must be visible.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.playlistFfButton).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.playlistRwButtonBas).getVisibility());
        click(activity, R.id.playlistFfButton);
        assertTrue(label(activity, R.id.AutoText).startsWith("Second script"));
        click(activity, R.id.playlistFfButton);
        assertTrue(label(activity, R.id.AutoText).startsWith("Third script"));
        // Previous from the third script goes back one step, to the second.
        click(activity, R.id.playlistRwButtonBas);
        assertTrue(label(activity, R.id.AutoText).startsWith("Second script"));
    }

    @Test
    public void theEndOfAScriptChainsOrWaits() throws Exception {
        MainActivity activity = played("First script\n", "size:50\nSecond script\n", "Third script\n",
                "Fourth script\n", "Fifth script\n");
        // Before playlist_stop_end, the end of the first script leads straight on to the second,
        // whose size line sets the size to 50.
        click(activity, R.id.runOrPauseButton);
        assertTrue(waitFor(() -> label(activity, R.id.AutoText).contains("Second script")));
        assertEquals("50", label(activity, R.id.sizeMonTexte));
        // From here on, each script's end waits with the waitfornexttext toast instead of
        // chaining.
        menu(activity, R.id.playlist_stop_end);
        playToTheEnd(activity);
        assertTrue(label(activity, R.id.AutoText).contains("Second script"));
        // A second play from the waiting state must end with Third script shown.
        playToTheEnd(activity);
        assertTrue(label(activity, R.id.AutoText).startsWith("Third script"));
        // Next while waiting shows the following script, and Play plays that one
        click(activity, R.id.playlistFfButton);
        assertTrue(label(activity, R.id.AutoText).startsWith("Fourth script"));
        click(activity, R.id.runOrPauseButton);
        run(300);
        assertTrue(label(activity, R.id.AutoText).startsWith("Fourth script"));
    }

    @Test
    public void startingAgainAppliesTheStoredSettingsAndPlaysTheFirstEntry() throws Exception {
        MainActivity activity = played("First script\n", "Second script\n");
        click(activity, R.id.fasterButton);
        // The speed after one faster click is saved with save_file_param and then changed by
        // slower, so only the saved value can bring it back.
        String speed = label(activity, R.id.SpeedText);
        menu(activity, R.id.save_file_param);
        click(activity, R.id.slowerButton);
        menu(activity, R.id.playlist_stop_end);
        playToTheEnd(activity);
        // Starting the playlist again must restore the saved speed, and play must begin at the
        // first entry rather than where the last one stopped.
        startPlaylist(activity);
        assertEquals(speed, label(activity, R.id.SpeedText));
        click(activity, R.id.runOrPauseButton);
        run(300);
        assertTrue(label(activity, R.id.AutoText).startsWith("First script"));
    }
}
