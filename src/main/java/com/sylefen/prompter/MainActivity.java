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
	private static Button menuButton;
	private static TextView clockText;
	private static TextView bigSizeText;
	private static TextView notesText;
	private static LinearLayout topLayout;
	private static TextView chooserText;
	private static LinearLayout bottomLayout;
	private static TextView listTitleText;
	private static TextView bigSpeedText;
	private static TextView optionText;
	private static FrameLayout bigButtonsFrame;
	private static TextView quitScrollingText;
	private static SeekBar speedSeekBar;
	private static ScrollView scrollView;
	private static SeekBar sizeSeekBar;
	private static ScrollView bigScrollView;
	private static Context appContext;
	private static ScrollView listScrollView;
	private static int scrollSpeed;
	private static ImageButton playButton;
	private static ImageButton settingsButton;
	private static ImageButton micButton;
	private static ImageButton videoButton;
	private static ImageButton fasterButton;
	private static ImageButton slowerButton;
	private static TextView textView;	// Le texte de la pièce à défiler
	private static ImageButton nextButton;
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
	private static String lipsumText;
	private static String currentFileName;
	private static int scrollLine;
	private static int lastScrollLine;
	private static int scrollDelay;
	private static int scrollStartLine;
	private static int oldScrollStartLine;
	private static int lastCurrentPosition;
	private static Integer screenWidth;
	private static Integer screenHeight;
	private static Integer extraHeight;
	private static Boolean sendSpSize;
	private static Boolean sendSpSizeAlt;
	private static boolean inverseVideo;
	private static boolean isPaused;
	private static boolean inverseSet;
	private static boolean fixedFont;
	private static boolean boldFont;
	private static boolean centeredText;
	private static boolean fullScreen;
	private static boolean mirrorMode;
	private static boolean scrollToBottom;
	private static boolean loopMode;
	private static boolean buttonsLocked;
	private static boolean hideMessageZone;
	private static Boolean connectionLost2;
	private static Boolean fileMode;
	private static Boolean showButtons;
	private static Boolean atStart;
	private static int myStartLine;
	private static Boolean checkSizeOnly;
	private static ConnectedThread connectedThread;
	private static MenuItem statusMenuItem;
	private static long lastHeartbeat;
	private static boolean connected;
	public static boolean inForeground;
	private static Boolean searching;
	private static final String SEPARATOR;
	private static String playlistPath;
	private static ServerSocketHolder serverSocketHolder;
	private static ArrayList playlist;
	private static PaidItemsManager paidItemsManager;
	private static final Integer MODE_OFF;
	private static final Integer MODE_IN;
	private static final Integer MODE_OUT;
	private static Long lastTapTime;
	public static Boolean keepScreenOn;
	static int defaultSpeed;
	static Float defaultTextSize;
	private Button okButton;
	private Button loadButton;
	private Button saveButton;
	private Button importButton;
	private Button exportButton;
	private Handler mHandler;
	private Handler scrollHandler;
	private Handler timerHandler;
	private Handler mHandlerDisconnect;
	private Handler connectHandler;
	private Handler messageHandler;
	private Handler clockHandler;
	private Handler sizeHandler;
	private BluetoothDevice bluetoothDevice;
	private Context ctx;
	private NsdHelper nsdHelper;
	private ProgressDialog progressDialog;
	private Handler heartbeatHandler;
	NetworkFetcher networkFetcher;
	private Set pairedDevices;
	private Handler networkHandler;
	private BluetoothDeviceAdapter deviceAdapter;
	private AcceptThread acceptThread;
	private String text;
	private ImageButton inverseVideoButton;
	private ImageButton bigFasterButton;
	private ImageButton bigSlowerButton;
	private ImageButton bigQuitButton;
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
	private Button cancelButton;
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
	private Boolean resetPending;
	private Boolean editMode;
	private boolean menuOpened;
	private boolean settingsOpened;
	private boolean listOpened;
	private boolean notesOpened;
	private boolean aboutOpened;
	private boolean chooserOpened;
	private Boolean hasAudioPermission;
	private Boolean hasCameraPermission;
	private Boolean isPromptVisible;
	private Boolean waitingForFile;
	private Boolean fileMenuOpened;
	private Boolean isSecondInterface;
	private Boolean networkFile;
	private boolean isDiscovering;
	private boolean isAdvertising;
	private Boolean isScrolling;
	private BluetoothManager bluetoothManager;
	private Activity thisActivity;
	private DeviceDialog deviceDialog;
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
	private int cameraId;
	private int scrollPosition;
	private int lastScrollPosition;
	private int smallButtonSize;
	private int mediumButtonSize;
	private int largeButtonSize;
	private ArrayList filesList;
	private String videoPath;
	private String scriptText;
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
	private Integer bigButtonsMode;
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
	private OptionsDialog optionsDialog;
	private SeekBar.OnSeekBarChangeListener sizeSeekBarListener;

	/**
	 * In the int fields below, -1 means "not set yet"; for example, doForwardScroll only applies
	 * myStartLine when it differs from -1.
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
		lipsumText = "Lorem ipsum dolor sit amet, consectetur adipiscing elit.\n" +
				"Aenean at elit neque, at vestibulum nulla.\n" +
				"Proin consequat mauris eu lacus lacinia semper. Donec semper leo ut tellus faucibus ac porta ante egestas. Donec eu dolor vitae metus tempus tincidunt sit amet sit amet eros. Pellentesque sed mi a sapien fringilla malesuada quis vitae leo. Morbi varius adipiscing odio et luctus. In ornare iaculis enim eget condimentum. Integer quis arcu nibh. Maecenas pulvinar purus vitae augue sollicitudin sagittis non vitae turpis. Nullam luctus laoreet tincidunt. Praesent semper, tortor in pulvinar imperdiet, tellus lacus scelerisque tellus, ac tristique lectus augue vel metus.\n" +
				"\n" +
				"Integer pretium eleifend accumsan. In a ligula a nisi viverra rutrum nec eu magna. Duis dictum, mauris blandit gravida adipiscing, lorem elit sodales turpis, sed sodales dolor augue gravida massa. Duis justo massa, porttitor in venenatis eu, adipiscing eu velit. Quisque vel lorem neque, ac pharetra sem. Nam in mollis nibh. Morbi ac turpis velit. Proin fermentum hendrerit eros viverra mattis. Curabitur rhoncus gravida interdum. Praesent at magna tellus. Aliquam non mollis diam. Suspendisse potenti. Nulla vitae ligula ac leo convallis faucibus. Curabitur tincidunt lorem in nisl venenatis ullamcorper. Mauris consequat quam malesuada dolor imperdiet sit amet vehicula felis ullamcorper. ";
		currentFileName = "";
		scrollLine = 1;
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
		connectionLost2 = off;
		// The chained assignment sets both fileMode and showButtons to TRUE.
		showButtons = fileMode = Boolean.TRUE;
		atStart = off;
		myStartLine = -1;
		checkSizeOnly = off;
		connectedThread = null;
		statusMenuItem = null;
		lastHeartbeat = 0L;
		connected = false;
		inForeground = false;
		searching = off;
		SEPARATOR = new Character ('\u0016').toString();
		playlistPath = "/storage/emulated/0/Prompter/Playlists/prem.lst";
		serverSocketHolder = null;
		playlist = new ArrayList<>();
		paidItemsManager = null;
		MODE_OFF = 0;
		MODE_IN = 1;
		MODE_OUT = 2;
		lastTapTime = 0L;
		keepScreenOn = off;
		defaultSpeed = 30;
		defaultTextSize = 30.0F;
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
		thisActivity = this;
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
		scriptText = "";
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
		sizeSeekBarListener = new SeekBar.OnSeekBarChangeListener()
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
				// setTextSize(float) takes sp, while getTextSize below returns pixels, which is
				// why the value sent can be in either unit.
				MainActivity.textView.setTextSize (MainActivity.textSize.floatValue());
				MainActivity.showTextSize (MainActivity.textSize);
				if (MainActivity.connected)
				{
					// Sans mode sp, on envoie la taille en pixels ; sinon la valeur du curseur
					MainActivity.sendMessage (("SizeSeekBar" + String.valueOf (!MainActivity.sendSpSize.booleanValue()
							&& !MainActivity.sendSpSizeAlt.booleanValue() ? (int) MainActivity.textView.getTextSize()
							: Math.round (MainActivity.textSize.floatValue()))).getBytes());
				}
				MainActivity.showSpeed (MainActivity.scrollSpeed);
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
	 * This receiver handles only ACL_DISCONNECTED; any other action is logged and ignored.
	 */
	private class DisconnectReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive (Context context, Intent intent)
		{
			if ("android.bluetooth.device.action.ACL_DISCONNECTED".equals (intent.getAction()) )
			{
				// getActionBar returns null when the theme has no action bar.
				ActionBar actionBar = getActionBar();
				if (actionBar != null)
					actionBar.show();
				// The role is captured before doStopSlave runs, so the final check uses the role
				// held when the link dropped.
				Boolean mTemp = isSlave;
				// This flag is what makes doForwardScroll clear the red lost state on the next
				// forward scroll.
				connectionLost2=true;
				doStopScrolling();	// Arrête engin de défilement ;-)
				doStopSlave();	// On revient en Mode MANUEL à ce moment la !
				setColors (Color.RED, Color.WHITE);	// Voilà un peu de rouge
				Toast.makeText (context, R.string.networklost, Toast.LENGTH_LONG).show();
				if (mTemp) mHandlerDisconnect.sendEmptyMessage (0);
			} else
			{
				Log.w ("Prompter", "BTdisconnectReceiver unexpected action: " + intent.getAction());
			}
		}
	}

	// Client de la chose
	private class ConnectThread extends Thread
	{

		private BluetoothSocket mmSocket;

		/**
		 * This is the client side. It connects to a device that is running AcceptThread with the
		 * same UUID.
		 */
		public ConnectThread (BluetoothDevice device)
		{
			// Get a BluetoothSocket to connect with the given BluetoothDevice.
			// SPP_UUID is also used in the server code.
			try
			{
				mmSocket = device.createRfcommSocketToServiceRecord (SPP_UUID);
			}
			catch (IOException e)
			{
				mmSocket = null;
			}
		}

		@Override
		public void run()
		{
			if (bluetoothManager != null)
			{
				// An ongoing discovery slows down an RFCOMM connect, so discovery is stopped
				// first.
				if (isDiscovering)
					bluetoothManager.getAdapter().cancelDiscovery();
			}
			try
			{
				// This call blocks until the link is up or fails, which is why it runs on its own
				// thread. Calling cancel() from another thread makes it throw.
				mmSocket.connect();
			}
			catch (IOException connectException)
			{
				// Unable to connect; close the socket and get out
				try
				{
					mmSocket.close();
				}
				catch (IOException closeException)
				{
				}
				// On failure connected stays false and no ConnectedThread is created.
				return;
			}

			// The ConnectedThread is started before the greeting is sent, and connected becomes
			// true only after both.
			connectedThread = new ConnectedThread (mmSocket);
			connectedThread.start();
			sendMessage ("BtCconnect".getBytes());
			connected = true;
		}

		/**
		 * Will cancel an in-progress connection, and close the socket
		 */
		public void cancel()
		{
			try
			{
				mmSocket.close();
			}
			catch (IOException e)
			{
			}
		}

	}
	/**
	 * This is the server side. It accepts a single incoming connection and then stops listening.
	 */
	private class AcceptThread extends Thread
	{
		/**
		 * This initializer runs before the constructor body, which replaces it with the manager's
		 * adapter. bluetoothManager must therefore be non-null before construction.
		 */
		BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		private final BluetoothServerSocket mmServerSocket;
		public AcceptThread()
		{
			bluetoothAdapter = bluetoothManager.getAdapter();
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
				mmServerSocket.close();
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
		if (connectionLost2)
		{
			Boolean off = Boolean.FALSE;
			setLostState (off);
			connectionLost2 = off;
		}
		Log.d ("Prompter", "Dans doForwardScroll, myStartLine : " + myStartLine + " et ligneScrollEnCours : " + scrollLine);
		// Despite its name, scrollLine holds a vertical pixel offset for scrollTo. For example,
		// 120 becomes 420.
		int newLine = scrollLine + 300;
		scrollLine = newLine;
		lastScrollLine = newLine;
		scrollPosition = newLine;
		// Only scrollLine is clamped here; lastScrollLine and scrollPosition keep the raw sum.
		if (newLine < 0)
		{
			scrollLine = 0;
		}
		if (scrollToBottom)
		{
			// This is the largest useful offset. With text 5000 px tall in a 1200 px view, the
			// result is 3800.
			scrollLine = textView.getHeight() - scrollView.getHeight();
		}
		scrollView.scrollTo (0, scrollLine);
		// A set start line overrides the jump just made. With a line height of 40 and myStartLine
		// 9, the target is 400.
		if (myStartLine != -1)
		{
			int target = textView.getLineHeight() * (myStartLine + 1);
			if (scrollToBottom)
			{
				target = textView.getHeight() - scrollView.getHeight();
			}
			scrollLine = target;
			scrollView.scrollTo (0, target);
		}
		if (connected)
		{
			// The peer receives the new first visible text so it can show the same place.
			sendMessage (("StartOfDisplayedText" + startOfDisplayedText()).getBytes());
		}
	}
}
