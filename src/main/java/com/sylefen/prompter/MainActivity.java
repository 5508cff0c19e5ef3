package com.sylefen.prompter;

import android.app.ActionBar;
import android.app.Activity;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.hardware.Camera;
import android.media.MediaRecorder;
import android.os.Handler;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;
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
import app.prompter.BluetoothDeviceAdapter;
import app.prompter.BluetoothManager;
import app.prompter.PaidItemsManager;
import app.prompter.PrompterDatabase;
import prompter.ui.NetworkFetcher;
import prompter.ui.NsdHelper;
import prompter.ui.ServerSocketHolder;
import prompter.ui.WebFileServer;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.UUID;
import android.content.pm.PackageManager;
import android.media.CamcorderProfile;
import android.os.Build;
import android.text.Spannable;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.Surface;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Enumeration;
import java.util.List;
import java.util.Scanner;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.net.Uri;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import java.nio.charset.Charset;
import java.util.Iterator;
import java.util.Map;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.Manifest;
import android.content.res.Configuration;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.widget.EditText;
import android.widget.Spinner;
import java.util.Date;
import android.graphics.Point;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Message;
import android.view.Display;
import android.view.Gravity;
import java.io.File;
import android.view.WindowManager;
import java.nio.charset.StandardCharsets;
import android.view.KeyEvent;
import java.io.FileNotFoundException;
import java.io.UnsupportedEncodingException;
import android.view.MotionEvent;
import android.widget.CheckBox;
import android.widget.GridLayout;
import prompter.ui.BrightnessController;
import prompter.ui.SwipeGestureListener;
import java.io.InputStream;
import android.view.InputDevice;
import android.view.MenuInflater;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import invite.InvitationIntent;
import prompter.ui.MessageDialog;
import java.util.Locale;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import android.app.Dialog;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextUtils;
import java.io.OutputStream;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
/**
 * Most state is static, so the Bluetooth threads, the broadcast receiver and the seek bar listener
 * all read and write the same fields without holding an activity reference; a recreated activity
 * sees the values left by the previous one.
 */
public class MainActivity extends Activity
{

	private static TextView showSpeedText;
	private static ImageButton newParamsButton;
	private static TextView messageText;
	private static ImageButton bigHomeButton;
	private static TextView titleText;
	private static ImageButton bigStartButton;
	private static TextView autoText;
	private static TextView bigSizeText;
	private static TextView notesText;
	private static LinearLayout topLayout;
	private static TextView chooserText;
	private static TextView listTitleText;
	private static TextView bigSpeedText;
	private static TextView optionText;
	private static FrameLayout bigButtonsFrame;
	private static TextView quitScrollingText;
	private static SeekBar speedSeekBar;
	private static SeekBar sizeSeekBar;
	private static ScrollView bigScrollView;
	private static ScrollView listScrollView;
	private static ImageButton micButton;
	private static ImageButton fasterButton;
	private static ImageButton slowerButton;
	private static TextView textView;	// Le texte de la pièce à défiler
	private static TextView showSizeText;
	private static ImageButton killButton;
	private static Boolean started;
	private static final UUID SPP_UUID;
	private static int serverPort;
	private static int scrollCount;
	private static int scrollStep;
	private static int touchStartY;
	private static int touchLastY;
	private static Float textSize;
	private static float savedTextSize;
	private static String currentFileName;
	private static int lastScrollLine;
	private static int scrollStartLine;
	private static int oldScrollStartLine;
	private static int lastCurrentPosition;
	private static Integer extraHeight;
	private static Boolean sendSpSize;
	private static Boolean sendSpSizeAlt;
	private static boolean isPaused;
	private static boolean inverseSet;
	private static boolean boldFont;
	private static boolean centeredText;
	private static boolean fullScreen;
	private static boolean scrollToBottom;
	private static boolean loopMode;    // etat du mode "boucle fichier"
	private static boolean buttonsLocked;
	private static Boolean fileMode;
	private static Boolean showButtons;
	private static Boolean checkSizeOnly;
	private static ConnectedThread connectedThread;
	private static MenuItem statusMenuItem;
	private static long lastHeartbeat;
	public static boolean inForeground;
	private static final String SEPARATOR;
	private static ServerSocketHolder serverSocketHolder;
	private static ArrayList playlist;
	private static PaidItemsManager paidItemsManager;
	private static final Integer MODE_OFF;
	private static final Integer MODE_IN;
	private static final Integer MODE_OUT;
	private static Long lastTapTime;
	static int defaultSpeed;
	private Button okButton;
	private Button loadButton;
	private Button saveButton;
	private Button wifiSlaveButton;
	private Button wifiMasterButton;
	private Handler mHandler;
	// Handler de messages
	private Handler scrollHandler; // Used to send message to start auto-scrolling
	private Handler timerHandler;
	private Handler mHandlerDisconnect;
	private Handler connectHandler;
	private Handler clockHandler;
	private Handler sizeHandler;
	private BluetoothDevice bluetoothDevice;
	private Context ctx;
	private ProgressDialog progressDialog;
	private Handler heartbeatHandler;
	NetworkFetcher networkFetcher;
	private Set pairedDevices;
	private Handler networkHandler;
	private BluetoothDeviceAdapter deviceAdapter;
	private AcceptThread acceptThread;
	private String text;
	private ImageButton bigFasterButton;
	private ImageButton bigSlowerButton;
	private ImageButton bigPropButton;
	private ImageButton bigListButton;
	private ImageButton bigNextButton;
	private ImageButton bigOvertypeButton;
	private Long startTime;
	private ImageButton bigMarkerButton;
	private Long pauseTime;
	private FrameLayout mainFrame;
	private LinearLayout headerLayout;
	private LinearLayout infoLayout;
	private RelativeLayout rootLayout;
	private Window window;
	private Button connectButton;
	private Button disconnectButton;
	private Button masterButton;
	private Button slaveButton;
	private Button learnButton;
	private Integer currentIndex;
	private Boolean paused;
	private Boolean editing;
	private Boolean fileChanged;
	private Boolean firstLaunch;
	private Boolean onlyOne;
	private final int requestEnable;
	private final int requestDiscover;
	private final int requestConnect;
	private final int requestFile;
	private final int requestMaster;
	private final int requestPermission;
	private Integer maxSpeed;
	private Boolean isRecording;
	private Boolean isVideoMode;
	private Boolean isAudioMode;
	private float lastTouchY;
	private String receivedText;
	private int lineCount;
	private Integer remoteWidth;
	private Integer remoteHeight;
	private int retryCount;
	private boolean waiting;
	private Boolean isServer;
	private Boolean isClient;
	private Boolean wifiMode;
	private boolean timerRunning;
	private boolean countDown;
	private boolean showClock;
	private boolean airTurnMode;
	private boolean pedalMode;
	private boolean tapPadMode;
	private boolean showTitles;
	private Boolean autoSizeMode;
	private Boolean mirrorSlave;
	private Boolean orientationLocked;
	private Boolean reloadPending;
	private Boolean markersVisible;
	private Boolean contrastAuto;
	private Boolean editMode;
	private boolean menuOpened;
	private boolean settingsOpened;
	private boolean listOpened;
	private boolean notesOpened;
	private boolean aboutOpened;
	private boolean chooserOpened;
	private Boolean isPromptVisible;
	private Boolean waitingForFile;
	private Boolean fileMenuOpened;
	private Boolean isSecondInterface;
	private Boolean networkFile;
	private boolean isDiscovering;
	private boolean isAdvertising;
	private BluetoothManager bluetoothManager;
	private NetworkListDialog deviceDialog;
	private ConnectThread connectThread;
	private DisconnectReceiver disconnectReceiver;
	private MenuItem connectItem;
	private MenuItem masterItem;
	private MenuItem slaveItem;
	private boolean isSlave;
	private boolean showToasts;
	private boolean isVisible;
	private boolean wasStopped;
	private InputMethodManager imm;
	private PrompterDatabase prompterDatabase;
	private MediaRecorder mediaRecorder;
	private Camera camera;
	private int scrollPosition;
	private int lastScrollPosition;
	private int smallButtonSize;
	private int mediumButtonSize;
	private int largeButtonSize;
	private ArrayList filesList;
	private String videoPath;
	private WebFileServer webFileServer;
	private String serviceName;
	private String ipPreferenceKey;
	private String fetchIp;
	private Menu mainMenu;
	private Boolean menuReady;
	private String hotspotName;
	private String hotspotPassword;
	private String slaveHotspotName;
	private String slaveHotspotPassword;
	private String ssid;
	private String ipAddress;
	private String serverAddress;
	private String deviceName;
	private String deviceAddress;
	private String fileName;
	private String filePath;
	private Integer firstPage;
	private Integer lastPage;
	private String pendingCommand;
	private Boolean networkReady;
	private Integer networkState;
	private Integer playlistIndex;
	private SortedMap markers;
	private SortedMap titles;
	private SortedMap notes;
	private SortedMap sizes;
	private SortedMap speeds;
	private SortedMap colors;
	private SortedMap fonts;
	private SortedMap margins;
	private SortedMap alignments;
	private SortedMap pauses;
	private SortedMap loops;
	private SortedMap jumps;
	private SortedMap timers;
	private SortedMap cues;
	private SortedMap scenes;
	private SortedMap chapters;
	private SortedMap bookmarks;
	private Dialog optionsDialog;

	private static FrameLayout overlayFrame;
	private static int displaySpeed;
	private static Integer bigButtonsMode;
	private static boolean isAutoScrolling;
	private static boolean areButtonsLocked;
	private static PrompterDatabase settingsStore;
	private Long lastTimestamp;
	private FrameLayout globalFrameLayout;
	private Boolean isAudioRecording;
	private boolean slaveConnected;
	private Boolean isReloadPending;
	private Activity hostActivity;
	private InputMethodManager inputManager;
	private PaidItemsManager connectionManager;
	private ColorPickerDialog wifiDialog;
    private static TextView         commandField;
    private static int              baseOffset = 11000;
    private static float            defaultTextSize;
    private static int              scrollViewHeight;
    private static int              messageOffset;
    private static boolean          isFixedFont;
    // true = la zone est actuellement VISIBLE (cohérent avec showMessageZone/hideMessageZone)
    private static boolean          isMessageVisible;
    private static Boolean          connectionLost;
    private static Boolean          playbackPossible;
    private Integer                 fontSize;
    private Boolean                 dimmed;
    private boolean                 scrollingDown;
    private boolean                 mirrorVertical;
    private boolean                 keepScreenOnPending;
    private Boolean                 isBeingRecreated;
    private Boolean                 openPlaylistOnResume;
    private Boolean                 settingsReloadPending;
    private boolean                 recording;
    private boolean                 discoveryActive;
    private boolean                 slaveMode; // sets if app is in Network Slave mode

    // Encodages disponibles, regroupés par famille de langues
    private SortedMap  allEncodings,
                            arabicCharsets,
                            balticCharsets,
                            celticCharsets,
                            cyrillicCharsets,
                            centralEuropeEncodings,
                            chineseCharsets,
                            easternEuropeEncodings,
                            greekCharsets,
                            hebrewCharsets,
                            japaneseCharsets,
                            koreanCharsets,
                            nordicCharsets,
                            thaiCharsets,
                            turkeyEncodings,
                            vietnameseCharsets,
                            westernEuropeCharsets;
    private static ImageButton homeButton;
    private static int localMode;
    private static int activeMode;
    private static MenuItem loadMenuItem;
    private static Boolean resetPending;
    private static NetworkFetcher httpSender;
    private Boolean autoScroll2;
    private Integer speedStep;
    private Boolean flagJ;
    private String savedText;
    private Integer orientationMode;
    private static int connectedState = 0;
    private static Long totalScrollSeconds = null;
    private static long lastEventTime;  // marqueur de temps = time du dernier event modifiant le state
    public static boolean debugMode = false;
    private static ScrollView scrollView = null;          // ScrollView contenant le TextView "prompteur"
    private static Context appContext = null;
    private static Boolean scrollAtBottom = false;
    private Menu optionsMenu;
    private static int scrollOffset = 0;
    private boolean busy = false;

    private Boolean fileOpened = false;
    private Boolean oldInterface = true;  // indique si les boutons et options de la barre sont visibles

    // Video et Audio recording stuff
    private String currentFile = null;
    private Boolean hasAudioPermission = false;
    private Boolean hasCameraPermission = false;

    static Float sizeBarPosition=null;

    public static Boolean refuseToStart=false;
    private Boolean sizeSeekBarVisible = false;
    static int counter=0;

    private int cameraId=0;
    private String pendingMessage = null;


	private LinearLayout middleLayout;

	private float layoutWidthDp;

	private Button quitSlaveButton;
	private Handler countHandler;

	private static SeekBar bigSizeSeekBar;
	private static TextView overlayText;
  private static ImageButton inverseVideoButton;
  private static LinearLayout globalLayout;
  private static TextView leftTimeText;
  private static TextView chooseSizeText;
  private static Boolean isLandscape;
  private static boolean atEnd;
  public static boolean isScrolling;
  public static Boolean uiUpdateDisabled;
  private ImageButton bigRunOrPauseButton;
  private Boolean isVideoRecording;
  private Boolean autoStartPending;
  private Boolean paramSettingsPending;
  private boolean gestureFlag;
  private Boolean hasCameraFeature;
  private Boolean hasMicFeature;
  private NetworkListDialog networkDialog;
  private MenuItem editMenuItem;
  private boolean editingInFullScreen;
  private int maxPosition;
  private int positionThreshold;
  private String tempString;
  private String lastVersion;
  private SortedMap firstSortedMap;
  private SortedMap secondSortedMap;
  private SortedMap thirdSortedMap;
    private static Boolean connectionLostAlert, hasSavedPlayback, atStart;
    private static int scrollHeight, scrollDelay, currentPosition, defaultScrollOffset;
    private static boolean fixedFont, inverseVideo, mirrorMode, hideMessageZone, isPaused2, connected;
    private static Integer screenHeight, screenWidth;
    private Integer layoutHeight;
    private static String scriptText, playlistPath;
    // The sample text shown under the intro until a script replaces it
    private static String sampleText;
    private Long lastScrollTime;
    private boolean airturnActive, airturn2PedalsActive, miniRemoteActive, ikanRemoteActive, commandMode, isNetworkUnpaid, editTextActive;
    private boolean connecting;
    private SortedMap entryMap;
    private SortedMap itemMap;
    private BluetoothManager bluetoothHelper;
    private Set bondedDevices; // Devices Bluetooth disponibles pour remote
    private Boolean networkLost, bluetoothEnabled;
    private static ImageButton playlistRwButton;
    private static TextView topAutoText;
    private static TextView speedText;
    private static Button sendMessageButton;
    private static TextView timeText;
    private static LinearLayout overlayLayout;
    private static TextView bigTimeText;
    private static TextView bigChooseSizeText;
    private static ScrollView topScrollView;
    private static ScrollView mainScrollView;
    private static ImageButton runOrPauseButton;
    private static ImageButton propButton;
    private static ImageButton camButton;
    private static TextView sizeText;
    private static ImageButton playlistFfButton;
    private static int missedHeartbeats;
    private static String openedFilePath;
    private static Boolean slaveHasSameScreenSize;
    private static Boolean slaveHasSameScreenWidth;
    private static boolean sizeLocked;
    private static boolean paramsShown;
    private static Boolean temporaryInverseVideo;
    private static Boolean syncPaused;
    private static int selectedLine;
    private static MenuItem fileMenuItem;
    private static Boolean restartFromCurrentLine;
    private static ArrayList wifiSlaves;
    private static Long savedTime;
    public static Boolean sharedFlag;
    static int sharedCount;
    static Float sharedScale;
    private Handler refreshHandler;
    private Handler timeDisplayHandler;
    private Handler dismissProgressHandler;
    ServerSocketHolder chatServer;
    private Handler chatHandler;
    private ImageButton bigQuitMasterModeButton;
    private ImageButton scrollBackButton;
    private ImageButton scrollForwardButton;
    private Long lastSyncTime;
    private ImageButton bigInverseVideoButton;
    private Long currentTime;
    private RelativeLayout paramsLayout;
    private Integer pendingCount;
    private Boolean textModified;
    private Boolean screenSizeReceived;
    private String lipsumBuffer;
    private Integer slaveScreenWidth;
    private Integer slaveScreenHeight;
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
    private Boolean pausedByLongClick;
    private Boolean touchConsumed;
    private boolean wifiConnectionLost;
    private int resyncLine;
    private int remoteVersion;
    private int minimumSyncVersion;
    private int exactSyncVersion;
    private String dataKey;
    private String ipKey;
    private String masterIp;
    private String messageFromIp;
    private SortedMap fileMap;
    private SortedMap fontMap;
    private SortedMap colorMap;
    private SeekBar.OnSeekBarChangeListener seekBarListener;
	private boolean destroyed;
	private String upgradeToken;
	private MenuItem itemMasterMirror;
	private MenuItem itemSlaveMirror;
	private final static Integer sensorOrientation;
	private final static Integer portraitOrientation;
	private final static Integer landscapeOrientation;
	
	private Handler importHandler;
	private Handler openFileHandler;
	private Boolean cheatActivated;
	private int cheatCounter;
	private PaidItemsManager itemsManager;
	private Integer maxSlaves;
    private static boolean bold;
    private static Boolean buttonsBottom;
    private static int scrollTarget;
    private static boolean connected2Network;
    private Context activityContext;
    private NsdHelper connectionHelper;
    private Boolean instanceAttente;
    private Boolean mRestartedFlag;
    private Boolean startAfterConfigurationChange;
    private boolean readyToPlay;
    private String currentLocale;
    private SortedMap requestedStrings;
    private SortedMap Settings;
    private SortedMap encodedSegments;
    private Handler dataHandler;
    private Button getMasterIpButton;
    private Boolean initializationDone;
    private boolean airturn3Active;
    private Integer currentSlaves;

	/**
	 * Request code passed with the Bluetooth enable intent.
	 */
	private static final int REQUEST_BLUETOOTH_ENABLED = 1337;
	/*
	 * The device which was selected in the list.
	 */
	private BluetoothDevice selectedDevice;
	private Button airturnButton;
	private Button airturn2PedalsButton;
	private Button miniRemoteButton;
	private Button ikanRemoteButton;
	private Button chooserButton;

	private Integer storedValue;
	private Boolean firstOption;
	private Boolean secondOption;
	private boolean optionFlag;
	private Integer selectedMode;

	private Handler disconnectHandler;

	/**
	 * In the int fields below, -1 means "not set yet"; for example, doForwardScroll only applies
	 * currentPosition when it differs from -1.
	 */
	static
	{
		Boolean off = Boolean.FALSE;
		started = off;
		// This is the standard Serial Port Profile UUID. ConnectThread and AcceptThread must use
		// the same value or the client never finds the server's record.
		SPP_UUID = UUID.fromString ("00001101-0000-1000-8000-00805F9B34FB");
		serverPort = 11000;
		scrollCount = 0;
		scrollStep = 1;
		touchStartY = 0;
		touchLastY = 0;
		textSize = 30.0F;
		savedTextSize = 30.0F;
		// The size bar's position for that size, which a pinch scales
		sizeBarPosition = textSize / 1.3F - 8;
		scriptText = "Lorem ipsum dolor sit amet, consectetur adipiscing elit.\n" +
				"Aenean at elit neque, at vestibulum nulla.\n" +
				"Proin consequat mauris eu lacus lacinia semper. Donec semper leo ut tellus faucibus ac porta ante egestas. Donec eu dolor vitae metus tempus tincidunt sit amet sit amet eros. Pellentesque sed mi a sapien fringilla malesuada quis vitae leo. Morbi varius adipiscing odio et luctus. In ornare iaculis enim eget condimentum. Integer quis arcu nibh. Maecenas pulvinar purus vitae augue sollicitudin sagittis non vitae turpis. Nullam luctus laoreet tincidunt. Praesent semper, tortor in pulvinar imperdiet, tellus lacus scelerisque tellus, ac tristique lectus augue vel metus.\n" +
				"\n" +
				"Integer pretium eleifend accumsan. In a ligula a nisi viverra rutrum nec eu magna. Duis dictum, mauris blandit gravida adipiscing, lorem elit sodales turpis, sed sodales dolor augue gravida massa. Duis justo massa, porttitor in venenatis eu, adipiscing eu velit. Quisque vel lorem neque, ac pharetra sem. Nam in mollis nibh. Morbi ac turpis velit. Proin fermentum hendrerit eros viverra mattis. Curabitur rhoncus gravida interdum. Praesent at magna tellus. Aliquam non mollis diam. Suspendisse potenti. Nulla vitae ligula ac leo convallis faucibus. Curabitur tincidunt lorem in nisl venenatis ullamcorper. Mauris consequat quam malesuada dolor imperdiet sit amet vehicula felis ullamcorper. ";
		sampleText = scriptText;
		currentFileName = "";
		scrollOffset = 1;
		lastScrollLine = 1;
		scrollDelay = 1000;
		scrollStartLine = -1;
		oldScrollStartLine = -1;
		lastCurrentPosition = -1;
		screenWidth = -1;
		screenHeight = -1;
		extraHeight = 0;
		sendSpSize = off;
		sendSpSizeAlt = off;
		inverseVideo = false;
		isPaused = false;
		inverseSet = false;
		fixedFont = false;
		boldFont = false;
		centeredText = false;
		fullScreen = false;
		mirrorMode = false;
		scrollToBottom = false;
		loopMode = false;
		buttonsLocked = false;
		hideMessageZone = false;
		connectionLostAlert = off;
		// The chained assignment sets both fileMode and showButtons to TRUE.
		showButtons = fileMode = Boolean.TRUE;
		atStart = off;
		currentPosition = -1;
		checkSizeOnly = off;
		connectedThread = null;
		statusMenuItem = null;
		lastHeartbeat = 0L;
		connected = false;
		inForeground = false;
		SEPARATOR = new Character ('\u0016').toString();
		playlistPath = "/storage/emulated/0/Prompter/Playlists/prem.lst";
		serverSocketHolder = null;
		playlist = new ArrayList<>();
		wifiSlaves = new ArrayList<>();
		paidItemsManager = null;
		MODE_OFF = 0;
		MODE_IN = 1;
		MODE_OUT = 2;
		lastTapTime = 0L;
		refuseToStart = off;
		defaultSpeed = 30;
		defaultTextSize = 30.0F;
		// Stored as 0, 1 and 2 by the orientation spinner of PrefsActivity
		sensorOrientation = 0;
		portraitOrientation = 1;
		landscapeOrientation = 2;
		localMode = 1;
		activeMode = localMode;
		syncPaused = off;
		uiUpdateDisabled = off;
		hasSavedPlayback = temporaryInverseVideo = restartFromCurrentLine = isLandscape = off;
		slaveHasSameScreenSize = slaveHasSameScreenWidth = buttonsBottom = off;
	}

	/**
	 * The request codes below must stay distinct from each other so activity results can be told
	 * apart.
	 */
	public MainActivity()
	{
		Integer zero = 0;
		currentIndex = zero;
		Boolean off = Boolean.FALSE;
		paused = off;
		editing = off;
		fileChanged = off;
		firstLaunch = Boolean.TRUE;
		onlyOne = off;
		requestEnable = 111;
		requestDiscover = 222;
		requestConnect = 333;
		requestFile = 444;
		requestMaster = 555;
		requestPermission = 666;
		maxSpeed = 200;
		isRecording = off;
		isVideoMode = off;
		isAudioMode = off;
		lastTouchY = 0.0F;
		receivedText = "";
		lineCount = 0;
		remoteHeight = remoteWidth = -1;
		retryCount = 0;
		waiting = false;
		isServer = off;
		isClient = off;
		wifiMode = off;
		timerRunning = false;
		countDown = false;
		showClock = false;
		airTurnMode = false;
		pedalMode = false;
		tapPadMode = false;
		showTitles = true;
		autoSizeMode = off;
		mirrorSlave = off;
		orientationLocked = off;
		reloadPending = off;
		markersVisible = off;
		contrastAuto = off;
		resetPending = off;
		editMode = off;
		menuOpened = false;
		settingsOpened = false;
		listOpened = false;
		notesOpened = false;
		aboutOpened = false;
		chooserOpened = false;
		hasAudioPermission = off;
		hasCameraPermission = off;
		isPromptVisible = off;
		waitingForFile = off;
		fileMenuOpened = off;
		// This chain and the ones that follow copy the same FALSE into each Boolean.
		isSecondInterface = fileMenuOpened;
		networkFile = isSecondInterface;
		isDiscovering = false;
		isAdvertising = false;
		isScrolling = networkFile;
		bluetoothManager = null;
		hostActivity = this;
		countdownDisabled = off;
		isAudioRecording = isVideoRecording = isReloadPending = networkLost = textModified = showEndToast = off;
		waitingForNextText = pausedByLongClick = touchConsumed = screenSizeReceived = off;
		instanceAttente = mRestartedFlag = startAfterConfigurationChange = dimmed = off;
		maxSlaves = 1;
		speedStep = 200;
		orientationMode = sensorOrientation;
		dataKey = "/prompter/";
		ipKey = "receivedIP";
		deviceDialog = null;
		connectThread = null;
		disconnectReceiver = null;
		connectItem = null;
		masterItem = null;
		slaveItem = null;
		isSlave = false;
		showToasts = true;
		isVisible = false;
		wasStopped = false;
		imm = null;
		prompterDatabase = null;
		mediaRecorder = null;
		camera = null;
		cameraId = 0;
		scrollPosition = -1;
		lastScrollPosition = -1;
		smallButtonSize = 78;
		mediumButtonSize = 108;
		largeButtonSize = 134;
		filesList = new ArrayList<>();
		videoPath = null;
		webFileServer = null;
		serviceName = "PrompterWS";
		ipPreferenceKey = "PrompterWsIpNumber";
		fetchIp = null;
		mainMenu = null;
		menuReady = networkFile;
		hotspotName = null;
		hotspotPassword = null;
		slaveHotspotName = null;
		slaveHotspotPassword = null;
		ssid = null;
		ipAddress = null;
		serverAddress = null;
		deviceName = null;
		deviceAddress = null;
		fileName = null;
		filePath = null;
		firstPage = 1;
		lastPage = 999;
		pendingCommand = null;
		networkReady = networkFile;
		networkState = zero;
		bigButtonsMode = MODE_OFF;
		playlistIndex = zero;
		// Only markers starts as an empty map; every other SortedMap starts null and has to be
		// checked before use.
		markers = new TreeMap<>();
		titles = null;
		notes = null;
		sizes = null;
		speeds = null;
		colors = null;
		fonts = null;
		margins = null;
		alignments = null;
		pauses = null;
		loops = null;
		jumps = null;
		timers = null;
		cues = null;
		scenes = null;
		chapters = null;
		bookmarks = null;
		optionsDialog = null;
		// This listener fires on the UI thread, so it can touch the views directly.
		seekBarListener = new SeekBar.OnSeekBarChangeListener()
		{
			@Override
			public void onProgressChanged (SeekBar bar, int progress, boolean fromUser)
			{
				// Changes made from code are ignored, so moving the bar programmatically neither
				// resizes the text nor sends a size to the peer.
				if (!fromUser)
				{
					return;
				}
				// The slider maps linearly onto sp sizes: progress 0 gives 10.4, progress 20 gives
				// 36.4. The +8 offset keeps the size from reaching zero.
				MainActivity.textSize = (progress + 8) * 1.3F;
				MainActivity.sizeBarPosition = (float) progress;
				// setTextSize(float) takes sp, while getTextSize below returns pixels, which is
				// why the value sent can be in either unit.
				MainActivity.textView.setTextSize (MainActivity.textSize.floatValue());
				MainActivity.updateProgressText (MainActivity.textSize);
				if (MainActivity.connected)
				{
					// Sans mode sp, on envoie la taille en pixels ; sinon la valeur du curseur
					MainActivity.broadcastScript (("SizeSeekBar" + String.valueOf (!MainActivity.sendSpSize.booleanValue()
							&& !MainActivity.sendSpSizeAlt.booleanValue() ? (int) MainActivity.textView.getTextSize()
							: Math.round (MainActivity.textSize.floatValue()))).getBytes());
				}
				MainActivity.updateProgress (MainActivity.displaySpeed);
				// The layout is null until the first layout pass. A line height of 0 would make
				// the division yield Infinity and an absurd line count.
				if (MainActivity.textView != null && MainActivity.scrollView != null && MainActivity.textView.getLayout() != null
						&& MainActivity.textView.getLineHeight() != 0)
				{
					int lineStart = MainActivity.textView.getLayout().getLineStart (0);
					int visibleLines = Math.round ((float) MainActivity.scrollView.getHeight()
							/ MainActivity.textView.getLineHeight());
					// At least one line is used, so getLineEnd is never asked for line -1.
					int lines = visibleLines <= 0 ? 1 : visibleLines;
					// Reading line ends past the last laid-out line can throw. The exception is
					// only logged, and the size change already applied stands.
					try
					{
						int lineEnd = MainActivity.textView.getLayout().getLineEnd (lines - 1);
						MainActivity.textView.getText().toString().substring (lineStart, lineEnd);
					}
					catch (Exception e)
					{
						Log.d ("Prompter", "On vient de sauver un crash dans onProgressChanged");
					}
				}
			}

			@Override
			public void onStartTrackingTouch (SeekBar bar) {}

			@Override
			public void onStopTrackingTouch (SeekBar bar) {}
		};
	}
	/**
	 * This is the server side. It accepts a single incoming connection and then stops listening.
	 */
	private class AcceptThread extends Thread
	{
		/**
		 * This initializer runs before the constructor body, which replaces it with the manager's
		 * adapter. bluetoothHelper must therefore be non-null before construction.
		 */
		BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		private final BluetoothServerSocket mmServerSocket;
		public AcceptThread()
		{
			bluetoothAdapter = bluetoothHelper.getAdapter();
			// Use a temporary object that is later assigned to mmServerSocket,
			// because mmServerSocket is final
			BluetoothServerSocket tmp = null;
			try
			{
				// SPP_UUID is also used by the client code
				tmp = bluetoothAdapter.listenUsingRfcommWithServiceRecord ("zlot", SPP_UUID);
			}
			catch (IOException e)
			{
			}
			mmServerSocket = tmp;
		}

		@Override
		public void run()
		{
			BluetoothSocket socket = null;
			// With Bluetooth off or busy no server socket was opened, and there is nothing to accept
			if (mmServerSocket == null) return;
			// Keep listening until exception occurs or a socket is returned
			while (true)
			{
				try
				{
					// accept() blocks; the IOException raised when cancel() closes the server
					// socket is what ends the loop.
					socket = mmServerSocket.accept();
				}
				catch (IOException e)
				{
					break;
				}
				// If a connection was accepted
				if (socket != null)
				{
					// Do work to manage the connection (in a separate thread)
					connectedThread = new ConnectedThread (socket);
					connectedThread.start();
					try
					{
						// Closing the listening socket leaves the accepted socket open, so the
						// ConnectedThread keeps working.
						mmServerSocket.close();
					}
					catch (IOException e)
					{
						e.printStackTrace();
					}
					break;
				}

			}
		}

		/**
		 * Will cancel the listening socket, and cause the thread to finish
		 */
		public void cancel()
		{
			try
			{
				if (mmServerSocket != null) mmServerSocket.close();
			}
			catch (IOException e)
			{
			}
		}

	}

	/**
	 * Jumps 300 pixels forward, then applies the bottom and start-line overrides and tells a
	 * connected peer where the visible text now begins.
	 */
	private void doForwardScroll()
	{
		Log.d ("Prompter", "Demande de forwardScroll");
		if (connectionLostAlert)
		{
			setInverseVideo (false);
			connectionLostAlert = false;
		}
		Log.d ("Prompter", "Dans doForwardScroll, myStartLine : " + currentPosition + " et ligneScrollEnCours : " + scrollOffset);
		// scrollOffset holds a vertical pixel offset for scrollTo. For example, 120 becomes 420.
		int newLine = scrollOffset + 300;
		scrollOffset = newLine;
		lastScrollLine = newLine;
		scrollPosition = newLine;
		// Only scrollOffset is clamped here; lastScrollLine and scrollPosition keep the raw sum.
		if (newLine < 0)
		{
			scrollOffset = 0;
		}
		if (scrollToBottom)
		{
			// This is the largest useful offset. With text 5000 px tall in a 1200 px view, the
			// result is 3800.
			scrollOffset = textView.getHeight() - scrollView.getHeight();
		}
		scrollView.scrollTo (0, scrollOffset);
		// A set start line overrides the jump just made. With a line height of 40 and
		// currentPosition 9, the target is 400.
		if (currentPosition != -1)
		{
			int target = textView.getLineHeight() * (currentPosition + 1);
			if (scrollToBottom)
			{
				target = textView.getHeight() - scrollView.getHeight();
			}
			scrollOffset = target;
			scrollView.scrollTo (0, target);
		}
		if (connected)
		{
			// The peer receives the new first visible text so it can show the same place.
			broadcastScript (("StartOfDisplayedText" + getVisibleTextStart()).getBytes());
		}
	}

	/**
	 * Finds the local IPv4 address that lies in the same
	 * subnet as the given address.
	 *
	 * @param extIP address to compare with
	 * @return the matching local address or an empty string
	 */
	private String findLocalAddress(String extIP) {
		String myAddress = "";
		try {
			for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements(); ) {
				NetworkInterface networkInterface = en.nextElement();
				Integer counter=0;
				List<InterfaceAddress> LookupAdresses = networkInterface.getInterfaceAddresses();

				for (Enumeration<InetAddress> ee = networkInterface.getInetAddresses(); ee.hasMoreElements(); ) {
					InetAddress inetAddress = ee.nextElement();

					// counter walks getInterfaceAddresses in step with getInetAddresses, so both
					// must list the addresses in the same order. Prefix 24 shifts to 0xffffff00,
					// which is 255.255.255.0. Java uses only the low five bits of the shift count,
					// so prefix 0 gives all ones.
					int subnet = 0xffffffff << (32 - LookupAdresses.get(counter).getNetworkPrefixLength());

					byte[] subnetBytes = new byte[]{
						(byte) (subnet >>> 24),
						(byte) (subnet >> 16 & 0xff),
						(byte) (subnet >> 8 & 0xff),
						(byte) (subnet & 0xff)
					};

					InetAddress subnetMask = null;
					try {
						subnetMask = InetAddress.getByAddress(subnetBytes);
					} catch (UnknownHostException e) {
						e.printStackTrace();
					}

					// counter advances before the loopback and IPv4 filter, so it stays aligned
					// with every address, skipped ones included.
					counter++;
					if (!inetAddress.isLoopbackAddress() && inetAddress instanceof Inet4Address) {
						if (isInSameSubnet(
								extIP
								, inetAddress.getHostAddress()
								, subnetMask.getHostAddress()
						)) {
							myAddress = inetAddress.getHostAddress();
							// The first matching address wins. Any exception ends the search and
							// "" is returned.
							return myAddress;
						}
					}
				}
			}
		} catch (SocketException ex) {
			ex.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return myAddress;
	}

	private void loadLineAtIndex() {
		String scriptLine = null;

		scrollOffset = 0;
		connecting = true;
		debugMode = false;
		// playlistIndex holds one past the line to read. Both 0 and 1 select the first line.
		playlistIndex--;
		if (playlistIndex < 0) playlistIndex = 0;

		try {
			// One entry per line, read as ISO-8859-1.
			BufferedReader bufReader = new BufferedReader(
					new InputStreamReader(
							new FileInputStream(playlistPath)
							, "ISO-8859-1"
					)
			);

			String s;
			int i = 0;
			while ((s = bufReader.readLine()) != null) {
				if (i == playlistIndex) {
					scriptLine = s;
					break;
				}
				i++;
			}

			bufReader.close();

			if (scriptLine != null) {
				// Only the first two ':' fields are used. A path cannot contain ':', and an entry
				// needs at least one ':' followed by parameters.
				String[] scriptInfo = scriptLine.split(":");

				FileBrowser.setWorkingDirectory(getApplicationContext(), scriptInfo[1]);
				scriptInfo[0] = new String(scriptInfo[0].getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
				FileBrowser.readFile(scriptInfo[0]);

				MainActivity.setCurrentFile(scriptInfo[0]);
				loadPreferences();
				waitingForNextText = false;

				// scrollView reads as null while the header is applied. It is restored before
				// message 1 is posted.
				ScrollView savedScrollView = scrollView;
				scrollView = null;

				applyScriptHeader(FileBrowser.fileContent);

				scrollView = savedScrollView;

				scrollHandler.sendEmptyMessage(1);
			} else {
				// Past the last entry the playlist wraps back to index 0.
				waitingForNextText = false;
				playlistIndex = 0;
			}
		} catch (IOException readEx) {
			readEx.printStackTrace();
		}
	}

	private void showConnectionInfo() {
		String ipAddress;
		String msg;

		if (connectionManager == null)
			connectionManager = new PaidItemsManager(appContext, "", "Prompter");

		if (checkPrefFlag(connectionManager) ) {
			showGameOverDialog();
		} else {
			if (slaveConnected) {
				broadcastScript("tralala".getBytes());
			} else {
				ipAddress = getLocalIpAddress();

				msg = String.format(
						"Mon IP : %s"
						, ipAddress
				);
				Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
				wifiDialog = new ColorPickerDialog(this);
				wifiDialog.show();
			}
		}
	}

	private void sendTextSize() {
		Integer previousTextSize = (int) textView.getTextSize();
		String barStr;
		String s;
		Float newTextSize;

		// With automatic or fixed size, the stored textSize is sent rounded (23.6 becomes 24).
		// Otherwise the view's pixel size is sent, truncated to an int.
		if (sendSpSize || sendSpSizeAlt) {
			newTextSize = textSize;
			newTextSize = (float) Math.round(newTextSize);
			previousTextSize = newTextSize.intValue();
		}

		barStr = previousTextSize.toString();
		s = String.format("SizeSeekBar%s", barStr);

		if (!sendSpSizeAlt) {         // no need to update slave if fixed size

			// Only sent while the prompt is visible.
			if (isPromptVisible) {
				broadcastScript(s.getBytes());
			}
		}
	}

	private void checkCameraPermissionsAndStart() {
		if (areButtonsLocked) {
			blinkRootFrame();
			return;
		}

		if (connectionLostAlert) {
			MainActivity.setInverseVideo(false);
			connectionLostAlert = false;
		}

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			// here we check for either camera and audio permissions
			if (checkSelfPermission(android.Manifest.permission.CAMERA)
					!= PackageManager.PERMISSION_GRANTED
					&&
					checkSelfPermission(android.Manifest.permission.RECORD_AUDIO)
							!= PackageManager.PERMISSION_GRANTED
					) {
				requestPermissions(
						new String[]{android.Manifest.permission.CAMERA,
								android.Manifest.permission.RECORD_AUDIO}
						, 666 // for both camera and audio
				);
			} else {
				// Requests are asynchronous, so toggleVideoRecording below runs whatever the user
				// answers. The flags are set only for permissions already granted. Results come
				// back under 666 (both), 555 (camera) or 444 (audio). Below Android M the flags
				// are not touched here.
				if (checkSelfPermission(android.Manifest.permission.CAMERA)
						!= PackageManager.PERMISSION_GRANTED) {
					requestPermissions(
							new String[]{android.Manifest.permission.CAMERA}
							, 555
					);
				}
				else {
					hasCameraPermission = true;
				}

				if (checkSelfPermission(android.Manifest.permission.RECORD_AUDIO)
						!= PackageManager.PERMISSION_GRANTED) {
					requestPermissions(
							new String[]{android.Manifest.permission.RECORD_AUDIO}
							, 444
					);
				}
				else {
					hasAudioPermission = true;
				}
			}
		}

		if (connectionManager == null)
			connectionManager = new PaidItemsManager(appContext, "", "Prompter");

		if (checkPrefFlag(connectionManager) ) {
			showGameOverDialog();
		} else {
			toggleVideoRecording();
		}
	}

	private static void displayText(String text) { //script text
		displayMarkedText(text, false);
	}

	private void checkAudioPermissionAndStart() {
		if (areButtonsLocked) {
			blinkRootFrame();
			return;
		}

		if (connectionLostAlert) {
			MainActivity.setInverseVideo(false);
			connectionLostAlert = false;
		}

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			// Same rule as the camera path: the request does not wait, and toggleAudioRecording runs
			// regardless.
			if (checkSelfPermission(android.Manifest.permission.RECORD_AUDIO)
					!= PackageManager.PERMISSION_GRANTED) {
				requestPermissions(
						new String[]{android.Manifest.permission.RECORD_AUDIO}
						, 444
				);
			} else {
				hasAudioPermission = true;
			}
		}

		if (connectionManager == null)
			connectionManager = new PaidItemsManager(appContext, "", "Prompter");

		if (checkPrefFlag(connectionManager) ) {
			showGameOverDialog();
		} else {
			toggleAudioRecording();
		}
	}

	private static void displayMarkedText(String text, Boolean inverseVideo) {
		// inverseVideo here is the parameter, not the field. It picks black or white as the
		// default colour for "+++:white" and invalid hex markers. displayText always passes false.
		textView.setText(text);
		boolean foundMark = false;
		Integer pos = 0;
		Integer prevPos = 0;
		Integer startPos = 0;
		Integer endPos = 0;
		// The cast needs the TextView to hold a Spannable buffer. Spans go onto the text just set,
		// so setText must come first.
		Spannable sText = (Spannable) textView.getText();
		ForegroundColorSpan remarkColor = null;
		StyleSpan remarkStyle = null;
		Integer tl = text.length();
		Scanner lines = new Scanner(text);

		while (lines.hasNextLine()) {
			String thisLine = lines.nextLine();

			// pos is the offset just past the current line and its newline. Example: for
			// "a\n+++:red\nb" the marker line runs from 2 to 10, and the red span runs from 2 to
			// the clamped end 11, so it covers the marker line itself.
			pos = pos + (thisLine.length() + 1);

			if (thisLine.startsWith("+++:")) {
				// A new marker closes the previous zone at the end of this marker line, so each
				// zone covers its own marker line and the next one.
				if (foundMark) {
					if (remarkStyle != null) {
						sText.setSpan(
								remarkStyle
								, startPos
								, Math.min(pos, tl)
								, Spannable.SPAN_INCLUSIVE_INCLUSIVE
						);
					}
					if (remarkColor != null) {
						sText.setSpan(
								remarkColor
								, startPos
								, Math.min(pos, tl)
								, Spannable.SPAN_INCLUSIVE_INCLUSIVE
						);
					}
					remarkColor = null;
					remarkStyle = null;
				}

				foundMark = true;

				// the marked zone ends with this line unless a default colour is selected below
				endPos = pos;

				if (thisLine.startsWith("+++:blue")) {
					remarkColor = new ForegroundColorSpan(Color.BLUE);
				} else {
					if (thisLine.startsWith("+++:red")) {
						remarkColor = new ForegroundColorSpan(Color.RED);
					} else {
						if (thisLine.startsWith("+++:green")) {
							remarkColor = new ForegroundColorSpan(Color.GREEN);
						} else {
							if (thisLine.startsWith("+++:yellow")) {
								remarkColor = new ForegroundColorSpan(Color.YELLOW);
							} else {
								if (thisLine.startsWith("+++:magenta")) {
									remarkColor = new ForegroundColorSpan(Color.MAGENTA);
								} else {
									if (thisLine.startsWith("+++:cyan")) {
										remarkColor = new ForegroundColorSpan(Color.CYAN);
									} else {
										if (thisLine.startsWith("+++:bold")) {
											remarkStyle = new StyleSpan(android.graphics.Typeface.BOLD);
										} else {
											if (thisLine.startsWith("+++:#")) {
												Boolean colorInvalid = false;
												// here we check for HEX color code
												try {
													// substring(4, 11) takes exactly seven characters,
													// "#RRGGBB". A shorter line throws
													// StringIndexOutOfBoundsException and bad digits
													// throw NumberFormatException; both fall back to the
													// default colour below.
													remarkColor = new ForegroundColorSpan(
															Color.parseColor(
																	thisLine.substring(4, 11)
															)
													);
												} catch (NumberFormatException notAHexNumber) {
													colorInvalid = true;
												} catch (StringIndexOutOfBoundsException whyCodeStopsHere) {
													colorInvalid = true;
												}

												// since hex color code is invalid
												// fall back to the default text color
												if (colorInvalid) {
													endPos = pos - (thisLine.length() + 1);
													if (inverseVideo) {
														remarkColor = new ForegroundColorSpan(Color.BLACK);
													} else {
														remarkColor = new ForegroundColorSpan(Color.WHITE);
													}

												}
											} else {
												if (thisLine.startsWith("+++:white")) {
													endPos = pos - (thisLine.length() + 1);
													if (inverseVideo) {
														remarkColor = new ForegroundColorSpan(Color.BLACK);
													} else {
														remarkColor = new ForegroundColorSpan(Color.WHITE);
													}
												} else {
													if (thisLine.startsWith("+++:test")) {
														Log.d("Prompter", "+++:+++:+++:+++:+++:+++:+++: TEST");
													}
												}
											}
										}
									}
								}
							}
						}
					}
				}
				// The zone starts at the beginning of the marker line (prevPos), not after it.
				startPos = prevPos;
			} else {
				endPos = pos;
			}
			prevPos = pos;
		}

		// A last line with no trailing newline puts pos one past the text length; the clamp keeps
		// setSpan in range.
		if (endPos > tl) endPos = tl;
		if (foundMark || startPos != 0) {
			if (remarkColor != null) {
				sText.setSpan(
						remarkColor
						, startPos
						, endPos
						, Spannable.SPAN_INCLUSIVE_INCLUSIVE
				);
			}
			if (remarkStyle != null) {
				sText.setSpan(
						remarkStyle
						, startPos
						, endPos
						, Spannable.SPAN_INCLUSIVE_INCLUSIVE
				);
			}
		}
	}

	private Boolean isBluetoothAllowed(PaidItemsManager pm) {
		Boolean ret = false;
		if (pm == null) {
			ret = false;
		} else {
			// Either count above zero allows Bluetooth. A null manager never does.
			Integer tt = pm.getCount("prompter.multiple.allow.bt");
			tt += pm.getCount("prompter.allow.bt");

			ret = tt > 0;
		}
		return ret;
	}

	private void startAudioRecording(String format) {
		isAudioRecording = true;
		micButton.setImageResource(R.drawable.ic_mic_off_24dp);

		Toast.makeText(
				getApplicationContext()
				, "On enregistre"
				, Toast.LENGTH_SHORT
		).show();

		mediaRecorder = new MediaRecorder();
		// MediaRecorder requires this order: source, output format, encoder, output file, prepare,
		// start.
		mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);

		// check if format is AAC or 3GP
		if (format.contentEquals("AAC")) {
			mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.AAC_ADTS);
			mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
		} else {
			mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
			mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
		}

		mediaRecorder.setOutputFile(currentFile);

		try {
			mediaRecorder.prepare();
			mediaRecorder.start();

			Toast.makeText(
					this
					, appContext.getText(R.string.record_started)
					, Toast.LENGTH_SHORT
			).show();
		} catch (IOException | IllegalStateException e) {
			Log.e("Prompter", "mRecorder.prepare() or mRecorder.start() failed");
			mediaRecorder.release();
			mediaRecorder = null;
			isAudioRecording = false;
			micButton.setImageResource(R.drawable.ic_mic_24dp);
			Toast.makeText(
					this
					, appContext.getText(R.string.start_record_problem)
					, Toast.LENGTH_SHORT
			).show();
		}
	}

	private void closeBluetoothLink() {
		if (connectionLostAlert) {
			MainActivity.setInverseVideo(false);
			connectionLostAlert = false;
		}

		if (disconnectReceiver != null) {
			// Unregistering the same receiver twice throws, so the field is nulled right after.
			getApplicationContext().unregisterReceiver(disconnectReceiver);
			disconnectReceiver = null;
		}

		stopScrolling();

		if (connectThread != null) connectThread.cancel();

		slaveConnected = false;

		if (hideMessageZone) showMessageZone();

		overlayFrame.setVisibility(View.GONE);
		globalFrameLayout.setVisibility(View.VISIBLE);
	}

	private void startVideoRecording(String format) {
		isVideoRecording = true;
		camButton.setImageResource(R.drawable.ic_videocam_off_24dp);

		Toast.makeText(
				getApplicationContext()
				, "On enregistre"
				, Toast.LENGTH_SHORT
		).show();

		// Any id other than the back or front constant falls back to back.
		if (cameraId != Camera.CameraInfo.CAMERA_FACING_BACK
				&& cameraId != Camera.CameraInfo.CAMERA_FACING_FRONT) {
			cameraId = Camera.CameraInfo.CAMERA_FACING_BACK;
		}

		try {
			camera = Camera.open(cameraId);
		} catch (Exception c) {
			Log.e("Prompter", "Camera.open failed");
			camera = null;
		}

		if (camera == null) {
			isVideoRecording = false;
			camButton.setImageResource(R.drawable.ic_videocam_24dp);

			Toast.makeText(
					this
					, appContext.getText(R.string.start_record_problem)
					, Toast.LENGTH_SHORT
			).show();
			Log.d("Prompter", "GROS PB : mCamera vaut null");
		} else {
			Camera.Parameters cameraParams = camera.getParameters();

			Integer maxWidth = 0;
			Integer maxHeight = 0;

			// détecter la resolution max. de la camera
			List<Camera.Size> previewSizes
					= cameraParams.getSupportedPictureSizes();
			// The largest width wins, and ties go to the larger height.
			for (Camera.Size size : previewSizes) {
				if ( (size.width > maxWidth)
						|| ( (size.width == maxWidth)
						&& (size.height > maxHeight) )
						) {
					maxWidth = size.width;
					maxHeight = size.height;
				}
			}
			Log.d("Prompter", "Résolution max. de la caméra : "
					+ maxWidth + "L x "
					+ maxHeight + "H");

			cameraParams.setPictureSize(maxWidth, maxHeight);
			camera.setParameters(cameraParams);

			SurfaceView cameraPreview = (SurfaceView) findViewById(R.id.camera_preview);
			ViewGroup.LayoutParams previewLayout = cameraPreview.getLayoutParams();

			// scale the preview down from the camera resolution using the screen height
			if (screenHeight <= screenWidth) {
				Integer swap = maxHeight;
				maxHeight = maxWidth;
				maxWidth = swap;
			}
			int divider = scrollAtBottom ? 8 : 9;
			// Integer division throughout. Example: a 4000x3000 camera on a portrait screen 1920
			// high, with divider 8, gives 1920/8 = 240 and ratio 4000/240 = 16, so the preview is
			// 3000/16 = 187 wide and 4000/16 = 250 high. The camera's width side must be at least
			// screenHeight/divider, or ratio becomes 0.
			int ratio = maxWidth / (screenHeight / divider);
			previewLayout.width = maxHeight / ratio;
			previewLayout.height = maxWidth / ratio;
			cameraPreview.setLayoutParams(previewLayout);
			Log.d("Prompter", "Taille du preview : "
					+ previewLayout.width + " " + previewLayout.height);

			try {
				camera.setPreviewDisplay(
						cameraPreview.getHolder()
				);

				int videoOrientation
						= computeCameraRotation(
						(hostActivity)
						, cameraId
						, camera
				);

				camera.startPreview();
				// The camera must be unlocked after the preview starts and before setCamera, so
				// MediaRecorder can take it over.
				camera.unlock();

				mediaRecorder = new MediaRecorder();
				mediaRecorder.setCamera(camera);
				// check audio permission
				if (hasAudioPermission) {
					mediaRecorder.setAudioSource(MediaRecorder.AudioSource.CAMCORDER);
				} else {
					Log.d("Prompter", "Pas de bras, pas de chocolat !");
					Toast.makeText(
							this
							, "No audio permission !"
							, Toast.LENGTH_SHORT
					).show();
				}
				mediaRecorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
				if (hasAudioPermission) {
					mediaRecorder.setProfile(CamcorderProfile.get(cameraId, CamcorderProfile.QUALITY_HIGH));
				} else {
					Log.d("Prompter", "Pas de bras, pas de chocolat !");
					Toast.makeText(
							this
							, "No audio permission !"
							, Toast.LENGTH_SHORT
					).show();
					mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
					mediaRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.MPEG_4_SP);
				}
				mediaRecorder.setOutputFile(currentFile);
				mediaRecorder.setPreviewDisplay(cameraPreview.getHolder().getSurface());
				// The orientation hint must be set before prepare.
				mediaRecorder.setOrientationHint(videoOrientation);

				mediaRecorder.prepare();
				mediaRecorder.start();

				Toast.makeText(
						this
						, appContext.getText(R.string.record_started)
						, Toast.LENGTH_SHORT
				).show();
			} catch (IOException | IllegalStateException e) {
				Log.e("Prompter", "Video record failed");
				if (mediaRecorder != null) mediaRecorder.release();
				camera.release();
				Toast.makeText(
						this
						, appContext.getText(R.string.start_record_problem)
						, Toast.LENGTH_SHORT
				).show();
			}
		}
	}

	private void reloadGlobalSettings() {
		String fileName = currentFileName;

		// loadPreferences reads the settings for currentFileName, so the name is switched to the
		// global key and restored afterwards.
		currentFileName = "..global..";

		loadPreferences();

		currentFileName = fileName;
	}

	private void resetToFirstLine() {
		stopScrolling();

		loadPlaylistEntry();

		isReloadPending = true;
	}

	private void saveCurrentSettings() {
		saveSettings(currentFileName);

		String msg
				= getString(R.string.param_saved);

		// display a brief confirmation toast
		Toast.makeText(
				getApplicationContext(),
				msg,
				Toast.LENGTH_SHORT).show();
	}

	private void reloadFromFile() {
		stopScrolling();

		loadLineAtIndex();

		// Raised only after the entry has been loaded.
		isReloadPending = true;
	}

	private void saveGlobalSettings() {
		saveSettings(null);

		String msg
				= getString(R.string.param_saved);

		// display a brief confirmation toast
		Toast.makeText(
				getApplicationContext(),
				msg,
				Toast.LENGTH_SHORT).show();
	}

	private void commitPromptText() {
		editTextActive = false;

		if (inputManager != null) {
			inputManager.hideSoftInputFromWindow(textView.getWindowToken(), 0);
		}

		// The edited text is read back and redisplayed so markers get their spans again. It is
		// sent on only while connected.
		scriptText = textView.getText().toString();

		displayText(scriptText);

		if (connected) sendScriptText();
	}

	private void saveSettings(String settingsScope) {
		String key = settingsScope;

		// A null scope writes under the global key. topOfNext is stored only there.
		if (settingsScope == null) {
			key = "..global..";

			settingsStore.putBoolean(
					key
					, "topOfNext"
					, fileMode
			);
		}

		settingsStore.putFloat(
				key
				, "tailleTexte"
				, textSize
		);

		settingsStore.putInt(
				key
				, "affSpeed"
				, displaySpeed
		);

		settingsStore.putBoolean(
				key
				, "isInverseVideo"
				, inverseVideo
		);

		settingsStore.putBoolean(
				key
				, "isFixedFont"
				, fixedFont
		);

		settingsStore.putBoolean(
				key
				, "loopScroll"
				, loopMode
		);

		settingsStore.putBoolean(
				key
				, "isScrollAtBottom"
				, scrollAtBottom
		);

		settingsStore.putBoolean(
				key
				, "isFullScreen"
				, fullScreen
		);

		settingsStore.putBoolean(
				key
				, "hideMessageZone"
				, hideMessageZone
		);

		settingsStore.putInt(
				key
				, "buttonsSizeValue"
				, bigButtonsMode
		);
	}

    /**
     * Builds the encoding lists from the platform charsets. Each value is the 1-based position of
     * the name in the whole availableCharsets() order, skipped names included, so the numbers
     * stored in allEncodings have gaps. allEncodings is not created here and must exist before the
     * call. Each group map is created on its first match and stays null if the device offers no
     * matching name.
     */
    private void indexCharsets() {
        SortedMap<String, Charset> charCache = Charset.availableCharsets();
        Iterator charIter = charCache.entrySet().iterator();
        Integer charOffset = 0;

        while (charIter.hasNext()) {
            Map.Entry pair = (Map.Entry)charIter.next();
            charOffset++;

            // Only names starting with one of these prefixes go on; any other name reaches no map
            // at all.
            if (!(pair.getKey().toString().toLowerCase().startsWith("big5")) && !(pair.getKey().toString().toLowerCase().startsWith("cp")) && !(pair.getKey().toString().toLowerCase().startsWith("euc")) &&
                !(pair.getKey().toString().toLowerCase().startsWith("gb")) && !(pair.getKey().toString().toLowerCase().startsWith("iso")) && !(pair.getKey().toString().toLowerCase().startsWith("oem")) &&
                !(pair.getKey().toString().toLowerCase().startsWith("koi8")) && !(pair.getKey().toString().toLowerCase().startsWith("shift-jis")) && !(pair.getKey().toString().toLowerCase().startsWith("sjis")) &&
                !(pair.getKey().toString().toLowerCase().startsWith("tis")) && !(pair.getKey().toString().toLowerCase().startsWith("utf")) && !(pair.getKey().toString().toLowerCase().startsWith("windows"))) continue;
            // Every name that gets past the prefix test is stored here, so the later puts into
            // allEncodings repeat the same key and value and change nothing.
            allEncodings.put(pair.getKey().toString(), charOffset);

            if (pair.getKey().toString().toLowerCase().contentEquals("iso-8859-6") || pair.getKey().toString().toLowerCase().contentEquals("oem-720") ||
                pair.getKey().toString().toLowerCase().contentEquals("windows-1256")) {
                if (arabicCharsets == null) {
                    arabicCharsets = new TreeMap();
                }
                arabicCharsets.put(pair.getKey().toString(), charOffset);
            }

            if (pair.getKey().toString().toLowerCase().contentEquals("iso-8859-4") || pair.getKey().toString().toLowerCase().contentEquals("iso-8859-13") ||
                pair.getKey().toString().toLowerCase().contentEquals("oem-775") || pair.getKey().toString().toLowerCase().contentEquals("windows-1257")) {
                allEncodings.put(pair.getKey().toString(), charOffset);
                if (balticCharsets == null) {
                    balticCharsets = new TreeMap();
                }
                balticCharsets.put(pair.getKey().toString(), charOffset);
            }

            if (pair.getKey().toString().toLowerCase().contentEquals("iso-8859-14")) {
                allEncodings.put(pair.getKey().toString(), charOffset);
                if (celticCharsets == null) {
                    celticCharsets = new TreeMap();
                }
                celticCharsets.put(pair.getKey().toString(), charOffset);
            }

            if (pair.getKey().toString().toLowerCase().contentEquals("iso-8859-5") || pair.getKey().toString().toLowerCase().contentEquals("koi8-r") || pair.getKey().toString().toLowerCase().contentEquals("koi8-u") ||
                pair.getKey().toString().toLowerCase().contentEquals("oem-855") || pair.getKey().toString().toLowerCase().contentEquals("oem-856") || pair.getKey().toString().toLowerCase().contentEquals("windows-1251")) {
                allEncodings.put(pair.getKey().toString(), charOffset);
                if (cyrillicCharsets == null) {
                    cyrillicCharsets = new TreeMap();
                }
                cyrillicCharsets.put(pair.getKey().toString(), charOffset);
            }

            if (pair.getKey().toString().toLowerCase().contentEquals("oem-852") || pair.getKey().toString().toLowerCase().contentEquals("windows-1250")) {
                allEncodings.put(pair.getKey().toString(), charOffset);
                if (centralEuropeEncodings == null) {
                    centralEuropeEncodings = new TreeMap();
                }
                centralEuropeEncodings.put(pair.getKey().toString(), charOffset);
            }

            // Matched by prefix, so every big5 and gb variant the device offers lands in
            // chineseCharsets.
            if (pair.getKey().toString().toLowerCase().startsWith("big5") || pair.getKey().toString().toLowerCase().startsWith("gb")) {
                allEncodings.put(pair.getKey().toString(), charOffset);
                if (chineseCharsets == null) {
                    chineseCharsets = new TreeMap();
                }
                chineseCharsets.put(pair.getKey().toString(), charOffset);
            }

            if (pair.getKey().toString().toLowerCase().contentEquals("iso-8859-2")) {
                allEncodings.put(pair.getKey().toString(), charOffset);
                if (easternEuropeEncodings == null) {
                    easternEuropeEncodings = new TreeMap();
                }
                easternEuropeEncodings.put(pair.getKey().toString(), charOffset);
            }

            if (pair.getKey().toString().toLowerCase().contentEquals("iso-8859-7") || pair.getKey().toString().toLowerCase().contentEquals("oem-737") || pair.getKey().toString().toLowerCase().contentEquals("oem-869") ||
                pair.getKey().toString().toLowerCase().contentEquals("windows-1253")) {
                allEncodings.put(pair.getKey().toString(), charOffset);
                if (greekCharsets == null) {
                    greekCharsets = new TreeMap();
                }
                greekCharsets.put(pair.getKey().toString(), charOffset);
            }

            if (pair.getKey().toString().toLowerCase().contentEquals("iso-8859-8") || pair.getKey().toString().toLowerCase().contentEquals("oem-862") || pair.getKey().toString().toLowerCase().contentEquals("windows-1255")) {
                allEncodings.put(pair.getKey().toString(), charOffset);
                if (hebrewCharsets == null) {
                    hebrewCharsets = new TreeMap();
                }
                hebrewCharsets.put(pair.getKey().toString(), charOffset);
            }

            // sjis is matched by prefix, the other two names exactly.
            if (pair.getKey().toString().toLowerCase().contentEquals("euc-jp") || pair.getKey().toString().toLowerCase().startsWith("sjis") ||
                pair.getKey().toString().toLowerCase().contentEquals("shift-jis")) {
                allEncodings.put(pair.getKey().toString(), charOffset);
                if (japaneseCharsets == null) {
                    japaneseCharsets = new TreeMap();
                }
                japaneseCharsets.put(pair.getKey().toString(), charOffset);
            }

            if (pair.getKey().toString().toLowerCase().contentEquals("euc-kr") || pair.getKey().toString().toLowerCase().contentEquals("windows-949")) {
                allEncodings.put(pair.getKey().toString(), charOffset);
                if (koreanCharsets == null) {
                    koreanCharsets = new TreeMap();
                }
                koreanCharsets.put(pair.getKey().toString(), charOffset);
            }

            if (pair.getKey().toString().toLowerCase().contentEquals("oem-861") || pair.getKey().toString().toLowerCase().contentEquals("oem-865")) {
                allEncodings.put(pair.getKey().toString(), charOffset);
                if (nordicCharsets == null) {
                    nordicCharsets = new TreeMap();
                }
                nordicCharsets.put(pair.getKey().toString(), charOffset);
            }

            if (pair.getKey().toString().toLowerCase().contentEquals("tis-620")) {
                allEncodings.put(pair.getKey().toString(), charOffset);
                if (thaiCharsets == null) {
                    thaiCharsets = new TreeMap();
                }
                thaiCharsets.put(pair.getKey().toString(), charOffset);
            }

            if (pair.getKey().toString().toLowerCase().contentEquals("iso-8859-3") || pair.getKey().toString().toLowerCase().contentEquals("iso-8859-9") || pair.getKey().toString().toLowerCase().contentEquals("oem-857") ||
                pair.getKey().toString().toLowerCase().contentEquals("windows-1254")) {
                allEncodings.put(pair.getKey().toString(), charOffset);
                if (turkeyEncodings == null) {
                    turkeyEncodings = new TreeMap();
                }
                turkeyEncodings.put(pair.getKey().toString(), charOffset);
            }

            if (pair.getKey().toString().toLowerCase().contentEquals("windows-1258")) {
                allEncodings.put(pair.getKey().toString(), charOffset);
                if (vietnameseCharsets == null) {
                    vietnameseCharsets = new TreeMap();
                }
                vietnameseCharsets.put(pair.getKey().toString(), charOffset);
            }

            // Last group. A name outside this list ends its pass here; the continue and falling
            // through both move on to the next name.
            if (!pair.getKey().toString().toLowerCase().contentEquals("iso-8859-1") && !pair.getKey().toString().toLowerCase().contentEquals("iso-8859-15") && !pair.getKey().toString().toLowerCase().contentEquals("oem-850") &&
                !pair.getKey().toString().toLowerCase().contentEquals("oem-858") && !pair.getKey().toString().toLowerCase().contentEquals("oem-860") && !pair.getKey().toString().toLowerCase().contentEquals("oem-863") &&
                !pair.getKey().toString().toLowerCase().contentEquals("oem-us") && !pair.getKey().toString().toLowerCase().contentEquals("windows-1252")) continue;
            allEncodings.put(pair.getKey().toString(), charOffset);
            if (westernEuropeCharsets == null) {
                westernEuropeCharsets = new TreeMap();
            }
            westernEuropeCharsets.put(pair.getKey().toString(), charOffset);
        }
    }

    // Centralise l'arrêt complet de la session d'affichage (évite le copier-coller).
    private void resetDisplayState() {
        // Scrolling is stopped before the display flags are restored. Each saved flag is applied
        // once and then cleared, so a second call does not replay it.
        stopScrolling();
        setInverseVideo(inverseSet);
        inverseSet = false;
        if (isFixedFont) setMonospaceFont();
        else leaveFixedFont();
        isFixedFont = false;
        setMirrorState(false);
    }

    // Fait clignoter brièvement le cadre principal.
    private void blinkRootFrame() {
        // Fades out over 20 ms, then one reversed repeat fades back in. The frame ends fully
        // opaque after about 40 ms.
        Animation blink = new AlphaAnimation(1.0f, 0.0f);
        blink.setDuration(20);
        blink.setInterpolator(new LinearInterpolator());
        blink.setRepeatCount(1);
        blink.setRepeatMode(Animation.REVERSE);
        globalFrameLayout.startAnimation(blink);
    }

    private void initDefaults() {
        // Every instance resets these static fields, which are shared by all instances.
        baseOffset = 11000;
        textSize = 30f;
        defaultTextSize = textSize.floatValue();
        scrollOffset = 1;
        // Leaving mirror mode puts scrollOffset back to this value.
        defaultScrollOffset = scrollOffset;
        connecting = false;
        dimmed = false;
        inverseVideo = false;
        fixedFont = false;
        scrollingDown = false;
        fullScreen = false;
        mirrorMode = false;
        mirrorVertical = false;
        atEnd = false;
        keepScreenOnPending = true;
        loopMode = false;
        bluetoothEnabled = Boolean.valueOf(false);
        connectionLost = Boolean.valueOf(false);
        isBeingRecreated = Boolean.valueOf(false);
        openPlaylistOnResume = Boolean.valueOf(false);
        settingsReloadPending = Boolean.valueOf(false);
        playbackPossible = Boolean.valueOf(false);
        discoveryActive = false;
        slaveConnected = false;
        slaveMode = false;
        connected = false;
        debugMode = false;
    }

    private void toggleFullScreen(MenuItem item) {
        if (fullScreen) {
            setFullScreen(false);
            // item may be null. The title always names the action the next tap will do.
            if (item != null) item.setTitle(R.string.full_screen);
        } else {
            setFullScreen(true);
            if (item != null) item.setTitle(R.string.no_full_screen);
        }
    }

    private static void scrollToOffset() {
        updateScrollPosition();

        if (scrollView != null) {
            // Scrolls to the old value first; the offset is flipped only afterwards.
            scrollView.smoothScrollTo(0, scrollOffset);
            updateRemainingTime();
            // Turns the offset into its distance from the other end. Text 5000, view 1000, offset
            // 300 gives 3700. A second call with the same heights gives 300 again.
            scrollOffset = textView.getHeight() - scrollView.getHeight() - scrollOffset;
        }

        // Text shorter than the view makes the result negative, so it is held at 0. This also runs
        // when scrollView is null.
        if (scrollOffset < 0) scrollOffset = 0;
    }

    private static void showMessageZone() {
        toggleMessageZone(true);
    }

    private static void toggleMessageZone(Boolean broadcastState) {

        Log.d("Prompter","@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@ Flip flop zone message master, avec en entrée isMessageVisible : " + isMessageVisible);

        if (isMessageVisible) {
            // The other device is told before the local layout changes. Passing false changes only
            // the local layout.
            if (broadcastState) MainActivity.broadcastScript("HideMessageZone".getBytes());
            sendMessageButton.setVisibility(View.GONE);
            commandField.setVisibility(View.GONE);
            topScrollView.getLayoutParams().height = scrollViewHeight;
            isMessageVisible = false;
        } else {
            if (broadcastState) MainActivity.broadcastScript("ShowMessageZone".getBytes());
            sendMessageButton.setVisibility(View.VISIBLE);
            commandField.setVisibility(View.VISIBLE);
            // The edit area gives up the command field's height, for example 1200 − 150 = 1050 px.
            // The height comes from the field's last layout.
            messageOffset = scrollViewHeight - commandField.getHeight();
            topScrollView.getLayoutParams().height = messageOffset;
            commandField.setWidth(250);
            isMessageVisible = true;
        }

        Log.d("Prompter","@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@ Flip flop zone message master, avec en sortie isMessageVisible : " + isMessageVisible);

        // Set to -1 after every toggle, whichever way it went.
        scrollHeight = -1;
    }

    // Envoie un rapport d'erreur avec l'appareil et l'état courant de l'affichage.
    private static void sendErrorReport(String error) {
        NetworkFetcher fetcher = NetworkFetcher.getInstance(appContext);
        String text = "Android version : " + Build.VERSION.SDK_INT + ", ";
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        // Many model strings already begin with the manufacturer, so it is added only when
        // missing. When added, there is no space between them.
        if(model.startsWith(manufacturer)) {
            text += model;
        } else {
            text += manufacturer + model;
        }

        text += ", (" + error;

        text +=  ") tailleTexte : " + textSize + ", affSpeed : " + displaySpeed + ", isInverseVideo : " + inverseVideo + ", isFixedFont : " + fixedFont + ", loopScroll : " + loopMode + ", isScrollAtBottom : " + scrollAtBottom + " nomFichierTexte : #" + currentFileName + "#";

        // The whole report is encoded as a single query value, so commas, spaces and # in it stay
        // inside the parameter.
        fetcher.fetchAsync("http://reports.example/prompterErrorReport.php?report=" + Uri.encode(text));
    }

    private void toggleMirrorMode() {
        setMirrorState(!mirrorMode);
    }

    // Envoie le texte par morceaux de 450 caractères, avec une pause entre chaque envoi.
    private void sendScriptText() {
        MainActivity.broadcastScript("InitChangeLipsum".getBytes());
        try {
            // An interrupt only shortens the pause; sending carries on.
            Thread.sleep(100);
        } catch (InterruptedException e) {}
        int length = scriptText.length();
        int end;
        // Sends 450-character slices. 1000 characters go as 0–450, 450–900 and 900–1000, with a
        // 100 ms pause after the start marker and after each slice, 400 ms in all. Empty text
        // sends only the start and end markers.
        for (int start = 0; start < length; start = end) {
            end = start + 450;
            MainActivity.broadcastScript(("DoChangeLipsum" + scriptText.substring(start, end >= length ? length : end)).getBytes());
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {}
        }
        MainActivity.broadcastScript("EndChangeLipsum".getBytes());
    }

    private void sendMessage() {
        MainActivity.broadcastScript(("Message4U" + commandField.getText()).getBytes());
        // The text is sent first, then the keyboard is hidden and the field cleared.
        InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(commandField.getWindowToken(), 0);
        commandField.setText("");
    }

    private void setMirrorModeFlags(Boolean activate, Boolean masterFlag) {
        // The first argument switches the mirror on or off; jointSend is always false.
        applyMirrorState(activate, false, masterFlag);
    }

    private void setMirrorState(Boolean activate) {
        // jointSend is always true here, so the redraw at the end of applyMirrorState always runs.
        applyMirrorState(activate, true, false);
    }

    private void showGameOverDialog() {
        // Does nothing if the activity is finishing, so no dialog is attached to a window that is
        // going away.
        if (isFinishing()) return;

        final AlertDialog.Builder builder;
        final AlertDialog dialog;

        SharedPreferences mySharedPreferences = getApplicationContext().getSharedPreferences("localNumVersione", 0);
        final SharedPreferences.Editor editor = mySharedPreferences.edit();
        // The show count is kept in fontSize and saved before any decision, so it grows even when
        // the dialog stays hidden.
        fontSize = mySharedPreferences.getInt("nbGameOverWarning",0);
        fontSize = fontSize + 1;
        editor.putInt("nbGameOverWarning", fontSize);
        editor.commit();
        // Every tenth call clears the opt-out, so a user who said stop sees the dialog again.
        if((fontSize % 10) == 0) {
            editor.putBoolean("noMoreGameOverWarning", false);
            editor.commit();
        }

        if(!mySharedPreferences.getBoolean("noMoreGameOverWarning",false)) {
            builder = new AlertDialog.Builder(MainActivity.this)
                    .setMessage(R.string.nomorepaiditems)
                    .setTitle(R.string.gameover)
                    .setCancelable(true)
                    .setPositiveButton(R.string.clic_try_apdfprompter, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            Intent intent = new Intent (Intent.ACTION_VIEW , Uri.parse("https://play.google.com/store/apps/details?id=com.example.apdfprompter.lite"));
                            startActivity(intent);
                        }
                    })
                    .setNeutralButton(R.string.no_thanks, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                        }
                    });

            // The stop button is offered only from the fourth call on.
            if(fontSize > 3) {
                builder.setNegativeButton(R.string.stopask, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        editor.putBoolean("noMoreGameOverWarning",true);
                        // Storing 10 makes the next call save 11, so after opting out the dialog
                        // returns on the call that reaches 20.
                        editor.putInt("nbGameOverWarning",10);
                        editor.commit();
                    }
                });
            }
            dialog = builder.create();

            // The dialog buttons exist only once it is shown, so their layout is set in onShow.
            // Weight 1 each makes them share the row equally.
            dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface dialogInterface) {
                    dialog.getWindow().setBackgroundDrawableResource(android.R.color.holo_red_light);
                    Button positive = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                    Button neutral = dialog.getButton(AlertDialog.BUTTON_NEUTRAL);
                    LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) positive.getLayoutParams();
                    params.weight = 1;
                    params.width = LinearLayout.LayoutParams.MATCH_PARENT;
                    params.height = LinearLayout.LayoutParams.WRAP_CONTENT;
                    LinearLayout.LayoutParams neutralParams = (LinearLayout.LayoutParams) neutral.getLayoutParams();
                    neutralParams.weight = 1;
                    neutralParams.width = LinearLayout.LayoutParams.MATCH_PARENT;
                    neutralParams.height = LinearLayout.LayoutParams.WRAP_CONTENT;
                    positive.setLayoutParams(params);
                    neutral.setLayoutParams(neutralParams);
                    // The negative button exists only when it was added above, so it is read under
                    // the same count test.
                    if(fontSize > 3) {
                        Button negative = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
                        LinearLayout.LayoutParams negativeParams = (LinearLayout.LayoutParams) negative.getLayoutParams();
                        negativeParams.weight = 1;
                        negativeParams.width = LinearLayout.LayoutParams.MATCH_PARENT;
                        negativeParams.height = LinearLayout.LayoutParams.WRAP_CONTENT;
                        negative.setLayoutParams(negativeParams);
                    }
                }
            });

            dialog.show();
        }
    }

    // Active ou quitte le mode miroir (esclave si seul le premier drapeau est vrai),
    // prévient l'appareil connecté puis rafraîchit l'affichage si nécessaire.
    private void applyMirrorState(Boolean activate, Boolean jointSend, Boolean masterFlag) {
        // Switching off has three outcomes. jointSend clears mirrorMode only. Otherwise masterFlag
        // also clears atEnd and mirrorVertical. With neither flag, only mirrorVertical is cleared.
        // The first two restore the default scroll offset.
        if (!activate) {
            if (jointSend) {
                mirrorMode = false;
                scrollOffset = defaultScrollOffset;
            } else if (masterFlag) {
                atEnd = false;
                mirrorVertical = false;
                mirrorMode = false;
                scrollOffset = defaultScrollOffset;
            } else {
                mirrorVertical = false;
            }
            if (connected) MainActivity.broadcastScript("LeaveMirrorMode".getBytes());
        } else {
            // Either flag gives a normal mirror, with atEnd copied from masterFlag. The offset is
            // counted from the far end: text 5000 px, view 1000 px, default 1 gives 3999.
            if (jointSend || masterFlag) {
                mirrorMode = true;
                atEnd = masterFlag;
                mirrorVertical = false;
                scrollOffset = textView.getHeight() - scrollView.getHeight() - defaultScrollOffset;
            } else {
                // With neither flag, only the vertical mirror is set and mirrorMode stays false.
                atEnd = false;
                mirrorMode = false;
                mirrorVertical = true;
            }
            if (connected) {
                // Checked in this order, so mirrorVertical wins over atEnd and the plain mirror
                // command is the fallback.
                if(mirrorVertical) MainActivity.broadcastScript("GoSlaveMirrorMode".getBytes());
                else if(atEnd)     MainActivity.broadcastScript("GoMasterMirrorMode".getBytes());
                else               MainActivity.broadcastScript("GoMirrorMode".getBytes());

                // Sent after the mode command and carries the start of the visible text.
                String syncCmd = "ResyncDisplayedText" + getVisibleTextStart();
                Log.d("Prompter", "Envoi du sync : " + syncCmd);
                MainActivity.broadcastScript(syncCmd.getBytes());
            }
        }

        // The redraw and scroll happen only when jointSend, atEnd or masterFlag is set. The
        // vertical-only path leaves the view as it is here.
        if (jointSend || atEnd || masterFlag) {
            UpsideDownOrNot.setMirrorMode(mirrorMode);
            textView.invalidate();
            scrollView.smoothScrollTo(0, scrollOffset);
            commandField.setText(commandField.getText());
        }
    }

    // Sends the text to the peers: over the connected thread in local mode, over HTTP otherwise
    private static void broadcastScript(byte[] scriptBytes) {
        // The bytes are decoded with the platform default charset.
        String text = new String(scriptBytes),
                packet = MainActivity.SEPARATOR + text + MainActivity.SEPARATOR;
        if (activeMode == localMode) {
            // In local mode nothing is sent until a connected thread exists.
            if (connectedThread == null) {
                return;
            }
            connectedThread.write(packet.getBytes());
        } else if (activeMode == connectedState && wifiSlaves.size() > 0) {
            Iterator peerIterator = wifiSlaves.iterator();
            String encoded = Uri.encode(text);
            while (peerIterator.hasNext()) {
                String peer = (String) peerIterator.next();
                httpSender.fetchAsync("http://" + peer + ":8080/prompter/" + encoded);
            }
        }
    }

    private void applyMirrorFull() {
        // Only the first flag depends on atEnd: false when set, true otherwise.
        if (this.atEnd) {
            applyMirrorState(Boolean.FALSE, Boolean.FALSE, Boolean.TRUE);
        } else {
            applyMirrorState(Boolean.TRUE, Boolean.FALSE, Boolean.TRUE);
        }
    }

    private void openSettings() {
        // Unboxing a null Boolean or Integer field here throws NullPointerException. It is
        // swallowed, values already written stay written, and the settings screen is not started.
        try {
            this.flagJ = true;
            int i;
            Intent intent = new Intent(this, PrefsActivity.class);
            settingsStore.putBoolean("..setparams..", "oldinterface", this.oldInterface);
            settingsStore.putBoolean("..setparams..", "fullScreen", fullScreen);
            // The preference holds the opposite of scrollAtBottom, and playlistStopAtEnd likewise
            // holds the opposite of fileMode.
            settingsStore.putBoolean("..setparams..", "buttonsBottom", scrollAtBottom ? false : true);
            settingsStore.putBoolean("..setparams..", "hideMessageZone", hideMessageZone);
            Log.d("Prompter", "@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@ record 333 avec isMessageVisible : " + hideMessageZone);
            settingsStore.putBoolean("..setparams..", "fixedFont", fixedFont);
            settingsStore.putBoolean("..setparams..", "bolderFont", boldFont);
            settingsStore.putBoolean("..setparams..", "centerText", centeredText);
            settingsStore.putBoolean("..setparams..", "sizeSeekBarVisible", sizeSeekBarVisible);
            settingsStore.putBoolean("..setparams..", "lockButtons", areButtonsLocked);
            settingsStore.putBoolean("..setparams..", "playlistStopAtEnd", fileMode ? false : true);
            settingsStore.putBoolean("..setparams..", "loopMode", loopMode);
            settingsStore.putBoolean("..setparams..", "inverseVideo", inverseVideo);
            settingsStore.putInt("..setparams..", "bigButtons", bigButtonsMode);
            settingsStore.putInt("..setparams..", "speedStep", speedStep);
            settingsStore.putBoolean("..setparams..", "masterMode", connected);
            // The mirror setting is stored as one number with precedence: 3 when atEnd, else 2 for
            // vertical mirroring, else 1 or 0 from mirrorMode.
            if (atEnd) {
                i = 3;
            } else if (mirrorVertical) {
                i = 2;
            } else {
                i = mirrorMode ? 1 : 0;
            }
            settingsStore.putInt("..setparams..", "mirrorMode", i);
            settingsStore.putInt("..setparams..", "orientationMode", orientationMode);
            // Raised only once every value has been stored, just before the settings screen
            // starts.
            settingsReloadPending = Boolean.TRUE;
            startActivity(intent);
        } catch (NullPointerException e2) {
        }
    }

    private void applyMirrorVertical() {
        Boolean a, b;
        if (this.mirrorVertical) {
            a = Boolean.FALSE;
            b = Boolean.FALSE;
        } else {
            a = Boolean.TRUE;
            b = Boolean.FALSE;
        }
        setMirrorModeFlags(a, b);
    }

    private static void setBigButtons(Integer mode) {
        bigButtonsMode = mode;
        int skipIconResource;
        // Any value other than 1 picks the normal icons; a null mode throws on unboxing after
        // being stored.
        if (mode == 1) {
            runOrPauseButton.setImageResource(R.drawable.big_ic_play_arrow_24dp);
            fasterButton.setImageResource(R.drawable.big_svg_bigfaster);
            slowerButton.setImageResource(R.drawable.big_svg_bigslower);
            homeButton.setImageResource(R.drawable.big_ic_home_24dp);
            micButton.setImageResource(R.drawable.big_ic_mic_24dp);
            camButton.setImageResource(R.drawable.big_ic_videocam_24dp);
            playlistRwButton.setImageResource(R.drawable.big_ic_skip_next_24dp);
            skipIconResource = R.drawable.big_ic_skip_next_24dp;
        } else {
            runOrPauseButton.setImageResource(R.drawable.ic_play_arrow_24dp);
            fasterButton.setImageResource(R.drawable.svg_bigfaster);
            slowerButton.setImageResource(R.drawable.svg_bigslower);
            homeButton.setImageResource(R.drawable.ic_home_24dp);
            micButton.setImageResource(R.drawable.ic_mic_24dp);
            camButton.setImageResource(R.drawable.ic_videocam_24dp);
            playlistRwButton.setImageResource(R.drawable.ic_skip_next_24dp);
            skipIconResource = R.drawable.ic_skip_next_24dp;
        }
        // The same skip icon, turned around, is used for the opposite direction
        playlistRwButton.setRotation(180.0f);
        playlistFfButton.setImageResource(skipIconResource);
    }

    private  static int getVisibleTextStart() {
        // Passing false yields the line start rather than the visible end.
        return getVisibleTextOffset(Boolean.FALSE);
    }

    public static int computeCameraRotation(Activity activity, int cameraId, Camera camera) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraId, info);

        int rotation = activity.getWindowManager().getDefaultDisplay().getRotation();
        int degrees = 0;

        // Rotation codes 0 to 3 are quarter turns; any other value leaves degrees at 0.
        switch (rotation) {
            case Surface.ROTATION_0:
                degrees = 0;
                break;
            case Surface.ROTATION_90:
                degrees = 90;
                break;
            case Surface.ROTATION_180:
                degrees = 180;
                break;
            case Surface.ROTATION_270:
                degrees = 270;
                break;
        }
        int orientation = info.orientation;
        // Adding 360 keeps the difference non-negative before the modulo. A back camera with
        // orientation 90 on a display turned 90 degrees gives (90 - 90 + 360) % 360 = 0.
        int result = (orientation - degrees + 360) % 360;
        int facing = info.facing;
        // The front camera preview is mirrored
        int displayOrientation = (facing == Camera.CameraInfo.CAMERA_FACING_FRONT
                ? 360 - (orientation + degrees) % 360
                : orientation - degrees + 360) % 360;
        // For a front camera on a sideways display, the returned value is rebuilt from
        // displayOrientation, so it can differ from what the camera gets. Orientation 270 at
        // rotation 1 gives 0 to both the camera and the caller. At rotation 0 the camera gets (360
        // - 270) % 360 = 90 but the caller gets 270.
        if (facing == Camera.CameraInfo.CAMERA_FACING_FRONT && (rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270)) {
            result = (360 - displayOrientation) % 360;
        }
        // Both the preview and the picture rotation get displayOrientation; only the caller sees
        // result.
        camera.setDisplayOrientation(displayOrientation);
        Camera.Parameters parameters = camera.getParameters();
        parameters.setRotation(displayOrientation);
        camera.setParameters(parameters);
        return result;
    }

    /**
     * Returns the character offset at the edge of the viewport: the line start when visibleEnd is
     * false, its visible end otherwise. Returns 0 while the view or its layout is missing.
     */
    private static int getVisibleTextOffset(Boolean visibleEnd) {
        int offset = 0;
        if (textView == null || textView.getLayout() == null) {
            return 0;
        }
        int lineCount = textView.getLayout().getLineCount();
        int lineNum;

        if(mirrorMode) {
            int height = scrollView.getHeight();
            lineNum = 1;
            for (int i = lineCount - 1; i > 0; i--) {
                if (scrollOffset + height <= textView.getLayout().getLineTop(i)) {
                    if (visibleEnd) {
                        offset = textView.getLayout().getLineVisibleEnd(lineNum);
                    } else {
                        offset = textView.getLayout().getLineStart(lineNum);
                    }
                    lineNum++;
                } else {
                    break;
                }
            }
        } else {
            lineNum = 0;
            // Walks over every line whose top is at or above the scroll offset, so the result
            // belongs to the topmost line still showing.
            while (lineNum < lineCount && scrollOffset >= textView.getLayout().getLineTop(lineNum)) {
                offset = visibleEnd ? textView.getLayout().getLineVisibleEnd(lineNum) : textView.getLayout().getLineStart(lineNum);
                lineNum++;
            }
        }
        return offset;
    }

    private void enableCheatMode() {
        allowBluetooth();
        this.autoScroll2 = Boolean.TRUE;
        new PaidItemsManager(appContext, "", "Prompter").markPaid("cheatModeOK");
    }

    public static String getPromptDirectory() {
        // Always the Prompter folder at the root of external storage; nothing is created here.
        String defaultPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Prompter";

        return defaultPath;
    }

    private void saveWifiCheatMode() {
        SharedPreferences.Editor editor = getApplicationContext().getSharedPreferences("localNumVersione", 0).edit();
        editor.putBoolean("cheatWifiModeOK", true);
        // commit writes synchronously; mode 0 keeps the file private to the app.
        editor.commit();
    }

    /**
     * Maps a character offset back to a scroll position; 0 while the view or its layout is
     * missing.
     */
    private int getScrollPositionForOffset(int targetOffset) {
        if (textView == null || textView.getLayout() == null) {
            return 0;
        }
        int lineCount = textView.getLayout().getLineCount(), position = 0;

        if (mirrorMode) {
            int height = scrollView.getHeight();
            // Lines are walked from the end while the top is taken from the start
            int lineIndex = 0;
            for (int i = lineCount; i >= 0; i--) {
                // The position is a line top minus the viewport height, so near the start it is
                // negative.
                position = textView.getLayout().getLineTop(lineIndex) - height;
                if (textView.getLayout().getLineStart(i) <= targetOffset) {
                    return position;
                }
                lineIndex++;
            }
            return position;
        }
        // Starting at lineCount, whose start is the text length and whose top is the full text
        // height, this returns the top of the last line beginning at or before targetOffset.
        for (int i = lineCount; i >= 0; i--) {
            position = textView.getLayout().getLineTop(i);
            if (textView.getLayout().getLineStart(i) <= targetOffset) {
                return position;
            }
        }
        return position;
    }

    /**
     * Builds the encoding submenu: an "All" group from allEncodings, which must not be null, then
     * one group per non-null regional map. Items follow each map's sorted key order.
     */
    private void buildEncodingMenu(Menu myMenu) {
        Menu encodingMenu = myMenu.addSubMenu(R.string.cloud_encoding),
                myItems = encodingMenu.addSubMenu("All");

        Iterator it = this.allEncodings.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry item = (Map.Entry) it.next();
            myItems.add((CharSequence) item.getKey());
        }
        if (this.arabicCharsets != null) {
            myItems = encodingMenu.addSubMenu("Arab");
            it = this.arabicCharsets.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry item = (Map.Entry) it.next();
                myItems.add((CharSequence) item.getKey());
            }
        }
        if (this.balticCharsets != null) {
            myItems = encodingMenu.addSubMenu("Baltic");
            it = this.balticCharsets.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry item = (Map.Entry) it.next();
                myItems.add((CharSequence) item.getKey());
            }
        }
        if (this.celticCharsets != null) {
            myItems = encodingMenu.addSubMenu("Celtic");
            it = this.celticCharsets.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry item = (Map.Entry) it.next();
                myItems.add((CharSequence) item.getKey());
            }
        }
        if (this.cyrillicCharsets != null) {
            myItems = encodingMenu.addSubMenu("Cyrillic");
            it = this.cyrillicCharsets.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry item = (Map.Entry) it.next();
                myItems.add((CharSequence) item.getKey());
            }
        }
        if (this.centralEuropeEncodings != null) {
            myItems = encodingMenu.addSubMenu("Central Europe");
            it = this.centralEuropeEncodings.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry item = (Map.Entry) it.next();
                myItems.add((CharSequence) item.getKey());
            }
        }
        if (this.chineseCharsets != null) {
            myItems = encodingMenu.addSubMenu("Chinese");
            it = this.chineseCharsets.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry item = (Map.Entry) it.next();
                myItems.add((CharSequence) item.getKey());
            }
        }
        if (this.easternEuropeEncodings != null) {
            myItems = encodingMenu.addSubMenu("Eastern Europe");
            it = this.easternEuropeEncodings.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry item = (Map.Entry) it.next();
                myItems.add((CharSequence) item.getKey());
            }
        }
        if (this.greekCharsets != null) {
            myItems = encodingMenu.addSubMenu("Greek");
            it = this.greekCharsets.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry item = (Map.Entry) it.next();
                myItems.add((CharSequence) item.getKey());
            }
        }
        if (this.hebrewCharsets != null) {
            myItems = encodingMenu.addSubMenu("Hebrew");
            it = this.hebrewCharsets.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry item = (Map.Entry) it.next();
                myItems.add((CharSequence) item.getKey());
            }
        }
        if (this.japaneseCharsets != null) {
            myItems = encodingMenu.addSubMenu("Japanese");
            it = this.japaneseCharsets.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry item = (Map.Entry) it.next();
                myItems.add((CharSequence) item.getKey());
            }
        }
        if (this.koreanCharsets != null) {
            myItems = encodingMenu.addSubMenu("Korean");
            it = this.koreanCharsets.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry item = (Map.Entry) it.next();
                myItems.add((CharSequence) item.getKey());
            }
        }
        if (this.nordicCharsets != null) {
            myItems = encodingMenu.addSubMenu("Northern Europe");
            it = this.nordicCharsets.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry item = (Map.Entry) it.next();
                myItems.add((CharSequence) item.getKey());
            }
        }
        if (this.thaiCharsets != null) {
            myItems = encodingMenu.addSubMenu("Thai");
            it = this.thaiCharsets.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry item = (Map.Entry) it.next();
                myItems.add((CharSequence) item.getKey());
            }
        }
        if (this.turkeyEncodings != null) {
            myItems = encodingMenu.addSubMenu("Turkey");
            it = this.turkeyEncodings.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry item = (Map.Entry) it.next();
                myItems.add((CharSequence) item.getKey());
            }
        }
        if (this.vietnameseCharsets != null) {
            myItems = encodingMenu.addSubMenu("Vietnam");
            it = this.vietnameseCharsets.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry item = (Map.Entry) it.next();
                myItems.add((CharSequence) item.getKey());
            }
        }
        if (this.westernEuropeCharsets != null) {
            myItems = encodingMenu.addSubMenu("Western Europe");
            it = this.westernEuropeCharsets.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry item = (Map.Entry) it.next();
                myItems.add((CharSequence) item.getKey());
            }
        }
    }

    /**
     * The order matters. A lost connection resets inverse video even in slave mode. Slave mode
     * then only shows a short toast, and a pending reload takes exactly one call. Only after that
     * does scrolling toggle, and not while text is being edited.
     */
    private void refreshSessionState() {
        // connectionLostAlert and isReloadPending are unboxed, so they must not be null.
        if (connectionLostAlert) {
            setInverseVideo(Boolean.FALSE);
            connectionLostAlert = Boolean.FALSE;
        }

        if (this.slaveMode) {
            Toast.makeText(getApplicationContext(), R.string.in_slave_mode, Toast.LENGTH_SHORT).show();
            return;
        }

        if (isReloadPending) {
            this.isReloadPending = Boolean.FALSE;
            return;
        }
        if (!editTextActive) {
            toggleScrolling();
        }
    }

    public static String getLocalIpAddress() {
        Log.d("Prompter", "---------- Entrée dans getLocalIpAddress ----------");

        String result = null;

        // appContext must already be set.
        final WifiManager wifiManager = (WifiManager) appContext.getSystemService(Context.WIFI_SERVICE);
        final WifiInfo wifiInfo = wifiManager.getConnectionInfo();

        // The Wi-Fi address keeps its first octet in the low byte, so 0x0101A8C0 prints as
        // 192.168.1.1.
        int ip = wifiInfo.getIpAddress();
        String ipString = String.format(
                "%d.%d.%d.%d",
                (ip & 0xff),
                (ip >> 8 & 0xff),
                (ip >> 16 & 0xff),
                (ip >> 24 & 0xff));

        // This string is only logged; the returned value comes from the interface scan below.
        Log.d("Prompter", "on a ip = #" + ipString + "#");
        try {
            for (Enumeration<NetworkInterface> intfs = NetworkInterface.getNetworkInterfaces(); intfs.hasMoreElements(); ) {
                NetworkInterface intf = intfs.nextElement();
                Log.d("Prompter", "Une interface : " + intf.getName());
                for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements(); ) {
                    InetAddress inetAddress = enumIpAddr.nextElement();
                    Log.d("Prompter", "Une IP : " + inetAddress.getHostAddress());
                    // Every non-loopback IPv4 address on every interface is kept, joined with " &
                    // ". The result is null when none is found or the interfaces cannot be listed.
                    if (!inetAddress.isLoopbackAddress() && (inetAddress instanceof Inet4Address)) {
                        if (result != null) {
                            result = result + " & " + inetAddress.getHostAddress();
                        } else {
                            result = inetAddress.getHostAddress();
                        }
                    }
                }
            }
        } catch (SocketException ex) {
            ex.printStackTrace();
        }

        return result;
    }

    /**
     * Applies the settings found in the first lines of a script (speed, size, inverse, fixed, loop, bottom, starthere).
     * @param scriptContent the script text
     */
    public static void applyScriptHeader(String scriptContent) {
        int size = -1, inverse = -1, fixed = -1, loop = -1, bottom = -1;

        if (!TextUtils.isEmpty(currentFileName) && loadMenuItem != null) {
            loadMenuItem.setEnabled(true);
        }
        // Reset so that a script without a starthere: line does not keep the previous marker.
        currentPosition = -1;
        Scanner scanner = new Scanner(scriptContent);
        int speed = -1, lineCount = 0;
        while (scanner.hasNextLine()) {
            String line = scanner.nextLine();
            // Keys are matched by prefix; if one appears more than once among the scanned lines,
            // the last one wins.
            try {
                if (line.startsWith("speed:")) {
                    // The rest of the line must be an integer, spaces around it aside. A key with
                    // anything else is skipped, and the other settings still apply; the same holds
                    // for size.
                    speed = Integer.parseInt(line.substring(6).trim());
                }
                if (line.startsWith("size:")) {
                    size = Integer.parseInt(line.substring(5).trim());
                }
            } catch (NumberFormatException e) {
            }
            if (line.startsWith("inverse:no")) {
                inverse = 0;
            }
            if (line.startsWith("inverse:yes")) {
                inverse = 1;
            }
            if (line.startsWith("fixed:no")) {
                fixed = 0;
            }
            if (line.startsWith("fixed:yes")) {
                fixed = 1;
            }
            if (line.startsWith("loop:no")) {
                loop = 0;
            }
            if (line.startsWith("loop:yes")) {
                loop = 1;
            }
            if (line.startsWith("bottom:no")) {
                bottom = 0;
            }
            if (line.startsWith("bottom:yes")) {
                bottom = 1;
            }
            if (line.startsWith("starthere:")) {
                // Holds the zero-based index of the last starthere: line, or stays -1 when there
                // is none.
                currentPosition = lineCount;
            }
            lineCount++;
            // Only the first 21 lines are read; settings further down the script are ignored.
            if (lineCount > 20) {
                break;
            }
        }

        // Each setting is applied only when its key was found; missing keys leave the current
        // state as it is.
        if (size != -1) {
            textSize = (float)size;
            sizeBarPosition = textSize / 1.3F - 8;
            textView.setTextSize(textSize);
            updateProgressText(textSize);
        }

        if (speed != -1) {
            displaySpeed = speed;
            // The delay falls as the speed rises, as 11000 - speed. Speed 10500 gives 500 and
            // speed 11000 gives 0.
            scrollDelay = 1000 - (speed - 10000);
            updateProgress(speed);
        }

        if (inverse == 0) {
            inverseVideo = false;
            setInverseVideo(Boolean.FALSE);
        }

        if (inverse == 1) {
            inverseVideo = true;
            // inverseSet is raised here, but inverse:no does not clear it.
            inverseSet = true;
            setInverseVideo(Boolean.TRUE);
        }

        if (fixed == 0) {
            leaveFixedFont();
        }

        if (fixed == 1) {
            isFixedFont = true;
            setMonospaceFont();
        }

        if (loop == 0) {
            setLoopMode(false);
        }

        if (loop == 1) {
            setLoopMode(true);
        }

        if (bottom == 0) {
            scrollAtBottom = Boolean.FALSE;
            switchScrollPlace();
        }

        if (bottom == 1) {
            scrollAtBottom = Boolean.TRUE;
            switchScrollPlace();
        }
        scriptText = scriptContent;
        hasSavedPlayback = Boolean.TRUE;
        // resetPending is raised only when a scroll view exists, but scrollToOffset runs in both
        // cases.
        if (scrollView != null) {
            resetPending = Boolean.TRUE;
            updateScrollPosition();
        } else {
            Log.d("Prompter", "(((((((((((((monScroll à null !)))))))))))))");
        }
        scrollToOffset();
    }


    private static void updateProgressText(float progress) {
        Integer p = (int) progress;
        sizeText.setText(p.toString());
        bigSizeText.setText(p.toString());
    }

    public static String getRecordingDirectory() {
        return appContext.getExternalFilesDir(null).toString();
    }


    public static Context getAppContext() {
        return appContext;
    }

    // aiguille sur les bonnes commandes à émettre en boucle, selon son état de boucle
    private static void setLoopMode(boolean newMode) {
        if (newMode) {
            loopMode = true;
            if (connected) {
                broadcastScript("GoLoopMode".getBytes());
            }
        }
        else {
            loopMode = false;
            if (connected) {
                broadcastScript("LeaveLoopMode".getBytes());
            }
        }
    }

    private void requestScrollUpdate() {
        scrollHandler.sendEmptyMessage(0);
    }


    // calcul de la nouvelle hauteur du scrollview selon la position paysage ou portrait
    private void updateScrollHeight() {
        int orientation = this.getResources().getConfiguration().orientation;
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            Log.d("Prompter", "On est en paysage");
            scrollHeight = screenWidth - getActionBar().getHeight() + getNavigationBarHeight();
        } else if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            Log.d("Prompter", "On est en portrait");
            scrollHeight = screenHeight - getActionBar().getHeight() + getNavigationBarHeight();
        }

        Log.d("Prompter", "setMonScrollHeightFullScreen isScrollAtBottom : " + scrollAtBottom + " hauteurMonScroll calculé : " + scrollHeight);

        if (!scrollAtBottom) {
            scrollHeight = scrollHeight - 150;
            Log.d("Prompter", "Boutons en bas, recalcul hauteurMonScroll : " + scrollHeight);
        }
        scrollView.getLayoutParams().height = scrollHeight;

    }

    // Methode d'affichage d'alerte enrichie (et en rouge !)
    private void showColoredAlert(String msgTitle, String msg, Boolean add_cancel_button) {
        if(isFinishing()){return;};

        // Raise the Alert dialog
        AlertDialog.Builder alertDialogBuilder;

        alertDialogBuilder = new AlertDialog.Builder(this)
                .setMessage(msg)
                .setTitle(msgTitle)
                .setCancelable(true)
                .setNeutralButton(android.R.string.cancel,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                });
        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();

        //Let's change the alert color to red !
        int titleDividerId = getResources().getIdentifier("topPanel", "id", "android");
        View titleDivider = alertDialog.findViewById(titleDividerId);
        if (titleDivider != null)
            titleDivider.setBackgroundColor(Color.RED);

        // Now let's change the alert divider
        int IdDivider = getResources().getIdentifier("contentPanel", "id", "android");
        View Divider = alertDialog.findViewById(IdDivider);
        if (Divider != null)
            Divider.setBackgroundColor(Color.RED);

        // Now let's change again the divider
        IdDivider = getResources().getIdentifier("buttonPanel", "id", "android");
        Divider = alertDialog.findViewById(IdDivider);
        if (Divider != null)
            Divider.setBackgroundColor(Color.RED);
    }


    /*********************************************************************************************************************************************
     * notifyTextOffset (Synchro)
     * Envoi un message "StartOfDisplayedText" aux slaves connectés, en notifiant l'endroit ou se trouvent les premiers caractères
     * vus dans la fenêtre pour le décalage donné.
     * @param height  décalage du scrollview à utiliser pour le calcul
     *************************************************************************************************************************************************/
    public static void notifyTextOffset(Integer height) {

        // first thing to do : avoid the use of this function if we are already processing scroll change
        Long updateDelay = new Date().getTime();
        if ((MainActivity.lastEventTime + 200) > updateDelay) {
            return;
        }


        // Recalcul l'endroit du debut du texte courant affiché dans le prompteur pour le transmettre aux slaves.
        if (connected && !debugMode) {

            // calcul avec le décalage donné, puis remise du décalage courant
            int savedOffset = scrollOffset;
            scrollOffset = height;
            int cursorPos = getVisibleTextStart();
            scrollOffset = savedOffset;
            // transmission aux slaves
            if (!atStart)
                broadcastScript(("StartOfDisplayedText" + cursorPos).getBytes());
        } // end-if prompter on and not master
    } // end-notifyTextOffset

    /**************************************************************************************************************************************
     * Cheat Codes Alert Dialog
    ***************************************************************************************************************************************/
    private void showCheatCodeDialog() {
        if(isFinishing()){return;};

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        final View dialogView = View.inflate(this, R.layout.ch34t, null);

        ((TextView) dialogView.findViewById(R.id.cheat_code)).setText("");
        alertDialogBuilder.setView(dialogView);

        alertDialogBuilder.setPositiveButton(android.R.string.ok,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, int which) {

                        String code = ((TextView) dialogView.findViewById(R.id.cheat_code)).getText().toString();

                        if (code.contains("h4x0r")) {
                            if (!checkPrefFlag(connectionManager)){
                            Toast.makeText(getApplicationContext(), "Cheat OK", Toast.LENGTH_SHORT).show();
                            saveWifiCheatMode();
                            } else
                                Toast.makeText(getApplicationContext(), "Sorry: premium users only!", Toast.LENGTH_SHORT).show();
                        }
                        else if (code.contains("541l")) {
                            enableCheatMode();
                            Toast.makeText(getApplicationContext(), "l347!", Toast.LENGTH_SHORT).show();
                            } else if (code.contains("perm")) {
                                Toast.makeText(getApplicationContext(), "Checking permissions", Toast.LENGTH_SHORT).show();
                                String perm="Permissions:\n";
                                if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED){
                                       perm+="WRITE_EXTERNAL_STORAGE NOK;";
                                } else {
                                       perm+="WRITE_EXTERNAL_STORAGE OK;";
                                }
                                if (checkSelfPermission(Manifest.permission.ACCESS_NETWORK_STATE) != PackageManager.PERMISSION_GRANTED){
                                         perm+="ACCESS_NETWORK_STATE NOK;";
                                     } else {
                                         perm+="ACCESS_NETWORK_STATE OK;";
                                }
                                if (checkSelfPermission(Manifest.permission.WAKE_LOCK) != PackageManager.PERMISSION_GRANTED){
                                         perm+="WAKE_LOCK NOK;";
                                     } else {
                                         perm+="WAKE_LOCK OK;";
                                }
                                if (checkSelfPermission(Manifest.permission.ACCESS_WIFI_STATE) != PackageManager.PERMISSION_GRANTED){
                                         perm+="ACCESS_WIFI_STATE NOK;";
                                     } else {
                                         perm+="ACCESS_WIFI_STATE OK;";
                                }
                                if (checkSelfPermission(Manifest.permission.BLUETOOTH) != PackageManager.PERMISSION_GRANTED){
                                         perm+="BLUETOOTH NOK;";
                                     } else {
                                         perm+="BLUETOOTH OK;";
                                }

                                if (checkSelfPermission(Manifest.permission.BLUETOOTH_ADMIN) != PackageManager.PERMISSION_GRANTED){
                                     perm+="BLUETOOTH_ADMIN NOK;";
                                 } else {
                                     perm+="BLUETOOTH_ADMIN OK;";
                                 }

                                if (checkSelfPermission(Manifest.permission.RECEIVE_BOOT_COMPLETED) != PackageManager.PERMISSION_GRANTED){
                                         perm+="RECEIVE_BOOT_COMPLETED NOK;";
                                     } else {
                                         perm+="RECEIVE_BOOT_COMPLETED OK;";
                                 }

                                 String state = Environment.getExternalStorageState();
                                 if (Environment.MEDIA_MOUNTED.equals(state)) {
                                     // We can read and write the media
                                    perm += "MEDIA_MOUNTED RW";
                                     } else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
                                         // We can only read the media
                                         perm += "MEDIA_MOUNTED RO";
                                 } else {
                                     // Something else is wrong. It may be one of many other states, but all we need
                                     //  to know is we can neither read nor write
                                     perm += "MEDIA_MOUNTED NOK";
                                 }

                             try {
                                 Intent sendMail = new Intent(Intent.ACTION_SENDTO);
                                 sendMail.setType("text/plain");
                                 sendMail.putExtra(Intent.EXTRA_SUBJECT, "Check perm de prompteur");
                                 sendMail.putExtra(Intent.EXTRA_TEXT, perm);
                                 sendMail.setData(Uri.parse("mailto:support@prompter.example"));
                                 sendMail.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                 hostActivity.startActivity(sendMail);
                             } catch(Exception e) {
                                  System.out.println("exception raised during sending mail"+e);
                              }
                             } else if (code.contains("dump")) {
                            Toast.makeText(getApplicationContext(), "Dumping DB", Toast.LENGTH_SHORT).show();
                            String s = settingsStore.getDbPath();

                            try {
                                Intent sendMail = new Intent(Intent.ACTION_SENDTO);
                                sendMail.setType("text/plain");
                                sendMail.putExtra(Intent.EXTRA_SUBJECT, "Dump de DB de prompteur");
                                sendMail.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://" + s));
                                sendMail.putExtra(Intent.EXTRA_TEXT, "Db attached");
                                sendMail.setData(Uri.parse("mailto:support@prompter.example"));
                                sendMail.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                hostActivity.startActivity(sendMail);
                            } catch (Exception e) {
                                System.out.println("exception raised during sending mail" + e);
                            }
                        }
                        else
                            Toast.makeText(getApplicationContext(), "The monster don't like that...", Toast.LENGTH_SHORT).show();

                    }
                }); // end positive button

        final AlertDialog alertDialog = alertDialogBuilder.create(); // Création de l'alerte
        alertDialog.show();
    } // end showCheatCodeDialog

    /*******************************************************************************************************************************
     * getPrefsFileName : return preference file path that can be used from fragments
     * @return nom du fichier de préférences
     ******************************************************************************************************************************/
    public static String getPrefsFileName(){
        return "GPSRegattaTrackerPrefsFile";
    }

    private int getNavigationBarHeight() {
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int usableHeight = metrics.heightPixels;
        getWindowManager().getDefaultDisplay().getRealMetrics(metrics);
        int realHeight = metrics.heightPixels;
        if (realHeight > usableHeight)
            return realHeight - usableHeight;
        else
            return 0;
    }

    public static void setPlaylistPath(String path) {
        playlistPath = path;
    }

    /******************************************************************************************************************************************
     *  Affiche ou cache les boutons et options de la barre selon le paramètre passé
     *  @param visible true pour les afficher
     ******************************************************************************************************************************************/
    private void setToolbarVisible(Boolean visible) {
        oldInterface = visible;

        Integer i = View.GONE;
        Boolean vis = false;
        if (visible) {
            i = View.VISIBLE;
            vis = true;
        }


        ((ImageButton) this.findViewById(R.id.inverseVideoButton)).setVisibility(i);
        ((ImageButton) this.findViewById(R.id.propButton)).setVisibility(i);

        MenuItem button = optionsMenu.findItem(R.id.set_full_screen);
        button.setVisible(vis);

        button = optionsMenu.findItem(R.id.button_bottom);
        button.setVisible(vis);

        button = optionsMenu.findItem(R.id.toggle_message_zone);
        button.setVisible(vis);

        button = optionsMenu.findItem(R.id.bolder_font);
        button.setVisible(vis);

        button = optionsMenu.findItem(R.id.center_text);
        button.setVisible(vis);

        button = optionsMenu.findItem(R.id.seekbar_param);
        button.setVisible(vis);

        button = optionsMenu.findItem(R.id.lock_buttons);
        button.setVisible(vis);

        button = optionsMenu.findItem(R.id.playlist_stop_end);
        button.setVisible(vis);

        button = optionsMenu.findItem(R.id.loop_param);
        button.setVisible(vis);

        button = optionsMenu.findItem(R.id.manage_screen);
        button.setVisible(vis);

        button = optionsMenu.findItem(R.id.choose_lang);
        button.setVisible(vis);

    }

    /******************************************************************************************************************************************
     * Methode d'affichage d'une alerte simple, avec un bouton pour quitter
     * @param msgTitle  titre de la boite de dialogue
     * @param msg       texte de la boite de dialogue
     *****************************************************************************************************************************************/

    private void showQuitDialog(String msgTitle, String msg) {

        if(isFinishing()){return;}

        // Raise the Alert dialog
        AlertDialog.Builder alertDialogBuilder;

        alertDialogBuilder = new AlertDialog.Builder(this)
                .setMessage(msg)
                .setTitle(msgTitle)
                .setCancelable(true)
                .setPositiveButton(R.string.quit,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                MainActivity.this.finish();
                            }
                        })
                .setNeutralButton(android.R.string.cancel,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                            }
                        });
        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }

    private void allowBluetooth(){
        PaidItemsManager pm= new PaidItemsManager(appContext, "","Prompter");
        pm.markPaid("prompter.allow.bt");
    }

    /******************************************************************************************************************************************
     * Fenetre d'interface entre l'utilisateur et le lancement d'enregistrement du son. Elle permet de choisir le format du fichier de son et
     * de sélectionner un nom précis pour le fichier.
     * @param msgTitle  titre de la boite de dialogue
     * @param msg       texte de la boite de dialogue
     ******************************************************************************************************************************************/

    private void showAudioRecordDialog(String msgTitle, String msg) {

        if(isFinishing()){return;}

        AlertDialog.Builder alertDialogBuilder;

        final View dialogView = View.inflate(this, R.layout.start_sound_record, null);
        final EditText file_name_field = ((EditText) dialogView.findViewById(R.id.nom_fic_record ));
        final Spinner soundFormat = (Spinner) dialogView.findViewById(R.id.sound_format_spinner);
        file_name_field.setText("");
        file_name_field.append("audiorecord");

        final InputMethodManager imm = (InputMethodManager) appContext.getSystemService(Context.INPUT_METHOD_SERVICE); // keyboard manager
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0); // toggles the soft keyboard

        alertDialogBuilder = new AlertDialog.Builder(this).setMessage(msg).setTitle(msgTitle).setView(dialogView).setCancelable(true).setPositiveButton(R.string.record,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                        Log.d("Prompter", "soundFormat = " + soundFormat);
                        Log.d("Prompter", "soundFormat.getSelectedItemPosition() = " + soundFormat.getSelectedItemPosition());

                        String nm = file_name_field.getText().toString();
                        String extention = "3gp";
                        if (soundFormat.getSelectedItemPosition() !=0){ extention="aac";}

                        if(!nm.substring(nm.lastIndexOf(".")+1, nm.length()).toLowerCase().contentEquals(extention)) {
                            nm +="."+extention;
                        }
                        currentFile = getRecordingDirectory()+"/"+nm;
                        Log.d("Prompter", "OK pour lancer l'enregistrement du son sur "+currentFile);
                        // Closing keyboard dialog
                        imm.hideSoftInputFromWindow(file_name_field.getWindowToken(), 0);

                        if (hasAudioPermission) {
                            startAudioRecording((soundFormat.getSelectedItemPosition() == 0) ? "3GPP" : "AAC");
                        } else {
                                Toast.makeText(MainActivity.this, "Impossible: RECORD AUDIO permission denied", Toast.LENGTH_SHORT).show();
                            }
                        }
                    })
                .setNeutralButton(android.R.string.cancel,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // Closing keyboard dialog
                                imm.hideSoftInputFromWindow(file_name_field.getWindowToken(), 0);
                            }
                        });
        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }

    /*******************************************************************************************************************************************
     * Fenetre de lancement de l'enregistrement vidéo : choix du nom du fichier et de la camera.
     *  @param msgTitle  titre de la boite de dialogue
     *  @param msg       texte de la boite de dialogue
     ******************************************************************************************************************************************/
    private void showVideoRecordDialog(String msgTitle, String msg) {

        if(isFinishing()){return;}

        AlertDialog.Builder alertDialogBuilder;
        final View dialogView = View.inflate(this, R.layout.start_sound_record, null);
        final EditText file_name_field = ((EditText) dialogView.findViewById(R.id.nom_fic_record ));
        final Spinner soundFormat = (Spinner) dialogView.findViewById(R.id.sound_format_spinner);
        soundFormat.setVisibility(View.GONE);
        ((TextView) dialogView.findViewById(R.id.format_description)).setVisibility(View.GONE);
        final Spinner camChoice = (Spinner) dialogView.findViewById(R.id.camchoice_spinner);
        final TextView camChoiceD = ((TextView) dialogView.findViewById((R.id.camchoice_description )));
        final SurfaceView view = (SurfaceView)  this.findViewById(android.R.id.content).getRootView().findViewById(R.id.camera_preview);
        view.setVisibility(View.VISIBLE);
        Log.d("Prompter", "bottom visible");

        if (Camera.getNumberOfCameras()>1) {
            camChoice.setVisibility(View.VISIBLE);
            camChoiceD.setVisibility(View.VISIBLE);
        }
        file_name_field.setText("");
        file_name_field.append("videorecord");
        final InputMethodManager imm = (InputMethodManager) appContext.getSystemService(Context.INPUT_METHOD_SERVICE); // keyboard manager
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0); // toggles the soft keyboard

        alertDialogBuilder = new AlertDialog.Builder(this).setMessage(msg).setTitle(msgTitle).setView(dialogView).setCancelable(true).setPositiveButton(R.string.record,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        String extension = "mp4";
                        String nm = file_name_field.getText().toString();
                        if(!nm.substring(nm.lastIndexOf(".")+1, nm.length()).toLowerCase().contentEquals(extension)) {
                            nm +="."+extension;
                        }
                        currentFile = getRecordingDirectory()+"/"+nm;
                        if (Camera.getNumberOfCameras()>1) {
                            cameraId=(1-camChoice.getSelectedItemPosition()); // 0 = back camera, 1 = front camera
                        } else {cameraId=0; } // 0 = back camera if there is only one back cameras
                        Log.d("Prompter", "OK pour lancer l'enregistrement de la camera "+cameraId+" sur "+currentFile);

                        // Closing keyboard dialog
                        imm.hideSoftInputFromWindow(file_name_field.getWindowToken(), 0);

                        if (hasCameraPermission) {
                            startVideoRecording("MP4");
                        } else {
                            Toast.makeText(MainActivity.this, "Impossible: RECORD VIDEO permission denied", Toast.LENGTH_SHORT).show();
                        }
                    }
                })
                .setNeutralButton(android.R.string.cancel,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // Closing keyboard dialog
                                imm.hideSoftInputFromWindow(file_name_field.getWindowToken(), 0);
                                view.setVisibility(View.GONE);
                            }
                        });
        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }

	private void enterSlaveMode() {
		slaveMode = true;
		topLayout.setVisibility(View.GONE);
		middleLayout.setVisibility(View.GONE);
		paramsLayout.setVisibility(View.GONE);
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
		final InputMethodManager imm = (InputMethodManager) MainActivity.appContext.getSystemService(Context.INPUT_METHOD_SERVICE);
		// The keyboard is forced open for the name field, so both buttons must hide it explicitly.
		imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);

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
						fileNameWithPath = fileNameWithPath + ".txt";
					}

					File newFileName = new File(fileNameWithPath);
					scriptText = textView.getText().toString();

					// A regular file that already exists is never overwritten; the user gets an
					// alert and has to choose another name.
					if (!newFileName.exists() || newFileName.isDirectory()) {
						currentFileName = fileNameWithPath;
						FileBrowser.writeFile(currentFileName, scriptText);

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
				imm.hideSoftInputFromWindow(fileBox.getWindowToken(), 0);
			}
		});
		builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
				if (dialog != null) {
					imm.hideSoftInputFromWindow(fileBox.getWindowToken(), 0);
					dialog.cancel();
				}
			}
		});
		AlertDialog alertDialog = builder.create();
		alertDialog.show();
	}

	private static void setBoldFont() {
		if (connected) {
			broadcastScript("BolderFont".getBytes());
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
		paramsLayout.setVisibility(View.GONE);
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

				overlayLayout.setVisibility(View.VISIBLE);
				TextView showTimeWait = (TextView) view.findViewById(R.id.time_to_wait);
				// An empty field waits no time. The countdown is capped at 30 seconds, so entering
				// 45 gives 30.
				Integer timeToWait = 0;
				try {
					timeToWait = Integer.parseInt(showTimeWait.getText().toString());
				} catch (NumberFormatException e) {
				}
				if (timeToWait > 30) {
					timeToWait = 30;
				}

				overlayText.setText(timeToWait.toString());
				final Integer startSeconds = timeToWait;

				// The count runs off the UI thread and sends one message per second to
				// countHandler. Starting from 5, it sends 4, 3, 2, 1, 0, and 0 marks the end; a
				// count of 0 sends that end at once. isPaused stays true for the whole count.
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
						if (startSeconds <= 0) countHandler.sendEmptyMessage(0);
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
			broadcastScript("GoFixedFont".getBytes());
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

	private static void setThinFont() {
		if (connected) {
			broadcastScript("ThinnerFont".getBytes());
		}
		boldFont = false;
		textView.setTypeface(null, Typeface.NORMAL);
	}

	private void setInputFieldsEnabled(boolean enabled) {
		autoText.setClickable(enabled);
		autoText.setFocusable(enabled);
		autoText.setFocusableInTouchMode(enabled);
		autoText.setCursorVisible(enabled);

		topAutoText.setClickable(enabled);
		topAutoText.setFocusable(enabled);
		topAutoText.setFocusableInTouchMode(enabled);
		topAutoText.setCursorVisible(enabled);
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
		if (connectionLostAlert) {
			setInverseVideo(false);
			connectionLostAlert = false;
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
			broadcastScript(("StartOfDisplayedText" + 0).getBytes());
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
			sizeBarPosition = textSize / 1.3F - 8;
			textView.setTextSize(textSize);
			updateProgressText(textSize);
			if (connected) {
				Integer myTextSize;
				// In auto or fixed size mode, the stored size in sp is rounded and sent. Otherwise
				// the view's size in pixels is sent.
				if (sendSpSize || sendSpSizeAlt) {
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
		String inverseVideoStored = settingsStore.getValue(currentFileName, "isInverseVideo");
		if (inverseVideoStored != null) {
			if (inverseVideoStored.contentEquals("true")) {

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
			return;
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
		SharedPreferences.Editor editor = settings.edit();
		editor.putString("legacyStorage", "no");
		editor.commit();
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
			broadcastScript("SetLandscape".getBytes());

		} else if (orientation == Configuration.ORIENTATION_PORTRAIT) {
			Toast.makeText(this, "portrait", Toast.LENGTH_SHORT).show();
			broadcastScript("SetPortrait".getBytes());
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
				SharedPreferences.Editor editor = settings.edit();
				editor.putString("firstLaunch", "no");

				editor.commit();
			}

			firstLaunch = true;
		}

		return firstLaunch;

	}

	public static void setFullScreen(Boolean fullScreen) {
		MainActivity.fullScreen = fullScreen;
		if (connected) {
			if (fullScreen) {
				broadcastScript("GoFullScreen".getBytes());
			} else {
				broadcastScript("LeaveFullScreen".getBytes());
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

	public static void setCurrentFile(String fileName) {
		currentFileName = fileName;
	}

	private static void loadText(String text) {
		scriptText = text;
	}

	private static void showTopText(boolean visible) {
		((View) topAutoText.getParent()).setVisibility(visible ? View.VISIBLE : View.GONE);
		scrollAtBottom = !visible;
	}

	private void showHomeOptions() {
		stopScrolling();
		updateScrollPosition();
	}

	private void closeParams() {
		paramsShown = false;
	}

	private void openFileBrowser() {

		Bundle bundle = new Bundle();
		Intent intent = new Intent(this, FileBrowser.class);

		// Reset before the file browser opens: no file is marked as loaded, the playlist restarts
		// at 0, and the next and settings buttons are hidden.
		isBeingRecreated = true;

		openPlaylistOnResume = false;
		waitingForNextText = false;
		playlistFfButton.setVisibility(View.GONE);
		playlistRwButton.setVisibility(View.GONE);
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
				broadcastScript("JustifyLeftText".getBytes());
			}
			textView.setGravity(Gravity.LEFT);
			centeredText = false;
		} else {
			if (connected) {
				broadcastScript("CenteredText".getBytes());
			}

			textView.setGravity(Gravity.CENTER_HORIZONTAL);

			centeredText = true;
		}
	}

  private void toggleVideoRecording() {
    // Called while not recording, this opens the video record dialog, so one button both starts
    // and stops.
    if (isVideoRecording) {
      isVideoRecording = false;
      camButton.setImageResource(R.drawable.ic_videocam_24dp);
      Boolean success = true;
      if (mediaRecorder == null) {
        Log.d("Prompter", "Problème : on avait un mRecorder null !");
      } else {
        Log.d("Prompter", "On va relacher les mRecorder = " + mediaRecorder);
        // The recorder is stopped and released before the camera it records from. Any failure
        // marks the take as lost and releases both, and both references are cleared below.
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
        if (!success) {
          mediaRecorder.release();
          if (camera != null) camera.release();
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

  private void startScrolling() {
    if (editTextActive) {
      commitPromptText();
      editMenuItem = optionsMenu.findItem(R.id.edit_text);
      editMenuItem.setTitle(R.string.edit_text);
      setInputFieldsEnabled(editTextActive);
    }

    // An edit in progress is committed first, and edit mode ends.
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
        if (sendSpSize) {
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
      if (editingInFullScreen) { // If fullscreen while editing, leave edit mode
        editingInFullScreen = false;
        if (inputManager != null) {
          inputManager.hideSoftInputFromWindow(textView.getWindowToken(), 0);
        }
        if (connected) {
          scriptText = (textView.getText().toString());
          sendScriptText();
        }
        if (editMenuItem != null) {
          editMenuItem.setTitle(editingInFullScreen ? R.string.edit_text_end : R.string.edit_text);
        }
        setInputFieldsEnabled(editingInFullScreen);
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
    speedText.setTextColor(fgColor);
    timeText.setTextColor(fgColor);
    leftTimeText.setTextColor(fgColor);
    sizeText.setTextColor(fgColor);
    chooseSizeText.setTextColor(fgColor);

    commandField.setBackgroundColor(fgColor);
    commandField.setTextColor(bgColor);
    newParamsButton.setBackgroundColor(Color.TRANSPARENT);

    // -1 is the same int as Color.WHITE, so a white highlight is taken as "leave the button
    // backgrounds as they are", which is the mode applyColors uses.
    if (hlColor != -1) {
      playlistRwButton.setBackgroundColor(hlColor);
      inverseVideoButton.setBackgroundColor(hlColor);
      propButton.setBackgroundColor(hlColor);
      runOrPauseButton.setBackgroundColor(hlColor);
      slowerButton.setBackgroundColor(hlColor);
      homeButton.setBackgroundColor(hlColor);
      fasterButton.setBackgroundColor(hlColor);
      micButton.setBackgroundColor(hlColor);
      camButton.setBackgroundColor(hlColor);
      playlistFfButton.setBackgroundColor(hlColor);
    }
    displayMarkedText(scriptText, (bgColor == Color.WHITE));
  }

  private void decreaseSpeed() {
    // After a lost connection, the first speed change restores normal video and clears the flag.
    if (connectionLostAlert) {
      setInverseVideo(false);
      connectionLostAlert = false;
    }

    adjustSpeed(-(speedStep));

    if (connected) {
      broadcastScript("DecreaseSpeed".getBytes());
    }
  }

  private void toggleAudioRecording() {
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

  private void toggleFixedFont() {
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
      if (waitingForNextText) {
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
            FileBrowser.setWorkingDirectory(this.getApplicationContext(), result[1]);
            // The line was read as ISO-8859-1, which maps each byte to one char, so turning it
            // back into those bytes and decoding them as UTF-8 recovers a UTF-8 path.
            byte[] convertedBytes = result[0].getBytes(StandardCharsets.ISO_8859_1);
            String correctedItem = new String(convertedBytes, StandardCharsets.UTF_8);

            FileBrowser.readFile(correctedItem);

            setCurrentFile(correctedItem);

            requestScrollUpdate();
            // Detach the scroll view while the header is applied
            ScrollView savedScrollView = scrollView;
            scrollView = null;
            applyScriptHeader(FileBrowser.fileContent);
            scrollView = savedScrollView;
            displayText(scriptText + "\n\n");
            currentPosition = -1;
            updateScrollPosition();
            scrollHandler.sendEmptyMessage(1);

            // If no line follows the one just loaded, this was the last item. The index goes back
            // to 0 so the next run starts over.
            if (br.readLine() == null) { // last item of the playlist
              waitingForNextText = false;
              playlistFfButton.setVisibility(View.GONE);
              playlistRwButton.setVisibility(View.GONE);
              if (screenWidth > 500) {
                LinearLayout topLayout = (LinearLayout) findViewById(R.id.layoutSpeed);
                topLayout.setVisibility(View.VISIBLE);
              }
              playlistIndex = 0;
            }
          } else {
            waitingForNextText = false;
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
        runOrPauseButton.setImageResource(R.drawable.big_ic_pause_24dp);
        bigRunOrPauseButton.setImageResource(R.drawable.big_ic_pause_24dp);
      } else {
        runOrPauseButton.setImageResource(R.drawable.ic_pause_24dp);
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
        paramsLayout.setVisibility(View.GONE);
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
          runOrPauseButton.setImageResource(R.drawable.big_ic_play_arrow_24dp);
          bigRunOrPauseButton.setImageResource(R.drawable.big_ic_play_arrow_24dp);
        } else {
          runOrPauseButton.setImageResource(R.drawable.ic_play_arrow_24dp);
          bigRunOrPauseButton.setImageResource(R.drawable.ic_play_arrow_24dp);
        }
      }
      sizeSeekBar.setEnabled(true);
      if (sizeSeekBarVisible) {
        topLayout.setVisibility(View.VISIBLE);
      }
      middleLayout.setVisibility(View.VISIBLE);
      paramsLayout.setVisibility(View.VISIBLE);
      window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
      if (!scrollAtBottom) {
        // Example: in landscape with width 1280, the scroll height is 1180 and the edit box gets
        // 880.
        scrollHeight = (isLandscape ? screenWidth - 100 : screenHeight);
        topScrollView.getLayoutParams().height = scrollHeight - 300;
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

    // Message 0 dismisses the waiting dialog once every connection thread has been cancelled.
    dismissProgressHandler.sendEmptyMessage(0);

    if (sizeSeekBarVisible) {
      if (topLayout != null) {
        topLayout.setVisibility(View.VISIBLE);
      }
    }
    if (middleLayout != null) {
      middleLayout.setVisibility(View.VISIBLE);
    }
    if (paramsLayout != null) {
      paramsLayout.setVisibility(View.VISIBLE);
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
    if (connectionLostAlert) {
      setInverseVideo(false);
      connectionLostAlert = false;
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
      // Not scrolling means start. startScrolling also leaves edit mode first.
      startScrolling();
    }
  }

    /**
     * Shows the speed value and recomputes the total and remaining scroll time. At the start
     * position it stops after the two labels.
     */
    private static void updateProgress(Integer labelValue){
        // Records the last step reached, so the NullPointerException report says where it stopped.
        // An unset atStart also ends up here through unboxing.
        Integer quelFlag = 0;
        try {
            if (speedText != null) {
                speedText.setText(labelValue.toString());
            }
            quelFlag = 1;
            if (bigSpeedText != null) {
                bigSpeedText.setText(labelValue.toString()); // Le compteur affiché au milieu
            }
            quelFlag = 2;
            // Integer division: scrollDelay 3000 with a 50 px line height gives 60, and any delay
            // below the line height gives 0.
            long lineDelay = scrollDelay / textView.getLineHeight();
            quelFlag = 3;
            // This holds seconds: lineDelay 60 times 2000 px of scrollable height, divided by
            // 1000, gives 120.
            totalScrollSeconds = lineDelay * (textView.getHeight() - scrollView.getHeight()) / 1000L; // Temps total de défilement
            quelFlag = 4;
            if (atStart) return;
            quelFlag = 5;
            // Splits seconds into minutes and seconds: 125 gives 2 and 5, shown as " 2mn05s
            // (125s)".
            Long remainingTime = totalScrollSeconds / 60;
            Long remainingSeconds = totalScrollSeconds - remainingTime * 60;
            quelFlag = 6;
            String infoStr = " " + remainingTime.toString() + "mn" + (remainingSeconds < 10 ? "0" : "") + remainingSeconds.toString() + "s (" + totalScrollSeconds.toString() + "s)";
            quelFlag = 7;
            timeText.setText(infoStr);
            quelFlag = 8;
            updateRemainingTime();
        }catch(NullPointerException npe){
            Toast.makeText(appContext, "TEXT ERR " + quelFlag, Toast.LENGTH_LONG).show();
            sendErrorReport("TEXT ERR " + quelFlag);
        }
    }

    // On teste si le stockage externe est accessible en écriture
    public static boolean isExternalStorageWritable() {
        boolean mExternalStorageAvailable, mExternalStorageWriteable;
        String state = Environment.getExternalStorageState();

        if (Environment.MEDIA_MOUNTED.equals(state)) {
            // We can read and write the media
            mExternalStorageAvailable = mExternalStorageWriteable = true;
        } else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
            // We can only read the media
            mExternalStorageAvailable = true;
            mExternalStorageWriteable = false;
        } else {
            // We can neither read nor write
            mExternalStorageAvailable = mExternalStorageWriteable = false;
        }
        // True only for MEDIA_MOUNTED; read-only media gives false.
        return (mExternalStorageAvailable && mExternalStorageWriteable);
    }

    private static void switchScrollPlace (){
        try {
            scrollHeight = scrollView.getHeight();
            // Height is read before the swap, so the edit scroll is sized like the view currently
            // shown.
            topScrollView.getLayoutParams().height = scrollHeight; // On force à la même taille le contenu
            Log.d("Prompter", "switchScrollPlace avec isScrollAtBottom : " + scrollAtBottom + ", recalcul hauteurMonScroll : " + scrollHeight);
            if (scrollAtBottom){
                topScrollView.setVisibility(View.VISIBLE);
                mainScrollView.setVisibility(View.GONE);
                // Both static references are swapped, so every later scroll or text call acts on
                // the pair that is now visible.
                scrollView=topScrollView;
                textView = topAutoText;
                scrollAtBottom = false;
            } else {
                topScrollView.setVisibility(View.GONE);
                mainScrollView.setVisibility(View.VISIBLE);
                scrollView=mainScrollView;
                textView = autoText;
                scrollAtBottom = true;
            }
            // Only when the edit scroll is shown does its height come from the screen. Landscape
            // width 1080 gives 980, then 680 for the view.
            if (!scrollAtBottom) {
                if (isLandscape) {
                    scrollHeight = screenWidth - 100;
                } else {
                    scrollHeight = screenHeight;
                }
                topScrollView.getLayoutParams().height = scrollHeight - 300;
            }
            Log.d("Prompter", "switchScrollPlace après inversion hauteurMonScroll : " + scrollView.getHeight());
            // On réaffiche tout dans la foulée
            displayText(scriptText);
            // Size, position, speed display and inverse video are reapplied to the newly visible
            // view.
            textView.setTextSize(textSize);
            updateProgressText(textSize);
            updateScrollPosition();
            updateProgress(displaySpeed);
            setInverseVideo(inverseVideo);
        }catch(NullPointerException npe){
            Toast.makeText(appContext, "SWITCH PB ", Toast.LENGTH_LONG).show();
            sendErrorReport("SWITCH PB ");
        }

    }

    // A partir de la vitesse et de la distance, calcule le temps d'affichage
    private static void updateRemainingTime() {
        int maxScroll = textView.getHeight() - scrollView.getHeight();
        String timeStr;
        // A text that fits in the view has nothing to scroll. This branch also keeps the division
        // below away from zero.
        if (maxScroll == 0)
            timeStr = ">?<";
        else {
            // Scales the total time by the part still to scroll: 120 s with offset 500 of 2000 px
            // gives 120 - 30 = 90, shown as ">90s<".
            Long remainingSeconds = totalScrollSeconds - (totalScrollSeconds * scrollOffset / maxScroll);
            timeStr = ">" + remainingSeconds.toString() + "s<";
        }
        leftTimeText.setText(timeStr);
    }

    // Quitte la fonte fixe
    private static void leaveFixedFont(){
        if (connected) {
            // Envoi de la sortie du mode police fixe
            broadcastScript("LeaveFixedFont".getBytes());
        }
        Log.d("Prompter", "dans leaveFixedFont juste avant le setTypeface");
        fixedFont = false;
        textView.setTypeface(Typeface.DEFAULT);
    }

    // Autorise le Bluetooth si le package de la version clé en main est installé
    private void checkPackageInstalled() {
        PackageManager pm = appContext.getPackageManager();
        try {
            // Used only as a presence test: a missing package throws NameNotFoundException, and
            // allowBluetooth is not called.
            pm.getApplicationIcon("com.monacodevdroid.myc2dmtest");
            allowBluetooth();
        } catch(PackageManager.NameNotFoundException error) {
            //Package is not present
        }
    }

    // scroll arrière 300 pixels
    private void doBackScroll() {
        Log.d("Prompter", "Demande de backScroll");
        if (connectionLostAlert) {
            setInverseVideo(false);
            connectionLostAlert = false;
        }
        Log.d("Prompter", "Dans doBackScroll, myStartLine : " + currentPosition + " et ligneScrollEnCours : " + scrollOffset);
        scrollOffset -= 300; // On retire 300 pixels
        // These two take the offset before the clamp below, so they can hold a negative value.
        defaultScrollOffset = scrollOffset; // Va servir d'offset de base
        lastScrollPosition = scrollOffset;
        if (scrollOffset < 0) scrollOffset = 0;
        // In mirror mode the back scroll always lands on the bottom of the text.
        if (mirrorMode) scrollOffset = textView.getHeight() - scrollView.getHeight();
        scrollView.scrollTo(0, scrollOffset); // On positionne

        // Repositionnement sur la ligne de départ si elle est définie
        if (currentPosition != -1) {
            Integer scrollOffsetInt = (currentPosition + 1) * textView.getLineHeight();
            if (mirrorMode) scrollOffsetInt = textView.getHeight() - scrollView.getHeight();
            scrollOffset = scrollOffsetInt;
            scrollView.scrollTo(0, scrollOffsetInt);
        }

        if (connected) {// Update other screen, in the case no update while paused
            String message = "StartOfDisplayedText" + getVisibleTextStart() ;
            broadcastScript(message.getBytes());
        }
    }

    private Boolean hasLifetimeAccess(PaidItemsManager paidStuff) {
        // No manager means no access; otherwise either lifetime count above zero grants it.
        if (paidStuff == null) {
            return false;
        } else {
            return paidStuff.getCount("prompter.allow.lifetime") + 0 + paidStuff
                    .getCount("prompter.allow.gotolifetime") > 0?true:false;
        }
    }

    // En mode enchainement de scripts, on charge la ligne qui suit dans la playlist
    private void loadPlaylistEntry() {
        scrollOffset = 0;
        connecting = true;
        debugMode = false;
        // Post-increment: lastIndex keeps the line just played, and playlistIndex now points to
        // the next one.
        int lastIndex = playlistIndex++; // On prepare la prochaine ligne comme on vient de jouer la présente
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new InputStreamReader(new FileInputStream(playlistPath), "ISO-8859-1"));
            String line;
            int index = 0;
            // Stops on the line whose zero-based number equals playlistIndex. line is null if the
            // file is shorter.
            while ((line = reader.readLine()) != null) {
                if (index == playlistIndex) break;
                index++;
            }
            reader.close();

            if (line == null){
                playlistIndex = lastIndex; // Fin de playlist : on revient à l'index précédent
            } else {
                // Each playlist line holds the file name, then the library, separated by a colon.
                // A line without a colon has no parts[1].
                String[] parts = line.split(":");
                FileBrowser.setWorkingDirectory(getApplicationContext(), parts[1]);
                parts[0] = new String(parts[0].getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
                FileBrowser.readFile(parts[0]);
                setCurrentFile(parts[0]);
                loadPreferences();
                waitingForNextText = false;
                ScrollView myStartScroll = scrollView; // On stocke la ScrollView actuelle pour la restaurer ensuite
                // applyScriptHeader runs with no ScrollView. The saved one is put back right
                // after.
                scrollView = null; // ScrollView neutralisée pendant l'application de l'entête
                applyScriptHeader(FileBrowser.fileContent);
                scrollView = myStartScroll;
                // Message 1 is posted only when a next entry was actually loaded.
                scrollHandler.sendEmptyMessage(1);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    // Déplace récursivement un fichier ou un répertoire
    private static void moveDirectory(File source, File destination) {
        if (source.isDirectory()) {
            // Children are moved first, so the directory is empty when it is deleted.
            for (File child : source.listFiles()) {
                moveDirectory(child, new File(destination, child.getName()));
            }
            if(!source.delete()) {
                // Any failed delete, mkdirs or rename stops the move, and whatever has already
                // moved stays at the destination.
                throw new RuntimeException();
            }
        } else {
            File parent = destination.getParentFile();
            if (!parent.exists() && !parent.mkdirs()) {
                throw new RuntimeException();
            }
            if(!source.renameTo(destination)) {
                throw new RuntimeException();
            }
        }
    }

    public boolean isInSameSubnet(String ip1, String ip2, String subnet) throws UnknownHostException{
        byte[] ip1Bytes = InetAddress.getByName(ip1).getAddress();
        byte[] ip2Bytes = InetAddress.getByName(ip2).getAddress();
        byte[] subnetBytes = InetAddress.getByName(subnet).getAddress();
        for (int i = 0; i < ip1Bytes.length; i++) {
            if ((ip1Bytes[i] & subnetBytes[i]) != (subnetBytes[i] & ip2Bytes[i])) {
                return false;
            }
        }
        return true;
    }

    // Changer la taille du texte selon un facteur d'échelle
    public void applyTextScale(Float scaleFactor) { // scaleFactor : >1 => on augmente, <1 => on baisse texte
        sizeBarPosition *= scaleFactor;
        counter = Math.round(sizeBarPosition);
        // Only counter is clamped to 10..137, so textSize stays between 23.4 and 188.5.
        // sizeBarPosition keeps the unclamped product.
        if (counter < 10) counter = 10;
        if (counter >137) counter = 137;
        textSize = (counter+8) * 1.3f;
        textView.setTextSize(textSize);
        updateProgressText(textSize);
        if (connected) { // Update other screen, in the case no update while paused
            // With auto or fixed size the rounded size value is sent, otherwise the view's current
            // size in pixels.
            Integer valueToSend = (sendSpSize || sendSpSizeAlt)? Math.round(textSize) : (int) textView.getTextSize();
            String message = "SizeSeekBar" + valueToSend.toString() ;
            broadcastScript(message.getBytes());
        }
        updateProgress(displaySpeed); // On réaffiche les effets du curseur
        // Le bloc suivant vérifie que le texte visible peut être extrait de la mise en page
        if (textView != null && scrollView != null && textView.getLayout() != null && textView.getLineHeight() != 0) {
            int start = textView.getLayout().getLineStart(0);
            // A 600 px view with 60 px lines gives 10 lines, so getLineEnd(9) is called. At least
            // one line is always checked.
            int displayLinesCount = Math.round((float) scrollView.getHeight() / textView.getLineHeight());
            if (displayLinesCount <= 0) displayLinesCount = 1;
            try {
                int end = textView.getLayout().getLineEnd(displayLinesCount - 1);
                // The substring is discarded; only whether it throws matters.
                textView.getText().toString().substring(start, end);
            } catch(Exception e){
                Log.d("Prompter", "On vient de sauver un crash dans getMyNewScaleChanger");
            }
        }
    }

    // Traitement des actions à effectuer selon la modalité des commandes spécifiques (Airturn, Ikan etc)
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        Log.d("Prompter", "----------Action " + event.getAction() + ", keyCode : " + event.getKeyCode());

        // Utilisation d'une télécommande en mode Bluetooth Classique, avec codes clavier à mémoriser
        if (isNetworkUnpaid&&(commandMode || miniRemoteActive) && event.getAction() == KeyEvent.ACTION_DOWN) { // Débloqué par LearnRemote
            String miniRemoteName = miniRemoteActive ? LearnRemote.miniDevice : LearnRemote.learnSectionName; // Cas de la mini télécommande
            Log.d("Prompter", "Dans cas commun avec "+ miniRemoteName);
            // The learned mapping is keyed by the key code as text, in the section of either the
            // mini remote or the learned remote.
            String foundAction = settingsStore.getParam(miniRemoteName, ((Integer) event.getKeyCode()).toString());
            Log.d("Prompter", "Param trouvé : " + foundAction);
            // An unmapped key becomes "null", so contentEquals below cannot throw and no action
            // matches.
            if (foundAction == null) foundAction = "null";
            if (foundAction.contentEquals("playButton")) {
                toggleScrolling();
                return true;
            } else if (foundAction.contentEquals("rabbitButton")) {
                decreaseSpeed();
                return true;
            } else if (foundAction.contentEquals("turtleButton")) {
                increaseSpeed();
                return true;
            } else if (foundAction.contentEquals("boutonPlaylistRW")) {
                // Playlist moves only happen at the end of the script; anywhere else the frame
                // blinks instead.
                if(waitingForNextText) loadLineAtIndex(); // Uniquement si on est à la fin du script
                else blinkRootFrame();
                return true;
            } else if (foundAction.contentEquals("boutonPlaylistFF")) {
                if (waitingForNextText) loadPlaylistEntry();
                else blinkRootFrame();
                return true;
            } else if (foundAction.contentEquals("boutonHome")) {
                updateScrollPosition();
                return true;
            } else if ((foundAction.contentEquals("inverseVideoButton"))){
                toggleInverseVideo();
                if (connectionLostAlert) { // On sort de l'alerte rouge
                    setInverseVideo(false);
                    connectionLostAlert = false;
                }
                return true;
            } else if (foundAction.contentEquals("boutonProp")) {
                if (connectionLostAlert) { // On sort de l'alerte rouge
                    setInverseVideo(false);
                    connectionLostAlert = false;
                }
                toggleFixedFont();
                return true;
            } else if (foundAction.contentEquals("boutonMic")) {
                checkAudioPermissionAndStart();
                return true;
            } else if (foundAction.contentEquals("boutonCam")) {
                checkCameraPermissionsAndStart();
                return true;
            } else if (foundAction.contentEquals("mirrorButton")) {
                toggleMirrorMode();
                return true;
            } else if (foundAction.contentEquals("jumpBackButton")) {
                doBackScroll();
                return true;
            }
        }

        // Utilisation d'une télécommande en mode Bluetooth Classique, avec codes clavier prédéfinis
        if ((isNetworkUnpaid)&&(ikanRemoteActive) && event.getAction() == KeyEvent.ACTION_DOWN) { // Débloqué par LearnRemote
            if (event.getKeyCode() == KeyEvent.KEYCODE_0) {
                toggleScrolling();
                return true;
            } else if (event.getKeyCode() == KeyEvent.KEYCODE_2){
                increaseSpeed();
                return true;
            } else if (event.getKeyCode() == KeyEvent.KEYCODE_4){
                decreaseSpeed();
                return true;
            } else if (event.getKeyCode() == KeyEvent.KEYCODE_5) {
                if(waitingForNextText) loadLineAtIndex(); // Uniquement si on est à la fin du script
                else blinkRootFrame();
                return true;
            } else if (event.getKeyCode() == KeyEvent.KEYCODE_6) {
                if (waitingForNextText) loadPlaylistEntry();
                else blinkRootFrame();
                return true;
            } else if (event.getKeyCode() == KeyEvent.KEYCODE_8) {
                toggleMirrorMode();
                return true;
            } else if (event.getKeyCode() == KeyEvent.KEYCODE_MEDIA_EJECT) {
                updateScrollPosition();
                return true;
            }
        }

        // Utilisation de la "télécommande" AirTurn
        if (isNetworkUnpaid&&(airturnActive) && event.getAction() == KeyEvent.ACTION_DOWN) { // Débloqué par LearnRemote
            if (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_UP) { // Pédale Haut : démarrer/stopper le défilement
                toggleScrolling();
                return true;
            } else if (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_DOWN){
                if (airturn2PedalsActive) {
                    updateScrollPosition(); // Seulement si la fonction 2 pédales est active
                } else increaseSpeed(); // Sinon comportement classique
                return true;
            } else if (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_LEFT) { // Pédale Gauche : Retour au début
                updateScrollPosition();
                return true;
            } else if (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_RIGHT) { // Pédale Droite
                decreaseSpeed();
                return true;
            }
        } else if (!editTextActive && (event.getAction() == KeyEvent.ACTION_DOWN)) { // Sans télécommande connectée, on peut démarrer/stopper avec la barre d'espace

            // Valeurs qui correspondent aux touches que l'on capture
            if ((event.getKeyCode() == KeyEvent.KEYCODE_SPACE) && (!commandField.hasFocus())) {
                toggleScrolling();
                return true;
            }
            if (event.getKeyCode() == KeyEvent.KEYCODE_MOVE_HOME) {
                updateScrollPosition();
                return true;
            } else if (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_RIGHT) {
                decreaseSpeed();
                return true;
            } else if (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_LEFT) {
                increaseSpeed();
                return true;
            }
        }
        return super.dispatchKeyEvent(event); // Juste le retour d'un résultat non consommé, pour que les onClick fonctionnent
    }

    public InetAddress getWifiInetAddress() { // Récupération de l'adresse sur le réseau Wifi
        WifiManager wifiManager = (WifiManager) appContext.getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        int ipAddress = wifiInfo.getIpAddress();
        // WifiInfo gives the address with the first octet in the lowest byte: 0x0A01A8C0 becomes
        // 192.168.1.10.
        String ip = String.format("%d.%d.%d.%d",
                (ipAddress & 0xff),
                (ipAddress >> 8 & 0xff),
                (ipAddress >> 16 & 0xff),
                (ipAddress >> 24 & 0xff));
        try {
            for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces();
                 en.hasMoreElements(); ) {
                NetworkInterface intf = en.nextElement();
                for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements(); ) {
                    InetAddress inetAddress = enumIpAddr.nextElement();
                    if (!inetAddress.isLoopbackAddress() && inetAddress instanceof Inet4Address) {
                        // Returns the interface address only when it equals the Wi-Fi address. The
                        // method returns null when none matches or the interfaces cannot be
                        // listed.
                        if (ip.contentEquals(inetAddress.getHostAddress())) { // On teste le ip
                        return inetAddress;
                        }
                    }
                }
            }
        } catch (SocketException ex) {
            ex.printStackTrace();
        }
        return null;
    }

    // On envoie au smartphone esclave notre IP sur son subnet
    public void requestSlaveIp(String slaveIP){
        Log.d("Prompter", "Appel de giveMeNewSlaveIP avec " + slaveIP);
        Log.d("Prompter", "Mon IP sur le même subnet est " + findLocalAddress(slaveIP));
        // The slave receives our address on its own subnet, on port 8080.
        String hisURLString = "http://" + slaveIP + ":8080/prompter/MasterIPnumber"+findLocalAddress(slaveIP);
        httpSender.fetchAsync(hisURLString);
        Log.d("Prompter", "Yeah, le rawEnvoyerget est passé !");
    }

    // Pour l'action "Parcourir" afin de choisir un fichier texte à charger
    public void openFilePicker() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("text/*");
        // 733 is matched in onActivityResult to read the chosen file.
        startActivityForResult(intent, 733);
    }

    // ******* RETOUR SUR LA GESTION DE L'INTENT POUR LES FICHIERS ************
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        String message;
        if (requestCode == 0) {
            if (resultCode == RESULT_OK) {
                invitation.InvitationHelper.handleResult(resultCode, data);
                message="Invitation OK";
            } else {
                message="Invitation RATEE";
            }
        } else if (requestCode == 733) { // Retour de l'action "Parcourir"
            Log.d("Prompter", "onActivityResult: handling imported file");
            if (data != null) {
                String providedCharset = appContext.getSharedPreferences("localNumVersione", Context.MODE_PRIVATE).getString("cloudCharset", "ISO-8859-15");
                try {
                    Log.d("Prompter", "C'est bien un import, data.getData() vaut : " + data.getData());
                    // The charset comes from shared preferences, with ISO-8859-15 as the default.
                    InputStreamReader is = new InputStreamReader(getContentResolver().openInputStream(data.getData()), providedCharset);
                    // The \A delimiter makes the whole stream one token; an empty file gives "".
                    Scanner s = new Scanner(is).useDelimiter("\\A");
                    String cloudScript = s.hasNext() ? s.next() : "";
                    s.close();
                    // U+0092 is what a Windows-1252 right single quote becomes when read as
                    // ISO-8859; it is turned into a plain apostrophe.
                    cloudScript = cloudScript.replaceAll("\u0092", "'");
                    scriptText = cloudScript;
                    // The header is applied before the text is shown.
                    applyScriptHeader(cloudScript); // On applique si une entête se trouve dans le script
                    displayText(cloudScript+"\n\n"); // On affiche et ajoute un espace à la fin pour permettre de défiler toute la dernière ligne
                    currentPosition = -1; // On oublie toute position antérieure
                    updateScrollPosition();
                    hasSavedPlayback = true;
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                } catch (UnsupportedEncodingException ex) {
                    ex.printStackTrace();
                } catch (Exception exce) {
                    exce.printStackTrace();
                }
            }
            // Picker and Bluetooth results return here, so the log line at the end is not written
            // for them.
            return;
        } else if (requestCode == REQUEST_BLUETOOTH_ENABLED) { // permission Bluetooth
            if (bluetoothHelper.isBluetoothEnabled()) {
                bluetoothEnabled = true;
                // The device list is cleared and rebuilt from the bonded devices, not merged with
                // the old entries.
                bondedDevices = bluetoothHelper.getAdapter().getBondedDevices(); //On va y chercher de nouveau les devices connus avec le Bluetooth
                deviceAdapter.clear(); // On purge la liste
                for (BluetoothDevice device : (Set<BluetoothDevice>) bondedDevices) { // Et on recharge
                    deviceAdapter.add(device);
                }
            } else {
                bluetoothEnabled = false;
            }
            return;
        } else {
            message = "onActivityResult handled by IABUtil.";
        }
        Log.d("Prompter", message);
    }

    // ******* DETECTION DU PAYSAGE ************
    // Ce bloc sert à détecter les changements verticaux/horizontaux et prendre en compte la taille de l'écran
    @Override
    public void onConfigurationChanged(Configuration newConfig){
        super.onConfigurationChanged(newConfig);
        Log.d("Prompter", "Entree dans onConfigurationChanged, screenWidth : " + screenWidth + " et screenHeight : " + screenHeight);
        layoutHeight =  paramsLayout.getHeight();
        Log.d("Prompter", "paramsLayoutHeight : " + layoutHeight);
        switch (newConfig.orientation) {
            case Configuration.ORIENTATION_LANDSCAPE: {
                Log.d("Prompter", "Changement de configuration vers paysage détecté");
                isLandscape = true;
                // The usable height is the screen side minus the bottom layout, action bar and
                // navigation bar: 1920 - (200 + 150 + 130) = 1440.
                scrollHeight = screenWidth-(layoutHeight+getActionBar().getHeight()+getNavigationBarHeight());
                broadcastScript("SetLandscape".getBytes());
                break ;
            }
            case Configuration.ORIENTATION_PORTRAIT: {
                Log.d("Prompter", "Changement de configuration vers portrait détecté");
                isLandscape = false;
                scrollHeight = screenHeight-(layoutHeight+getActionBar().getHeight()+getNavigationBarHeight());
                broadcastScript("SetPortrait".getBytes());
                break ;
            }
        }
        Log.d("Prompter", "onConfigurationChanged hauteurMonScroll calculé : " + scrollHeight);
        // Any other orientation value leaves scrollHeight as it was, and that value is still
        // applied here.
        scrollView.getLayoutParams().height = scrollHeight;
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        window = getWindow();
        setContentView(R.layout.main);
        BrightnessController.attach(this);
        appContext = getApplicationContext();
        settingsStore = PrompterDatabase.getInstance(appContext);
        Log.d("Prompter", "-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+- Avant test nouvelle version pour legacy !");
        Boolean notCritical = Boolean.FALSE;
        if (!checkAndMarkFirstLaunch(notCritical)) {
            if (isLegacyStorage()) {
                Log.d("Prompter", "-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=- Je suis en legacy storage !");
                File legacyDirectory = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/Prompter");
                File externalFilesDir = appContext.getExternalFilesDir(null);
                externalFilesDir.mkdirs();
                moveDirectory(legacyDirectory, externalFilesDir);
                if (settingsStore == null) {
                    settingsStore = PrompterDatabase.getInstance(getApplicationContext());
                }
                String mainDirectory = settingsStore.getValue("..global..", "repertoirePrincipal");
                if (mainDirectory == null || mainDirectory.contentEquals(legacyDirectory.toString())) {
                    settingsStore.putString("..global..", "repertoirePrincipal", getRecordingDirectory());
                }
                clearLegacyStorageFlag();
                checkBugUpdateFlag();
                showColoredAlert("Info", getString(R.string.moved_from_legacy) + getRecordingDirectory(), notCritical);
            } else if (checkBugUpdateFlag()) {
                Log.d("Prompter", "-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=- Je suis en bug update !");
                moveDirectory(new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/Prompter"),
                        appContext.getExternalFilesDir(null));
            }
        } else {
            clearLegacyStorageFlag();
            Log.d("Prompter", "-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+- c'\u00e9tait le 1er lancement !");
        }
        String mainDirectory;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            if (settingsStore == null) {
                settingsStore = PrompterDatabase.getInstance(getApplicationContext());
            }
            mainDirectory = settingsStore.getValue("..global..", "repertoirePrincipal");
            if (mainDirectory == null) {
                mainDirectory = getRecordingDirectory();
            }
            settingsStore.putString("..global..", "repertoirePrincipal", mainDirectory);
        } else {
            mainDirectory = getRecordingDirectory();
        }
        // The intro goes above the sample text once; a screen made again keeps the text it had
        if (scriptText.equals(sampleText)) scriptText = getString(R.string.introtext)
                + getString(R.string.pinch_zoom) + "\n\n"
                + getString(R.string.file_location) + " " + mainDirectory + "\n\n"
                + getString(R.string.describecolors) + scriptText;
        progressDialog = new ProgressDialog(this);
        progressDialog.setTitle(getString(R.string.app_name));
        progressDialog.setMessage(getString(R.string.wait4connection));
        // A slave that lost its master is brought back to the network dialog
        disconnectHandler = new Handler() {
            @Override
            public void handleMessage(Message message) {
                MainActivity.this.networkDialog = new NetworkListDialog(MainActivity.this);
                MainActivity.this.networkDialog.show();
            }
        };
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
                MainActivity.updateRemainingTime();
            }
        };
        importHandler = new Handler() {
            @Override
            public void handleMessage(Message message) {
                if (message.what == 0) {
                    MainActivity.settingsStore.putString("..global..", "retourDisplayImportMessage", "stop");
                }
                MainActivity.this.openFilePicker();
            }
        };
        openFileHandler = new Handler() {
            @Override
            public void handleMessage(Message message) {
                Log.d("Prompter",
                        "**************************************Dans getRetourOpenFileMessage avec msg.what : "
                        + message.what);
                if (message.what == 0) {
                    MainActivity.settingsStore.putString("..global..", "retourDisplayOpenFileMessage", "stop");
                }
                MainActivity.this.openFileBrowser();
            }
        };
        // Countdown before scrolling starts: shows the remaining value, then starts at 0
        countHandler = new Handler() {
            @Override
            public void handleMessage(Message message) {
                if (message.what != 0) {
                    MainActivity.overlayLayout.setVisibility(View.VISIBLE);
                    Integer remaining = message.what;
                    MainActivity.overlayText.setText(remaining.toString());
                } else {
                    MainActivity.overlayLayout.setVisibility(View.INVISIBLE);
                    if (MainActivity.temporaryInverseVideo) {
                        MainActivity.setInverseVideo(false);
                        MainActivity.temporaryInverseVideo = false;
                    }
                    MainActivity.this.refreshSessionState();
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
                Toast.makeText(this, "success", Toast.LENGTH_SHORT).show();
                MenuItem item = fileMenuItem;
                if (item != null) {
                    item.setEnabled(true);
                }
                textModified = Boolean.FALSE;
            } catch (Exception e) {
                Toast.makeText(this, "error while opening the file.", Toast.LENGTH_SHORT).show();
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
        applyOrientation();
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
        displayText(scriptText + "\n\n");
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
            public Boolean onSwipeNext() {
                MainActivity.this.resetToFirstLine();
                return Boolean.TRUE;
            }

            @Override
            public Boolean onSwipePrevious() {
                MainActivity.this.reloadFromFile();
                return Boolean.TRUE;
            }

            @Override
            public boolean onTouch(View view, MotionEvent event) {
                Boolean off = Boolean.FALSE;
                MainActivity.this.touchConsumed = off;
                super.onTouch(view, event);
                if (MainActivity.this.touchConsumed) {
                    return false;
                }
                // Releasing after a long-click pause resumes scrolling
                if (event.getAction() == MotionEvent.ACTION_UP && MainActivity.this.pausedByLongClick && !MainActivity.isScrolling) {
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
                    MainActivity.setInverseVideo(false);
                    MainActivity.temporaryInverseVideo = false;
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
                    MainActivity.setInverseVideo(false);
                    MainActivity.temporaryInverseVideo = false;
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
                MainActivity.this.decreaseSpeed();
            }
        });
        fasterButton = (ImageButton) findViewById(R.id.fasterButton);
        fasterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.d("Prompter",
                        "@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@ boutonFaster isMessageVisible : "
                        + MainActivity.isMessageVisible);
                if (MainActivity.paramsShown) {
                    MainActivity.this.closeParams();
                    return;
                }
                MainActivity.this.decreaseSpeed();
            }
        });
        bigQuitMasterModeButton = (ImageButton) findViewById(R.id.bigQuitMasterModeButton);
        bigQuitMasterModeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MainActivity.this.stopSlave();
            }
        });
        bigRunOrPauseButton = (ImageButton) findViewById(R.id.bigRunOrPauseButton);
        bigRunOrPauseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (MainActivity.temporaryInverseVideo) {
                    MainActivity.setInverseVideo(false);
                    MainActivity.temporaryInverseVideo = false;
                }
                MainActivity.this.refreshSessionState();
            }
        });
        runOrPauseButton = (ImageButton) findViewById(R.id.runOrPauseButton);
        runOrPauseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (MainActivity.temporaryInverseVideo) {
                    MainActivity.setInverseVideo(false);
                    MainActivity.temporaryInverseVideo = false;
                }
                MainActivity.this.refreshSessionState();
            }
        });
        runOrPauseButton.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                if (!MainActivity.isScrolling) {
                    if (!MainActivity.this.countdownDisabled) {
                        MainActivity.this.showWaitTimerDialog();
                    }
                } else {
                    if (MainActivity.temporaryInverseVideo) {
                        MainActivity.setInverseVideo(false);
                        MainActivity.temporaryInverseVideo = false;
                    }
                    MainActivity.this.refreshSessionState();
                }
                return true;
            }
        });
        bigSlowerButton = (ImageButton) findViewById(R.id.bigSlowerButton);
        bigSlowerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MainActivity.this.increaseSpeed();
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
                MainActivity.this.increaseSpeed();
            }
        });
        bigHomeButton = (ImageButton) findViewById(R.id.bigHomeButton);
        bigHomeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MainActivity.updateScrollPosition();
            }
        });
        bigPropButton = (ImageButton) findViewById(R.id.bigPropButton);
        bigPropButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (MainActivity.temporaryInverseVideo) {
                    MainActivity.setInverseVideo(false);
                    MainActivity.temporaryInverseVideo = false;
                }
                MainActivity.this.toggleFixedFont();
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
                    MainActivity.setInverseVideo(false);
                    MainActivity.temporaryInverseVideo = false;
                }
                MainActivity.this.toggleFixedFont();
            }
        });
        checkCameraAndMicrophone();
        micButton = (ImageButton) findViewById(R.id.micButton);
        if (hasMicFeature) {
            micButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    MainActivity.this.checkAudioPermissionAndStart();
                }
            });
        } else {
            micButton.setVisibility(View.GONE);
        }
        camButton = (ImageButton) findViewById(R.id.camButton);
        if (hasCameraFeature) {
            camButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    MainActivity.this.checkCameraPermissionsAndStart();
                }
            });
        } else {
            camButton.setVisibility(View.GONE);
        }
        playlistFfButton = (ImageButton) findViewById(R.id.playlistFfButton);
        playlistFfButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (MainActivity.paramsShown) {
                    MainActivity.this.closeParams();
                    return;
                }
                MainActivity.this.loadPlaylistEntry();
            }
        });
        if (screenWidth.intValue() > 900 && layoutWidthDp >= 400.0F) {
            playlistRwButton = (ImageButton) findViewById(R.id.playlistRwButton);
        } else {
            playlistRwButton = (ImageButton) findViewById(R.id.playlistRwButtonBas);
            ((TextView) findViewById(R.id.speedFiller)).setVisibility(View.VISIBLE);
            LinearLayout speedLayout = (LinearLayout) findViewById(R.id.layoutSpeed);
            speedLayout.setOrientation(LinearLayout.HORIZONTAL);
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
                MainActivity.this.loadLineAtIndex();
            }
        });
        sendMessageButton = (Button) findViewById(R.id.buttonSendMessage);
        sendMessageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MainActivity.this.sendMessage();
                MainActivity.commandField.clearFocus();
                if (MainActivity.temporaryInverseVideo) {
                    MainActivity.setInverseVideo(false);
                    MainActivity.temporaryInverseVideo = false;
                }
            }
        });
        commandField = (EditText) findViewById(R.id.MessageToSendBox);
        if (screenWidth.intValue() < 500) {
            ((LinearLayout) findViewById(R.id.layoutSpeed)).setVisibility(View.GONE);
        }
        homeButton = (ImageButton) findViewById(R.id.homeButton);
        if (screenWidth.intValue() > 550) {
            homeButton.setVisibility(View.VISIBLE);
            homeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (MainActivity.paramsShown) {
                        MainActivity.this.closeParams();
                        return;
                    }
                    MainActivity.updateScrollPosition();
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
        updateProgressText(textSize);
        sizeSeekBar.setProgress((int) textView.getTextSize() - 8);
        lastSyncTime = new Date().getTime();
        scrollHandler = new Handler() {
            @Override
            public void handleMessage(Message message) {
                if (message.what == 1) {
                    MainActivity.displayText(MainActivity.scriptText + "\n\n");
                    MainActivity.selectedLine = -1;
                    MainActivity.updateScrollPosition();
                }
                if (MainActivity.this.networkLost && MainActivity.missedHeartbeats < 2) {
                    MainActivity.this.networkLost = Boolean.FALSE;
                    MainActivity.applyTheme(Color.BLACK, Color.WHITE, Color.LTGRAY);
                    Toast.makeText(MainActivity.appContext, R.string.networkback, Toast.LENGTH_LONG).show();
                }
                if (!MainActivity.this.networkLost && MainActivity.missedHeartbeats > 3) {
                    MainActivity.this.networkLost = Boolean.TRUE;
                    MainActivity.this.wifiConnectionLost = true;
                    MainActivity.applyColors(Color.RED, Color.WHITE);
                    Toast.makeText(MainActivity.appContext, R.string.networklost, Toast.LENGTH_LONG).show();
                }
                if (MainActivity.this.endReached) {
                    MainActivity.isScrolling = false;
                    MainActivity.this.endReached = false;
                    MainActivity.this.updatePlaybackUi();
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
                        Toast.makeText(context, textId, Toast.LENGTH_LONG).show();
                        MainActivity.this.showEndToast = Boolean.FALSE;
                        if (MainActivity.connected) {
                            MainActivity.isScrolling = true;
                        }
                        if (MainActivity.this.slaveMode) {
                            MainActivity.broadcastScript("StopScroll".getBytes());
                        }
                    }
                } else {
                    if (MainActivity.scrollView != null) {
                        MainActivity.scrollView.smoothScrollTo(0, MainActivity.scrollOffset);
                        MainActivity.updateRemainingTime();
                    }
                    MainActivity.this.currentTime = new Date().getTime();
                    // Resynchronise the peers at most every 400 ms
                    if (MainActivity.this.lastSyncTime < MainActivity.this.currentTime - 400L) {
                        MainActivity.this.lastSyncTime = MainActivity.this.currentTime;
                        if (MainActivity.connected && !MainActivity.syncPaused) {
                            MainActivity.this.remoteVersion = 108;
                            if (!MainActivity.this.mirrorVertical
                                    && (MainActivity.activeMode == MainActivity.connectedState
                                    || MainActivity.this.remoteVersion >= MainActivity.this.exactSyncVersion
                                    && MainActivity.slaveHasSameScreenSize)) {
                                MainActivity.broadcastScript(("AdjustLigneScroll" + MainActivity.scrollOffset).getBytes());
                            } else {
                                MainActivity.broadcastScript(("ResyncDisplayedText" + MainActivity.getVisibleTextStart()).getBytes());
                            }
                        }
                    }
                }
            }
        };
        topScrollView.setOnTouchListener(swipeListener);
        mainScrollView.setOnTouchListener(swipeListener);
        if (checkVersionChanged() && !oldInterface && !lastVersion.startsWith("4")) {
            showColoredAlert("Info",
                    getString(R.string.redesigned_interface) + " \""
                    + getString(R.string.back_to_old) + "\"", Boolean.FALSE);
        }
        loadPreferences();
        dataHandler = new Handler();
        refreshHandler = new Handler() {
            @Override
            public void handleMessage(Message message) {
                MainActivity.updateScrollPosition();
            }
        };
        networkHandler = new Handler() {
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
                                + message.getData().getString(MainActivity.this.ipKey), Toast.LENGTH_SHORT).show();
                        CheckBox recordMasterIpBox = (CheckBox) MainActivity.this.findViewById(R.id.checkBoxRecordMasterIP);
                        MainActivity.this.masterIp = message.getData().getString(MainActivity.this.ipKey);
                        SharedPreferences.Editor editor = MainActivity.this.getApplicationContext()
                                .getSharedPreferences("localNumVersione", Context.MODE_PRIVATE).edit();
                        editor.putString("leNoIpMaitre", MainActivity.this.masterIp);
                        editor.commit();
                        MainActivity.httpSender.fetchAsync("http://" + MainActivity.this.masterIp + ":8080/prompter/WifiCconnect");
                        Toast.makeText(MainActivity.appContext, "Incoming link OK", Toast.LENGTH_SHORT).show();
                        MainActivity.activeMode = MainActivity.connectedState;
                        if (MainActivity.this.progressDialog != null) {
                            MainActivity.this.progressDialog.dismiss();
                        }
                        MainActivity.this.enterSlaveMode();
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
                                + String.valueOf(MainActivity.this.maxSlaves));
                        if (MainActivity.wifiSlaves.size() >= MainActivity.this.maxSlaves.intValue()) {
                            Log.d("Prompter",
                                    "Tentative de d\u00e9passement du max esclaves wifi : " + MainActivity.this.messageFromIp
                                    + " => on envoie un refus");
                            MainActivity.httpSender.fetchAsync("http://" + MainActivity.this.messageFromIp
                                    + ":8080/prompter/WifiCconnectRefuse");
                            String alertText = MainActivity.appContext.getString(R.string.tooManySlavesOnMaster)
                                    + "\n(max. = " + String.valueOf(MainActivity.this.maxSlaves) + ")";
                            MainActivity.this.showColoredAlert(MainActivity.appContext.getString(R.string.alert), alertText,
                                    Boolean.TRUE);
                            return;
                        }
                        MainActivity.wifiSlaves.add(MainActivity.this.messageFromIp);
                        Log.d("Prompter", "Nouvel esclave Wifi : " + MainActivity.this.messageFromIp + " => on demande sa version");
                    }
                    MainActivity.httpSender.fetchAsync("http://" + MainActivity.this.messageFromIp + ":8080"
                            + "/prompter/" + "AckWifiCconnect");
                    Toast.makeText(MainActivity.appContext, "New slave registration sent", Toast.LENGTH_SHORT).show();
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
                    MainActivity.this.showColoredAlert(MainActivity.appContext.getString(R.string.alert),
                            MainActivity.appContext.getString(R.string.tooManySlavesOnMaster),
                            Boolean.FALSE);
                } else if (command.contentEquals("SlaveHeartBeat")) {
                    MainActivity.httpSender.fetchAsync("http://" + MainActivity.this.messageFromIp + ":8080/prompter/MasterHeartBeat");
                } else {
                    Message forwarded = MainActivity.this.dataHandler.obtainMessage();
                    Bundle data = new Bundle();
                    data.putString("receivedData", command);
                    forwarded.setData(data);
                    MainActivity.this.dataHandler.sendMessage(forwarded);
                }
            }
        };
        dataHandler = new Handler() {
            @Override
            public void handleMessage(Message message) {
                if (!MainActivity.this.slaveMode && !MainActivity.connected) {
                    return;
                }
                String received = message.getData().getString("receivedData");
                boolean isConnectRequest = "BtCconnect".contentEquals(received);
                int correction = 0;
                if (isConnectRequest) {
                    MainActivity.this.dismissProgressHandler.sendEmptyMessage(0);
                    Toast.makeText(MainActivity.this.getApplicationContext(),
                            R.string.master_connected, Toast.LENGTH_LONG).show();
                    Integer versionCode = -1;
                    PackageManager packageManager = MainActivity.appContext.getPackageManager();
                    try {
                        versionCode = packageManager.getPackageInfo(MainActivity.appContext.getPackageName(), 0).versionCode;
                    } catch (PackageManager.NameNotFoundException e) {
                        MainActivity.this.showAlert(MainActivity.appContext.getString(R.string.alert),
                                MainActivity.appContext.getString(R.string.pbPackageManager));
                    }
                    MainActivity.broadcastScript(("AckBtCconnect" + versionCode.toString()).getBytes());
                    if (MainActivity.inverseVideo) {
                        MainActivity.applyTheme(Color.WHITE, Color.BLACK, Color.GRAY);
                    } else {
                        MainActivity.applyTheme(Color.BLACK, Color.WHITE, Color.LTGRAY);
                    }
                } else if (received.startsWith("PleaseGiveScreen Size")) {
                    String sizeMessage = "SlaveScreenSize:" + MainActivity.screenWidth.toString() + ":"
                            + MainActivity.screenHeight.toString();
                    Log.d("Prompter",
                            "@#@#@#@#@#@#@#@#@#@#@#@#@#@#@#@# Re\u00e7u demande d'envoi de taille d'\u00e9cran, on envoie : "
                            + sizeMessage);
                    MainActivity.broadcastScript(sizeMessage.getBytes());
                } else {
                    String logMessage;
                    if (received.startsWith("firstAndLast")) {
                        Log.d("Prompter", "OoOoOoOoOoOoOoOoOoOo first and last re\u00e7u : " + received);
                        logMessage = "OoOoOoOoOoOoOoOoOoOo mes first and last : " + MainActivity.getVisibleTextOffset(Boolean.FALSE)
                                + " et " + MainActivity.getVisibleTextOffset(Boolean.TRUE);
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
                        MainActivity.slaveHasSameScreenWidth = MainActivity.slaveHasSameScreenSize = Boolean.FALSE;
                        if (MainActivity.this.slaveScreenWidth.equals(MainActivity.screenWidth)) {
                            MainActivity.slaveHasSameScreenWidth = Boolean.TRUE;
                            if (MainActivity.this.slaveScreenHeight.equals(MainActivity.screenHeight)) {
                                MainActivity.slaveHasSameScreenSize = Boolean.TRUE;
                            }
                        }
                        MainActivity.this.screenSizeReceived = Boolean.TRUE;
                        Log.d("Prompter",
                                "SLAVE_SCREEN_SIZE recu, et slaveHasSameScreenSize = "
                                + String.valueOf(MainActivity.slaveHasSameScreenSize));
                        if (MainActivity.activeMode == MainActivity.connectedState && !MainActivity.slaveHasSameScreenSize) {
                            Log.d("Prompter", "PB, maitre et esclave n'ont pas la m\u00eame taille d'\u00e9cran");
                            Log.d("Prompter", "messageFromIp : " + MainActivity.this.messageFromIp);
                            MainActivity.httpSender.fetchAsync("http://" + MainActivity.this.messageFromIp
                                    + ":8080/prompter/NotSameScreenSize");
                            Toast.makeText(MainActivity.appContext, "New slave registration sent", Toast.LENGTH_SHORT).show();
                        }
                        MainActivity.this.sendScriptText();
                        return;
                    } else if (received.startsWith("NotSameScreenSize")) {
                        Log.d("Prompter", "PB, maitre et esclave n'ont pas la m\u00eame taille d'\u00e9cran");
                        MainActivity.this.showColoredAlert("Alert",
                                MainActivity.appContext.getString(R.string.notsamescreensize),
                                Boolean.FALSE);
                        return;
                    } else if (received.startsWith("AckBtCconnect")) {
                        Scanner scanner = new Scanner(received).useDelimiter("[^0-9]+");
                        if (scanner.hasNext()) {
                            MainActivity.this.remoteVersion = scanner.nextInt();
                        }
                        MainActivity.this.dismissProgressHandler.sendEmptyMessage(0);
                        if (MainActivity.isMessageVisible) {
                            MainActivity.broadcastScript("ShowMessageZone".getBytes());
                        } else {
                            MainActivity.broadcastScript("HideMessageZone".getBytes());
                        }
                        Toast.makeText(MainActivity.this.getApplicationContext(),
                                R.string.slave_connected, Toast.LENGTH_LONG).show();
                        MainActivity.this.slaveConnected = true;
                        Integer versionCode = -1;
                        PackageManager packageManager = MainActivity.appContext.getPackageManager();
                        try {
                            versionCode = packageManager.getPackageInfo(MainActivity.appContext.getPackageName(), 0).versionCode;
                        } catch (PackageManager.NameNotFoundException e) {
                            MainActivity.this.showAlert(MainActivity.appContext.getString(R.string.alert),
                                    MainActivity.appContext.getString(R.string.pbPackageManager));
                        }
                        Log.d("Prompter",
                                "Recu STRING_ACK_BT_CONNECT avec version " + MainActivity.this.remoteVersion + " (moi = "
                                + versionCode + "), on est OK");
                        if (MainActivity.this.remoteVersion > MainActivity.this.minimumSyncVersion) {
                            MainActivity.broadcastScript("PleaseGiveScreen Size".getBytes());
                            MainActivity.broadcastScript(("firstAndLast" + MainActivity.getVisibleTextOffset(Boolean.FALSE) + ":"
                                    + MainActivity.getVisibleTextOffset(Boolean.TRUE)).getBytes());
                        }
                        MainActivity.this.sendTextSize();
                        if (MainActivity.mirrorMode) {
                            MainActivity.broadcastScript("GoMirrorMode".getBytes());
                        }
                        if (MainActivity.this.mirrorVertical) {
                            MainActivity.broadcastScript("GoSlaveMirrorMode".getBytes());
                        } else if (MainActivity.atEnd) {
                            MainActivity.broadcastScript("GoMasterMirrorMode".getBytes());
                        } else if (!MainActivity.mirrorMode) {
                            MainActivity.broadcastScript("LeaveMirrorMode".getBytes());
                        }
                        if (MainActivity.inverseVideo) {
                            MainActivity.broadcastScript("GoInverseVideo".getBytes());
                        } else {
                            MainActivity.broadcastScript("LeaveInverseVideo".getBytes());
                        }
                        if (MainActivity.fixedFont) {
                            MainActivity.broadcastScript("GoFixedFont".getBytes());
                        } else {
                            MainActivity.broadcastScript("LeaveFixedFont".getBytes());
                        }
                        MainActivity.broadcastScript(("SetSpeed" + Integer.valueOf(1000 - MainActivity.scrollDelay).toString()).getBytes());
                        MainActivity.this.sendScriptText();
                        int textIndex = MainActivity.getVisibleTextStart();
                        if (!MainActivity.syncPaused) {
                            MainActivity.broadcastScript(("StartOfDisplayedText" + textIndex).getBytes());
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
                        MainActivity.displaySpeed = speed;
                        MainActivity.updateProgress(MainActivity.displaySpeed);
                        logMessage = "affSpeed passe a " + MainActivity.displaySpeed;
                    } else if (received.startsWith("StartScroll")) {
                        new Scanner(received).useDelimiter("[^0-9]+");
                        MainActivity.scrollView.scrollTo(0, MainActivity.scrollOffset);
                        MainActivity.this.startScrolling();
                        return;
                    } else if (received.startsWith("StartOfDisplayedText")) {
                        int textIndex = new Scanner(received).useDelimiter("[^0-9]+").nextInt();
                        int scrollY = MainActivity.this.getScrollPositionForOffset(textIndex);
                        MainActivity.this.resyncLine = MainActivity.scrollOffset = scrollY;
                        MainActivity.scrollView.scrollTo(0, scrollY);
                        return;
                    } else if (received.startsWith("ResyncDisplayedText")) {
                        int textIndex = new Scanner(received).useDelimiter("[^0-9]+").nextInt();
                        int scrollY = MainActivity.this.getScrollPositionForOffset(textIndex);
                        int lineHeight = MainActivity.textView.getLineHeight();
                        if (scrollY < MainActivity.scrollOffset - lineHeight) {
                            if (MainActivity.mirrorMode) {
                                correction = -60;
                            } else {
                                correction = 60;
                            }
                            if (scrollY < MainActivity.scrollOffset - lineHeight * 2) {
                                correction *= 2;
                            }
                        } else if (scrollY > MainActivity.scrollOffset + lineHeight) {
                            if (!MainActivity.mirrorMode) {
                                correction = -60;
                            } else {
                                correction = 60;
                            }
                            if (scrollY > MainActivity.scrollOffset + lineHeight * 2) {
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
                        MainActivity.getVisibleTextStart();
                        if (masterLine <= MainActivity.scrollOffset) {
                            if (masterLine >= MainActivity.scrollOffset) {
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
                        MainActivity.scriptText = MainActivity.this.lipsumBuffer;
                        MainActivity.displayText(MainActivity.scriptText);
                        MainActivity.updateScrollPosition();
                        return;
                    } else if (received.contentEquals("StopScroll")) {
                        MainActivity.this.stopScrolling();
                        return;
                    } else if (received.contentEquals("GoInverseVideo")) {
                        MainActivity.setInverseVideo(Boolean.TRUE);
                        return;
                    } else if (received.contentEquals("LeaveInverseVideo")) {
                        MainActivity.setInverseVideo(Boolean.FALSE);
                        return;
                    } else if (received.contentEquals("GoFixedFont")) {
                        MainActivity.setMonospaceFont();
                        return;
                    } else if (received.contentEquals("LeaveFixedFont")) {
                        MainActivity.leaveFixedFont();
                        return;
                    } else if (received.contentEquals("DecreaseSpeed")) {
                        Log.d("Prompter", "Re\u00e7u decrease speed");
                        MainActivity.this.adjustSpeed(-MainActivity.this.speedStep);
                        return;
                    } else if (received.contentEquals("IncreaseSpeed")) {
                        Log.d("Prompter", "Re\u00e7u increase speed");
                        MainActivity.this.adjustSpeed(MainActivity.this.speedStep);
                        return;
                    } else if (received.startsWith("SetScrollTime")) {
                        new Scanner(received).useDelimiter("[^0-9]+.*");
                        Float.parseFloat(received.substring(13));
                        return;
                    } else if (received.startsWith("Message4U")) {
                        MainActivity.commandField.setText(received.substring(9));
                        return;
                    } else if (received.startsWith("ShowMessageZone")) {
                        if (!MainActivity.isMessageVisible) MainActivity.toggleMessageZone(false);
                        return;
                    } else if (received.startsWith("HideMessageZone")) {
                        if (MainActivity.isMessageVisible) MainActivity.toggleMessageZone(false);
                        return;
                    } else if (received.startsWith("BolderFont")) {
                        MainActivity.setBoldFont();
                        return;
                    } else if (received.startsWith("SetPortrait")) {
                        Log.d("Prompter", "Re\u00e7u demande de passage en portrait");
                        MainActivity.this.hostActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                        return;
                    } else if (received.startsWith("SetLandscape")) {
                        Log.d("Prompter", "Re\u00e7u demande de passage en paysage");
                        MainActivity.this.hostActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                        return;
                    } else if (received.startsWith("ThinnerFont")) {
                        MainActivity.setThinFont();
                        return;
                    } else if (received.startsWith("CenteredText")) {
                        MainActivity.textView.setGravity(Gravity.CENTER_HORIZONTAL);
                        MainActivity.centeredText = true;
                        return;
                    } else if (received.startsWith("JustifyLeftText")) {
                        MainActivity.textView.setGravity(Gravity.LEFT);
                        MainActivity.centeredText = false;
                        return;
                    } else if (received.startsWith("MasterHeartBeat")) {
                        MainActivity.missedHeartbeats = 0;
                        return;
                    } else if (received.startsWith("SizeSeekBar")) {
                        if (!MainActivity.sizeLocked) {
                            int size = new Scanner(received).useDelimiter("[^0-9]+").nextInt();
                            MainActivity.textView.getTextSize();
                            MainActivity.textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
                            return;
                        }
                        logMessage = "Re\u00e7u STRING_SIZESEEKBAR mais mode lock";
                    } else {
                        if (received.contentEquals("GoMirrorMode")) {
                            MainActivity.this.slaveMirror = false;
                            MainActivity.this.setMirrorState(Boolean.TRUE);
                        } else if (received.contentEquals("GoSlaveMirrorMode")) {
                            MainActivity.this.slaveMirror = true;
                            MainActivity.this.setMirrorState(Boolean.TRUE);
                        } else if (received.contentEquals("GoMasterMirrorMode") || received.contentEquals("LeaveMirrorMode")) {
                            MainActivity.this.slaveMirror = false;
                            MainActivity.this.setMirrorState(Boolean.FALSE);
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
                    if (MainActivity.this.slaveMode && MainActivity.activeMode == MainActivity.connectedState) {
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
                                loopIndex = MainActivity.scrollOffset;
                            }
                            if (MainActivity.this.waitingForNextText) {
                                MainActivity.this.waitingForNextText = Boolean.FALSE;
                                loopIndex = MainActivity.scrollOffset;
                            }
                            Log.d("Prompter",
                                    "wasInPause, casSpecial " + specialCase + ", ligneScrollEnCours "
                                    + MainActivity.scrollOffset + " et monIndexDeBoucle " + loopIndex);
                        }
                        MainActivity.scrollOffset = !MainActivity.mirrorMode ? loopIndex
                                : MainActivity.textView.getHeight() - MainActivity.scrollView.getHeight() - loopIndex;
                        MainActivity.lastScrollLine = MainActivity.scrollOffset;
                        MainActivity.this.scrollHandler.sendEmptyMessage(0);
                        int visibleHeight = MainActivity.scrollView != null ? MainActivity.scrollView.getHeight() : 0;
                        if (loopIndex > MainActivity.textView.getHeight() - visibleHeight) {
                            if (MainActivity.this.playlistRunning) {
                                if (!MainActivity.fileMode) {
                                    MainActivity.this.waitingForNextText = Boolean.TRUE;
                                    loopIndex = 0;
                                    MainActivity.this.endReached = true;
                                    MainActivity.isScrolling = false;
                                    MainActivity.this.showEndToast = Boolean.TRUE;
                                } else {
                                    loopIndex = MainActivity.scrollOffset = 0;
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
                                            MainActivity.setCurrentFile(fileName);
                                            MainActivity.this.runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    MainActivity.this.resetDisplayState();
                                                    ScrollView savedScrollView = MainActivity.scrollView;
                                                    MainActivity.scrollView = null;
                                                    MainActivity.applyScriptHeader(FileBrowser.fileContent);
                                                    MainActivity.scrollView = savedScrollView;
                                                }
                                            });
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
                                loopIndex = MainActivity.scrollOffset = 0;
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
        if (displaySpeed == 0) {
            displaySpeed = baseOffset - scrollDelay;
        }
        scrollThread.start();
        Handler chatMessages = chatHandler = new Handler() {
            @Override
            public void handleMessage(Message message) {
                Log.d("Prompter", "------------CHAT---------- " + message.getData().getString("msg"));
            }
        };
        chatServer = new ServerSocketHolder(chatMessages);
        connectionHelper = new NsdHelper(this);
        connectionHelper.start();
        allEncodings = new TreeMap();
        indexCharsets();
    }

	@Override
	public boolean onCreateOptionsMenu(Menu menu){
		Log.d("Prompter", "((((((((((((((((((((((onCreateOptionsMenu avant test refuseToStart");
		// Unboxes a Boolean, so refuseToStart must be non-null here. Returning false keeps the menu
		// from being shown at all.
		if (refuseToStart) return false; // refused to start

		Log.d("Prompter", "((((((((((((((((((((((onCreateOptionsMenu après test refuseToStart");
		this.optionsMenu = menu;

		MenuInflater inflater = getMenuInflater();
		// On Android 6+ the store is opened only once storage permission is granted; otherwise
		// settingsStore keeps whatever static value it already had.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){ // Android version 6 or higher
			if(checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)
				settingsStore = PrompterDatabase.getInstance(getApplicationContext());
		}
		else{
			settingsStore = PrompterDatabase.getInstance(getApplicationContext());
		}
		if (refuseToStart) return false; // refused to start

		inflater.inflate(R.menu.menu_principal, menu);
		itemSlaveMirror = menu.findItem(R.id.set_slave_mirror);
		itemMasterMirror = menu.findItem(R.id.set_master_mirror);

		loadMenuItem = menu.findItem(R.id.save_text);
		// Also unboxed, so fileOpened must be non-null. Because it is set true just below, every
		// menu rebuild after the first disables save_text.
		if (fileOpened){
			loadMenuItem.setEnabled(false);
		}
		fileOpened = true;

		if (upgradeToken != null)
		{
			PaidItemsManager itemsManager = new PaidItemsManager(appContext, "", "Prompter");
			// Upgrade is hidden when Bluetooth is not allowed or lifetime access is held. This is
			// checked only when upgradeToken is set.
			if (!isBluetoothAllowed(itemsManager) || hasLifetimeAccess(itemsManager))
				this.optionsMenu.findItem(R.id.upgrade).setVisible(false);
		}

		this.buildEncodingMenu(menu);

		this.setToolbarVisible(false);
		
		return true;
	}

	@Override
	protected void onDestroy(){
		super.onDestroy();
		destroyed = true;
		stopScrollThread = true;
		if (disconnectReceiver != null)
			getApplicationContext().unregisterReceiver(disconnectReceiver);
		chatServer.close();
		connectionHelper.tearDown();

		if (webFileServer != null)
			try {  // Stop the server
				webFileServer.shutdown();
			} 
			catch (IOException e) 
			{
				e.printStackTrace();
			}
	}

	@Override
	public boolean onGenericMotionEvent(MotionEvent event) {
		Log.d("Prompter", "Dans onGenericMotionEvent");
		if ((event.getSource() & InputDevice.SOURCE_CLASS_POINTER) != 0) {
			switch (event.getAction()) {
			case MotionEvent.ACTION_SCROLL:
				float V = event.getAxisValue(MotionEvent.AXIS_VSCROLL);
				// A negative AXIS_VSCROLL means the wheel rolled down.
				if (V < 0) // vertical scroll
					Log.d("Prompter", "Mouse wheel to slow down scroll");
				else
					Log.d("Prompter", "Mouse wheel to speed up scroll");
				return true;
			}
		}
		return super.onGenericMotionEvent(event);
	}

	@Override
	public boolean onKeyDown(int kCode, KeyEvent kEvent) {
		// Back shows the dialog and is consumed, so the dialog decides whether the app quits.
		if (kCode == KeyEvent.KEYCODE_BACK) {
   			showQuitDialog(getString(R.string.alert), getString(R.string.really_quit_question));
   			return true;
		}

		// Volume keys are consumed so the system volume stays unchanged. Held keys repeat
		// onKeyDown, changing speed on each repeat.
		if(kCode == KeyEvent.KEYCODE_VOLUME_UP)
		{
			increaseSpeed();
			return true;
		}
		if(kCode == KeyEvent.KEYCODE_VOLUME_DOWN)
		{
			decreaseSpeed();
			return true;
		}
		return super.onKeyDown(kCode,kEvent);
	}

	@Override
	public boolean onKeyUp(int kCode, KeyEvent kEvent){
		// The matching key-ups are consumed too.
		if(kCode == KeyEvent.KEYCODE_VOLUME_UP)
		{
			return true;
		}
		if(kCode == KeyEvent.KEYCODE_VOLUME_DOWN)
		{
			return true;
		}
		return super.onKeyUp(kCode,kEvent);
	}


	//--La fonction dans laquelle on gère les actions liées aux choix dans le menu--//
	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
		PackageManager pm;
		
		if (item != null)
		{
			// The red screen set on Bluetooth loss stays until the next menu selection of any
			// kind, which turns inverse video off and clears this flag here, before the selected
			// item is handled.
			if (connectionLostAlert)
			{
				setInverseVideo(false);
				connectionLostAlert = false;
			}

			Intent fileBrowserIntent = new Intent(this, FileBrowser.class);
			   Intent helpIntent = new Intent(this, PrompterHelpActivity.class);

			   Bundle bdl = new Bundle(); 
				    
				// This charset check runs for every item before the switch, matching by
				// item.toString(). A matching item still goes through the switch and ends in
				// default, returning false.
				if (allEncodings.containsKey(item.toString()))
				{
					Toast.makeText(this, "Charset " + item + " selected", Toast.LENGTH_SHORT).show();
					
					SharedPreferences.Editor ed = appContext.getSharedPreferences("localNumVersione", Context.MODE_PRIVATE).edit();
					ed.putString("cloudCharset", item.toString()); // value to store
					// commit writes synchronously, so the chosen charset is stored before this
					// method returns.
					ed.commit();				
				}
	
				
			   switch(item.getItemId()) 
			   {
				    case R.id.manage_screen: 
				    	
				    	if (itemSlaveMirror != null)
				    	{
				    		// The slave mirror item is shown only when checkPrefFlag is false. The
				    		// master mirror item is made visible in both branches.
				    		if (!checkPrefFlag(new PaidItemsManager(appContext, "", "Prompter")))
				    		{
					        	itemSlaveMirror.setVisible(true);
					    		
					    		if (itemMasterMirror != null)
					    			itemMasterMirror.setVisible(true);
					    		else
					    			Log.d("Prompter", "PB : itemMasterMirror vaut toujours null !");					
				    		}
				    		else
				    		{
					        	itemSlaveMirror.setVisible(false);
					    		
					    		if (itemMasterMirror != null)
					    			itemMasterMirror.setVisible(true);
					    		else
					    			Log.d("Prompter", "PB : itemMasterMirror vaut toujours null(2) !");					
				    		}
				    	}
				    	else
				    		Log.d("Prompter", "PB : itemSlaveMirror vaut toujours null !");					

					  
			           // Returning false leaves normal menu processing in place, so the submenu
			           // still opens after the visibility changes.
			           return false;
			           
		  			case R.id.about:
		  			{	
						int debLigne = textView.getLayout().getLineStart(0);
						int finLigne = 0;
		  				Integer lineHeight = textView.getLineHeight();
		  				
		  				// A zero line height is replaced by 10 so the division below cannot
		  				// produce infinity or NaN.
		  				if (lineHeight == 0)
		  					lineHeight = 10;
		  				
		  				Float nbFLoatOfRows = scrollView.getHeight() / (float)lineHeight;
		  				// This is the number of visible rows, rounded. For example, a 900 px
		  				// viewport with 45 px lines gives 20 rows, and 800 / 45 = 17.78 rounds to
		  				// 18.
		  				int nbOfRows = Math.round(nbFLoatOfRows);
						
						// At least one row is kept so getLineEnd(nbOfRows - 1) never gets a
						// negative index.
						if (nbOfRows <= 0)
							nbOfRows = 1;
		  				
			  			// When the viewport holds more rows than the text has lines, getLineEnd
			  			// can throw. The catch only logs, leaving finLigne at 0.
			  			try
			  			{
							finLigne = textView.getLayout().getLineEnd(nbOfRows-1);
							CharSequence originalText = (CharSequence)textView.getText();
							String texteAAfficher = originalText.toString().substring(debLigne, finLigne);
			  			}
			  			catch(Exception e)
			  			{
			  				Log.d("Prompter", "On vient de sauver un crash dans onOptionsItemSelected");
			  			}
		  				if (connected)
		  				{
		  					int nbOfRows2 = scrollView.getHeight() / lineHeight;
		  					// This is line height as a fraction of viewport height. For example,
		  					// 45 / 900 gives 0.05, sent as the text "SetScrollTime0.05".
		  					float scrollTime = ((float)textView.getLineHeight()/ (float)scrollView.getHeight());		  					
		  					byte[] header = new String("SetScrollTime" + scrollTime).getBytes();
		  					
	    					broadcastScript(header);
		  				}
		  				
		  				// Cheat mode
		  				cheatCounter++;

		  				
		  				// The check uses equality, so only the third About selection runs this
		  				// block. Later selections keep incrementing cheatCounter and never reach 3
		  				// again.
		  				if (cheatCounter == 3)
		  				{
							Log.d("Prompter", "-------------------------On entre en cheat avec wifiMaxSlavesAllowed = " + maxSlaves);
							checkPackageInstalled();
							   
							// The default locale reads "cz" only after the lang_cz item below has
							// set new Locale("cz"). Otherwise inverse video only sets
							// cheatActivated.
							if (inverseVideo && Locale.getDefault().toString().contentEquals("cz"))
							{
								enableCheatMode();
							}
							else if (inverseVideo)
							{
								cheatActivated = true;
							}

				  			Log.d("Prompter", "Le cheat est appliqué, wifiMaxSlavesAllowed = " + maxSlaves);
		  				}
		  				
		  				
		  				String versionName = "";

		  				pm = getPackageManager();
		  				
		  				try {
							// If the package is not found, versionName stays empty and the dialog
							// below shows just "v".
							versionName = pm.getPackageInfo(getPackageName(), 0).versionName;
						} catch (PackageManager.NameNotFoundException e) {
				  			showAlert(getString(R.string.alert),  getString(R.string.pbPackageManager));
						}
						
	  		            String buttonTextToLookFor = getString(R.string.aPropos) + "\n" + "v" + versionName;
						
						showAlert(getString(R.string.about), buttonTextToLookFor);
						
						return true;
		  			}
				    case R.id.center_text: 
					{
					      toggleCenteredText();

					      if (centeredText)
					         item.setTitle(R.string.left_justify_text); 
					      else
					         item.setTitle(R.string.center_text);     
					      return false;
			    	}
				    case R.id.bolder_font: 
					{
					      toggleBoldFont();
					      
					      if (! boldFont)
					         item.setTitle(R.string.bolder_font);
					      else
					         	item.setTitle(R.string.thinner_font);

					      return false;
			    	}
					
					case R.id.lock_portrait : 
					{
						hostActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
						orientationMode = portraitOrientation;
						return false;
					}

					case R.id.lock_landscape : 
					{
						hostActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
						orientationMode = landscapeOrientation;
						return false;
					}

					case R.id.unlock_orientation : 
					{
						hostActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
						orientationMode = sensorOrientation;
						return false;
					}
					
					case R.id.load_global_param:
				    	 reloadGlobalSettings();
				    	 return false;				    	 

					case R.id.save_global_param:
				    	 saveGlobalSettings();
				    	 return false;				    	 

		         	case R.id.save_file_param:
		         		saveCurrentSettings();
				    	 return false;				    	 
				   case R.id.upgrade:
				       showGameOverDialog();
				       return false;
		          case R.id.help:
		              startActivity(helpIntent);
		              return false;

		          case R.id.create_playlist:
		          	if (itemsManager == null)
		          		itemsManager = new PaidItemsManager(appContext, "", "Prompter");

		          	// When checkPrefFlag is true, the upgrade dialog is shown instead of the
		          	// playlist browser. The same gate guards every paid item below.
		          	if (checkPrefFlag(itemsManager))
		          	{
		          		showGameOverDialog();
		          		return false;
		          	}
		          	
					isBeingRecreated = true;
					// Creating a playlist marks no file as opened, whereas start and edit below
					// mark one as opened. keyPlaylist tells FileBrowser which mode to open in.
					openPlaylistOnResume = false;
					
					bdl.putString("keyPlaylist", "createPlaylist");
				    fileBrowserIntent.putExtras(bdl);
	    	    	startActivity(fileBrowserIntent);
		          return false;

		          case R.id.start_playlist:
		          	if (itemsManager == null)
		          		itemsManager = new PaidItemsManager(appContext, "", "Prompter");

		          	if (checkPrefFlag(itemsManager))
		          	{
		          		showGameOverDialog();
		          		return false;
		          	}
		          	
		          	isBeingRecreated = true;
					openPlaylistOnResume = true;
					
					bdl.putString("keyPlaylist", "startPlaylist");
				    fileBrowserIntent.putExtras(bdl);
	    	    	startActivity(fileBrowserIntent);
		          return false;

		          case R.id.edit_playlist:
		          	if (itemsManager == null)
		          		itemsManager = new PaidItemsManager(appContext, "", "Prompter");

		          	if (checkPrefFlag(itemsManager))
		          	{
		          		showGameOverDialog();
		          		return false;
		          	}
		          	
		          	isBeingRecreated = true;
					openPlaylistOnResume = true;
					
					bdl.putString("keyPlaylist", "editPlaylist");
				    fileBrowserIntent.putExtras(bdl);
	    	    	startActivity(fileBrowserIntent);
		          return false;

		          case R.id.lang_pl:
		            {
			              // Pologne
			              Locale locale = new Locale("pl");

			              // new Locale("pl").toString() is "pl". A device default such as "pl_PL"
			              // does not match, so it still takes the restart path below.
			              if (Locale.getDefault().toString().contentEquals("pl"))
			            	  return false;
			  			    
			              Locale.setDefault(locale);
			  			  Configuration config = new Configuration();
			  			  config.locale = locale;
			  			  getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());
	    				  
            			 // The activity is started again and this instance finished so every view
            			 // is rebuilt with strings from the new locale. The static fields of this
            			 // class carry over to the new instance.
            			 Intent intent = new Intent(MainActivity.this, MainActivity.class);
            			 startActivity(intent);
					     MainActivity.this.finish();					

		              return false;
	            }
		          case R.id.lang_en:
			         {
			              Locale locale = new Locale("en");
			              
			              if (Locale.getDefault().toString().contentEquals("en"))
				            	  return false;

			              Locale.setDefault(locale);
			  			  Configuration config = new Configuration();
			  			  config.locale = locale;
			  			  getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());
			  			  
	            			 Intent intent = new Intent(MainActivity.this, MainActivity.class);
	            			 startActivity(intent);
						     MainActivity.this.finish();					

		              return false;
		          }
		          case R.id.lang_fr:
		            {
		              Locale locale = new Locale("fr");
		              
			          if (Locale.getDefault().toString().contentEquals("fr"))
				            	  return false;
			  			    
		              Locale.setDefault(locale);
		  			  Configuration config = new Configuration();
		  			  config.locale = locale;
		  			  getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());
       			  
	      			 Intent intent = new Intent(MainActivity.this, MainActivity.class);
	      			 startActivity(intent);
				     MainActivity.this.finish();					

		              return false;
		          }
		          case R.id.lang_es:
		            {
		              // Espagnol
		              Locale locale = new Locale("es");
	
			          if (Locale.getDefault().toString().contentEquals("es"))
				            	  return false;
		              
		              Locale.setDefault(locale);
		  			  Configuration config = new Configuration();
		  			  config.locale = locale;
		  			  getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());
	    			  
            			 Intent intent = new Intent(MainActivity.this, MainActivity.class);
            			 startActivity(intent);
					     MainActivity.this.finish();					

		              return false;
		          }
		          case R.id.lang_cz:
		          {
		              // Tcheque
		              Locale locale = new Locale("cz");

			          if (Locale.getDefault().toString().contentEquals("cz"))
				            	  return false;
			  			    
			          Locale.setDefault(locale);
			  		  Configuration config = new Configuration();
			  		  config.locale = locale;
			  		  getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());
	    			  
	        			 Intent intent = new Intent(MainActivity.this, MainActivity.class);
	        			 startActivity(intent);
					     MainActivity.this.finish();					

		              return false;
		          }
			        case R.id.lang_sk:
			        {
			              // Slovaque
			              Locale locale = new Locale("sk");
	
				          if (Locale.getDefault().toString().contentEquals("sk"))
					            	  return false;
			  			    
			              Locale.setDefault(locale);
			  			  Configuration config = new Configuration();
			  			  config.locale = locale;
			  			  getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());
		    			  
	            			 Intent intent = new Intent(MainActivity.this, MainActivity.class);
	            			 startActivity(intent);
						     MainActivity.this.finish();					

			              return false;
			          }
			        case R.id.lang_de:
			        {
			              // Allemagne
			              Locale locale = new Locale("de");

				          if (Locale.getDefault().toString().contentEquals("de"))
					        		  return false;
				  			    
			              Locale.setDefault(locale);
			  			  Configuration config = new Configuration();
			  			  config.locale = locale;
			  			  getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());
		    			  
	            			 Intent intent = new Intent(MainActivity.this, MainActivity.class);
	            			 startActivity(intent);
						     MainActivity.this.finish();					

			              return false;
			          }
			        case R.id.lang_pt:
			         {
			              // Portugal
			              Locale locale = new Locale("pt");

				          if (Locale.getDefault().toString().contentEquals("pt"))
					        		  return false;
				  			    
			              Locale.setDefault(locale);
			  			  Configuration config = new Configuration();
			  			  config.locale = locale;
			  			  getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());
		    			  
	            			 Intent intent = new Intent(MainActivity.this, MainActivity.class);
	            			 startActivity(intent);
						     MainActivity.this.finish();					

			              return false;
			          }
			        case R.id.lang_it:
		            {
		              // Italie
		              Locale locale = new Locale("it");

			          if (Locale.getDefault().toString().contentEquals("it"))
				          return false;
			  			    
		              Locale.setDefault(locale);
		  			  Configuration config = new Configuration();
		  			  config.locale = locale;
		  			  getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());
	    			  
            			 Intent intent = new Intent(MainActivity.this, MainActivity.class);
            			 startActivity(intent);
					     MainActivity.this.finish();					

		              return false;
			         }

					case R.id.lock_buttons:
					{
		            	if (!areButtonsLocked)
		            	{
		            		areButtonsLocked = true;
		            		item.setTitle(R.string.unlock_buttons);
		            	}
		            	else
		            	{
		            		areButtonsLocked = false;	            		
		            		item.setTitle(R.string.lock_buttons);
		            	}
		            		
						return false;
					}
					
					case R.id.button_bottom:
					{
						switchScrollPlace();
						return false;
					}
		          case R.id.open_drive_file:
		          {
		          	if (itemsManager == null)
		          		itemsManager = new PaidItemsManager(appContext, "", "Prompter");
		          	
		          	if (checkPrefFlag(itemsManager))
		          	{
		          		showGameOverDialog();
		          		return false;
		          	}

		  				String retour = settingsStore.getValue("..global..", "retourDisplayImportMessage");

		  				// Only the exact stored value "stop" skips the info dialog. A null or any
		  				// other value shows it with importHandler.
		  				if (retour != null && retour.contentEquals("stop"))
		  				{
		  					openFilePicker();
		  					
		  					return false;
		  				}
		  				else
		  				{
			  				MessageDialog alert = new MessageDialog(MainActivity.this, R.string.info, R.string.importInfo, importHandler);
						    alert.showDialog(false);			  					
		  				}
		            	
		            	return false;
		          }
		          case R.id.wifi_network_manager:
		  			{
						// Scrolling stops before the paid and info checks, so it stops even when
						// the network dialog never opens.
						stopScrolling();
						
						//-- On vérifie bien si la bloody app est une marchande de soupe ou pas... --//
						if (itemsManager == null)
							itemsManager = new PaidItemsManager(appContext, "", "Prompter");
						
						if (checkPrefFlag(itemsManager))
		            	{
							showGameOverDialog();
		            		return false;
		            	}
				
						
						// Until wifiIdenticalGotIt is true, the info screen is shown instead of
						// the connection info, and this selection ends there.
						if (!getApplicationContext().getSharedPreferences("localNumVersione", Context.MODE_PRIVATE).getBoolean("wifiIdenticalGotIt", false))
						{
							showSameSizeWarning();
							return false;
						}

						showConnectionInfo();
						
					return false;
			    	}

					
			      case R.id.bluetooth_network_manager:
		  			{	            	
		  				Log.d("Prompter", "Avant test existence Bluetooth");
		  				
			            // A null default adapter means the device has no Bluetooth, so nothing
			            // else is attempted.
			            if (BluetoothAdapter.getDefaultAdapter() == null) 
			            {
							Log.d("Prompter", "Pas de Bluetooth ici");
				  			showAlert(getString(R.string.alert),  getString(R.string.no_bt));
							return false;
			    		}
							Log.d("Prompter", "Bluetooth à tous les étages");

							// Bluetooth is refused while the active mode equals the connected
							// state. Scrolling is stopped only after this check.
							if (activeMode == connectedState)
							{
				  				Toast.makeText(appContext, "Invalid (already in Wifi mode)", Toast.LENGTH_SHORT).show();
				  				return false;
							}

							stopScrolling();
							
							if (itemsManager == null)
								itemsManager = new PaidItemsManager(appContext, "", "Prompter");
							
							if (checkPrefFlag(itemsManager))
			            	{
			            		showGameOverDialog();
							}
							else if (slaveConnected)
								closeBluetoothLink();
							else
							{
								networkDialog = new NetworkListDialog(this);
    							networkDialog.show();

								if (disconnectReceiver == null)
								{
									disconnectReceiver = new DisconnectReceiver();
									// The receiver is registered once, on the application context
									// rather than the activity, and the null check prevents a
									// second registration on later Bluetooth menu selections.
									getApplicationContext().registerReceiver(disconnectReceiver, new IntentFilter(BluetoothDevice.ACTION_ACL_DISCONNECTED));
								}
							}


			            SharedPreferences prefs = getApplicationContext().getSharedPreferences("localNumVersione", Context.MODE_PRIVATE);
			            // Message sur la nouvelle télécommande, affiché une seule fois
						
					    if (prefs.getBoolean("newCustomRemoteNotDisplayed", true))
					    {
			  				MessageDialog alert = new MessageDialog(this, R.string.news, R.string.new_custom_remote);
						 	alert.showDialog(false);

							SharedPreferences.Editor editor = prefs.edit();
						    editor.putBoolean("newCustomRemoteNotDisplayed", false);	
						    editor.commit();	        						
							
					    }

			            return false;
			    	}
			         
		          case R.id.open_file:
		          {
		  				String retour = settingsStore.getValue("..global..", "retourDisplayOpenFileMessage");

		        		Log.d("Prompter", "********************************************* retourDeGet = " + retour);

		  				// The same rule as the import message applies: only "stop" opens the
		  				// browser directly.
		  				if (retour != null && retour.contentEquals("stop"))
		  				{
		  					openFileBrowser();
		  					return false;
		  				}
		  				else
		  				{
			  				MessageDialog alert = new MessageDialog(MainActivity.this, R.string.info, R.string.openInfo, openFileHandler);
						    alert.showDialog(false);			  					
		  				}
		            	
	        		return false;
		          }

		              
			      case R.id.loop_param:
		          		if (!loopMode)
		          		{
		          			setLoopMode(true);
		          			// The title always names the action the next selection will perform,
		          			// not the current mode. The same applies to the other toggles.
		          			item.setTitle(R.string.out_loop_mode);
		          		}
		          		else
		          		{
		          			setLoopMode(false);
		          			item.setTitle(R.string.go_loop_mode);		          			
		          		}
		          	  
		          		return false;
	
		              
			      case R.id.playlist_stop_end:
				       
			          // fileMode is a Boolean and is unboxed here and on assignment.
			          if (fileMode)
			          {
			         	 fileMode = false;
			         	 item.setTitle(R.string.playlist_stop_on_next);
			          }
			          else
			          {
			         	 fileMode = true;
			         	 item.setTitle(R.string.playlist_stop_end);
			          }
	                return false;
		
			      case R.id.invite:
			      	{
			      		Intent intent = new InvitationIntent.Builder(getString(R.string.invitation_title))
						.setMessage(getString(R.string.invitation_message))
						.setDeepLink(Uri.parse(getString(R.string.invitation_deep_link)))
						.setCustomImage(Uri.parse(getString(R.string.invitation_custom_image)))
						.setCallToActionText(getString(R.string.invitation_cta))
						.build();
						// The request code is 0, and the result of the invitation comes back
						// through onActivityResult.
						startActivityForResult(intent, 0);
			      	}
			         return false;
			         
			      case R.id.seekbar_param:
		             // sizeSeekBarVisible decides whether topLayout is shown, and the title again
		             // names the opposite action.
		             if (sizeSeekBarVisible)
		             {
		            	 sizeSeekBarVisible = false;
		            	 topLayout.setVisibility(View.GONE);
		            	 item.setTitle(R.string.show_seekbar);
		             }
		             else
		             {
		            	 sizeSeekBarVisible = true;
		            	 topLayout.setVisibility(View.VISIBLE);
		            	 item.setTitle(R.string.hide_seekbar);
		             }

		             return false;

		              
	            case R.id.toggle_message_zone:
	            	// The message zone needs an established connectedThread, and otherwise only a
	            	// toast is shown.
	            	if (connectedThread == null)
	    				Toast.makeText(getApplicationContext(), getString(R.string.connect_first), Toast.LENGTH_SHORT).show();
	            	else
	            		showMessageZone();

		    		return false;

		          
	 			case R.id.set_full_screen:
	 			{
	 			      toggleFullScreen(item);	
	 			      return false;
	 			}
	 			
	 			case R.id.back_old_interface:
	 			{
	 	    	  	 setToolbarVisible(oldInterface ? Boolean.FALSE : Boolean.TRUE);
	 		         return false;
	 			}
		              
	 		   case R.id.edit_text:
	 		   {
	 			   if (editTextActive)
	 			   {
	 				   // The title is set after commitPromptText, so it reflects editTextActive as
	 				   // left by that call.
	 				   commitPromptText();
	 			   }
	 			   else
	 			   {
	 				   editTextActive = true;
	 				   inputManager = (InputMethodManager) appContext.getSystemService(Context.INPUT_METHOD_SERVICE);
	 				   // SHOW_FORCED keeps the keyboard up until it is hidden explicitly.
	 				   inputManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
	 			   }
	 		
	 			   item.setTitle(editTextActive == true ? R.string.edit_text_end : R.string.edit_text);
	 			   editMenuItem = item;
	 			   
	 		
	 			   // The input fields follow editTextActive in both branches.
	 			   setInputFieldsEnabled(editTextActive);
	 			   return false;
	 		   }
	        			
	          case R.id.set_mirror:
	        	  		
	  			   toggleMirrorMode();
	  			   // The stored scrollOffset is reapplied after the flip so the view returns to
	  			   // the same script position.
	  			   scrollToOffset();
				   return false;
		
	 			case R.id.set_slave_mirror:
	 			{
	  			   applyMirrorVertical();
	  			   return false;
	 			}
				case R.id.set_master_mirror:
				{
					applyMirrorFull();

					// The offset is re-measured from the opposite end after the full mirror. For
					// example, text 5000, viewport 1000 and offset 1200 give 2800.
					scrollOffset = textView.getHeight() - scrollView.getHeight() - scrollOffset;
					
					// When the text is shorter than the viewport, the difference is negative, so
					// it is clamped to the top.
					if (scrollOffset < 0)
						scrollOffset = 0;
					
					return false;
				}

				case R.id.save_text:
				{
					if (itemsManager == null)
						itemsManager = new PaidItemsManager(appContext, "", "Prompter");
					
					if (checkPrefFlag(itemsManager))
					{
						showGameOverDialog();
						return false;
					}
					
					if (!TextUtils.isEmpty(currentFileName))
					{
						// The text is read from the view, so on-screen edits are saved and
						// scriptText is replaced with them.
						scriptText = textView.getText().toString();
						FileBrowser.writeFile(currentFileName, scriptText);
						Toast.makeText(appContext, currentFileName + " " + appContext.getText(R.string.saved), Toast.LENGTH_LONG).show();
					}
					return false;
				}

				case R.id.save_text_as:
				{
					if (itemsManager == null)
						itemsManager = new PaidItemsManager(appContext, "", "Prompter");
					
					if (checkPrefFlag(itemsManager))
					{
						showGameOverDialog();
						return false;
					}
					
					showSaveAsDialog();
					return false;
				}
	
	          // Unknown items, including charset items handled above, are reported as not
	          // consumed.
	          default:
	              return false;          
			  } 
		  }
		  // A null item also returns false. Among all items, only About returns true.
		  return false;
	}

    /**
     * While refuseToStart is set, the lifecycle callbacks in this class return early and leave all
     * state untouched.
     */
    @Override
    public void onPause() {
        super.onPause();
        if(refuseToStart) return;
        isPromptVisible = false;
        debugMode = false;
        updatePlaybackUi();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        // An empty result array means no answer was given, so no permission flag is changed.
        if (grantResults == null || grantResults.length < 1) {
            Log.d("Prompter", "WTF ? Appel de onRequestPermissionsResult avec un grantResults vide ???");
            return;
        }

        // The codes match the requests made in onResume. Only the first result is read, because
        // each request asks for one permission, except 666, which sets both camera and audio from
        // that single result.
        switch (requestCode) {
            case 666: { // audio and video

                if (grantResults[0] == PackageManager.PERMISSION_GRANTED){
                    Log.d("Prompter","Permission RECORD_VIDEO et RECORD_VIDEO OK");
                    hasCameraPermission = hasAudioPermission = true;
                }
                else {
                    Log.d("Prompter","Permission RECORD_VIDEO refusee");
                    Toast.makeText(this, "RECORD_VIDEO Denied", Toast.LENGTH_SHORT).show();
                }
                return;
            }
            case 555: { // video

                if (grantResults[0] == PackageManager.PERMISSION_GRANTED){
                    Log.d("Prompter","Permission RECORD_VIDEO OK");
                    hasCameraPermission = true;
                }
                else {
                    Log.d("Prompter","Permission RECORD_VIDEO refusee");
                    Toast.makeText(this, "RECORD_VIDEO Denied", Toast.LENGTH_SHORT).show();
                }
                return;
            }
            case 444: { // audio

                if (grantResults[0] == PackageManager.PERMISSION_GRANTED){
                    Log.d("Prompter","Permission RECORD_AUDIO OK");
                    hasAudioPermission = true;
                }
                else {
                    Log.d("Prompter","Permission RECORD_AUDIO refusee");
                    Toast.makeText(this, "RECORD_AUDIO Denied", Toast.LENGTH_SHORT).show();
                }
                return;
            }
            case 111: { // external storage write

                if (grantResults[0] == PackageManager.PERMISSION_GRANTED){
                    Log.d("Prompter","Permission WRITE OK, settingsStore vaut "+settingsStore);
                    // The database is opened once write access is granted, keeping any instance
                    // that already exists.
                    if(settingsStore==null) settingsStore = PrompterDatabase.getInstance(getApplicationContext());
                }
                else {
                    Log.d("Prompter","Permission WRITE refusee");
                    Toast.makeText(this, "WRITE_EXTERNAL_STORAGE Denied", Toast.LENGTH_SHORT).show();
                }
                return;
            }

            case 222: { // external storage read

                if (grantResults[0] == PackageManager.PERMISSION_GRANTED){
                    Log.d("Prompter","Permission READ OK");
                }
                else {
                    Log.d("Prompter","Permission READ refusee");
                    Toast.makeText(this, "READ_EXTERNAL_STORAGE Denied", Toast.LENGTH_SHORT).show();
                }
                return;
            }

            // Code 333 is shared by several single-permission requests in onResume, so this branch
            // handles whichever of them answers.
            case 333: { // network and other system permissions

                if (grantResults[0] == PackageManager.PERMISSION_GRANTED){
                    Log.d("Prompter","Permission NETWORK STATE OK");
                }
                else {
                    Log.d("Prompter","Permission NETWORK STATE refusee");
                    Toast.makeText(this, "ACCESS_NETWORK_STATE Denied", Toast.LENGTH_SHORT).show();
                }
                return;
            }

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }


    /**
     * mRestartedFlag makes the following onStart skip initDefaults. The script is shown again with
     * the same two trailing newlines used elsewhere.
     */
    @Override
    public void onRestart(){
        super.onRestart();

        mRestartedFlag=true;
        displayText(scriptText+"\n\n");
        textView.setSingleLine(false);
    }

    @Override
    public void onResume(){
        super.onResume();

        Log.d("Prompter","@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@ Entr\u00e9e dans onResume, avec isMessageVisible : "+hideMessageZone);

        if(refuseToStart) return;
        isPromptVisible = true;
        connectionHelper.updateStatus("none");

        activityContext = this;
        Log.d("Prompter","*****************************Passage par onResume");

        getApplicationContext().getSharedPreferences("localNumVersione", Context.MODE_PRIVATE);

        // The first resume records the locale. Later resumes compare against it and start a fresh
        // instance when it changed, so text is reloaded in the new language.
        if(currentLocale==null) {
            currentLocale=Locale.getDefault().toString();
        }
        else {
            // The language changed: restart the activity
            if(!Locale.getDefault().toString().contentEquals(currentLocale)) {
                currentLocale=Locale.getDefault().toString();
                startActivity(new Intent(MainActivity.this, MainActivity.class));
                finish();
            }
        }
        // settingsReloadPending gates a one-time reload of the stored settings from the
        // "..setparams.." group. Most keys are applied only when present, so a missing key keeps
        // the current state.
        if(settingsReloadPending) {
            settingsReloadPending=false;
            if(settingsStore.getValue("..setparams..","masterMode").contentEquals("true")) connected2Network =true;

            String inter=settingsStore.getValue("..setparams..","oldinterface");
            Toast.makeText(getApplicationContext(),"Antique interface:"+inter,Toast.LENGTH_SHORT).show();
            if(inter!=null) {
                if(inter.contentEquals("true"))setToolbarVisible(true); else setToolbarVisible(false);
            }

            inter=settingsStore.getValue("..setparams..","fullScreen");
            if(inter!=null) {
                if(inter.contentEquals("true"))setFullScreen(true); else setFullScreen(false);
            }

            inter=settingsStore.getValue("..setparams..","buttonsBottom");
            if(inter!=null) {
                if(inter.contentEquals("true"))buttonsBottom=true; else buttonsBottom=false;
                // Swapped only when the stored place differs from the one shown
                if(buttonsBottom.equals(scrollAtBottom)) switchScrollPlace();
            }

            Log.d("Prompter","@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@ 222 retourDeGet dans onResume hideMessageZone : "+settingsStore.getValue("..setparams..","hideMessageZone"));
            if (connectedThread != null)
            {
                String hidZone=settingsStore.getValue("..setparams..","hideMessageZone");
                Log.d("Prompter","@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@ 222 retourDeGet vaut "+hidZone);
                // hideMessageZone is written before showMessageZone and written again after it, so
                // the stored value is what remains whatever showMessageZone does to the field.
                if(hidZone!=null) {
                    if (hidZone.contentEquals("true"))
                        hideMessageZone = true;
                    else
                        hideMessageZone = false;
                    showMessageZone();
                    if (hidZone.contentEquals("true"))
                        hideMessageZone = true;
                    else
                        hideMessageZone = false;
                }
            }

            String fixedF=settingsStore.getValue("..setparams..","fixedFont");
            Log.d("Prompter","retourDeGet de fixedFont : "+fixedF);
            if(fixedF!=null) {
                if (fixedF.contentEquals("true"))
                    setMonospaceFont();
                else
                    leaveFixedFont();
            }

            // The bold or thin setting is skipped while fixedFont is set.
            if(!fixedFont) {
                fixedF=settingsStore.getValue("..setparams..","bolderFont");
                if(fixedF!=null) {
                    if(fixedF.contentEquals("true")) setBoldFont(); else setThinFont();
                }
            }
            fixedF=settingsStore.getValue("..setparams..","centerText");
            if(fixedF!=null) {
                // The stored value is inverted before toggleCenteredText is called.
                if(fixedF.contentEquals("true")) centeredText=false; else centeredText=true;
                toggleCenteredText();
            }
            fixedF=settingsStore.getValue("..setparams..","sizeSeekBarVisible");
            if(fixedF!=null) {
                if(fixedF.contentEquals("true")) {
                    sizeSeekBarVisible=true;
                    topLayout.setVisibility(View.VISIBLE);
                } else {
                    sizeSeekBarVisible=false;
                    topLayout.setVisibility(View.GONE);
                }
            }
            fixedF=settingsStore.getValue("..setparams..","lockButtons");
            if(fixedF!=null) {
                if(fixedF.contentEquals("true")) areButtonsLocked=true; else areButtonsLocked=false;
            }
            fixedF=settingsStore.getValue("..setparams..","playlistStopAtEnd");
            if(fixedF!=null) {
                // fileMode is the inverse of the playlistStopAtEnd setting.
                if(fixedF.contentEquals("true")) fileMode=false; else fileMode=true;
            }

            fixedF=settingsStore.getValue("..setparams..","loopMode");
            if(fixedF!=null) {
                if(fixedF.contentEquals("true")) setLoopMode(true); else setLoopMode(false);
            }

            fixedF=settingsStore.getValue("..setparams..","inverseVideo");
            if(fixedF!=null) {
                if(fixedF.contentEquals("true")) setInverseVideo(true); else setInverseVideo(false);
            }

            fixedF=settingsStore.getValue("..setparams..","bigButtons");
            if(fixedF!=null) {
                setBigButtons(Integer.parseInt(fixedF));
            }

            fixedF=settingsStore.getValue("..setparams..","mirrorMode");

            // mirrorMode 1, 2 and 3 select the three flag combinations. Any other number, 0
            // included, falls to the last branch.
            if(Integer.parseInt(fixedF)==1) applyMirrorState(true,true,false);
            else if(Integer.parseInt(fixedF)==2) applyMirrorState(true,false,false);
            else if(Integer.parseInt(fixedF)==3) applyMirrorState(true,false,true);
            else applyMirrorState(false,false,true);

            fixedF=settingsStore.getValue("..setparams..","orientationMode");

            // orientationMode 1 is portrait and 2 is landscape. Any other number follows the
            // sensor, and orientationMode records which one was requested.
            if(Integer.parseInt(fixedF)==1) {hostActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);orientationMode=portraitOrientation;}
            else if(Integer.parseInt(fixedF)==2){hostActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);orientationMode=landscapeOrientation;}
            else {hostActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);orientationMode=sensorOrientation;}

            fixedF=settingsStore.getValue("..setparams..","speedStep");
            if(fixedF!=null){
                // Only the exact strings "100" and "300" are kept. Any other stored value, for
                // example "250", becomes 200.
                setSpeed(fixedF.contentEquals("100")?100:fixedF.contentEquals("300")?300:200);
            }
        }

        // openPlaylistOnResume marks a playlist to open on this resume. It is cleared below, so
        // this block runs once per opening.
        if(openPlaylistOnResume) {
            playlistRunning=true;

            playlistFfButton.setVisibility(View.VISIBLE);
            playlistRwButton.setVisibility(View.VISIBLE);
            if(bigButtonsMode==1)playlistRwButton.setImageResource(R.drawable.big_ic_skip_next_24dp); else playlistRwButton.setImageResource(R.drawable.ic_skip_next_24dp);
            playlistRwButton.setRotation(180);
            // On narrow screens (under 900 px wide or under 400 dp) the settings button moves to
            // row 1, column 8 of the grid.
            if(screenWidth<900||layoutWidthDp<400) {
                GridLayout.LayoutParams params = new GridLayout.LayoutParams(playlistFfButton.getLayoutParams());
                params.rowSpec = GridLayout.spec(1, GridLayout.FILL);
                params.columnSpec = GridLayout.spec(8, 1);
                playlistFfButton.setLayoutParams(params);
            }

            // Rewrite the playlist so that paths under the prompt directory point to the recording directory
            try {
                BufferedReader buffer = new BufferedReader(new InputStreamReader(new FileInputStream(playlistPath),"ISO-8859-1"));

                String lastLine, newLine;
                String tempPath = getRecordingDirectory()+"/tempTranslationFile";

                FileOutputStream ous=new FileOutputStream(tempPath);
                Writer output =new OutputStreamWriter(ous);
                boolean isFileAltered=false;

                while ((lastLine = buffer.readLine()) != null) {
                    if(lastLine.startsWith(getPromptDirectory())) {
                        // With prompt directory "/p" and recording directory "/r", the line
                        // "/p/a.txt:x" becomes "/r/a.txt:x". Lines outside the prompt directory
                        // are copied unchanged.
                        newLine=getRecordingDirectory()+lastLine.substring(getPromptDirectory().length());
                        isFileAltered=true;
                    }
                    else newLine=lastLine;
                    output.write(newLine+"\n");
                }
                buffer.close();
                output.close();

                // The playlist is replaced only when at least one line changed. Otherwise the
                // temporary copy is removed and the original is left as is.
                if(isFileAltered) {
                    File oldPlaylist = new File(playlistPath);
                    // The original is deleted first so the temporary file can take its name.
                    oldPlaylist.delete();

                    File newPlaylist = new File(tempPath);
                    newPlaylist.renameTo(new File(playlistPath));
                } else { // Il faut effacer le fichier tempTranslationFile
                    File tempFile = new File(tempPath);
                    tempFile.delete();
                }

            } catch (UnsupportedEncodingException | FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }

            // Playback restarts from the first playlist entry.
            playlistIndex=0;

            // Open the playlist entry at the current index
            try {
                BufferedReader buffer = new BufferedReader(new InputStreamReader(new FileInputStream(playlistPath),"ISO-8859-1"));
                String lastLine=null;
                String[] parts;

                int a=0;
                // The loop stops on line number playlistIndex. A playlist with fewer lines leaves
                // lastLine null, and the else branch hides the playlist controls.
                while ((lastLine = buffer.readLine()) != null) {
                    if(a==playlistIndex)break;
                    a++;
                }

                buffer.close();


                if(lastLine!=null) {
                    // Each entry must be "name:uri". parts[0] is the file name and parts[1] the
                    // location passed to FileBrowser.
                    parts =lastLine.split(":");

                    FileBrowser.setWorkingDirectory(getApplicationContext(),parts[1]);
                    parts[0] = new String(parts[0].getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
                    FileBrowser.readFile(parts[0]);

                    setCurrentFile(parts[0]);
                    loadPreferences();
                    applyScriptHeader(FileBrowser.fileContent);

                    displayText(scriptText+"\n\n");

                    scrollTarget=-1;
                    updateScrollPosition();
                    hasSavedPlayback=true;
                    waitingForNextText=false;

                }
                else {
                    playlistRunning=false;
                    playlistFfButton.setVisibility(View.GONE);
                    playlistRwButton.setVisibility(View.GONE);
                    // The speed layout is shown again only on screens wider than 500 px.
                    if(screenWidth>500) {
                        LinearLayout ll=findViewById(R.id.layoutSpeed);
                        ll.setVisibility(View.VISIBLE);
                    }
                    playlistIndex=0;
                }

            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        isBeingRecreated=false;
        openPlaylistOnResume=false;

        // The text is sent to the network only when an entry was loaded during this resume.
        // hasSavedPlayback is then cleared so this happens once.
        if(hasSavedPlayback&&connected2Network) sendScriptText();
        if(hasSavedPlayback) updateScrollPosition();
        hasSavedPlayback=false;

        if(!checkPrefFlag(new PaidItemsManager(appContext,"","Prompter"))) {
            Log.d("Prompter", "Réseau payé !");
            isNetworkUnpaid =true;
        }

        checkCheatMode();


        //Methode permettant de récupérer les autorisations de l'application (Android 6 et supérieur)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Log.d("Prompter","Avant demande des permissions");

            if(checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) !=PackageManager.PERMISSION_GRANTED )
                requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 111);

            if(checkSelfPermission(Manifest.permission.ACCESS_NETWORK_STATE)!=PackageManager.PERMISSION_GRANTED)
                requestPermissions(new String[]{Manifest.permission.ACCESS_NETWORK_STATE}, 333);

            if(checkSelfPermission(Manifest.permission.WAKE_LOCK)!=PackageManager.PERMISSION_GRANTED)
                requestPermissions(new String[]{Manifest.permission.WAKE_LOCK}, 333);

            if(checkSelfPermission(Manifest.permission.ACCESS_WIFI_STATE)!=PackageManager.PERMISSION_GRANTED)
                requestPermissions(new String[]{Manifest.permission.ACCESS_WIFI_STATE}, 333);
            if(checkSelfPermission(Manifest.permission.BLUETOOTH)!=PackageManager.PERMISSION_GRANTED)
                requestPermissions(new String[]{Manifest.permission.BLUETOOTH}, 333);
            if(checkSelfPermission(Manifest.permission.BLUETOOTH_ADMIN)!=PackageManager.PERMISSION_GRANTED)
                requestPermissions(new String[]{Manifest.permission.BLUETOOTH_ADMIN}, 333);
            if(checkSelfPermission(Manifest.permission.RECEIVE_BOOT_COMPLETED)!=PackageManager.PERMISSION_GRANTED)
                requestPermissions(new String[]{Manifest.permission.RECEIVE_BOOT_COMPLETED}, 333);
        }
        else {
            hasCameraPermission=hasAudioPermission=true;
        }

    }

    @Override
    protected void onStart()
    {
        super.onStart();

        if(refuseToStart) return;
        // The stored flag is read and cleared in one step, so only the first start after a
        // configuration change sees it as true.
        SharedPreferences sPrefStart = appContext.getSharedPreferences("localNumVersione", Context.MODE_PRIVATE);
        boolean startAfter = sPrefStart.getBoolean("startAfterConfigurationChange",false);
        SharedPreferences.Editor editor = sPrefStart.edit();
        editor.putBoolean("startAfterConfigurationChange",false);
        editor.commit();

        Log.d("Prompter","Passage par onStart, startAfterConfigurationChange : "+startAfterConfigurationChange+" et isStartAfterConfigurationChange : "+startAfter);

        // After a configuration change only the orientation is reapplied. The full view reset and
        // default setup run on ordinary starts only.
        if(startAfterConfigurationChange) applyOrientation();
        else
        {

            resetDisplayState();
            globalFrameLayout = (FrameLayout) findViewById(R.id.frameLayoutGlobal);
            overlayFrame = (FrameLayout) findViewById(R.id.bigFrameLayoutGlobal);

            // onRestart sets mRestartedFlag, which skips initDefaults when coming back from the
            // background.
            if(!mRestartedFlag) {
                initDefaults();
            }


            // keepScreenOnPending is set by onStop when it released keep-screen-on. The flag is
            // restored here, and the toast is skipped when this start follows a configuration
            // change.
            if(keepScreenOnPending) {
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                if(!startAfter) Toast.makeText(this, appContext.getText(R.string.screen_saver_off),Toast.LENGTH_SHORT).show();
                keepScreenOnPending=false;

            }
            checkCameraAndMicrophone();
        }

        // Both flags are cleared so the next start is treated as ordinary unless onStop or
        // onRestart sets them again.
        startAfterConfigurationChange = mRestartedFlag = false;
    }

    @Override
    public void onStop()
    {
        super.onStop();

        if(refuseToStart) return;

        debugMode = false;
        SharedPreferences.Editor editor;
        // During a configuration change the flag is kept both in this instance's field and in
        // shared preferences. The replacement instance has its own field, so only the stored value
        // reaches it.
        if(isChangingConfigurations()) {

            startAfterConfigurationChange=true;
            editor = appContext.getSharedPreferences("localNumVersione", Context.MODE_PRIVATE).edit();
            editor.putBoolean("startAfterConfigurationChange",true);
            editor.commit();
        }

        else if(!isBeingRecreated&&!instanceAttente){

            stopSlave();
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

            Toast.makeText(this, appContext.getText(R.string.screen_saver_on),Toast.LENGTH_SHORT).show();
            keepScreenOnPending=true;
        }

        instanceAttente = isBeingRecreated = false;
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        if(refuseToStart) return;
        // -1 means the height has not been measured yet. The first focus change after layout
        // records it.
        if(scrollViewHeight==-1) scrollViewHeight=scrollView.getHeight();

        // The offset is computed only once the command field has a height, and while it is unset
        // or still equals the full height. For example, a 1200 px scroll view with a 150 px
        // command field gives 1050.
        if(commandField.getHeight()!=0&&(messageOffset==-1||messageOffset==scrollViewHeight)) {
            messageOffset=scrollViewHeight-commandField.getHeight();

            // Shrink the scroll view to leave room for the message zone
            if(hideMessageZone&&!buttonsBottom)  scrollView.getLayoutParams().height=messageOffset;
        }

        updateProgress(displaySpeed);

    }

    /** Dialog managing the Wifi master/slave network. */
    private class ColorPickerDialog extends Dialog {
        private Button closeButton;
	    private Context context = null;

		private void setupViews(Context context) {
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            setContentView(R.layout.managewifinetwork);
	        this.context = context;
	        this.setTitle(context.getText(R.string.wifi_management));
	        SharedPreferences prefs = this.context.getSharedPreferences("localNumVersione", Context.MODE_PRIVATE);
	        String ipMaitre = prefs.getString("leNoIpMaitre","");
	        ((EditText) findViewById(R.id.IpInput)).setText(ipMaitre);
	        closeButton = (Button) findViewById(R.id.buttonToMain);
	        closeButton.setOnClickListener(new View.OnClickListener() {
	            @Override
	            public void onClick(View v) {
	            	dismiss();
	            }
	        });
	        TextView maxslvTextlabel=(TextView)findViewById(R.id.maximumslave);
	        Button button_buy=(Button)findViewById(R.id.buttonToBuyMore);
	        if(maxSlaves==currentSlaves) {
	        	maxslvTextlabel.setVisibility(View.GONE);
	        	button_buy.setVisibility(View.GONE);
	        } else {
	        	button_buy.setOnClickListener(new View.OnClickListener() {
                    @Override
	        		public void onClick(View v) {
	        			showGameOverDialog();
	        		}
	        	});
	        }
	        // The limit text is set even when the label was hidden above.
	        maxslvTextlabel.setText(context.getText(R.string.maximumslave)+" "+String.valueOf(maxSlaves));
	        TextView myIpNumber=(TextView)findViewById(R.id.myIpNumberDisplay);
	        myIpNumber.setText(context.getText(R.string.MyIpNumber)+" "+getLocalIpAddress());
	        // Only accept text that can still become a valid IPv4 address
	        ((EditText) findViewById(R.id.IpInput)).setFilters(new InputFilter[]{
	        		new InputFilter() {
					@Override
					public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
				        // Deletions arrive with an empty source range and are always let through.
				        // Returning "" drops the typed text, while null keeps it as is.
				        if(end > start)
				        {
				            String destTxt = dest.toString();
				            // Builds the text as it would read after the edit; typing "8" at the
				            // end of "192.16" gives "192.168".
				            String resultingTxt = destTxt.substring(0, dstart) + source.subSequence(start, end) + destTxt.substring(dend);
				            // Accepts only prefixes of a dotted quad: one to four groups of one to
				            // three digits, each of the first three optionally followed by a dot.
				            // "192.168." passes, while "192..1" and "1.2.3.4.5" are rejected.
				            if (!resultingTxt.matches ("^\\d{1,3}(\\.(\\d{1,3}(\\.(\\d{1,3}(\\.(\\d{1,3})?)?)?)?)?)?")) 
				                return "";
				            else {
				                // split drops the trailing empty part, so "10.0." yields "10" and
				                // "0" and valueOf never sees an empty string. The regex caps each
				                // part at three digits, so only values 256 to 999 are refused
				                // here, e.g. "300".
				                String[] splits = resultingTxt.split("\\.");
				                for (int i=0; i<splits.length; i++) {
				                    if (Integer.valueOf(splits[i]) > 255) 
				                    	return "";	                    
				                }
				            }
				        }
				        return null;
				       }
	        	}
	        });

	        wifiSlaveButton = (Button) findViewById(R.id.buttonToWifiSlave);
	        // The label follows slaveMode; leaving slave mode below sets it back to the goslave
	        // text.
	        if (slaveMode) wifiSlaveButton.setText(R.string.quitslave);
	        	else wifiSlaveButton.setText(R.string.goslave);
            // Leaves slave mode, or connects as slave to the master IP typed in
            wifiSlaveButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    bluetoothEnabled=true;
            		if (bluetoothEnabled == false) {
                        dismiss();
                        Toast.makeText(context, R.string.bt_disabled,
                                Toast.LENGTH_SHORT).show();
                    } else {
            			if(slaveMode) { // stop slave mode
            				slaveMode=false;
            				
            				// Only topLayout depends on sizeSeekBarVisible; the middle and bottom layouts
            				// are always shown again.
            				if(sizeSeekBarVisible)
        			        	topLayout.setVisibility(LinearLayout.VISIBLE);
        			        middleLayout.setVisibility(LinearLayout.VISIBLE);
        			        paramsLayout.setVisibility(LinearLayout.VISIBLE);
        			        wifiSlaveButton.setText(R.string.goslave);
        			        Toast toast_slave = Toast.makeText(context, R.string.out_slave_mode, Toast.LENGTH_SHORT);
        			        toast_slave.show();
            			} else {
            				if (!connected) {
	                            startWebServer();
	                            EditText ipMaitre = (EditText)findViewById(R.id.IpInput);
	                            CheckBox recordIp=(CheckBox)findViewById(R.id.checkBoxRecordMasterIP);
	                            masterIp = ipMaitre.getText().toString();
	                            // The address is saved only when the box is ticked, under the key
	                            // setupViews reads back to prefill the field. commit writes
	                            // synchronously.
	                            if (recordIp.isChecked()) {
	                            	SharedPreferences.Editor myEditor = prefs.edit();
	                            	myEditor.putString("leNoIpMaitre", masterIp);
	                            	myEditor.commit();
	                            }
	                            // Port 8080 and the /prompter/ prefix match what the local server
	                            // is set up with.
	                            httpSender.fetchAsync("http://" + masterIp + ":8080/prompter/WifiCconnect"); // first connection to the Wifi master
	                            Toast.makeText(ColorPickerDialog.this.context, "Incoming link OK",Toast.LENGTH_SHORT).show();
	                            // activeMode is set before the dialog closes and enterSlaveMode
	                            // runs.
	                            activeMode = connectedState;                       	
	                            ColorPickerDialog.this.dismiss();
	                            enterSlaveMode();
	                        } else {
	                        	 Toast.makeText(ColorPickerDialog.this.context, "Invalid (already master)",Toast.LENGTH_SHORT).show();
	                    	}
            			}
                   }
                }
            });
	        
	        // Registers this device on the network and waits for a connection
	        getMasterIpButton = (Button) findViewById(R.id.buttonGetMasterIP);
            getMasterIpButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startWebServer();

                    // Once wifiConnectionLost is true, a later press only shows a toast and closes
                    // the dialog.
                    if (wifiConnectionLost) {
                        Toast.makeText(context, "Already searching.",Toast.LENGTH_LONG).show();
                        wifiDialog.dismiss();
                    } else {
                        Toast.makeText(context, "Searching",Toast.LENGTH_LONG).show();
                        // A port of -1 means the server socket is unbound. In that case nothing is
                        // registered, yet wifiConnectionLost is still set and the wait dialog still
                        // shows.
                        if (chatServer.getPort() > -1) {
                            connectionHelper.registerService(chatServer.getPort(), getWifiInetAddress());

                        } else {
                            Log.d("Prompter", "ServerSocket isn't bound.");

                        }
                        wifiConnectionLost = true;
                        wifiDialog.dismiss();
                        String message = getString(R.string.wait4connection);
                        progressDialog.setMessage(message);
                        progressDialog.show();
                    }
            
            	}
            });
            	        
	        // Makes this device the Wifi master
            wifiMasterButton = (Button) findViewById(R.id.buttonToWifiMaster);
            wifiMasterButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    bluetoothEnabled=true;
            		if (bluetoothEnabled == false) {
                        dismiss();
                        Toast.makeText(context, R.string.bt_disabled,
                                Toast.LENGTH_SHORT).show();
                    } else {
            			if (slaveMode) {
                            Toast toast = Toast.makeText(ColorPickerDialog.this.context, "Invalid (already slave)", Toast.LENGTH_SHORT);
                            toast.show();
                        } else {
            	            // connected is also set by ConnectThread after a Bluetooth link, so
            	            // either link blocks becoming master here and becoming slave in the
            	            // other button.
            	            if (!connected) {
            	                    Log.d("Prompter", "D\u00e9clenchement du mode Wifi ma\u00eetre");
            	                    // Become Wifi master and start the web server
            	                    if(	connectionHelper !=null){
            	                        connectionHelper.startDiscovery();
            	                    }
            	                    Log.d("Prompter", "Apr\u00e8s discoverServices");
            	                    // These input modes are all cleared on becoming master.
            	                    airturnActive = false;
            	                    airturn2PedalsActive = false;
            	                    airturn3Active = false;
            	                    ikanRemoteActive = false;                
            	                    commandMode = false;
            	
            	                    startWebServer();
            	                    dismiss();
            	                    Toast toast = Toast.makeText(ColorPickerDialog.this.context, "Incoming link OK",Toast.LENGTH_SHORT);
            	                    toast.show();
            	                    activeMode = connectedState;
            	                    // The main frame replaces the overlay, and atStart is cleared
            	                    // before toggleMessageZone receives it.
            	                    overlayFrame.setVisibility(View.GONE);
            	                    globalFrameLayout.setVisibility(View.VISIBLE);
            	                    atStart = false;
            	                    toggleMessageZone(atStart);
            	                    connected = true;
            	            } else {
                               	Toast toast = Toast.makeText(ColorPickerDialog.this.context, "Invalid (already master)",Toast.LENGTH_SHORT);
                            	toast.show();
                 	        }
                        } 
              	    }
            	}                       
            });
	    }
	    
	    /**
	     * The web server is built and started only while httpSender is still null. Whichever of the
	     * slave, search and master buttons runs first starts it, and the others reuse it.
	     */
	    private void startWebServer() {
	        if (httpSender == null) {
	            httpSender = NetworkFetcher.getInstance(context);
	            webFileServer = new WebFileServer();
	            webFileServer.setRootDir(getRecordingDirectory() + "/www");
	            webFileServer.setUrlPrefixAndHandler("/prompter/", networkHandler)
	                    .setUrlKey(dataKey)
	                    .setIpKey(ipKey)
	                    .setBody("Prompter OK")
	                    .setPort(8080);
	            webFileServer.start();
	        }
	    }

	    /**
	     * Views are built in the constructor, so the saved master address and the local IP are
	     * read once per dialog instance.
	     */
	    public ColorPickerDialog(Context context) {
	        super(context);
	        setupViews(context);
	    }

    }

    /** Reads from a connected Bluetooth socket and passes each received line to dataHandler. */
    private class ConnectedThread extends Thread {
        private final BluetoothSocket mBluetoothSocket;
        private final InputStream inputStream;
        private final OutputStream outputStream;

        public ConnectedThread(BluetoothSocket socket) {
            mBluetoothSocket = socket;
            InputStream tmp_input = null;
            OutputStream tmp_output = null;

            try {
                tmp_input = socket.getInputStream();
                tmp_output = socket.getOutputStream();
            } catch (IOException e) {
            }

            inputStream = tmp_input;
            outputStream = tmp_output;
        }


        public void cancel() {
            try {
                mBluetoothSocket.close();
            } catch (IOException e) {
            }

        }

        public void write(byte[] bytes) {
            try {
                outputStream.write(bytes);
            } catch (IOException e) {
            }

        }

        @Override
        public void run() {
            byte[] buffer = new byte[1024];
            int bytes = 0;

            // The loop ends only when read throws, for instance after cancel() closes the socket.
            while (true) {
                try {
                    bytes = inputStream.read(buffer);
                    if (bytes > 0) {
                        // Only the bytes actually read are copied, and the String is built with
                        // the platform default charset.
                        final byte[] receivedBytes = new byte[bytes];
                        for (int i=0; i < bytes; i++) {
                            receivedBytes[i] = buffer[i];
                        }
                        String receivedmsg = new String(receivedBytes);
                        // delimiter is used as a regular expression, and each piece becomes its
                        // own message. Read boundaries are not aligned with it, so a line arriving
                        // over two reads is posted as two pieces.
                        String[] messages = receivedmsg.split(SEPARATOR);
                        for (int i = 0; i < messages.length; i++) {
                            // The handler processes the message on its own Looper thread, not on
                            // this reader thread.
                            Message msg = dataHandler.obtainMessage();
                            Bundle outBundle = new Bundle();
                            outBundle.putString("receivedData", messages[i]);
                            msg.setData(outBundle);
                            dataHandler.sendMessage(msg);
                        }

                    }

                } catch (IOException e) {
                    break;
                }
            }
        }
    }

    /** Connects to a Bluetooth device and starts the thread handling the connection. */
    private class ConnectThread extends Thread {
        private BluetoothSocket mBluetoothSocket;


	   public ConnectThread(BluetoothDevice device) {
	            BluetoothSocket temp = null;
	            try {
	            	// The remote side must listen on the same SPP_UUID for connect() to
	            	// succeed.
	            	temp = device.createRfcommSocketToServiceRecord(SPP_UUID);
	            } catch (IOException e) {	            
                    mBluetoothSocket = null;
                    return;
	            	}
	            mBluetoothSocket = temp;
	        }

	        public void cancel() {
	            try {
	            	if (mBluetoothSocket != null) mBluetoothSocket.close();
	            } catch (IOException e) {
	            	}
	        }

        @Override
        public void run() {
            // Stop discovery before connecting
            if (bluetoothHelper != null && discoveryActive) {
                bluetoothHelper.getAdapter().cancelDiscovery();
            }

            try {
                // Connect the device through the socket. This will block
                // until it succeeds or throws an exception; a socket that could not be made fails too
                if (mBluetoothSocket == null) throw new IOException("No socket");
                mBluetoothSocket.connect();
            } catch (IOException connectException) {
                // The waiting dialog goes and the device list comes back, so the user can try again
                dismissProgressHandler.sendEmptyMessage(0);
                disconnectHandler.sendEmptyMessage(0);
                try {
                    if (mBluetoothSocket != null) mBluetoothSocket.close();
                } catch (IOException closeException) { }
                return;
            }

            // Manage the connection in a separate thread
            connectedThread = new ConnectedThread(mBluetoothSocket);
            connectedThread.start();
            // The announcement is sent only after the reader has started, and connected is set
            // only after that.
            broadcastScript("BtCconnect".getBytes());
            connected = true;
            
        }
    }

	/**
	 * Dialog for picking a bonded device to connect to, choosing a remote mode, or switching slave
	 * mode.
	 */
	private class NetworkListDialog extends Dialog {
		final MainActivity outerActivity() {
			return MainActivity.this;
		}

		private Context context = null;

		private ListView deviceList;
		private Button mainButton;

		public NetworkListDialog(Context context) {
			super(context);
			setupViews(context);
		}

		private void setupViews(final Context context) {
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			setContentView(R.layout.managenetwork);

			this.context = context;

			Spinner commandSpinner = (Spinner) findViewById(R.id.spinnerChooser);

			// Creating adapter for spinner
			List<String> commandList = new ArrayList<String>();
			commandList.add(getString(R.string.chooseYourRemoteMode));
			commandList.add(getString(R.string.goairturn));
			commandList.add(getString(R.string.goairturn2pedals));
			commandList.add(getString(R.string.goikanremote));
			commandList.add(getString(R.string.gominiremote));
			commandList.add(getString(R.string.gocustomremote));

			// spinner with commands

			// Creating adapter for spinner
			ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(
					MainActivity.this, android.R.layout.simple_spinner_item,
					commandList);
			// Drop down layout style - list view with radio button
			dataAdapter
					.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			// attaching data adapter to spinner
			commandSpinner.setAdapter(dataAdapter);
			commandSpinner
					.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
						@Override
						public void onItemSelected(AdapterView<?> parent,
								View view, int position, long id) {
							// The position follows the order of commandList. 0 is the prompt
							// entry, and 1 to 5 are the five remote modes, in the order they were
							// added.
							selectedMode = position;
						}

						@Override
						public void onNothingSelected(AdapterView<?> parent) {
						}
					});

			deviceAdapter = new BluetoothDeviceAdapter(this.context,
					android.R.layout.simple_list_item_1);

			setTitle(context.getText(R.string.network_list));

			deviceList = (ListView) findViewById(R.id.listeCommandes);
			deviceList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position,
						final long id) {

					// When the box is checked, the big-button overlay replaces the main layout.
					// Otherwise the overlay is hidden and the main layout shown.
					if (((CheckBox) findViewById(R.id.noScrollBox)).isChecked()) {

						// on adapte les layouts à la résolution

						// 3 buttons per line

						int btnHeight;
						// Integer division gives the width of each of 3 buttons per row, keeping
						// 10 px of margin. For example, 480 wide gives (480-10)/3 = 156.
						int btnWidth = (screenWidth - 10) / 3;

						// 170 px are kept for other content and the rest is split over 5 rows. For
						// example, 800 high gives (800-170)/5 = 126.
						btnHeight = (screenHeight - 170) / 5; // 5 lines

						// Buttons are resized only when a cell is under 200 px on either side. The
						// two tests that follow make both sides equal to the smaller one, so with
						// 156 x 126 every button becomes 126 x 126. Larger screens keep the
						// layout's own sizes.
						if ((btnWidth < 200) || (btnHeight < 200)) {

							if (btnHeight > btnWidth) {
								btnHeight = btnWidth;
							}

							if (btnWidth > btnHeight) {
								btnWidth = btnHeight;
							}

							// setting buttons resolution

							ViewGroup.LayoutParams btQuitParams = bigQuitMasterModeButton
									.getLayoutParams();
							btQuitParams.width = btnWidth;
							btQuitParams.height = btnHeight;
							bigQuitMasterModeButton.setLayoutParams(btQuitParams);

							ViewGroup.LayoutParams btPlayParams = bigRunOrPauseButton
									.getLayoutParams();
							btPlayParams.width = btnWidth;
							btPlayParams.height = btnHeight;
							bigRunOrPauseButton.setLayoutParams(btPlayParams);

							ViewGroup.LayoutParams btSlowerParams = bigSlowerButton
									.getLayoutParams();
							btSlowerParams.width = btnWidth;
							btSlowerParams.height = btnHeight;
							bigSlowerButton.setLayoutParams(btSlowerParams);

							ViewGroup.LayoutParams btFasterParams = bigFasterButton
									.getLayoutParams();
							btFasterParams.width = btnWidth;
							btFasterParams.height = btnHeight;
							bigFasterButton.setLayoutParams(btFasterParams);

							ViewGroup.LayoutParams btHomeParams = bigHomeButton
									.getLayoutParams();
							btHomeParams.width = btnWidth;
							btHomeParams.height = btnHeight;
							bigHomeButton.setLayoutParams(btHomeParams);

							ViewGroup.LayoutParams btPropParams = bigPropButton
									.getLayoutParams();
							btPropParams.width = btnWidth;
							btPropParams.height = btnHeight;
							bigPropButton.setLayoutParams(btPropParams);

							ViewGroup.LayoutParams btInverseParams = bigInverseVideoButton
									.getLayoutParams();
							btInverseParams.width = btnWidth;
							btInverseParams.height = btnHeight;
							bigInverseVideoButton.setLayoutParams(btInverseParams);

						}

						globalFrameLayout.setVisibility(View.GONE);

						// on règle l'overlay et on l'affiche

						overlayFrame.setVisibility(View.VISIBLE);

						// Progress 0 stands for text size 8, so a text size of 24 gives progress
						// 16. The cast drops any fractional part.
						bigSizeSeekBar
								.setProgress((int) (textSize.floatValue() - 8));

						atStart = true;
						hideMessageZone = true;

					} else {

						// on cache l'overlay
						overlayFrame.setVisibility(View.GONE);
						globalFrameLayout.setVisibility(View.VISIBLE);
						atStart = false;

					}

					// The device is taken from the row that was clicked.
					outerActivity().selectedDevice = (BluetoothDevice) deviceList
							.getItemAtPosition(position);

					String waitMessage = getString(R.string.wait4slave)
							+ " ("
							+ outerActivity().selectedDevice.getName()
							+ ")";

					Toast.makeText(NetworkListDialog.this.context,
							waitMessage, Toast.LENGTH_SHORT).show();

					// The connection attempt starts before the progress dialog is shown. This list
					// dialog is dismissed last.
					toggleMessageZone(false);

					connectThread = new ConnectThread(
							outerActivity().selectedDevice);
					connectThread.start();

					progressDialog.setMessage(waitMessage);
					progressDialog.show();
					dismiss();
				}

			});

			mainButton = (Button) findViewById(R.id.buttonToMain);
			mainButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					dismiss();
				}
			});

			quitSlaveButton = (Button) findViewById(R.id.buttonToSlave);

			// The label reflects slaveMode at the time the dialog is built, and the handler below
			// updates it when leaving slave mode.
			if (slaveMode == true) {
				quitSlaveButton.setText(R.string.quitslave);
			} else {
				quitSlaveButton.setText(R.string.goslave);
			}

			quitSlaveButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {

					if (bluetoothEnabled == false) {

						Toast.makeText(context,
								R.string.bt_disabled, Toast.LENGTH_SHORT)
								.show();

						NetworkListDialog.this.dismiss();

					} else if (slaveMode == false) {

						NetworkListDialog.this.dismiss();

						// The button's current label is kept before slave mode starts.
						pendingMessage = quitSlaveButton.getText().toString();
						startSlaveMode();

					}

					else {

						slaveMode = false;

						// displays layouts

						if (sizeSeekBarVisible == true) {
							topLayout.setVisibility(View.VISIBLE);
						}

						middleLayout.setVisibility(View.VISIBLE);
						paramsLayout.setVisibility(View.VISIBLE);

						quitSlaveButton.setText(R.string.goslave);

						Toast.makeText(context,
								R.string.out_slave_mode, Toast.LENGTH_SHORT)
								.show();

					}

				}
			});

			chooserButton = (Button) findViewById(R.id.buttonChooser);
			chooserButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					if (bluetoothEnabled == false) {

						Toast.makeText(context, R.string.bt_disabled,
								Toast.LENGTH_SHORT).show();

					} else {

						// Each case maps to a spinner position as set above. Position 0, the
						// prompt, falls into default. A case only switches its own flags on, so
						// flags set by earlier choices stay as they were.
						switch (selectedMode) {

						case 1:
							// airturn 4 mode
							Toast.makeText(context, "Airturn 4",
									Toast.LENGTH_SHORT).show();

							airturnActive = true;
							airturn2PedalsActive = false;

							break;

						case 2:
							// airturn 2 mode
							Toast.makeText(context, "Airturn 2",
									Toast.LENGTH_SHORT).show();

							airturnActive = true;
							airturn2PedalsActive = true;

							break;

						case 3:
							// ikan mode
							Toast.makeText(context, "Ikan",
									Toast.LENGTH_SHORT).show();

							ikanRemoteActive = true;

							break;

						case 4:
							// mini remote mode
							Toast.makeText(context, "Mini remote",
									Toast.LENGTH_SHORT).show();

							miniRemoteActive = true;

							break;

						case 5:
							// custom mode
							Toast.makeText(context, "Custom",
									Toast.LENGTH_SHORT).show();

							commandMode = true;

							break;

						default:
							// not valid mode
							Toast toast = Toast.makeText(context, "WTF?",
									Toast.LENGTH_SHORT);
							toast.show();

							break;

						}

					}

					dismiss();

				}
			});

			learnButton = (Button) findViewById(R.id.buttonToLearn);
			learnButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {

					if (bluetoothEnabled == false) {

						Toast.makeText(context, R.string.bt_disabled,
								Toast.LENGTH_SHORT).show();

					} else {

						Intent launchLearn = new Intent(MainActivity.this,
								LearnRemote.class);
						startActivity(launchLearn);

					}

					dismiss();

				}
			});

			airturnButton = (Button) findViewById(R.id.buttonToAirturn);
			airturnButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {

					if (bluetoothEnabled == false) {

						Toast.makeText(context, R.string.bt_disabled,
								Toast.LENGTH_SHORT).show();
						dismiss(); // on ferme la boite de dialogue juste
									// localement

					} else {

						// We activitate the airturn 4 mode.

						airturnActive = true;
						airturn2PedalsActive = false;

						dismiss();

						Toast.makeText(NetworkListDialog.this.context,
								NetworkListDialog.this.context.getText(R.string.airturnactivated),
								Toast.LENGTH_SHORT).show();

					}
				}
			});

			airturn2PedalsButton = (Button) findViewById(R.id.buttonToAirturn2pedals);
			airturn2PedalsButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View view) {

					if (bluetoothEnabled == false) {

						Toast.makeText(context, R.string.bt_disabled,
								Toast.LENGTH_SHORT).show();
						dismiss(); // on ferme la boite de dialogue juste
									// localement

					} else {

						airturnActive = true;
						airturn2PedalsActive = true;

						dismiss();

						Toast.makeText(NetworkListDialog.this.context,
								NetworkListDialog.this.context.getText(R.string.airturnactivated),
								Toast.LENGTH_SHORT).show();

					}
				}
			});

			miniRemoteButton = (Button) findViewById(R.id.buttonToMiniRemote);
			miniRemoteButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {

					if (bluetoothEnabled == false) {
						Toast.makeText(context, R.string.bt_disabled,
								Toast.LENGTH_SHORT).show();
						dismiss(); // on ferme la boite de dialogue juste
									// localement

					} else {
						miniRemoteActive = true;

						dismiss();

						Toast.makeText(NetworkListDialog.this.context,
								NetworkListDialog.this.context.getText(R.string.miniremoteactivated),
								Toast.LENGTH_SHORT).show();

					}
				}
			});

			ikanRemoteButton = (Button) findViewById(R.id.buttonToIkanRemote);
			ikanRemoteButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {

					if (bluetoothEnabled == false) {
						Toast.makeText(context, R.string.bt_disabled,
								Toast.LENGTH_SHORT).show();
						dismiss(); // on ferme la boite de dialogue juste
									// localement

					} else {

						ikanRemoteActive = true;

						dismiss();

						Toast.makeText(NetworkListDialog.this.context,
								NetworkListDialog.this.context.getText(R.string.ikanremoteactivated),
								Toast.LENGTH_SHORT).show();

					}
				}
			});

			// The helper is created once and reused on later openings of the dialog.
			if (bluetoothHelper == null) {
				bluetoothHelper = new BluetoothManager(this.context);
			}

			// bluetoothEnabled is set only when the adapter initialises. The buttons above compare
			// it with false.
			if (bluetoothHelper.initAdapter()) {
				if (!bluetoothHelper.isBluetoothEnabled()) {
					bluetoothEnabled = false;

					dismiss(); // on ferme la boite de dialogue du network list

					Intent enable = new Intent(
							BluetoothAdapter.ACTION_REQUEST_ENABLE);
					// The request code identifies this enable request when its result comes back.
					// The bonded list below is still filled while the request is pending.
					startActivityForResult(enable, REQUEST_BLUETOOTH_ENABLED);
				} else {
					bluetoothEnabled = true;
				}
				bondedDevices = bluetoothHelper.getAdapter().getBondedDevices();
				deviceAdapter.clear();
				// The list is cleared first, so reopening the dialog does not add devices twice.
				for (Object o : bondedDevices) {
					deviceAdapter.add((BluetoothDevice) o);
				}
				deviceList.setAdapter(deviceAdapter);
			}

		}

	}

	/**
	 * Reacts to ACL disconnection by stopping scrolling and slave mode and turning the screen red.
	 * Any other action is only logged.
	 */
	private class DisconnectReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {

			final String action = intent.getAction();
			if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action)) {

				ActionBar myActionBar = getActionBar();

				if (myActionBar != null) {
					myActionBar.show();
				}

				// slaveMode is read before stopSlave() runs, so the test below uses the mode that
				// was in effect when the link dropped.
				boolean goingAsSlave = slaveMode; // variable a affiner

				connectionLostAlert = true;
				stopScrolling();
				stopSlave();
				applyColors(Color.RED, Color.WHITE); // rouge écran, lettres
														// blanches

				Toast.makeText(context, R.string.networklost, Toast.LENGTH_LONG)
						.show();

				// s'il était en slave on le fait revenir dans le manager

				if (goingAsSlave) {
					// The return to the manager is handed to the handler rather than done inside
					// onReceive.
					disconnectHandler.sendEmptyMessage(0);
				}

			} else {
				Log.w("Prompter", "BTdisconnectReceiver unexpected action: "
						+ action);
			}
		}
	}
}
