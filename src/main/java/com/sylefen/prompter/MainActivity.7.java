package com.sylefen.prompter;

import android.app.ActionBar;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.hardware.Camera;
import android.media.MediaRecorder;
import android.os.Handler;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import app.prompter.PaidItemsManager;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.SortedMap;

public class MainActivity extends Activity {

  private static ImageButton nextButton;
  private static ImageButton inverseVideoButton;
  private static ImageButton newParamsButton;
  private static TextView clockText;
  private static TextView commandField;
  private static TextView infoText;
  private static LinearLayout globalLayout;
  private static TextView leftTimeText;
  private static TextView chooseSizeText;
  private static FrameLayout overlayFrame;
  private static SeekBar sizeSeekBar;
  private static ScrollView scrollView;
  private static ScrollView editScroll;
  private static Context appContext;
  private static int displaySpeed;
  private static ImageButton playButton;
  private static ImageButton slowerButton;
  private static ImageButton fasterButton;
  private static ImageButton micButton;
  private static ImageButton videoButton;
  private static ImageButton homeButton;
  private static TextView textView;
  private static ImageButton toolbarButton;
  private static TextView lineView;
  private static ImageButton settingsButton;
  private static Boolean enabledFlag; // Flag if screen width > height
  private static int baseOffset;
  private static int connectedState;
  private static int activeMode;
  private static String scriptText;
  private static int scrollOffset;
  private static int scrollDelay;
  private static int scrollHeight;
  private static Integer screenHeight;
  private static Integer screenWidth;
  private static Integer bigButtonsMode;
  private static Boolean autoSizeEnabled;
  private static boolean inverseVideo;
  private static boolean fixedFont;
  private static boolean fullScreen;
  private static boolean atEnd;
  private static Boolean connectionLost2;
  private static Boolean scrollAtBottom;
  private static Boolean atStart;
  private static int currentPosition;
  private static ConnectedThread connectedThread;
  private static long lastEventTime;
  private static boolean connected;
  public static boolean isScrolling;
  private static String playlistPath;
  public static Boolean uiUpdateDisabled;

  private Handler scrollHandler; // Used to send message to start auto-scrolling
  private Handler discoveryHandler; // Used to send message to start/stop Bluetooth discovery
  private AcceptThread acceptThread;
  private ImageButton bigRunOrPauseButton;
  private Long lastTimestamp;
  private LinearLayout topLayout;
  private LinearLayout middleLayout;
  private RelativeLayout bottomLayout2;
  private Window window;
  private Button quitSlaveButton;
  private Boolean autoScroll2;
  private Boolean autoStart;
  private Integer speedStep;
  private int playlistIndex; // The index pointing to the selected item in playlist
  private Boolean dimmed;
  private Boolean isAudioRecording;
  private Boolean isVideoRecording;
  private boolean mirrorMode;
  private boolean mirrorVertical;
  private Boolean autoScrollPending;
  private Boolean autoStartPending;
  private Boolean paramSettingsPending;
  private boolean gestureFlag;
  private boolean isAtEnd;
  private Boolean playlistEnabled;
  private Boolean hasCameraFeature;
  private Boolean hasMicFeature;
  private boolean slaveConnected;
  private NetworkListDialog networkDialog;
  private ConnectThread connectThread;
  private MenuItem editMenuItem;
  private boolean slaveMode; // sets if app is in Network Slave mode
  private boolean editFlag2;
  private InputMethodManager inputManager;
  private MediaRecorder mediaRecorder;
  private Camera camera;
  private int maxPosition;
  private int positionThreshold;
  private String tempString;
  private Menu optionsMenu;
  private String lastVersion;
  private SortedMap firstSortedMap;
  private SortedMap secondSortedMap;
  private SortedMap thirdSortedMap;

  // Client side of the Bluetooth connection
  private class ConnectThread extends Thread {
    private BluetoothSocket socket;

    public ConnectThread(BluetoothDevice device) {
      try {
        socket = device.createRfcommSocketToServiceRecord(sppUuid);
      } catch (IOException e) {
        socket = null;
      }
    }

    public void cancel() {
      try {
        socket.close();
      } catch (IOException e) {
      }
    }

    @Override
    public void run() {
      // Discovery is cancelled first because an ongoing Bluetooth scan slows down or breaks
      // connect().
      if (bluetoothHelper != null && discoveryActive) {
        bluetoothHelper.getAdapter().cancelDiscovery();
      }
      try {
        // connect() blocks until it succeeds or fails. On failure the socket is closed and
        // connected stays false.
        socket.connect();
      } catch (IOException e) {
        try {
          socket.close();
        } catch (IOException e2) {
        }
        return;
      }
      connectedThread = new ConnectedThread(socket);
      connectedThread.start();
      // The handshake is broadcast before connected is set, so other paths that check connected do
      // not send anything until it has gone out.
      broadcastScript("BtCconnect".getBytes());
      connected = true;
    }
  }

  // Server side of the Bluetooth connection
  private class AcceptThread extends Thread {
    BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
    private final BluetoothServerSocket mmServerSocket;

    public AcceptThread() {
      BluetoothServerSocket tmp = null;
      bluetoothAdapter = bluetoothHelper.getAdapter();
      try {
        tmp = bluetoothAdapter.listenUsingRfcommWithServiceRecord("zlot", sppUuid);
      } catch (IOException e) {
      }
      mmServerSocket = tmp;
    }

    public void cancel() {
      try {
        mmServerSocket.close();
      } catch (IOException e) {
      }
    }

    @Override
    public void run() {
      BluetoothSocket socket = null;
      // Keep listening until exception occurs or a socket is returned.
      while (true) {
        try {
          // accept() blocks. cancel() closes the server socket, which makes accept() throw and
          // ends the loop.
          socket = mmServerSocket.accept();
        } catch (IOException e) {
          break;
        }
        if (socket != null) {
          connectedThread = new ConnectedThread(socket);
          connectedThread.start();
          try {
            // Closing the server socket after the first client means only one peer is accepted for
            // each AcceptThread.
            mmServerSocket.close();
          } catch (IOException e) {
            e.printStackTrace();
          }
          break;
        }
      }
    }
  }

  private void toggleVideoRecording() {
    // Called while not recording, this opens the video record dialog, so one button both starts
    // and stops.
    if (isVideoRecording) {
      isVideoRecording = false;
      videoButton.setImageResource(R.drawable.ic_videocam_24dp);
      Boolean success = true;
      if (mediaRecorder == null) {
        Log.d("Prompter", "Problème : on avait un mRecorder null !");
      } else {
        Log.d("Prompter", "On va relacher les mRecorder = " + mediaRecorder);
        // The recorder is stopped and released before the camera it records from. Any failure
        // marks the take as lost, but both references are still cleared below.
        try {
          mediaRecorder.stop();
          mediaRecorder.reset();
          mediaRecorder.release();
          camera.stopPreview();
          camera.release();
        } catch (IllegalStateException e) {
          Log.d("Prompter", "Problème IllegalStateException");
          success = false;
        } catch (RuntimeException e) {
          Log.d("Prompter", "Problème RuntimeException");
          success = false;
        }
        camera = null;
        mediaRecorder = null;
      }
      SurfaceView sv = (SurfaceView) findViewById(android.R.id.content).getRootView()
          .findViewById(R.id.camera_preview);
      sv.setVisibility(View.GONE);
      Toast.makeText(this, success ? appContext.getText(R.string.record_stopped) : "Nothing recorded", Toast.LENGTH_SHORT)
           .show();
    } else {
      showVideoRecordDialog(getString(R.string.info), getString(R.string.video_record));
    }
  }

  private static void applyColors(int bgColor, int textColor) {
    applyTheme(bgColor, textColor, -1);
  }

  private Boolean checkVersionChanged() {
    SharedPreferences settings = appContext.getSharedPreferences("localNumVersione", Context.MODE_PRIVATE);
    SharedPreferences.Editor editorLocal;
    // The "none" default makes the very first launch count as a version change.
    lastVersion = settings.getString("lastVersionLaunched", "none");
    PackageManager packageManager = getPackageManager();
    String packageName = this.getPackageName();
    String versionName;
    try {
      versionName = packageManager.getPackageInfo(packageName, 0).versionName;
    } catch (PackageManager.NameNotFoundException nnfe) {
      // If the package info cannot be read, this counts as a version change, and nothing is
      // stored.
      return true;
    }
    if (lastVersion.contentEquals(versionName)) { // same version
      return false;
    }
    // first launch since version change
    editorLocal = settings.edit();
    editorLocal.putString("lastVersionLaunched", versionName);
    // commit() writes synchronously, so the new version is stored before this method returns.
    editorLocal.commit();
    return true;
  }

  private void toggleEditMode() {
    if (editFlag2) {
      commitPromptText();
      editMenuItem = optionsMenu.findItem(R.id.edit_text);
      editMenuItem.setTitle(R.string.edit_text);
      setInputFieldsEnabled(editFlag2);
    }

    // Despite its name, this method starts scrolling. When the edit flag is set it also commits
    // the text and leaves edit mode.
    if (connected) {
      Log.d("Prompter", "+=+=+=+=+=+=+=+=+=+=+=+=+=+=+=+=+=+= Dans startScroll avec maPos = " + getVisibleTextStart());
      int maPos = scrollView.getScrollY();
      if (mirrorVertical || atEnd || mirrorMode) {
        // In mirror modes the offset counts from the bottom. For example, text height 3000, view
        // height 800 and scrollY 500 give 3000 - 800 - 500 = 1700.
        maPos = textView.getHeight() - scrollView.getHeight() - scrollView.getScrollY(); // This is for mirrorMode
      }
      String startScroll = "StartScroll" + maPos;
      if ((activeMode == connectedState) || (maxPosition >= positionThreshold)) {
        if (autoSizeEnabled) {
          // The peer gets the speed as 1000 minus the delay, so a delay of 200 is sent as 800. It
          // is sent before StartScroll so the peer starts at that speed.
          int sls = 1000 - scrollDelay;
          broadcastScript(("SetSpeed" + sls).getBytes());
          Log.d("Prompter", "On envoie un setspeed à " + sls);
        }
      }
      broadcastScript(startScroll.getBytes());
    }
    if (fullScreen) {
      if (editFlag2) { // If fullscreen while editing, leave edit mode
        editFlag2 = false;
        if (inputManager != null) {
          inputManager.hideSoftInputFromWindow(textView.getWindowToken(), 0);
        }
        if (connected) {
          scriptText = (textView.getText().toString());
          sendLipsumText();
        }
        if (editMenuItem != null) {
          editMenuItem.setTitle(editFlag2 ? R.string.edit_text_end : R.string.edit_text);
        }
        setInputFieldsEnabled(editFlag2);
      }
    }
    isScrolling = true;
    updatePlaybackUi();
  }

  private static void applyTheme(int bgColor, int fgColor, int hlColor) {
    globalLayout.setBackgroundColor(bgColor);
    if (overlayFrame != null) {
      overlayFrame.setBackgroundColor(bgColor);
      // The overlay takes the opposite colour on a black background so it stays visible.
      if (bgColor == Color.BLACK) {
        overlayFrame.setBackgroundColor(Color.WHITE);
      }
    }
    textView.setBackgroundColor(bgColor);
    textView.setTextColor(fgColor);
    clockText.setTextColor(fgColor);
    infoText.setTextColor(fgColor);
    leftTimeText.setTextColor(fgColor);
    lineView.setTextColor(fgColor);
    chooseSizeText.setTextColor(fgColor);

    commandField.setBackgroundColor(fgColor);
    commandField.setTextColor(bgColor);
    newParamsButton.setBackgroundColor(Color.TRANSPARENT);

    // -1 is the same int as Color.WHITE, so a white highlight is taken as "leave the button
    // backgrounds as they are", which is the mode applyColors uses.
    if (hlColor != -1) {
      nextButton.setBackgroundColor(hlColor);
      inverseVideoButton.setBackgroundColor(hlColor);
      toolbarButton.setBackgroundColor(hlColor);
      playButton.setBackgroundColor(hlColor);
      slowerButton.setBackgroundColor(hlColor);
      homeButton.setBackgroundColor(hlColor);
      fasterButton.setBackgroundColor(hlColor);
      micButton.setBackgroundColor(hlColor);
      videoButton.setBackgroundColor(hlColor);
      settingsButton.setBackgroundColor(hlColor);
    }
    displayMarkedText(scriptText, (bgColor == Color.WHITE));
  }

  private void decreaseSpeed() {
    // After a lost connection, the first speed change restores normal video and clears the flag.
    if (connectionLost2) {
      setInverseVideo(false);
      connectionLost2 = false;
    }

    adjustSpeed(-(speedStep));

    if (connected) {
      broadcastScript("DecreaseSpeed".getBytes());
    }
  }

  private void stopMicRecording() {
    // Called while not recording, this starts the audio record dialog instead, so it acts as a
    // toggle.
    if (isAudioRecording) {
      isAudioRecording = false;
      micButton.setImageResource(R.drawable.ic_mic_24dp);
      mediaRecorder.stop();
      mediaRecorder.reset();
      mediaRecorder.release();
      mediaRecorder = null;
      Toast.makeText(this, appContext.getText(R.string.record_stopped), Toast.LENGTH_SHORT).show();
    } else {
      showAudioRecordDialog(getString(R.string.alert), getString(R.string.warning_3gpp));
    }
  }

  private void toggleSpeedMode() {
    if (fixedFont) {
      leaveFixedFont();
    } else {
      setMonospaceFont();
    }
  }

  private void toggleInverseVideo() {
    final boolean nextMode = !inverseVideo;
    setInverseVideo(nextMode);
  }

  private void updatePlaybackUi() {
    // Neither the disabled flag nor slave mode lets this method touch the layout. In slave mode
    // the remote side drives the display.
    if (uiUpdateDisabled) {
      return;
    }
    if (slaveMode) {
      return;
    }

    if (isScrolling) {
      if (playlistEnabled) {
        // Load the next item of the playlist
        scrollOffset = 0;
        // The index is raised before the file is read, so the line loaded is the one after the
        // current item. Index 0 is never loaded here after a reset.
        playlistIndex++;
        try {
          BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(playlistPath), "ISO-8859-1"));
          String strLine;
          int i = 0;
          while ((strLine = br.readLine()) != null) {
            if (i == (playlistIndex)) {
              break;
            }
            i++;
          }

          if (strLine != null) {
            // Each playlist line is "path:title". A line with no colon makes result[1] throw, and
            // only IOException is caught here.
            String[] result = strLine.split(":");
            FileBrowser.setFileTitle(this.getApplicationContext(), result[1]);
            // The line was read as ISO-8859-1, which maps each byte to one char, so turning it
            // back into those bytes and decoding them as UTF-8 recovers a UTF-8 path.
            byte[] convertedBytes = result[0].getBytes(StandardCharsets.ISO_8859_1);
            String correctedItem = new String(convertedBytes, StandardCharsets.UTF_8);

            FileBrowser.setCurrentFileName(correctedItem);

            setCurrentFile(correctedItem);

            requestScrollUpdate();
            // Detach the scroll view while the header is applied
            ScrollView scrollViewBack2 = scrollView;
            scrollView = null;
            applyScriptHeader(FileBrowser.currentFileName);
            scrollView = scrollViewBack2;
            displayText(scriptText + "\n\n");
            currentPosition = -1;
            updateScrollPosition();
            scrollHandler.sendEmptyMessage(1);

            // If no line follows the one just loaded, this was the last item. The index goes back
            // to 0 so the next run starts over.
            if (br.readLine() == null) { // last item of the playlist
              isAtEnd = false;
              settingsButton.setVisibility(View.GONE);
              nextButton.setVisibility(View.GONE);
              if (screenWidth > 500) {
                LinearLayout topLayout = (LinearLayout) findViewById(R.id.layoutSpeed);
                topLayout.setVisibility(View.VISIBLE);
              }
              playlistIndex = 0;
            }
          } else {
            isAtEnd = false;
            Log.d("Prompter", "^^^^^^^^^^^^^^^^^^^^ FIN DE PLAYLIST ^^^^^^^^^^^^^^^^^^^^");
            if (screenWidth > 500) {
              LinearLayout topLayout = (LinearLayout) findViewById(R.id.layoutSpeed);
              topLayout.setVisibility(View.VISIBLE);
            }
            playlistIndex = 0;
          }

          br.close();
        } catch (IOException e) {
          e.printStackTrace();
        }
      } // end of if (playlistEnabled)

      if (bigButtonsMode == 1) {
        playButton.setImageResource(R.drawable.big_ic_pause_24dp);
        bigRunOrPauseButton.setImageResource(R.drawable.big_ic_pause_24dp);
      } else {
        playButton.setImageResource(R.drawable.ic_pause_24dp);
        bigRunOrPauseButton.setImageResource(R.drawable.ic_pause_24dp);
      }

      // The size bar stays usable during scrolling only when linked to a peer.
      if (!connected) {
        sizeSeekBar.setEnabled(false);
      }

      if (fullScreen) {
        updateScrollHeight();
        middleLayout.setVisibility(View.GONE);
        topLayout.setVisibility(View.GONE);
        bottomLayout2.setVisibility(View.GONE);
        window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FULLSCREEN);
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
          actionBar.hide();
        }
      }

    } else {
      // The play icon is not restored when the screen is dimmed while connected.
      if (!dimmed || !connected) {
        if (bigButtonsMode == 1) {
          playButton.setImageResource(R.drawable.big_ic_play_arrow_24dp);
          bigRunOrPauseButton.setImageResource(R.drawable.big_ic_play_arrow_24dp);
        } else {
          playButton.setImageResource(R.drawable.ic_play_arrow_24dp);
          bigRunOrPauseButton.setImageResource(R.drawable.ic_play_arrow_24dp);
        }
      }
      sizeSeekBar.setEnabled(true);
      if (autoStart) {
        topLayout.setVisibility(View.VISIBLE);
      }
      middleLayout.setVisibility(View.VISIBLE);
      bottomLayout2.setVisibility(View.VISIBLE);
      window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
      if (!scrollAtBottom) {
        // Example: in landscape with width 1280, the scroll height is 1180 and the edit box gets
        // 880.
        scrollHeight = (enabledFlag ? screenWidth - 100 : screenHeight);
        editScroll.getLayoutParams().height = scrollHeight - 300;
      }
      ActionBar actionBar = getActionBar();
      if (actionBar != null) {
        actionBar.show();
      }
    }
  }

  private void adjustSpeed(int steps) {
    // The display value is derived from the delay. With baseOffset 1000, delay 300 and steps 50,
    // the delay becomes 350 and the display shows 650.
    scrollDelay += steps;
    displaySpeed = baseOffset - scrollDelay;
    updateProgress(displaySpeed);
  }

  private static void setInverseVideo(Boolean video) {
    if (video) {
      // The peer is told to switch before the local theme changes, so both sides switch on the
      // same action.
      if (connected) {
        broadcastScript("GoInverseVideo".getBytes());
      }
      inverseVideo = true;
      applyTheme(Color.WHITE, Color.BLACK, Color.GRAY);
    } else {
      if (connected) {
        broadcastScript("LeaveInverseVideo".getBytes());
      }
      inverseVideo = false;
      applyTheme(Color.BLACK, Color.WHITE, Color.LTGRAY);
    }
  }

  private void stopSlave() {
    if (connectThread != null) {
      connectThread.cancel();
      connectThread = null;
    }
    if (connectedThread != null) {
      connectedThread.cancel();
      connectedThread = null;
    }
    if (acceptThread != null) {
      acceptThread.cancel();
      acceptThread = null;
    }

    // Message 0 asks the discovery handler to stop discovery once every connection thread has been
    // cancelled.
    discoveryHandler.sendEmptyMessage(0);

    if (autoStart) {
      if (topLayout != null) {
        topLayout.setVisibility(View.VISIBLE);
      }
    }
    if (middleLayout != null) {
      middleLayout.setVisibility(View.VISIBLE);
    }
    if (bottomLayout2 != null) {
      bottomLayout2.setVisibility(View.VISIBLE);
    }
    if (quitSlaveButton != null) {
      quitSlaveButton.setText(R.string.goslave);
    }

    if (networkDialog != null) {
      networkDialog.dismiss();
      networkDialog = null;
    }

    // The flags are cleared last, so nothing above sees a half-torn-down state as disconnected.
    slaveMode = false;
    connected = false;
    slaveConnected = false;
  }

  private void checkCameraAndMicrophone() {
    PackageManager pm = getApplicationContext().getPackageManager();
    if (pm.hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
      hasCameraFeature = true;
    } else {
      hasCameraFeature = false;
    }
    if (getApplicationContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_MICROPHONE)) {
      hasMicFeature = true;
    } else {
      // Without a microphone the camera is reported as unavailable too, so video is treated as
      // needing both.
      hasCameraFeature = false;
      hasMicFeature = false;
    }

    Log.d("Prompter", "checkCameraAndMicrophoneHardware dit cam : " + hasCameraFeature + " et mic : " + hasMicFeature);
  }

  private Boolean checkCheatMode() {
    String pricingKey = "cheatModeOK";
    PaidItemsManager mPaidsManager = new PaidItemsManager(appContext, "", "Prompter");
    int pcNumber = mPaidsManager.getCount(pricingKey);
    if (pcNumber > 0) {
      // A positive count has the side effect of setting autoScroll2. A zero count returns false
      // without clearing it.
      autoScroll2 = true;
      return true;
    } else {
      return false;
    }
  }

  private void stopScrolling() {
    // The stop time is recorded before any message is sent.
    lastEventTime = new Date().getTime();
    if (connected) {
      broadcastScript("StopScroll".getBytes());
    }
    isScrolling = false;
    updatePlaybackUi();
    int maPos = getVisibleTextStart();
    // The peer gets StopScroll first and then, unless at the start, the offset of the visible text
    // so it can line up with this view.
    if (connected) {
      if (!atStart) {
        broadcastScript(("StartOfDisplayedText" + maPos).getBytes());
      }
    }
  }

  private void increaseSpeed() {
    if (connectionLost2) {
      setInverseVideo(false);
      connectionLost2 = false;
    }

    adjustSpeed(speedStep);
    if (connected) {
      broadcastScript("IncreaseSpeed".getBytes());
    }
  }

  private Boolean checkPrefFlag(PaidItemsManager paidsManager) {
    // This always returns false, whatever the manager holds.
    return false;
  }

  private void toggleScrolling() {
    if (isScrolling) {
      stopScrolling();
    } else {
      // Not scrolling means start. toggleEditMode also leaves edit mode first.
      toggleEditMode();
    }
  }
}
