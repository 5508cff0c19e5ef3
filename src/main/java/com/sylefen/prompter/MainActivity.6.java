package com.sylefen.prompter;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Point;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import app.prompter.PrompterDatabase;
import java.io.File;
import java.io.IOException;
import java.util.SortedMap;

/**
 * Main prompter screen. Most state is static, so the static helpers can reach the text view and
 * send Bluetooth commands. Each command is a plain ASCII keyword such as "BolderFont" or
 * "SetSpeed5".
 */
public class MainActivity extends Activity {

	private RelativeLayout bottomLayout2;

	private SortedMap cachedSettings;

	private LinearLayout middleLayout;
	private LinearLayout topLayout;
	private SortedMap japaneseCharsets;

	private static TextView commandField;

	private float layoutWidthDp;

	private Button quitSlaveButton;
	private final int defaultSpeed;
	private boolean isScrolling;
	private int playlistIndex;
	private boolean slaveMode;
	private boolean isAtEnd;
	private Boolean isBeingRecreated;
	private Boolean isFileOpened;
	private Boolean isPaused;
	private ProgressDialog progressDialog;
	private Handler countHandler;
	private Boolean autoStart;
	private Integer speedStep;
	private static TextView countText;
	private static TextView autoText;

	private Boolean bluetoothEnabled;

	private AcceptThread acceptThread;

	// Waits for one incoming Bluetooth connection and hands it over to a ConnectedThread.
	private class AcceptThread extends Thread {
		private final BluetoothServerSocket serverSocket;
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();

		public AcceptThread() {
			adapter = bluetoothHelper.getAdapter();
			BluetoothServerSocket tmp = null;
			try {
				// The service record is registered under sppUuid, and a connecting peer has to ask
				// for that same UUID.
				tmp = adapter.listenUsingRfcommWithServiceRecord("zlot", sppUuid);
			} catch (IOException ignored) {
			}
			serverSocket = tmp;
		}

		public void cancel() {
			try {
				serverSocket.close();
			} catch (IOException ignored) {
			}
		}

		@Override
		public void run() {
			BluetoothSocket socket = null;
			// accept() blocks until a peer connects. Any IOException, including the one raised
			// when cancel() closes the socket, ends the thread.
			while (true) {
				try {
					socket = serverSocket.accept();
				} catch (IOException ignored) {
					return;
				}
				// Only the first connection is handed to a ConnectedThread. The server socket is
				// then closed, so no later peer can connect through this thread.
				if (socket != null) {
					connectedThread = new ConnectedThread(socket);
					connectedThread.start();
					break;
				}
			}
			try {
				serverSocket.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

	}

	private static boolean fullScreen;

	private void enterSlaveMode() {
		slaveMode = true;
		topLayout.setVisibility(View.GONE);
		middleLayout.setVisibility(View.GONE);
		bottomLayout2.setVisibility(View.GONE);
		Toast.makeText(MainActivity.appContext, R.string.in_slave_mode, Toast.LENGTH_SHORT).show();
		commandField = (TextView) findViewById(R.id.MessageReceivedBox);
		commandField.setVisibility(View.VISIBLE);
		ActionBar actionBar = getActionBar();
		if (actionBar != null) {
			actionBar.hide();
		}
	}

	private void showSaveAsDialog() {
		String fileNameShort = "";
		int nomLong;
		if (currentFileName != "") {
			// Keeps only the last path segment. For example, "/sdcard/notes/a.txt" splits into
			// ["", "sdcard", "notes", "a.txt"] and yields "a.txt". A name without any slash leaves
			// the field empty.
			String[] monNomLong = currentFileName.split("/");
			nomLong = monNomLong.length;
			if (nomLong > 1) {
				fileNameShort = monNomLong[nomLong - 1];
			}
		}

		if (isFinishing()) {
			return;
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		final View view = View.inflate(this, R.layout.newfilename, null);
		final EditText fileBox = (EditText) view.findViewById(R.id.nom_fic_short);
		fileBox.setText(fileNameShort);
		InputMethodManager imm = (InputMethodManager) MainActivity.appContext.getSystemService(Context.INPUT_METHOD_SERVICE);
		// The keyboard is forced open for the name field, so both buttons must hide it explicitly.
		imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
		final InputMethodManager finalImm = imm;

		builder.setView(view);
		builder.setTitle(R.string.enter__new_file_name);

		builder.setPositiveButton(R.string.save, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
				String fileNameWithoutPath = fileBox.getText().toString();
				String fileNameWithPath = "";
				if (!fileNameWithoutPath.contentEquals("")) {
					fileNameWithPath = FileBrowser.getCurrentPath();
					File maybeDirectory = new File(fileNameWithPath);

					// If the browser's current path is a file, its directory is used instead. For
					// example, "/sdcard/notes/a.txt" becomes "/sdcard/notes".
					if (maybeDirectory.isFile()) {
						int posSlash = fileNameWithPath.lastIndexOf("/");
						fileNameWithPath = fileNameWithPath.substring(0, posSlash);
					}

					if (!fileNameWithPath.endsWith("/")) {
						fileNameWithPath += "/";
					}

					fileNameWithPath += fileNameWithoutPath;

					// The extension is the text after the last dot, lower-cased. With no dot,
					// lastIndexOf gives -1, so the whole path is taken; "speech" then becomes
					// "speech.txt". A name like "Talk.TXT" is kept as typed.
					String ext = fileNameWithPath.substring(fileNameWithPath.lastIndexOf(".") + 1,
							fileNameWithPath.length()).toLowerCase();

					if (!ext.contentEquals("txt")) {
						currentFileName = fileNameWithPath + ".txt";
					} else {
						currentFileName = fileNameWithPath;
					}

					File newFileName = new File(currentFileName);
					scriptText = textView.getText().toString();

					// A regular file that already exists is never overwritten; the user gets an
					// alert and has to choose another name.
					if (!newFileName.exists() || newFileName.isDirectory()) {
						FileBrowser.saveFile(currentFileName, scriptText);

						Toast.makeText(MainActivity.appContext,
								currentFileName + " " + MainActivity.appContext.getText(R.string.saved), Toast.LENGTH_LONG).show();
						if (loadMenuItem != null) {
							loadMenuItem.setEnabled(true);
						}
					} else {
						showColoredAlert("Alert", MainActivity.appContext.getString(R.string.file_exists), false);
					}

				}
				// The keyboard is hidden even when the name was left empty and nothing was saved.
				finalImm.hideSoftInputFromWindow(fileBox.getWindowToken(), 0);
			}
		});
		builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
				if (dialog != null) {
					finalImm.hideSoftInputFromWindow(fileBox.getWindowToken(), 0);
					dialog.cancel();
				}
			}
		});
		AlertDialog alertDialog = builder.create();
		alertDialog.show();
	}

	private static void setBoldFont() {
		if (connected) {
			byte[] goBoldFont = ("BolderFont").getBytes();
			broadcastScript(goBoldFont);
		}
		boldFont = true;
		textView.setTypeface(null, Typeface.BOLD);
	}

	/**
	 * Unlike enterSlaveMode, this also starts listening for a master and shows a waiting dialog.
	 */
	private void startSlaveMode() {

		slaveMode = true;
		acceptThread = new AcceptThread();
		acceptThread.start();

		topLayout.setVisibility(View.GONE);
		middleLayout.setVisibility(View.GONE);
		bottomLayout2.setVisibility(View.GONE);
		quitSlaveButton.setText(R.string.quitslave);
		progressDialog.setMessage(getString(R.string.wait4master));
		progressDialog.show();
		Toast.makeText(MainActivity.appContext, R.string.in_slave_mode, Toast.LENGTH_SHORT).show();
		commandField = (TextView) findViewById(R.id.MessageReceivedBox);
		commandField.setVisibility(View.VISIBLE);
		ActionBar actionBar = getActionBar();
		if (actionBar != null) {
			actionBar.hide();
		}
	}

	/**
	 * Asks for a countdown before scrolling starts. The default is 5 seconds.
	 */
	private void showWaitTimerDialog() {

		if (isFinishing()) {
			return;
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		final View view = View.inflate(this, R.layout.waittimer, null);
		Integer initialTimeToWait = 5;

		TextView showTimeWait = (TextView) view.findViewById(R.id.time_to_wait);
		showTimeWait.setText(initialTimeToWait.toString());

		builder.setView(view);
		builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int whichButton) {

				bottomLayout.setVisibility(View.VISIBLE);
				TextView showTimeWait = (TextView) view.findViewById(R.id.time_to_wait);
				Integer timeToWait = Integer.parseInt(showTimeWait.getText().toString());
				// The countdown is capped at 30 seconds, so entering 45 gives 30.
				if (timeToWait > 30) {
					timeToWait = 30;
				}

				overlayText.setText(timeToWait.toString());
				final Integer startSeconds = timeToWait;

				// The count runs off the UI thread and sends one message per second to
				// countHandler. Starting from 5, it sends 4, 3, 2, 1, 0, and 0 marks the end.
				// isPaused stays true for the whole count.
				Thread thread = new Thread() {
					@Override
					public void run() {
						isPaused = true;
						for (Integer i = startSeconds; i > 0; i--) {
							try {
								sleep(1000);
							} catch (InterruptedException ignored) {
							}
							Message msg = new Message();
							msg.what = i - 1;
							countHandler.sendMessage(msg);
						}
						isPaused = false;
					}
				};
				thread.start();
			}
		});
		AlertDialog alertDialog = builder.create();
		alertDialog.show();
	}

	private static void setMonospaceFont() {
		// Bold is dropped first, so the monospace font is never combined with bold.
		if (boldFont) {
			setThinFont();
		}
		if (connected) {
			byte[] goFixedFont = ("GoFixedFont").getBytes();
			broadcastScript(goFixedFont);
		}
		Log.d("Prompter", "dans goFixedFont juste avant le setTypeface");
		fixedFont = true;
		textView.setTypeface(Typeface.MONOSPACE);
	}

	private void setSpeed(Integer speedValue) {
		speedStep = speedValue;
		if (connected) {
			String speedString = "SetSpeed" + speedStep;
			broadcastScript(speedString.getBytes());
		}
	}

	private void showAlert(String title, String message) {
		if (isFinishing()) {
			return;
		}

		new AlertDialog.Builder(this).setMessage(message).setTitle(title).setCancelable(true)
				.setNeutralButton(android.R.string.cancel, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {

					}
				}).show();
	}

	private static Float textSize;

	private static SeekBar bigSizeSeekBar;
	private static SeekBar sizeSeekBar;
	private static int currentPosition;
	private static Context appContext;

	private static int displaySpeed;
	private static int scrollOffset;
	private static Boolean fileMode;
	private static Boolean autoSizeEnabled;
	private static Boolean isFixedSize;
	private static Boolean scrollAtBottom;
	private static int scrollDelay;
	private static Long delayMillis;
	private static Boolean connectionLost2;
	private static boolean isFixedFont;
	private static String currentFileName;
	private static String scriptText;
	static int counter;
	private static boolean connected;
	private static MenuItem loadMenuItem;
	private static ImageButton playButton;
	private static ImageButton nextButton;
	private static ImageButton settingsButton;
	private static boolean mirrorMode;
	private static boolean inverseVideo;
	private static boolean inverseSet;
	private static boolean centeredText;
	private static boolean fixedFont;
	private static boolean boldFont;
	private static boolean hideMessageZone;
	private static LinearLayout bottomLayout;
	private static TextView overlayText;
	private static TextView textView;

	private static PrompterDatabase settingsStore;
	private static Integer screenHeight;

	private static Integer screenWidth;
	private static ScrollView scrollView;

	private static void setThinFont() {
		if (connected) {
			byte[] goThinFont = ("ThinnerFont").getBytes();
			broadcastScript(goThinFont);
		}
		boldFont = false;
		textView.setTypeface(null, Typeface.NORMAL);
	}

	private void setInputFieldsEnabled(boolean enabled) {
		autoText.setClickable(enabled);
		autoText.setFocusable(enabled);
		autoText.setFocusableInTouchMode(enabled);
		autoText.setCursorVisible(enabled);

		countText.setClickable(enabled);
		countText.setFocusable(enabled);
		countText.setFocusableInTouchMode(enabled);
		countText.setCursorVisible(enabled);
	}

	private void showSameSizeWarning() {
		if (isFinishing()) {
			return;
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(this).setMessage(R.string.wifi_needs_same_size)
				.setTitle(R.string.alert).setCancelable(true)
				.setNegativeButton(R.string.notidentical, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {

					}
				}).setNeutralButton(android.R.string.ok, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						showConnectionInfo();
					}
				});

		// For the first three showings, only a counter is bumped. From the fourth showing on, an
		// extra button is added unless "IgotIt" is true.
		final SharedPreferences prefs = getApplicationContext().getSharedPreferences("localNumVersione", MODE_PRIVATE);
		Integer nbWarningsDisplayed = prefs.getInt("nbWarningDisplay", 0);
		Log.d("Prompter", "getInt de nbWarningDisplay : " + nbWarningsDisplayed);
		if (nbWarningsDisplayed < 3) {
			nbWarningsDisplayed = nbWarningsDisplayed + 1;
			SharedPreferences.Editor editor = prefs.edit();
			Log.d("Prompter", "putInt avec nbWarningDisplay : " + nbWarningsDisplayed);
			editor.putInt("nbWarningDisplay", nbWarningsDisplayed);
			editor.commit();
		} else {
			boolean gotIt = prefs.getBoolean("IgotIt", false);
			if (!gotIt) {
				builder.setPositiveButton(R.string.gotit, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						SharedPreferences.Editor editor = prefs.edit();
						editor.putBoolean("wifiIdenticalGotIt", true);
						editor.commit();
						showConnectionInfo();
					}
				});
			}
		}

		builder.show();
	}

	private static void updateScrollPosition() {
		// After a lost connection, inverse video is switched off before the flag is cleared.
		if (connectionLost2) {
			Boolean currentConnectionLostStatus = false;
			setInverseVideo(currentConnectionLostStatus);
			connectionLost2 = currentConnectionLostStatus;
		}
		scrollOffset = 0;
		if (mirrorMode && (textView != null) && (scrollView != null)) {

			// In mirror mode the target is the bottom of the text: text height minus viewport
			// height. For example, 3000 - 1200 = 1800.
			scrollOffset = textView.getHeight() - scrollView.getHeight();

		}

		if (scrollView != null) {

			scrollView.scrollTo(0, scrollOffset);
			// -1 means no saved line. Otherwise the view scrolls one line past that line, so
			// position 9 with 40 px lines gives 400.
			if (currentPosition != -1) {

				Integer scrollPosition = (currentPosition + 1) * textView.getLineHeight();
				if (mirrorMode) {
					scrollPosition = textView.getHeight() - scrollView.getHeight();
				}
				scrollOffset = scrollPosition;

				scrollView.scrollTo(0, scrollPosition);

			}
		}

		if (connected) {
			String startOfDisplayedTextMessage = "StartOfDisplayedText" + (0);
			broadcastScript(startOfDisplayedTextMessage.getBytes());
		}
	}

	/**
	 * Settings are stored per file under currentFileName, so that name must be set first. A
	 * missing key leaves the current value untouched.
	 */
	public static void loadPreferences() {
		// Get text font-size
		String storedTextSize = settingsStore.getValue(currentFileName, "tailleTexte");
		if (storedTextSize != null) {
			textSize = Float.parseFloat(storedTextSize);
			textView.setTextSize(textSize);
			updateProgressText(textSize);
			if (connected) {
				Integer myTextSize;
				// In auto or fixed size mode, the stored size in sp is rounded and sent. Otherwise
				// the view's size in pixels is sent.
				if (autoSizeEnabled || isFixedSize) {
					myTextSize = Math.round(textSize);
				} else {
					myTextSize = (int) textView.getTextSize();
				}
				String sizeSeekBar = "SizeSeekBar" + myTextSize.toString();
				broadcastScript(sizeSeekBar.getBytes());
			}
			// The seek bars start at size 8, so a size of 24 maps to progress 16.
			bigSizeSeekBar.setProgress((int) (textSize - 8));
			sizeSeekBar.setProgress((int) (textSize - 8));
			bigSizeSeekBar.refreshDrawableState();
			sizeSeekBar.refreshDrawableState();
		}

		// Get speed
		String savedSpeed = settingsStore.getValue(currentFileName, "affSpeed");
		if (savedSpeed != null) {
			displaySpeed = Integer.parseInt(savedSpeed);
			// This reduces to 11000 - displaySpeed. For example, a speed of 10500 gives a 500 ms
			// delay, so a higher speed means a shorter delay.
			scrollDelay = 1000 - (displaySpeed - 10000);
			updateProgress(displaySpeed);
		}

		// Get inverseVideo
		String VideoinverseStored = settingsStore.getValue(currentFileName, "isInverseVideo");
		if (VideoinverseStored != null) {
			if (VideoinverseStored.contentEquals("true")) {

				inverseSet = true;
				inverseVideo = true;
			} else {

				inverseVideo = false;
			}
			setInverseVideo(inverseVideo);
		}

		// Get fixedFont
		String isFixedFontStored = settingsStore.getValue(currentFileName, "isFixedFont");
		if (isFixedFontStored != null) {
			if (isFixedFontStored.contentEquals("true")) {
				isFixedFont = true;
				setMonospaceFont();
			} else {
				leaveFixedFont();
			}
		}

		// Get wrapAroundText
		String wrapAroundText = settingsStore.getValue(currentFileName, "loopScroll");

		if (wrapAroundText != null) {
			if (wrapAroundText.contentEquals("true")) {
				setLoopMode(true);
			} else {
				setLoopMode(false);
			}
		}

		String scrollPlace = settingsStore.getValue(currentFileName, "isScrollAtBottom");
		if (scrollPlace != null) {

			// scrollAtBottom is set to the opposite of the stored value before switchScrollPlace()
			// is called.
			if (!scrollPlace.contentEquals("true")) {
				scrollAtBottom = true;
			} else {
				scrollAtBottom = false;
			}
			switchScrollPlace();
		}

		String storedFileMode = settingsStore.getValue(currentFileName, "topOfNext");
		if (storedFileMode != null) {
			if (!storedFileMode.contentEquals("true")) {
				fileMode = false;
			} else {
				fileMode = true;
			}
		}

		String storedFullScreen = settingsStore.getValue(currentFileName, "isFullScreen");

		if (storedFullScreen != null) {
			if (storedFullScreen.contentEquals("true")) {
				fullScreen = true;
			} else {
				fullScreen = false;
			}
		}

		// Get hideMessageZone
		String hideStored = settingsStore.getValue(currentFileName, "hideMessageZone");

		Log.d("Prompter", "@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@ AAA retourDeGet de hideMessageZone : " + hideStored);
		if (hideStored != null) {
			if (hideStored.contentEquals("true")) {
				// As with the scroll place, hideMessageZone is set to the opposite of the stored
				// value before showMessageZone() is called.
				hideMessageZone = false;
			} else {
				hideMessageZone = true;
			}
			showMessageZone();
			Log.d("Prompter", "@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@ AAA après le flipFlopMasterMessageZone hideMessageZone : "
					+ hideMessageZone);
		}

		// Get bigButtons
		String buttonsStored = settingsStore.getValue(currentFileName, "buttonsSizeValue");
		if (buttonsStored != null) {
			setBigButtons(Integer.parseInt(buttonsStored));

		}
	}

	private void toggleBoldFont() {
		if (fixedFont) {
			Toast.makeText(appContext, R.string.not_available, Toast.LENGTH_LONG).show();
		}
		if (boldFont) {
			setThinFont();
		} else {
			setBoldFont();
		}
	}

	private void hideMessageReceived() {
		commandField.setVisibility(View.GONE);
	}

	private void clearLegacyStorageFlag() {
		SharedPreferences settings = appContext.getSharedPreferences("localNumVersione", MainActivity.MODE_PRIVATE);
		SharedPreferences.Editor editor2 = settings.edit();
		editor2.putString("legacyStorage", "no");
		editor2.commit();
	}

	private Boolean isLegacyStorage() {

		SharedPreferences settings = appContext.getSharedPreferences("localNumVersione", MainActivity.MODE_PRIVATE);
		// An absent key counts as legacy storage. Only an explicit "no" turns it off.
		String legacyStorage = settings.getString("legacyStorage", "yes");
		if (legacyStorage.contentEquals("no")) {
			return false;
		} else {
			return true;
		}

	}

	private void applyOrientation() {
		Display display = getWindowManager().getDefaultDisplay();
		Point size = new Point();
		display.getSize(size);
		screenWidth = size.x;
		screenHeight = size.y;
		DisplayMetrics displayMetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
		float density = displayMetrics.density;
		// The width is converted from pixels to dp. For example, 1440 px at density 3.0 gives 480
		// dp.
		float dpWidth = screenWidth / density;
		layoutWidthDp = dpWidth;

		int orientation = getResources().getConfiguration().orientation;
		if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
			Toast.makeText(this, "landscape", Toast.LENGTH_SHORT).show();
			String setLandscape = "SetLandscape";
			byte[] orientationToSend = setLandscape.getBytes();
			broadcastScript(orientationToSend);

		} else if (orientation == Configuration.ORIENTATION_PORTRAIT) {
			Toast.makeText(this, "portrait", Toast.LENGTH_SHORT).show();
			String setPortrait = "SetPortrait";
			byte[] orientationToSend = setPortrait.getBytes();
			broadcastScript(orientationToSend);
		}
	}

	private Boolean isFirstLaunch() {
		return checkAndMarkFirstLaunch(true);
	}

	/**
	 * Returns true until "firstLaunch" is stored as "no". Called with true, the first call also
	 * stores "no", so only that call ever returns true. Called with false, it only checks.
	 */
	private Boolean checkAndMarkFirstLaunch(Boolean firstLaunch) {

		SharedPreferences settings = appContext.getSharedPreferences("localNumVersione", MainActivity.MODE_PRIVATE);
		String firstRun = settings.getString("firstLaunch", "yes");

		this.getPackageManager();

		if (firstRun.contentEquals("no")) {
			firstLaunch = false;
		} else {
			if (firstLaunch) {
				SharedPreferences.Editor editor2 = settings.edit();
				editor2.putString("firstLaunch", "no");

				editor2.commit();
			}

			firstLaunch = true;
		}

		return firstLaunch;

	}

	public static void setFullScreen(Boolean fullScreen) {
		MainActivity.fullScreen = fullScreen;
		if (connected) {
			if (fullScreen) {
				String gotoFullScreen = "GoFullScreen";

				byte[] fullScreenMessage = gotoFullScreen.getBytes();
				broadcastScript(fullScreenMessage);
			} else {
				String leaveFullScreen = "LeaveFullScreen";
				byte[] leaveFullScreenMessage = leaveFullScreen.getBytes();
				broadcastScript(leaveFullScreenMessage);
			}
		}
	}

	/**
	 * One-shot flag: it returns true once, then stores "no" so every later call returns false.
	 */
	private Boolean checkBugUpdateFlag() {
		SharedPreferences settings = appContext.getSharedPreferences("localNumVersione", MainActivity.MODE_PRIVATE);
		String checkedBugUpdate = settings.getString("bugUpdate", "yes");
		if (checkedBugUpdate.contentEquals("no")) {
			return false;
		} else {
			SharedPreferences.Editor editor = settings.edit();
			editor.putString("bugUpdate", "no");
			editor.commit();
			return true;
		}

	}

	private void showMessageReceived() {
		commandField.setVisibility(View.VISIBLE);
	}

	public static void setCurrentFile(String getHString) {
		currentFileName = getHString;
	}

	private void openFileBrowser() {

		Bundle bundle = new Bundle();
		Intent intent = new Intent(this, FileBrowser.class);

		// Reset before the file browser opens: no file is marked as loaded, the playlist restarts
		// at 0, and the next and settings buttons are hidden.
		isBeingRecreated = true;

		isFileOpened = false;
		isAtEnd = false;
		settingsButton.setVisibility(View.GONE);
		nextButton.setVisibility(View.GONE);
		// screenWidth is in pixels and is set by applyOrientation().
		if (screenWidth > 500) {
			LinearLayout layoutSpeed = (LinearLayout) findViewById(R.id.layoutSpeed);
			layoutSpeed.setVisibility(View.VISIBLE);
		}
		playlistIndex = 0;
		bundle.putString("keyPlaylist", "openFile");
		intent.putExtras(bundle);
		startActivity(intent);
	}

	private void toggleCenteredText() {
		// The connected peer is told first, then the local gravity changes, so both screens keep
		// the same alignment.
		if (centeredText == true) {
			if (connected) {
				byte[] justifyLeftText = ("JustifyLeftText").getBytes();
				broadcastScript(justifyLeftText);
			}
			textView.setGravity(Gravity.LEFT);
			centeredText = false;
		} else {
			if (connected) {
				byte[] centeredText = ("CenteredText").getBytes();
				broadcastScript(centeredText);
			}

			textView.setGravity(Gravity.CENTER_HORIZONTAL);

			centeredText = true;
		}
	}
}
