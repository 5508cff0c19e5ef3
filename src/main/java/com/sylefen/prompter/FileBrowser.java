/*
 * Lets the user walk folders in a list and either load a script into MainActivity or pick, create
 * and fill a playlist file. onCreate reads the mode from the intent, picks the starting folder
 * and, for createPlaylist, the first free playlistN.lst name. showEntries then rebuilds two
 * index-aligned lists, the shown labels and the matching File or null, and onListItemClick acts on
 * the tapped index. The static workingDirectory and fileContent are shared with MainActivity:
 * readFile and writeFile resolve relative names against the working folder, and readFile leaves
 * its text in fileContent for the caller to take.
 */
package com.sylefen.prompter;

import android.app.ListActivity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import app.prompter.PrompterDatabase;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Walks the folders and hands the chosen script or playlist back to MainActivity. keyPlaylist
 * gives the mode: openFile, createPlaylist, editPlaylist or startPlaylist. A playlist holds one
 * "file name:folder" line a script.
 */
public class FileBrowser extends ListActivity {

	// The folder of the next read or write, and the text read
	private static String workingDirectory = "";
	/**
	 * Replaced whole by each readFile call. On a read error it holds the lines read before the
	 * failure, or an empty string.
	 */
	public static String fileContent = "";

	private String mode;
	private File currentDirectory;
	private File playlistFile;
	/**
	 * entries and items always grow together, so one index points at both. A null item marks a
	 * playlist line, and its position is also that line's index in the playlist file.
	 */
	private final ArrayList<String> entries = new ArrayList<>();
	private final ArrayList<File> items = new ArrayList<>();

	public static void setWorkingDirectory(Context context, String directory) {
		workingDirectory = directory;
	}

	// Until a folder is chosen, the one where the app keeps its files
	public static String getCurrentPath() {
		return workingDirectory.isEmpty() ? MainActivity.getRecordingDirectory() : workingDirectory;
	}

	/**
	 * Absolute names are used as they are. A relative name such as script.txt becomes
	 * getCurrentPath()/script.txt.
	 */
	private static File resolve(String name) {
		File file = new File(name);
		return file.isAbsolute() ? file : new File(getCurrentPath(), name);
	}

	public static void readFile(String name) {
		StringBuilder text = new StringBuilder();
		try {
			BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(resolve(name)), StandardCharsets.UTF_8));
			String line;
			while ((line = reader.readLine()) != null) {
				// Every line gets a line end, so a file whose last line had none reads back with
				// one added.
				text.append(line).append("\n");
			}
			reader.close();
		} catch (IOException e) {
			Log.d("Prompter", "FileBrowser cannot read " + name + " : " + e);
		}
		fileContent = text.toString();
	}

	public static void writeFile(String name, String text) {
		try {
			// FileOutputStream opened without append truncates an existing file, so the text
			// replaces its whole content.
			Writer writer = new OutputStreamWriter(new FileOutputStream(resolve(name)), StandardCharsets.UTF_8);
			writer.write(text);
			writer.close();
		} catch (IOException e) {
			Log.d("Prompter", "FileBrowser cannot write " + name + " : " + e);
		}
	}

	@Override
	protected void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		mode = getIntent().getStringExtra("keyPlaylist");
		String mainDirectory = PrompterDatabase.getInstance(getApplicationContext()).getValue("..global..", "repertoirePrincipal");
		// The main folder saved in the database wins, and without one the app's recording folder
		// is used.
		currentDirectory = new File(mainDirectory != null ? mainDirectory : MainActivity.getRecordingDirectory());
		if ("createPlaylist".equals(mode)) {
			File playlistDirectory = new File(MainActivity.getRecordingDirectory(), "Playlists");
			playlistDirectory.mkdirs();
			int number = 1;
			// Counts up from 1 until a name is free: with playlist1.lst and playlist2.lst present,
			// the new file is playlist3.lst. The file itself is only created by the first
			// writePlaylist.
			while (new File(playlistDirectory, "playlist" + number + ".lst").exists()) {
				number++;
			}
			playlistFile = new File(playlistDirectory, "playlist" + number + ".lst");
		} else if (!"openFile".equals(mode)) {
			// Any mode other than openFile and createPlaylist lands here, a null mode included.
			// editPlaylist and startPlaylist start inside the Playlists folder, so a playlist file
			// is picked first.
			currentDirectory = new File(MainActivity.getRecordingDirectory(), "Playlists");
			currentDirectory.mkdirs();
		}
		showEntries();
	}

	// The playlist's entries first (a tap removes one), then the parent and the current folder
	private void showEntries() {
		entries.clear();
		items.clear();
		setTitle(playlistFile != null ? playlistFile.getName() : currentDirectory.getPath());
		// readPlaylist gives nothing while no playlist is chosen, so in openFile mode, and before
		// a playlist is picked, only folder entries show.
		for (String line : readPlaylist()) {
			entries.add("- " + line);
			items.add(null);
		}
		// The .. entry is left out at the file system root, where getParentFile is null.
		if (currentDirectory.getParentFile() != null) {
			entries.add("..");
			items.add(currentDirectory.getParentFile());
		}
		// listFiles is null for a folder that cannot be listed; the list then shows only the
		// playlist lines and the .. entry.
		File[] files = currentDirectory.listFiles();
		if (files != null) {
			Arrays.sort(files);
			for (File file : files) {
				entries.add(file.isDirectory() ? file.getName() + "/" : file.getName());
				items.add(file);
			}
		}
		setListAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, entries));
	}

	private ArrayList<String> readPlaylist() {
		ArrayList<String> lines = new ArrayList<>();
		if (playlistFile == null || !playlistFile.exists()) {
			return lines;
		}
		try {
			BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(playlistFile), StandardCharsets.UTF_8));
			String line;
			while ((line = reader.readLine()) != null) {
				lines.add(line);
			}
			reader.close();
		} catch (IOException e) {
			Log.d("Prompter", "FileBrowser cannot read the playlist : " + e);
		}
		return lines;
	}

	// Written in UTF-8: MainActivity reads the lines as ISO-8859-1 and decodes the name's bytes as UTF-8
	private void writePlaylist(ArrayList<String> lines) {
		try {
			Writer writer = new OutputStreamWriter(new FileOutputStream(playlistFile), StandardCharsets.UTF_8);
			for (String line : lines) {
				writer.write(line + "\n");
			}
			writer.close();
		} catch (IOException e) {
			Log.d("Prompter", "FileBrowser cannot write the playlist : " + e);
		}
	}

	@Override
	protected void onListItemClick(ListView list, View view, int position, long id) {
		File item = items.get(position);
		if (item == null) {
			ArrayList<String> lines = readPlaylist();
			// The position is the playlist line's own index because showEntries adds playlist
			// lines before anything else. The file is reread here rather than taken from memory.
			lines.remove(position);
			writePlaylist(lines);
			showEntries();
		} else if (item.isDirectory()) {
			currentDirectory = item;
			showEntries();
		} else if ("openFile".equals(mode)) {
			// The working folder is set before readFile so that later relative reads and writes go
			// to the opened script's folder.
			setWorkingDirectory(this, item.getParent());
			readFile(item.getPath());
			MainActivity.setCurrentFile(item.getPath());
			MainActivity.loadPreferences();
			MainActivity.applyScriptHeader(fileContent);
			finish();
		} else if (playlistFile == null) {
			// startPlaylist and editPlaylist: first choose the playlist
			MainActivity.setPlaylistPath(item.getPath());
			// startPlaylist stops once the path is recorded. editPlaylist keeps the chosen file
			// and moves to the recording folder so that scripts can be added to it.
			if ("startPlaylist".equals(mode)) {
				finish();
				return;
			}
			playlistFile = item;
			currentDirectory = new File(MainActivity.getRecordingDirectory());
			showEntries();
		} else {
			ArrayList<String> lines = readPlaylist();
			// Each script becomes one name:folder line, e.g. /data/talks/talk.txt gives
			// talk.txt:/data/talks.
			lines.add(item.getName() + ":" + item.getParent());
			writePlaylist(lines);
			Toast.makeText(this, item.getName(), Toast.LENGTH_SHORT).show();
			showEntries();
		}
	}
}
