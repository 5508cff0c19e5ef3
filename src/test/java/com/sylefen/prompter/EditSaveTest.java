/*
 * Exercises opening, editing and saving scripts end to end. opened writes script.txt into the
 * recording folder, opens it through the menu and FileBrowser, and resumes MainActivity so that
 * the loaded text shows. The tests then toggle in-place editing and check that colour markers
 * become spans. They also cover save, and save-as with both refused and empty names. Further
 * checks cover per-file versus global settings, header lines such as speed: and size: that set the
 * display, and the import charset chosen from a submenu.
 */
package com.sylefen.prompter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class EditSaveTest extends FreshState {
    static Menu optionsMenu(MainActivity activity) throws Exception {
        // optionsMenu is a private field of MainActivity, so it is read by reflection.
        return (Menu) field(activity, MainActivity.class, "optionsMenu");
    }

    File file;

    /** Writes the script in the app's folder and opens it as the user does: menu Open file, a tap in the browser. */
    MainActivity opened(MainActivity activity, String text) throws Exception {
        file = new File(MainActivity.getRecordingDirectory(), "script.txt");
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        menu(activity, R.id.open_file);
        // The info shows until its toggle is left off once
        if (ShadowDialog.getLatestDialog().isShowing()) ShadowDialog.getLatestDialog().findViewById(R.id.buttonOK).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // MainActivity is paused and stopped while FileBrowser is in front, then restarted and
        // resumed, as happens around the browser's lifetime.
        controllerOf(activity).pause().stop();
        OpenScriptTest.tap(follow(activity, FileBrowser.class), "script.txt");
        controllerOf(activity).restart().resume();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    @Test
    public void editInPlaceThenSave() throws Exception {
        MainActivity activity = opened(start("Intro\n"), "First line\n");
        menu(activity, R.id.edit_text);
        TextView text = activity.findViewById(R.id.AutoText);
        // In edit mode the text view takes focus for typing, and the menu item changes to
        // edit_text_end.
        assertTrue(text.isFocusableInTouchMode());
        assertEquals(activity.getString(R.string.edit_text_end), optionsMenu(activity).findItem(R.id.edit_text).getTitle());
        ((EditText) text).setText("+++:red\nEdited line\n");
        menu(activity, R.id.edit_text);
        assertFalse(text.isFocusableInTouchMode());
        assertEquals(activity.getString(R.string.edit_text), optionsMenu(activity).findItem(R.id.edit_text).getTitle());
        ForegroundColorSpan[] spans = ((Spanned) text.getText()).getSpans(0, text.length(), ForegroundColorSpan.class);
        assertEquals(Color.RED, spans[0].getForegroundColor());

        menu(activity, R.id.save_text);
        // Save writes the edited text as it stands, markers included, to the opened file in UTF-8.
        assertEquals("+++:red\nEdited line\n", new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        assertEquals(file.getPath() + " " + activity.getString(R.string.saved), ShadowToast.getTextOfLatestToast());

        // A marker on the last line, with no line end after it
        menu(activity, R.id.edit_text);
        ((EditText) text).setText("+++:red\nEdited line\n+++:blue");
        menu(activity, R.id.edit_text);
        // Two markers give two spans.
        assertEquals(2, ((Spanned) text.getText()).getSpans(0, text.length(), ForegroundColorSpan.class).length);
    }

    @Test
    public void saveAs() throws Exception {
        MainActivity activity = opened(start("Intro\n"), "Some text\n");
        File folder = file.getParentFile();
        File existing = new File(folder, "taken.txt");
        Files.write(existing.toPath(), "keep".getBytes(StandardCharsets.UTF_8));

        menu(activity, R.id.save_text_as);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.nom_fic_short)).setText("speech");
        // A short name without an extension gets .txt, so speech is saved as speech.txt.
        press(dialog, AlertDialog.BUTTON_POSITIVE);
        assertEquals("Some text\n", new String(Files.readAllBytes(new File(folder, "speech.txt").toPath()), StandardCharsets.UTF_8));

        menu(activity, R.id.save_text_as);
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.nom_fic_short)).setText("taken.txt");
        // A name that already exists is refused with file_exists, and taken.txt keeps its content.
        press(dialog, AlertDialog.BUTTON_POSITIVE);
        assertEquals("keep", new String(Files.readAllBytes(existing.toPath()), StandardCharsets.UTF_8));
        assertEquals(activity.getString(R.string.file_exists), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        // The refused name is not the one that Save writes to
        menu(activity, R.id.save_text);
        assertEquals("keep", new String(Files.readAllBytes(existing.toPath()), StandardCharsets.UTF_8));

        // Comparing the file count before and after shows that an empty name writes nothing.
        int files = folder.list().length;
        menu(activity, R.id.save_text_as);
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.nom_fic_short)).setText("");
        press(dialog, AlertDialog.BUTTON_POSITIVE);
        assertEquals(files, folder.list().length);
    }

    @Test
    public void settingsPerFileAndGlobal() throws Exception {
        MainActivity activity = opened(start("Intro\n"), "Text\n");
        click(activity, R.id.fasterButton);
        click(activity, R.id.inverseVideoButton);
        String speed = label(activity, R.id.SpeedText);
        // The faster speed and inverse video are saved both for this file and globally.
        menu(activity, R.id.save_file_param);
        menu(activity, R.id.save_global_param);
        assertEquals(activity.getString(R.string.param_saved), ShadowToast.getTextOfLatestToast());

        click(activity, R.id.slowerButton);
        click(activity, R.id.slowerButton);
        click(activity, R.id.inverseVideoButton);
        // Reopening the same file brings back its saved speed and inverse video, undoing the two
        // slower clicks and the inverse toggle.
        opened(activity, "Text\n");
        assertEquals(speed, label(activity, R.id.SpeedText));
        assertEquals(Color.BLACK, ((TextView) activity.findViewById(R.id.AutoText)).getCurrentTextColor());
        click(activity, R.id.slowerButton);
        menu(activity, R.id.load_global_param);
        assertEquals(speed, label(activity, R.id.SpeedText));
    }

    @Test
    public void headerLinesSetTheDisplay() throws Exception {
        // Header lines before the text set speed 10400, size 45, inverse video, fixed font and
        // loop mode. starthere: on the seventh line marks where Home scrolls.
        MainActivity activity = opened(start("Intro\n"), "speed:10400\nsize:45\ninverse:yes\nfixed:yes\nloop:yes\nLine\nstarthere:\n" + lines(100));
        assertEquals("10400", label(activity, R.id.SpeedText));
        assertEquals("45", label(activity, R.id.sizeMonTexte));
        TextView text = activity.findViewById(R.id.AutoText);
        assertEquals(Color.BLACK, text.getCurrentTextColor());
        assertEquals(Typeface.MONOSPACE, text.getTypeface());
        assertTrue((Boolean) field(null, MainActivity.class, "loopMode"));
        click(activity, R.id.homeButton);
        // Home is expected to scroll to 7 × the line height, the position tied to the starthere:
        // line.
        assertEquals(7 * text.getLineHeight(), ((android.widget.ScrollView) activity.findViewById(R.id.horizontalScrollView)).getScrollY());
        // A value with spaces is read; one that is not a number is skipped, and the other lines apply
        opened(activity, "speed: 10500\nsize:big\ninverse:no\nOther\n");
        assertEquals("10500", label(activity, R.id.SpeedText));
        assertEquals("45", label(activity, R.id.sizeMonTexte));
        assertEquals(Color.WHITE, text.getCurrentTextColor());
        // Header lines stay in the shown text.
        assertTrue(label(activity, R.id.AutoText).startsWith("speed: 10500"));
    }

    @Test
    public void charsetMenuStoresTheImportCharset() throws Exception {
        MainActivity activity = start("Text\n");
        Menu menu = optionsMenu(activity);
        SubMenu encodings = null;
        for (int i = 0; i < menu.size(); i++) {
            // The charset submenu is found by its title. windows-1252 is then found in the submenu
            // of its first item.
            if (activity.getString(R.string.cloud_encoding).contentEquals(menu.getItem(i).getTitle())) encodings = menu.getItem(i).getSubMenu();
        }
        SubMenu all = encodings.getItem(0).getSubMenu();
        MenuItem chosen = null;
        for (int i = 0; i < all.size(); i++) {
            if ("windows-1252".contentEquals(all.getItem(i).getTitle())) chosen = all.getItem(i);
        }
        activity.onOptionsItemSelected(chosen);
        // The choice is stored under cloudCharset in the localNumVersione preferences.
        assertEquals("windows-1252", activity.getSharedPreferences("localNumVersione", 0).getString("cloudCharset", null));
    }
}
