package com.sylefen.prompter;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import app.prompter.PrompterDatabase;

import prompter.ui.BrightnessController;
import prompter.ui.NetworkFetcher;
import prompter.ui.NsdHelper;
import prompter.ui.ServerSocketHolder;
import prompter.ui.SwipeGestureListener;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.Scanner;
import java.util.SortedMap;

public class MainActivity
        extends Activity {
    private static TextView bigSizeText;
    private static ImageButton playlistRwButton;
    private static TextView topAutoText;
    private static ImageButton inverseVideoButton;
    private static TextView autoText;
    private static ImageButton newParamsButton;
    private static TextView speedText;
    private static Button sendMessageButton;
    private static TextView bigSpeedText;
    private static TextView messageToSendBox;
    private static TextView timeText;
    private static LinearLayout globalLayout;
    private static TextView leftTimeText;
    private static LinearLayout overlayLayout;
    private static TextView bigTimeText;
    private static TextView overlayText;
    private static TextView chooseSizeText;
    private static TextView bigChooseSizeText;
    private static SeekBar sizeSeekBar;
    private static ScrollView scrollView;
    private static SeekBar bigSizeSeekBar;
    private static ScrollView topScrollView;
    private static Context appContext;
    private static ScrollView mainScrollView;
    private static int displayedSpeed;
    private static ImageButton runOrPauseButton;
    private static ImageButton slowerButton;
    private static ImageButton propButton;
    private static ImageButton micButton;
    private static ImageButton camButton;
    private static ImageButton homeButton;
    private static TextView textView;
    private static ImageButton fasterButton;
    private static TextView sizeText;
    private static ImageButton playlistFfButton;
    private static int speedRange;
    private static int wifiSlaveMode;
    private static int missedHeartbeats;
    private static int connectionMode;
    private static float textSize;
    private static String lipsumText;
    private static String openedFilePath;
    private static int currentScrollLine;
    private static int lastScrollLine;
    private static int scrollDelay;
    private static Integer screenHeight;
    private static Integer screenWidth;
    private static Boolean slaveHasSameScreenSize;
    private static Boolean slaveHasSameScreenWidth;
    private static boolean inverseVideo;
    private static boolean sizeLocked;
    private static boolean fixedFont;
    private static boolean centeredText;
    private static boolean mirrorMode;
    private static boolean loopMode;
    private static boolean paramsShown;
    private static boolean messageVisible;
    private static Boolean temporaryInverseVideo;
    private static Boolean playlistMode;
    private static Boolean syncPaused;
    private static int selectedLine;
    private static MenuItem fileMenuItem;
    private static boolean masterMode;
    public static boolean isScrolling;
    private static Boolean restartFromCurrentLine;
    private static String playlistPath;
    private static NetworkFetcher httpSender;
    private static ArrayList wifiSlaves;
    private static PrompterDatabase database;
    private static final Integer defaultLevel;
    private static Long savedTime;
    public static Boolean sharedFlag;
    static int sharedCount;
    static Float sharedScale;
    private Handler receivedDataHandler;
    private Handler scrollHandler;
    private Handler countdownHandler;
    private Handler refreshHandler;
    private Handler networkMessageHandler;
    private Handler timeDisplayHandler;
    private Handler importReturnHandler;
    private Handler openFileReturnHandler;
    private NsdHelper nsdHelper;
    private ProgressDialog progressDialog;
    private Handler dismissProgressHandler;
    ServerSocketHolder chatServer;
    private Handler chatHandler;
    private ImageButton bigRunOrPauseButton;
    private ImageButton bigQuitMasterModeButton;
    private ImageButton bigSlowerButton;
    private ImageButton bigPropButton;
    private ImageButton bigHomeButton;
    private ImageButton bigFasterButton;
    private ImageButton scrollBackButton;
    private ImageButton scrollForwardButton;
    private Long lastSyncTime;
    private ImageButton bigInverseVideoButton;
    private Long currentTime;
    private LinearLayout topLayout;
    private LinearLayout middleLayout;
    private RelativeLayout paramsLayout;
    private Window window;
    private Integer pendingCount;
    private Boolean firstLaunch;
    private Boolean autoStart;
    private Boolean textModified;
    private Boolean fullScreen;
    private final int minTextSize;
    private final int maxTextSize;
    private final int textSizeStep;
    private Integer speedStep;
    private Boolean screenSizeReceived;
    private float screenWidthDp;
    private String lipsumBuffer;
    private Integer slaveScreenWidth;
    private Integer slaveScreenHeight;
    private int playlistIndex;
    private boolean endReached;
    private Boolean showEndToast;
    private boolean scrollThreadStarted;
    private boolean stopScrollThread;
    private boolean wasInPause;
    private boolean slaveMirror;
    private boolean slaveMirrorMode;
    private boolean masterMirrorMode;
    private Boolean settingsLoaded;
    private Boolean lockRequested;
    private Boolean timeHidden;
    private Boolean countdownDisabled;
    private boolean restartPending;
    private boolean playlistRunning;
    private Boolean waitingForNextText;
    private Boolean cameraAvailable;
    private Boolean micAvailable;
    private Boolean pausedByLongClick;
    private boolean slaveConnected;
    private Boolean touchConsumed;
    private Activity hostActivity;
    private boolean slaveMode;
    private boolean wifiConnectionLost;
    private int resyncLine;
    private int remoteVersion;
    private int minimumSyncVersion;
    private int exactSyncVersion;
    private String currentFileName;
    private String dataKey;
    private String ipKey;
    private String masterIp;
    private Boolean networkLost;
    private String lastVersion;
    private Integer maxWifiSlaves;
    private String messageFromIp;
    private SortedMap fileMap;
    private SortedMap fontMap;
    private SortedMap colorMap;
    private SeekBar.OnSeekBarChangeListener seekBarListener;

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        window = getWindow();
        setContentView(R.layout.main);
        BrightnessController.apply(this);
        appContext = getApplicationContext();
        Log.d("Prompter", "-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+- Avant test nouvelle version pour legacy !");
        Boolean notCritical = Boolean.FALSE;
        if (!isFirstLaunch(notCritical)) {
            if (isLegacyStorage()) {
                Log.d("Prompter", "-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=- Je suis en legacy storage !");
                File legacyDirectory = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/Prompter");
                File externalFilesDir = appContext.getExternalFilesDir(null);
                externalFilesDir.mkdirs();
                moveFiles(legacyDirectory, externalFilesDir);
                if (database == null) {
                    database = PrompterDatabase.getInstance(getApplicationContext());
                }
                String mainDirectory = database.getValue("..global..", "repertoirePrincipal");
                if (mainDirectory == null || mainDirectory.contentEquals(legacyDirectory.toString())) {
                    database.setValue("..global..", "repertoirePrincipal", getDefaultDirectory());
                }
                saveCurrentVersion();
                isAfterBuggyUpdate();
                showAlert("Info", getString(R.string.moved_from_legacy) + getDefaultDirectory(), notCritical);
            } else if (isAfterBuggyUpdate()) {
                Log.d("Prompter", "-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=- Je suis en bug update !");
                moveFiles(new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/Prompter"),
                        appContext.getExternalFilesDir(null));
            }
        } else {
            saveCurrentVersion();
            Log.d("Prompter", "-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+- c'\u00e9tait le 1er lancement !");
        }
        String mainDirectory;
        if (Build.VERSION.SDK_INT >= 23 && checkSelfPermission("android.permission.WRITE_EXTERNAL_STORAGE") == 0) {
            if (database == null) {
                database = PrompterDatabase.getInstance(getApplicationContext());
            }
            mainDirectory = database.getValue("..global..", "repertoirePrincipal");
            if (mainDirectory == null) {
                mainDirectory = getDefaultDirectory();
            }
            database.setValue("..global..", "repertoirePrincipal", mainDirectory);
        } else {
            mainDirectory = getDefaultDirectory();
        }
        lipsumText = getString(R.string.introtext)
                + getString(R.string.pinch_zoom) + "\n\n"
                + getString(R.string.file_location) + " " + mainDirectory + "\n\n"
                + getString(R.string.describecolors) + lipsumText;
        progressDialog = new ProgressDialog(this);
        progressDialog.setTitle(getString(R.string.app_name));
        progressDialog.setMessage(getString(R.string.wait4connection));
        dismissProgressHandler = new Handler() {
            @Override
            public void handleMessage(Message message) {
                if (MainActivity.this.progressDialog != null) {
                    MainActivity.this.progressDialog.dismiss();
                }
            }
        };
        timeDisplayHandler = new Handler() {
            @Override
            public void handleMessage(Message message) {
                MainActivity.updateTimeDisplay();
            }
        };
        importReturnHandler = new Handler() {
            @Override
            public void handleMessage(Message message) {
                if (message.what == 0) {
                    MainActivity.database.setValue("..global..", "retourDisplayImportMessage", "stop");
                }
                MainActivity.this.showImportMessage();
            }
        };
        openFileReturnHandler = new Handler() {
            @Override
            public void handleMessage(Message message) {
                Log.d("Prompter",
                        "**************************************Dans getRetourOpenFileMessage avec msg.what : "
                        + message.what);
                if (message.what == 0) {
                    MainActivity.database.setValue("..global..", "retourDisplayOpenFileMessage", "stop");
                }
                MainActivity.this.showOpenFileMessage();
            }
        };
        // Countdown before scrolling starts: shows the remaining value, then starts at 0
        countdownHandler = new Handler() {
            @Override
            public void handleMessage(Message message) {
                if (message.what != 0) {
                    MainActivity.overlayLayout.setVisibility(0);
                    Integer remaining = message.what;
                    MainActivity.overlayText.setText(remaining.toString());
                } else {
                    MainActivity.overlayLayout.setVisibility(4);
                    if (MainActivity.temporaryInverseVideo) {
                        Boolean off = Boolean.FALSE;
                        MainActivity.setInverseVideo(off);
                        MainActivity.temporaryInverseVideo = off;
                    }
                    MainActivity.this.toggleRunPause();
                }
            }
        };
        String scheme = getIntent().getScheme();
        if ("content".equals(scheme) || "file".equals(scheme)) {
            try {
                InputStream stream = getContentResolver().openInputStream(getIntent().getData());
                if (getIntent().getScheme().equals("file")) {
                    openedFilePath = getIntent().getData().getPath();
                }
                int[] byteCounts = new int[256];
                while (true) {
                    int read = stream.read();
                    if (read < 0) {
                        break;
                    }
                    byteCounts[read]++;
                }
                stream.close();
                InputStream contentStream = getContentResolver().openInputStream(getIntent().getData());
                // Guess the encoding: accented Latin-1 letters against UTF-8 continuation/lead bytes
                String charset = byteCounts[197] + byteCounts[198] + byteCounts[200] + byteCounts[201] + byteCounts[203]
                        + byteCounts[216] + byteCounts[229] + byteCounts[230] + byteCounts[232] + byteCounts[233]
                        + byteCounts[235] + byteCounts[248] > byteCounts[133] + byteCounts[134] + byteCounts[136]
                        + byteCounts[137] + byteCounts[139] + byteCounts[152] + byteCounts[165] + byteCounts[166]
                        + byteCounts[168] + byteCounts[169] + byteCounts[171] + byteCounts[184] + byteCounts[195]
                        ? "ISO-8859-1" : "UTF-8";
                BufferedReader reader = new BufferedReader(new InputStreamReader(contentStream, charset));
                StringBuffer buffer = new StringBuffer();
                while (true) {
                    String line = reader.readLine();
                    if (line == null) {
                        break;
                    }
                    buffer.append(line + "\n");
                }
                loadText(buffer.toString().replaceAll("\u0092", "'"));
                Toast.makeText(this, "success", 0).show();
                MenuItem item = fileMenuItem;
                if (item != null) {
                    item.setEnabled(true);
                }
                textModified = Boolean.FALSE;
            } catch (Exception e) {
                Toast.makeText(this, "error while opening the file.", 0).show();
                e.printStackTrace();
            }
        }
        globalLayout = (LinearLayout) findViewById(R.id.layoutGlobal);
        overlayLayout = (LinearLayout) findViewById(R.id.layoutDessusGlobal);
        overlayText = (TextView) findViewById(R.id.texteDessusGlobal);
        topLayout = (LinearLayout) findViewById(R.id.layoutDuHaut);
        middleLayout = (LinearLayout) findViewById(R.id.layoutDuMilieu);
        paramsLayout = (RelativeLayout) findViewById(R.id.paramsLayout);
        Log.d("Prompter", "Hauteur de paramsLayout : " + paramsLayout.getHeight());
        measureScreen();
        autoText = (TextView) findViewById(R.id.AutoText);
        topAutoText = (TextView) findViewById(R.id.topAutoText);
        showTopText(false);
        sizeText = (TextView) findViewById(R.id.sizeMonTexte);
        bigSizeText = (TextView) findViewById(R.id.bigSizeMonTexte);
        textView = autoText;
        timeText = (TextView) findViewById(R.id.TimeText);
        leftTimeText = (TextView) findViewById(R.id.leftTimeText);
        bigTimeText = (TextView) findViewById(R.id.bigTimeText);
        speedText = (TextView) findViewById(R.id.SpeedText);
        bigSpeedText = (TextView) findViewById(R.id.bigSpeedText);
        chooseSizeText = (TextView) findViewById(R.id.textChooseSize);
        bigChooseSizeText = (TextView) findViewById(R.id.bigTextChooseSize);
        mainScrollView = (ScrollView) findViewById(R.id.horizontalScrollView);
        topScrollView = (ScrollView) findViewById(R.id.topHorizontalScrollView);
        scrollView = mainScrollView;
        displayText(lipsumText + "\n\n");
        bigSizeSeekBar = (SeekBar) findViewById(R.id.bigSizeSeekBar);
        bigSizeSeekBar.setOnSeekBarChangeListener(seekBarListener);
        bigSizeSeekBar.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int keyCode, KeyEvent event) {
                return MainActivity.this.onKeyDown(keyCode, event);
            }
        });
        sizeSeekBar = (SeekBar) findViewById(R.id.sizeSeekBar);
        sizeSeekBar.setOnSeekBarChangeListener(seekBarListener);
        sizeSeekBar.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int keyCode, KeyEvent event) {
                return MainActivity.this.onKeyDown(keyCode, event);
            }
        });
        topAutoText.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int keyCode, KeyEvent event) {
                return MainActivity.this.onKeyDown(keyCode, event);
            }
        });
        autoText.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int keyCode, KeyEvent event) {
                return MainActivity.this.onKeyDown(keyCode, event);
            }
        });
        topAutoText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MainActivity.this.toggleScrolling();
            }
        });
        topAutoText.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                if (MainActivity.isScrolling) {
                    MainActivity.this.toggleScrolling();
                    MainActivity.this.pausedByLongClick = Boolean.TRUE;
                    return true;
                }
                return false;
            }
        });
        SwipeGestureListener swipeListener = new SwipeGestureListener(this) {
            @Override
            public Boolean onSwipeLeft() {
                MainActivity.this.handleSwipeLeft();
                return Boolean.TRUE;
            }

            @Override
            public Boolean onSwipeRight() {
                MainActivity.this.handleSwipeRight();
                return Boolean.TRUE;
            }

            @Override
            public boolean onTouch(View view, MotionEvent event) {
                MainActivity activity = MainActivity.this;
                Boolean off = Boolean.FALSE;
                activity.touchConsumed = off;
                super.onTouch(view, event);
                if (MainActivity.this.touchConsumed) {
                    return false;
                }
                // Releasing after a long-click pause resumes scrolling
                if (event.getAction() == 1 && MainActivity.this.pausedByLongClick && !MainActivity.isScrolling) {
                    MainActivity.this.toggleScrolling();
                    MainActivity.this.pausedByLongClick = off;
                }
                if (MainActivity.temporaryInverseVideo) {
                    MainActivity.setInverseVideo(off);
                    MainActivity.temporaryInverseVideo = off;
                }
                if (MainActivity.this.slaveMode) {
                    return true;
                }
                return false;
            }
        };
        topAutoText.setOnTouchListener(swipeListener);
        autoText.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                if (MainActivity.isScrolling) {
                    MainActivity.this.toggleScrolling();
                    MainActivity.this.pausedByLongClick = Boolean.TRUE;
                    return true;
                }
                return false;
            }
        });
        autoText.setOnTouchListener(swipeListener);
        autoText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MainActivity.this.toggleScrolling();
            }
        });
        bigInverseVideoButton = (ImageButton) findViewById(R.id.bigInverseVideoButton);
        bigInverseVideoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MainActivity.this.toggleInverseVideo();
                if (MainActivity.temporaryInverseVideo) {
                    Boolean off = Boolean.FALSE;
                    MainActivity.setInverseVideo(off);
                    MainActivity.temporaryInverseVideo = off;
                }
            }
        });
        inverseVideoButton = (ImageButton) findViewById(R.id.inverseVideoButton);
        inverseVideoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (MainActivity.paramsShown) {
                    MainActivity.this.closeParams();
                    return;
                }
                MainActivity.this.toggleInverseVideo();
                if (MainActivity.temporaryInverseVideo) {
                    Boolean off = Boolean.FALSE;
                    MainActivity.setInverseVideo(off);
                    MainActivity.temporaryInverseVideo = off;
                }
            }
        });
        newParamsButton = (ImageButton) findViewById(R.id.newParamsButton);
        newParamsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MainActivity.this.openSettings();
            }
        });
        scrollBackButton = (ImageButton) findViewById(R.id.scrollBack);
        scrollBackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.d("Prompter", "Bouton back => doBackScroll()");
                MainActivity.this.doBackScroll();
            }
        });
        scrollForwardButton = (ImageButton) findViewById(R.id.scrollForward);
        scrollForwardButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.d("Prompter", "Bouton forward => doForwardScroll()");
                MainActivity.this.doForwardScroll();
            }
        });
        bigFasterButton = (ImageButton) findViewById(R.id.bigFasterButton);
        bigFasterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MainActivity.this.increaseSpeed();
            }
        });
        fasterButton = (ImageButton) findViewById(R.id.fasterButton);
        fasterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.d("Prompter",
                        "@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@ boutonFaster isMessageVisible : "
                        + MainActivity.messageVisible);
                if (MainActivity.paramsShown) {
                    MainActivity.this.closeParams();
                    return;
                }
                MainActivity.this.increaseSpeed();
            }
        });
        bigQuitMasterModeButton = (ImageButton) findViewById(R.id.bigQuitMasterModeButton);
        bigQuitMasterModeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MainActivity.this.quitMasterMode();
            }
        });
        bigRunOrPauseButton = (ImageButton) findViewById(R.id.bigRunOrPauseButton);
        bigRunOrPauseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (MainActivity.temporaryInverseVideo) {
                    Boolean off = Boolean.FALSE;
                    MainActivity.setInverseVideo(off);
                    MainActivity.temporaryInverseVideo = off;
                }
                MainActivity.this.toggleRunPause();
            }
        });
        runOrPauseButton = (ImageButton) findViewById(R.id.runOrPauseButton);
        runOrPauseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (MainActivity.temporaryInverseVideo) {
                    Boolean off = Boolean.FALSE;
                    MainActivity.setInverseVideo(off);
                    MainActivity.temporaryInverseVideo = off;
                }
                MainActivity.this.toggleRunPause();
            }
        });
        runOrPauseButton.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                if (!MainActivity.isScrolling) {
                    if (!MainActivity.this.countdownDisabled) {
                        MainActivity.this.startCountdown();
                    }
                } else {
                    if (MainActivity.temporaryInverseVideo) {
                        Boolean off = Boolean.FALSE;
                        MainActivity.setInverseVideo(off);
                        MainActivity.temporaryInverseVideo = off;
                    }
                    MainActivity.this.toggleRunPause();
                }
                return true;
            }
        });
        bigSlowerButton = (ImageButton) findViewById(R.id.bigSlowerButton);
        bigSlowerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MainActivity.this.decreaseSpeed();
            }
        });
        slowerButton = (ImageButton) findViewById(R.id.slowerButton);
        slowerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (MainActivity.paramsShown) {
                    MainActivity.this.closeParams();
                    return;
                }
                MainActivity.this.decreaseSpeed();
            }
        });
        bigHomeButton = (ImageButton) findViewById(R.id.bigHomeButton);
        bigHomeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MainActivity.goHome();
            }
        });
        bigPropButton = (ImageButton) findViewById(R.id.bigPropButton);
        bigPropButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (MainActivity.temporaryInverseVideo) {
                    Boolean off = Boolean.FALSE;
                    MainActivity.setInverseVideo(off);
                    MainActivity.temporaryInverseVideo = off;
                }
                MainActivity.this.showProperties();
            }
        });
        propButton = (ImageButton) findViewById(R.id.propButton);
        propButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (MainActivity.paramsShown) {
                    MainActivity.this.closeParams();
                    return;
                }
                if (MainActivity.temporaryInverseVideo) {
                    Boolean off = Boolean.FALSE;
                    MainActivity.setInverseVideo(off);
                    MainActivity.temporaryInverseVideo = off;
                }
                MainActivity.this.showProperties();
            }
        });
        detectFeatures();
        micButton = (ImageButton) findViewById(R.id.micButton);
        if (micAvailable) {
            micButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    MainActivity.this.startMicrophone();
                }
            });
        } else {
            micButton.setVisibility(8);
        }
        camButton = (ImageButton) findViewById(R.id.camButton);
        if (cameraAvailable) {
            camButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    MainActivity.this.startCamera();
                }
            });
        } else {
            camButton.setVisibility(8);
        }
        playlistFfButton = (ImageButton) findViewById(R.id.playlistFfButton);
        playlistFfButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (MainActivity.paramsShown) {
                    MainActivity.this.closeParams();
                    return;
                }
                MainActivity.this.nextInPlaylist();
            }
        });
        if (screenWidth.intValue() > 900 && screenWidthDp >= 400.0F) {
            playlistRwButton = (ImageButton) findViewById(R.id.playlistRwButton);
        } else {
            playlistRwButton = (ImageButton) findViewById(R.id.playlistRwButtonBas);
            ((TextView) findViewById(R.id.speedFiller)).setVisibility(0);
            LinearLayout speedLayout = (LinearLayout) findViewById(R.id.layoutSpeed);
            speedLayout.setOrientation(0);
            GridLayout.LayoutParams params = new GridLayout.LayoutParams(speedLayout.getLayoutParams());
            params.rowSpec = GridLayout.spec(1, GridLayout.FILL);
            params.columnSpec = GridLayout.spec(2, 7);
            speedLayout.setLayoutParams(params);
        }
        playlistRwButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (MainActivity.paramsShown) {
                    MainActivity.this.closeParams();
                    return;
                }
                MainActivity.this.previousInPlaylist();
            }
        });
        sendMessageButton = (Button) findViewById(R.id.buttonSendMessage);
        sendMessageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MainActivity.this.sendMessage();
                MainActivity.messageToSendBox.clearFocus();
                if (MainActivity.temporaryInverseVideo) {
                    Boolean off = Boolean.FALSE;
                    MainActivity.setInverseVideo(off);
                    MainActivity.temporaryInverseVideo = off;
                }
            }
        });
        messageToSendBox = (EditText) findViewById(R.id.MessageToSendBox);
        if (screenWidth.intValue() < 500) {
            ((LinearLayout) findViewById(R.id.layoutSpeed)).setVisibility(8);
        }
        homeButton = (ImageButton) findViewById(R.id.homeButton);
        if (screenWidth.intValue() > 550) {
            homeButton.setVisibility(0);
            homeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (MainActivity.paramsShown) {
                        MainActivity.this.closeParams();
                        return;
                    }
                    MainActivity.goHome();
                }
            });
            homeButton.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    MainActivity.this.showHomeOptions();
                    return true;
                }
            });
        }
        textView.setTextSize(textSize);
        updateSizeLabels(textSize);
        sizeSeekBar.setProgress((int) textView.getTextSize() - 8);
        lastSyncTime = new Date().getTime();
        scrollHandler = new Handler() {
            @Override
            public void handleMessage(Message message) {
                if (message.what == 1) {
                    MainActivity.displayText(MainActivity.lipsumText + "\n\n");
                    MainActivity.selectedLine = -1;
                    MainActivity.goHome();
                }
                if (MainActivity.this.networkLost && MainActivity.missedHeartbeats < 2) {
                    MainActivity.this.networkLost = Boolean.FALSE;
                    MainActivity.applyColors(-16777216, -1, -3355444);
                    Toast.makeText(MainActivity.appContext, R.string.networkback, 1).show();
                }
                if (!MainActivity.this.networkLost && MainActivity.missedHeartbeats > 3) {
                    MainActivity.this.networkLost = Boolean.TRUE;
                    MainActivity.this.wifiConnectionLost = true;
                    MainActivity.applyAlertColors(-65536, -1);
                    Toast.makeText(MainActivity.appContext, R.string.networklost, 1).show();
                }
                if (MainActivity.this.endReached) {
                    MainActivity.isScrolling = false;
                    MainActivity.this.endReached = false;
                    MainActivity.this.onScrollStopped();
                    if (MainActivity.this.showEndToast) {
                        Context context;
                        int textId;
                        if (MainActivity.this.waitingForNextText) {
                            context = MainActivity.this.getApplicationContext();
                            textId = R.string.waitfornexttext;
                        } else {
                            context = MainActivity.this.getApplicationContext();
                            textId = R.string.endoftext;
                        }
                        Toast.makeText(context, textId, 1).show();
                        MainActivity.this.showEndToast = Boolean.FALSE;
                        if (MainActivity.masterMode) {
                            MainActivity.isScrolling = true;
                        }
                        if (MainActivity.this.slaveMode) {
                            MainActivity.sendToPeers("StopScroll".getBytes());
                        }
                    }
                } else {
                    if (MainActivity.scrollView != null) {
                        MainActivity.scrollView.smoothScrollTo(0, MainActivity.currentScrollLine);
                        MainActivity.updateRemainingTime();
                    }
                    MainActivity.this.currentTime = new Date().getTime();
                    // Resynchronise the peers at most every 400 ms
                    if (MainActivity.this.lastSyncTime < MainActivity.this.currentTime - 400L) {
                        MainActivity activity = MainActivity.this;
                        activity.lastSyncTime = activity.currentTime;
                        if (MainActivity.masterMode && !MainActivity.syncPaused) {
                            MainActivity.this.remoteVersion = 108;
                            if (!MainActivity.this.slaveMirrorMode
                                    && (MainActivity.connectionMode == MainActivity.wifiSlaveMode
                                    || MainActivity.this.remoteVersion >= MainActivity.this.exactSyncVersion
                                    && MainActivity.slaveHasSameScreenSize)) {
                                MainActivity.sendToPeers(("AdjustLigneScroll" + MainActivity.currentScrollLine).getBytes());
                            } else {
                                MainActivity.sendToPeers(("ResyncDisplayedText" + MainActivity.getDisplayedTextIndex()).getBytes());
                            }
                        }
                    }
                }
            }
        };
        topScrollView.setOnTouchListener(swipeListener);
        mainScrollView.setOnTouchListener(swipeListener);
        if (isNewVersionStart() && !usesOldInterface() && !lastVersion.startsWith("4")) {
            showAlert("Info",
                    getString(R.string.redesigned_interface) + " \""
                    + getString(R.string.back_to_old) + "\"", Boolean.FALSE);
        }
        loadPreferences();
        receivedDataHandler = new Handler();
        refreshHandler = new Handler() {
            @Override
            public void handleMessage(Message message) {
                MainActivity.this.refreshDisplay();
            }
        };
        networkMessageHandler = new Handler() {
            @Override
            public void handleMessage(Message message) {
                String command = message.getData().getString(MainActivity.this.dataKey)
                        .substring(MainActivity.this.dataKey.length());
                MainActivity.this.messageFromIp = message.getData().getString(MainActivity.this.ipKey);
                if (command.startsWith("MasterIPnumber")) {
                    Log.d("Prompter",
                            "Retour de d\u00e9tection automatique du maitre, son IP est : "
                            + message.getData().getString(MainActivity.this.ipKey));
                    if (MainActivity.this.wifiConnectionLost) {
                        MainActivity.this.wifiConnectionLost = false;
                        Log.d("Prompter",
                                "Retour de d\u00e9tection automatique du maitre avec isWifiConnexionLost \u00e0 true");
                        Toast.makeText(MainActivity.appContext,
                                MainActivity.appContext.getText(R.string.master_ip)
                                + message.getData().getString(MainActivity.this.ipKey), 0).show();
                        CheckBox recordMasterIpBox = (CheckBox) MainActivity.this.findViewById(R.id.checkBoxRecordMasterIP);
                        MainActivity.this.masterIp = message.getData().getString(MainActivity.this.ipKey);
                        SharedPreferences.Editor editor = MainActivity.this.getApplicationContext()
                                .getSharedPreferences("localNumVersione", 0).edit();
                        editor.putString("leNoIpMaitre", MainActivity.this.masterIp);
                        editor.commit();
                        MainActivity.httpSender.fetchAsync("http://" + MainActivity.this.masterIp + ":8080/prompter/WifiCconnect");
                        Toast.makeText(MainActivity.appContext, "Incoming link OK", 0).show();
                        MainActivity.connectionMode = MainActivity.wifiSlaveMode;
                        if (MainActivity.this.progressDialog != null) {
                            MainActivity.this.progressDialog.dismiss();
                        }
                        MainActivity.this.startWifiSlave();
                    }
                } else if (command.contentEquals("WifiCconnect")) {
                    Boolean alreadyKnown = Boolean.FALSE;
                    for (Object slaveIp : MainActivity.wifiSlaves) {
                        if (MainActivity.this.messageFromIp.contentEquals((String) slaveIp)) {
                            alreadyKnown = Boolean.TRUE;
                            break;
                        }
                    }
                    if (alreadyKnown) {
                        Log.d("Prompter",
                                "Nouvelle demande d'un esclave Wifi deja dans la liste : " + MainActivity.this.messageFromIp);
                    } else {
                        Log.d("Prompter",
                                "On a d\u00e9j\u00e0 " + MainActivity.wifiSlaves.size() + " esclaves, le max. est \u00e0 : "
                                + String.valueOf(MainActivity.this.maxWifiSlaves));
                        if (MainActivity.wifiSlaves.size() >= MainActivity.this.maxWifiSlaves.intValue()) {
                            Log.d("Prompter",
                                    "Tentative de d\u00e9passement du max esclaves wifi : " + MainActivity.this.messageFromIp
                                    + " => on envoie un refus");
                            MainActivity.httpSender.fetchAsync("http://" + MainActivity.this.messageFromIp
                                    + ":8080/prompter/WifiCconnectRefuse");
                            String alertText = MainActivity.appContext.getString(R.string.tooManySlavesOnMaster)
                                    + "\n(max. = " + String.valueOf(MainActivity.this.maxWifiSlaves) + ")";
                            MainActivity.this.showAlert(MainActivity.appContext.getString(R.string.alert), alertText,
                                    Boolean.TRUE);
                            return;
                        }
                        MainActivity.wifiSlaves.add(MainActivity.this.messageFromIp);
                        Log.d("Prompter", "Nouvel esclave Wifi : " + MainActivity.this.messageFromIp + " => on demande sa version");
                    }
                    MainActivity.httpSender.fetchAsync("http://" + MainActivity.this.messageFromIp + ":8080"
                            + "/prompter/" + "AckWifiCconnect");
                    Toast.makeText(MainActivity.appContext, "New slave registration sent", 0).show();
                } else if (command.contentEquals("AckWifiCconnect")) {
                    Log.d("Prompter", "Acquitement du maitre Wifi : " + MainActivity.this.messageFromIp);
                    MainActivity.missedHeartbeats = 0;
                    String sizeUrl = "http://" + MainActivity.this.messageFromIp + ":8080/prompter/SlaveScreenSize:"
                            + MainActivity.screenWidth.toString() + ":" + MainActivity.screenHeight.toString();
                    MainActivity.httpSender.fetchAsync(sizeUrl);
                    Log.d("Prompter", "On a envoy\u00e9 la taille au maitre Wifi : " + sizeUrl);
                    Integer versionCode = -1;
                    PackageManager packageManager = MainActivity.appContext.getPackageManager();
                    try {
                        versionCode = packageManager.getPackageInfo(MainActivity.appContext.getPackageName(), 0).versionCode;
                    } catch (PackageManager.NameNotFoundException e) {}
                    String ackUrl = "http://" + MainActivity.this.messageFromIp + ":8080/prompter/AckBtCconnect:"
                            + versionCode.toString();
                    MainActivity.httpSender.fetchAsync(ackUrl);
                } else if (command.contentEquals("WifiCconnectRefuse")) {
                    Log.d("Prompter", "!!!!!!!!!! REFUS du maitre Wifi : " + MainActivity.this.messageFromIp + " !!!!!!!!!!");
                    MainActivity.this.showAlert(MainActivity.appContext.getString(R.string.alert),
                            MainActivity.appContext.getString(R.string.tooManySlavesOnMaster),
                            Boolean.FALSE);
                } else if (command.contentEquals("SlaveHeartBeat")) {
                    MainActivity.httpSender.fetchAsync("http://" + MainActivity.this.messageFromIp + ":8080/prompter/MasterHeartBeat");
                } else {
                    Message forwarded = MainActivity.this.receivedDataHandler.obtainMessage();
                    Bundle data = new Bundle();
                    data.putString("receivedData", command);
                    forwarded.setData(data);
                    MainActivity.this.receivedDataHandler.sendMessage(forwarded);
                }
            }
        };
        receivedDataHandler = new Handler() {
            @Override
            public void handleMessage(Message message) {
                if (!MainActivity.this.slaveMode && !MainActivity.masterMode) {
                    return;
                }
                String received = message.getData().getString("receivedData");
                boolean isConnectRequest = "BtCconnect".contentEquals(received);
                int correction = 0;
                if (isConnectRequest) {
                    MainActivity.this.dismissProgressHandler.sendEmptyMessage(0);
                    Toast.makeText(MainActivity.this.getApplicationContext(),
                            R.string.master_connected, 1).show();
                    Integer versionCode = -1;
                    PackageManager packageManager = MainActivity.appContext.getPackageManager();
                    try {
                        versionCode = packageManager.getPackageInfo(MainActivity.appContext.getPackageName(), 0).versionCode;
                    } catch (PackageManager.NameNotFoundException e) {
                        MainActivity.this.showErrorAlert(MainActivity.appContext.getString(R.string.alert),
                                MainActivity.appContext.getString(R.string.pbPackageManager));
                    }
                    MainActivity.sendToPeers(("AckBtCconnect" + versionCode.toString()).getBytes());
                    if (MainActivity.inverseVideo) {
                        MainActivity.applyColors(-1, -16777216, -7829368);
                    } else {
                        MainActivity.applyColors(-16777216, -1, -3355444);
                    }
                } else if (received.startsWith("PleaseGiveScreen Size")) {
                    String sizeMessage = "SlaveScreenSize:" + MainActivity.screenWidth.toString() + ":"
                            + MainActivity.screenHeight.toString();
                    Log.d("Prompter",
                            "@#@#@#@#@#@#@#@#@#@#@#@#@#@#@#@# Re\u00e7u demande d'envoi de taille d'\u00e9cran, on envoie : "
                            + sizeMessage);
                    MainActivity.sendToPeers(sizeMessage.getBytes());
                } else {
                    String logMessage;
                    if (received.startsWith("firstAndLast")) {
                        Log.d("Prompter", "OoOoOoOoOoOoOoOoOoOo first and last re\u00e7u : " + received);
                        logMessage = "OoOoOoOoOoOoOoOoOoOo mes first and last : " + MainActivity.getDisplayedLine(Boolean.FALSE)
                                + " et " + MainActivity.getDisplayedLine(Boolean.TRUE);
                    } else if (received.startsWith("SlaveScreenSize")) {
                        Scanner scanner = new Scanner(received).useDelimiter(":");
                        try {
                            scanner.next();
                            if (scanner.hasNext()) {
                                MainActivity.this.slaveScreenWidth = Integer.parseInt(scanner.next());
                            }
                            if (scanner.hasNext()) {
                                MainActivity.this.slaveScreenHeight = Integer.parseInt(scanner.next());
                            }
                        } catch (Exception e) {
                            Log.d("Prompter",
                                    "PB : Interception de catch sur nextInt de r\u00e9cup\u00e9ration taille \u00e9cran : "
                                    + e.toString());
                            MainActivity.this.slaveScreenWidth = 0;
                            MainActivity.this.slaveScreenHeight = 0;
                        }
                        Log.d("Prompter",
                                "SLAVE_SCREEN_SIZE recu,  my  screenWidth = " + String.valueOf(MainActivity.screenWidth)
                                + " et  my screenHeight = " + String.valueOf(MainActivity.screenHeight));
                        Log.d("Prompter",
                                "SLAVE_SCREEN_SIZE recu, slaveScreenWidth = " + String.valueOf(MainActivity.this.slaveScreenWidth)
                                + " et slaveScreenHeight = " + String.valueOf(MainActivity.this.slaveScreenHeight));
                        if (MainActivity.this.slaveScreenWidth.equals(MainActivity.screenWidth)) {
                            Boolean on = Boolean.TRUE;
                            MainActivity.slaveHasSameScreenWidth = on;
                            if (MainActivity.this.slaveScreenHeight.equals(MainActivity.screenHeight)) {
                                MainActivity.slaveHasSameScreenSize = on;
                            }
                        }
                        MainActivity.this.screenSizeReceived = Boolean.TRUE;
                        Log.d("Prompter",
                                "SLAVE_SCREEN_SIZE recu, et slaveHasSameScreenSize = "
                                + String.valueOf(MainActivity.slaveHasSameScreenSize));
                        if (MainActivity.connectionMode == MainActivity.wifiSlaveMode && !MainActivity.slaveHasSameScreenSize) {
                            Log.d("Prompter", "PB, maitre et esclave n'ont pas la m\u00eame taille d'\u00e9cran");
                            Log.d("Prompter", "messageFromIp : " + MainActivity.this.messageFromIp);
                            MainActivity.httpSender.fetchAsync("http://" + MainActivity.this.messageFromIp
                                    + ":8080/prompter/NotSameScreenSize");
                            Toast.makeText(MainActivity.appContext, "New slave registration sent", 0).show();
                        }
                        MainActivity.this.sendTextToSlave();
                        return;
                    } else if (received.startsWith("NotSameScreenSize")) {
                        Log.d("Prompter", "PB, maitre et esclave n'ont pas la m\u00eame taille d'\u00e9cran");
                        MainActivity.this.showAlert("Alert",
                                MainActivity.appContext.getString(R.string.notsamescreensize),
                                Boolean.FALSE);
                        return;
                    } else if (received.startsWith("AckBtCconnect")) {
                        Scanner scanner = new Scanner(received).useDelimiter("[^0-9]+");
                        if (scanner.hasNext()) {
                            MainActivity.this.remoteVersion = scanner.nextInt();
                        }
                        MainActivity.this.dismissProgressHandler.sendEmptyMessage(0);
                        if (MainActivity.messageVisible) {
                            MainActivity.sendToPeers("ShowMessageZone".getBytes());
                        } else {
                            MainActivity.sendToPeers("HideMessageZone".getBytes());
                        }
                        Toast.makeText(MainActivity.this.getApplicationContext(),
                                R.string.slave_connected, 1).show();
                        MainActivity.this.slaveConnected = true;
                        Integer versionCode = -1;
                        PackageManager packageManager = MainActivity.appContext.getPackageManager();
                        try {
                            versionCode = packageManager.getPackageInfo(MainActivity.appContext.getPackageName(), 0).versionCode;
                        } catch (PackageManager.NameNotFoundException e) {
                            MainActivity.this.showErrorAlert(MainActivity.appContext.getString(R.string.alert),
                                    MainActivity.appContext.getString(R.string.pbPackageManager));
                        }
                        Log.d("Prompter",
                                "Recu STRING_ACK_BT_CONNECT avec version " + MainActivity.this.remoteVersion + " (moi = "
                                + versionCode + "), on est OK");
                        if (MainActivity.this.remoteVersion > MainActivity.this.minimumSyncVersion) {
                            MainActivity.sendToPeers("PleaseGiveScreen Size".getBytes());
                            MainActivity.sendToPeers(("firstAndLast" + MainActivity.getDisplayedLine(Boolean.FALSE) + ":"
                                    + MainActivity.getDisplayedLine(Boolean.TRUE)).getBytes());
                        }
                        MainActivity.this.sendDisplaySettings();
                        if (MainActivity.mirrorMode) {
                            MainActivity.sendToPeers("GoMirrorMode".getBytes());
                        }
                        if (MainActivity.this.slaveMirrorMode) {
                            MainActivity.sendToPeers("GoSlaveMirrorMode".getBytes());
                        } else if (MainActivity.this.masterMirrorMode) {
                            MainActivity.sendToPeers("GoMasterMirrorMode".getBytes());
                        } else {
                            MainActivity.sendToPeers("LeaveMirrorMode".getBytes());
                        }
                        if (MainActivity.inverseVideo) {
                            MainActivity.sendToPeers("GoInverseVideo".getBytes());
                        } else {
                            MainActivity.sendToPeers("LeaveInverseVideo".getBytes());
                        }
                        if (MainActivity.fixedFont) {
                            MainActivity.sendToPeers("GoFixedFont".getBytes());
                        } else {
                            MainActivity.sendToPeers("LeaveFixedFont".getBytes());
                        }
                        MainActivity.sendToPeers(("SetSpeed" + Integer.valueOf(1000 - MainActivity.scrollDelay).toString()).getBytes());
                        MainActivity.this.sendTextToSlave();
                        int textIndex = MainActivity.getDisplayedTextIndex();
                        if (!MainActivity.syncPaused) {
                            MainActivity.sendToPeers(("StartOfDisplayedText" + textIndex).getBytes());
                        }
                        return;
                    } else if (received.startsWith("SetSpeed")) {
                        int speed = new Scanner(received).useDelimiter("[^0-9]+").nextInt();
                        if (received.charAt(8) == '-') {
                            speed *= -1;
                        }
                        Log.d("Prompter",
                                "On a re\u00e7u un setspeed \u00e0 " + speed + " charAT : " + received.charAt(8));
                        MainActivity.scrollDelay = 1000 - speed;
                        speed += 10000;
                        MainActivity.displayedSpeed = speed;
                        MainActivity.showSpeed(MainActivity.displayedSpeed);
                        logMessage = "affSpeed passe a " + MainActivity.displayedSpeed;
                    } else if (received.startsWith("StartScroll")) {
                        new Scanner(received).useDelimiter("[^0-9]+");
                        MainActivity.scrollView.scrollTo(0, MainActivity.currentScrollLine);
                        MainActivity.this.startScrolling();
                        return;
                    } else if (received.startsWith("StartOfDisplayedText")) {
                        int textIndex = new Scanner(received).useDelimiter("[^0-9]+").nextInt();
                        int scrollY = MainActivity.this.getScrollForTextIndex(textIndex);
                        MainActivity.this.resyncLine = MainActivity.currentScrollLine = scrollY;
                        MainActivity.scrollView.scrollTo(0, scrollY);
                        return;
                    } else if (received.startsWith("ResyncDisplayedText")) {
                        int textIndex = new Scanner(received).useDelimiter("[^0-9]+").nextInt();
                        int scrollY = MainActivity.this.getScrollForTextIndex(textIndex);
                        int lineHeight = MainActivity.textView.getLineHeight();
                        if (scrollY < MainActivity.currentScrollLine - lineHeight) {
                            if (MainActivity.mirrorMode) {
                                correction = -60;
                            } else {
                                correction = 60;
                            }
                            if (scrollY < MainActivity.currentScrollLine - lineHeight * 2) {
                                correction *= 2;
                            }
                        } else if (scrollY > MainActivity.currentScrollLine + lineHeight) {
                            if (!MainActivity.mirrorMode) {
                                correction = -60;
                            } else {
                                correction = 60;
                            }
                            if (scrollY > MainActivity.currentScrollLine + lineHeight * 2) {
                                correction *= 2;
                            }
                        }
                        if (correction != 0) {
                            MainActivity.this.adjustSpeed(correction);
                        }
                        return;
                    } else if (received.startsWith("AdjustLigneScroll")) {
                        int masterLine = new Scanner(received).useDelimiter("[^0-9]+").nextInt();
                        MainActivity.textView.getLineHeight();
                        MainActivity.getDisplayedTextIndex();
                        if (masterLine <= MainActivity.currentScrollLine) {
                            if (masterLine >= MainActivity.currentScrollLine) {
                                return;
                            }
                            Log.d("Prompter", "On est en avance");
                            MainActivity.this.adjustSpeed(20);
                            return;
                        }
                        MainActivity.this.adjustSpeed(-20);
                        logMessage = "On est en retard";
                    } else if (received.contentEquals("InitChangeLipsum")) {
                        MainActivity.this.lipsumBuffer = "";
                        return;
                    } else if (received.startsWith("DoChangeLipsum")) {
                        String part = received.substring(14);
                        MainActivity.this.lipsumBuffer = MainActivity.this.lipsumBuffer + part;
                        return;
                    } else if (received.contentEquals("EndChangeLipsum")) {
                        MainActivity.lipsumText = MainActivity.this.lipsumBuffer;
                        MainActivity.displayText(MainActivity.lipsumText);
                        MainActivity.goHome();
                        return;
                    } else if (received.contentEquals("StopScroll")) {
                        MainActivity.this.stopScroll();
                        return;
                    } else if (received.contentEquals("GoInverseVideo")) {
                        MainActivity.setInverseVideo(Boolean.TRUE);
                        return;
                    } else if (received.contentEquals("LeaveInverseVideo")) {
                        MainActivity.setInverseVideo(Boolean.FALSE);
                        return;
                    } else if (received.contentEquals("GoFixedFont")) {
                        MainActivity.setFixedFont();
                        return;
                    } else if (received.contentEquals("LeaveFixedFont")) {
                        MainActivity.clearFixedFont();
                        return;
                    } else if (received.contentEquals("DecreaseSpeed")) {
                        Log.d("Prompter", "Re\u00e7u decrease speed");
                        MainActivity activity = MainActivity.this;
                        activity.adjustSpeed(activity.speedStep.intValue() * -1);
                        return;
                    } else if (received.contentEquals("IncreaseSpeed")) {
                        Log.d("Prompter", "Re\u00e7u increase speed");
                        MainActivity activity = MainActivity.this;
                        activity.adjustSpeed(activity.speedStep);
                        return;
                    } else if (received.startsWith("SetScrollTime")) {
                        new Scanner(received).useDelimiter("[^0-9]+.*");
                        Float.parseFloat(received.substring(13));
                        return;
                    } else if (received.startsWith("Message4U")) {
                        MainActivity.messageToSendBox.setText(received.substring(9));
                        return;
                    } else if (received.startsWith("ShowMessageZone")) {
                        MainActivity.this.showMessageZone();
                        return;
                    } else if (received.startsWith("HideMessageZone")) {
                        MainActivity.this.hideMessageZone();
                        return;
                    } else if (received.startsWith("BolderFont")) {
                        MainActivity.makeFontBolder();
                        return;
                    } else if (received.startsWith("SetPortrait")) {
                        Log.d("Prompter", "Re\u00e7u demande de passage en portrait");
                        MainActivity.this.hostActivity.setRequestedOrientation(1);
                        return;
                    } else if (received.startsWith("SetLandscape")) {
                        Log.d("Prompter", "Re\u00e7u demande de passage en paysage");
                        MainActivity.this.hostActivity.setRequestedOrientation(0);
                        return;
                    } else if (received.startsWith("ThinnerFont")) {
                        MainActivity.makeFontThinner();
                        return;
                    } else if (received.startsWith("CenteredText")) {
                        MainActivity.textView.setGravity(1);
                        MainActivity.centeredText = true;
                        return;
                    } else if (received.startsWith("JustifyLeftText")) {
                        MainActivity.textView.setGravity(3);
                        MainActivity.centeredText = false;
                        return;
                    } else if (received.startsWith("MasterHeartBeat")) {
                        MainActivity.missedHeartbeats = 0;
                        return;
                    } else if (received.startsWith("SizeSeekBar")) {
                        if (!MainActivity.sizeLocked) {
                            int size = new Scanner(received).useDelimiter("[^0-9]+").nextInt();
                            MainActivity.textView.getTextSize();
                            MainActivity.textView.setTextSize(size);
                            return;
                        }
                        logMessage = "Re\u00e7u STRING_SIZESEEKBAR mais mode lock";
                    } else {
                        if (received.contentEquals("GoMirrorMode")) {
                            MainActivity.this.slaveMirror = false;
                            MainActivity.this.setMirrorMode(Boolean.TRUE);
                        } else if (received.contentEquals("GoSlaveMirrorMode")) {
                            MainActivity.this.slaveMirror = true;
                            MainActivity.this.setMirrorMode(Boolean.TRUE);
                        } else if (received.contentEquals("GoMasterMirrorMode") || received.contentEquals("LeaveMirrorMode")) {
                            MainActivity.this.slaveMirror = false;
                            MainActivity.this.setMirrorMode(Boolean.FALSE);
                        } else if (received.contentEquals("GoLoopMode")) {
                            MainActivity.setLoopMode(true);
                        } else if (received.contentEquals("LeaveLoopMode")) {
                            MainActivity.setLoopMode(false);
                        } else if (received.contentEquals("LeaveFullScreen")) {
                            MainActivity.setFullScreen(Boolean.FALSE);
                        } else if (received.contentEquals("GoFullScreen")) {
                            MainActivity.setFullScreen(Boolean.TRUE);
                        } else if (received.contentEquals("SetSpeed")) {
                            int speed = new Scanner(received).useDelimiter("[^0-9]+").nextInt();
                            MainActivity.this.setSpeed(speed);
                        }
                        return;
                    }
                    Log.d("Prompter", logMessage);
                }
            }
        };
        Thread scrollThread = new Thread() {
            private int loopIndex = 1;
            private int lineHeight = 1;

            @Override
            public void run() {
                if (MainActivity.this.scrollThreadStarted) {
                    return;
                }
                MainActivity.this.scrollThreadStarted = true;
                Long lastHeartbeat = new Date().getTime();
                new Date().getTime();
                loopIndex = 1;
                while (true) {
                    if (MainActivity.this.resyncLine != -1) {
                        loopIndex = MainActivity.this.resyncLine;
                        MainActivity.this.resyncLine = -1;
                    }
                    if (MainActivity.this.stopScrollThread) {
                        return;
                    }
                    boolean specialCase;
                    if (MainActivity.mirrorMode && MainActivity.this.slaveMode && !MainActivity.this.slaveMirror) {
                        specialCase = true;
                    } else {
                        specialCase = false;
                    }
                    if ((lineHeight = MainActivity.textView.getLineHeight()) == 0) {
                        lineHeight = 79;
                    }
                    long sleepTime = MainActivity.scrollDelay / lineHeight;
                    if (!MainActivity.isScrolling) {
                        sleepTime = 500L;
                    }
                    if (sleepTime < 1L) {
                        sleepTime = 1L;
                    }
                    try {
                        Thread.sleep(sleepTime);
                    } catch (InterruptedException e) {}
                    // Wifi slave: connect or send a heartbeat to the master every second
                    if (MainActivity.this.slaveMode && MainActivity.connectionMode == MainActivity.wifiSlaveMode) {
                        Long now = new Date().getTime();
                        if (now >= lastHeartbeat + 1000L) {
                            MainActivity.missedHeartbeats++;
                            String request;
                            if (MainActivity.this.networkLost) {
                                request = "WifiCconnect";
                            } else {
                                request = "SlaveHeartBeat";
                            }
                            MainActivity.httpSender.fetchAsync("http://" + MainActivity.this.masterIp + ":8080"
                                    + "/prompter/" + request);
                            lastHeartbeat = now;
                        }
                    }
                    if (!MainActivity.isScrolling) {
                        loopIndex--;
                        MainActivity.this.wasInPause = true;
                    } else {
                        if (MainActivity.this.wasInPause) {
                            if (MainActivity.scrollView != null) {
                                loopIndex = !MainActivity.mirrorMode ? MainActivity.scrollView.getScrollY()
                                        : MainActivity.textView.getHeight() - MainActivity.scrollView.getHeight()
                                        - MainActivity.scrollView.getScrollY();
                                if (specialCase) {
                                    loopIndex = MainActivity.scrollView.getScrollY();
                                }
                            }
                            MainActivity.this.wasInPause = false;
                            if (MainActivity.restartFromCurrentLine) {
                                MainActivity.restartFromCurrentLine = Boolean.FALSE;
                                loopIndex = MainActivity.currentScrollLine;
                            }
                            if (MainActivity.this.waitingForNextText) {
                                MainActivity.this.waitingForNextText = Boolean.FALSE;
                                loopIndex = MainActivity.currentScrollLine;
                            }
                            Log.d("Prompter",
                                    "wasInPause, casSpecial " + specialCase + ", ligneScrollEnCours "
                                    + MainActivity.currentScrollLine + " et monIndexDeBoucle " + loopIndex);
                        }
                        MainActivity.currentScrollLine = !MainActivity.mirrorMode ? loopIndex
                                : MainActivity.textView.getHeight() - MainActivity.scrollView.getHeight() - loopIndex;
                        MainActivity.lastScrollLine = MainActivity.currentScrollLine;
                        MainActivity.this.scrollHandler.sendEmptyMessage(0);
                        int visibleHeight = MainActivity.scrollView != null ? MainActivity.scrollView.getHeight() : 0;
                        if (loopIndex > MainActivity.textView.getHeight() - visibleHeight) {
                            if (MainActivity.this.playlistRunning) {
                                if (!MainActivity.playlistMode) {
                                    MainActivity activity = MainActivity.this;
                                    Boolean on = Boolean.TRUE;
                                    activity.waitingForNextText = on;
                                    loopIndex = 0;
                                    MainActivity.this.endReached = true;
                                    MainActivity.isScrolling = false;
                                    MainActivity.this.showEndToast = on;
                                } else {
                                    loopIndex = MainActivity.currentScrollLine = 0;
                                    MainActivity.this.endReached = true;
                                    MainActivity.isScrolling = false;
                                    MainActivity.this.playlistIndex++;
                                    // Each playlist line is "file name:directory"
                                    try {
                                        BufferedReader reader = new BufferedReader(new InputStreamReader(
                                                new FileInputStream(MainActivity.playlistPath), "ISO-8859-1"));
                                        int lineIndex = 0;
                                        String line;
                                        while (true) {
                                            line = reader.readLine();
                                            if (line == null || lineIndex == MainActivity.this.playlistIndex) {
                                                break;
                                            }
                                            lineIndex++;
                                        }
                                        reader.close();
                                        if (line != null) {
                                            String[] parts = line.split(":");
                                            byte[] bytes = parts[0].getBytes(StandardCharsets.ISO_8859_1);
                                            String fileName = new String(bytes, StandardCharsets.UTF_8);
                                            FileBrowser.setWorkingDirectory(MainActivity.this.getApplicationContext(), parts[1]);
                                            FileBrowser.readFile(fileName);
                                            MainActivity.setFileName(fileName);
                                            MainActivity.this.resetDisplay();
                                            ScrollView savedScrollView = MainActivity.scrollView;
                                            MainActivity.scrollView = null;
                                            MainActivity.loadText(FileBrowser.fileContent);
                                            MainActivity.scrollView = savedScrollView;
                                            MainActivity.this.scrollHandler.sendEmptyMessage(1);
                                        } else {
                                            MainActivity.this.playlistRunning = false;
                                            MainActivity.this.playlistIndex = 0;
                                        }
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                    }
                                }
                            } else if (MainActivity.loopMode) {
                                loopIndex = MainActivity.currentScrollLine = 0;
                            } else {
                                loopIndex = 0;
                                MainActivity.this.endReached = true;
                                MainActivity.isScrolling = false;
                                MainActivity.this.showEndToast = Boolean.TRUE;
                            }
                        }
                    }
                    loopIndex++;
                }
            }
        };
        if (displayedSpeed == 0) {
            displayedSpeed = speedRange - scrollDelay;
        }
        scrollThread.start();
        Handler chatMessages = chatHandler = new Handler() {
            @Override
            public void handleMessage(Message message) {
                Log.d("Prompter", "------------CHAT---------- " + message.getData().getString("msg"));
            }
        };
        chatServer = new ServerSocketHolder(chatMessages);
        nsdHelper = new NsdHelper(this);
        nsdHelper.start();
        finishStartup();
    }
}
