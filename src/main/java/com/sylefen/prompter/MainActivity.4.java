package com.sylefen.prompter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Camera;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ImageButton;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import app.prompter.PaidItemsManager;
import app.prompter.PrompterDatabase;
import prompter.ui.NetworkFetcher;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Map;
import java.util.Scanner;
import java.util.SortedMap;

public class MainActivity extends Activity {

    private static ImageButton nextButton;
    private static ScrollView scrollView;
    private static Context appContext;
    private static int displaySpeed;
    private static ImageButton playButton;
    private static ImageButton slowerButton;
    private static ImageButton micButton;
    private static ImageButton videoButton;
    private static ImageButton homeButton;
    private static TextView textView;
    private static ImageButton fasterButton2;
    private static ImageButton settingsButton;
    private static int localMode;
    private static int connectedState;
    private static int activeMode;
    private static Float textSize;
    private static String scriptText;
    private static String currentFileName;
    private static int scrollOffset;
    private static int scrollDelay;
    private static Integer bigButtonsMode;
    private static boolean inverseVideo;
    private static boolean inverseSet;
    private static boolean isFixedFont;
    private static boolean fixedFont;
    private static boolean boldFont;
    private static boolean centeredText;
    private static boolean fullScreen;
    private static boolean mirrorMode;
    private static boolean loopMode;
    private static boolean areButtonsLocked;
    private static boolean hideMessageZone;
    private static Boolean connectionLost2;
    private static Boolean scrollAtBottom;
    private static Boolean fileMode;
    private static int currentPosition;
    private static Boolean hasSavedPlayback;
    private static ConnectedThread connectedThread;
    private static MenuItem loadMenuItem;
    private static boolean connected;
    private static Boolean resetPending;
    private static final String delimiter;
    private static NetworkFetcher httpSender;
    private static ArrayList peerAddresses;
    private static PrompterDatabase settingsStore;
    private static final Integer BASE_INTEGER;
    private static Long delayMillis;
    private Boolean autoScroll2;
    private Boolean autoStart;
    private Boolean oldInterface;
    private Integer speedStep;
    private boolean mirrorVertical;
    private boolean atEnd;
    private Boolean flagJ;
    private Boolean autoScrollPending;
    private Boolean isReloadPending;
    private boolean slaveMode;
    private boolean editTextActive;
    private String savedText;
    private Boolean enabledFlag;
    private Integer orientationMode;
    private SortedMap allEncodings;
    private SortedMap arabicCharsets;
    private SortedMap balticCharsets;
    private SortedMap celticCharsets;
    private SortedMap cyrillicCharsets;
    private SortedMap centralEuropeEncodings;
    private SortedMap cachedSettings;
    private SortedMap easternEuropeEncodings;
    private SortedMap greekCharsets;
    private SortedMap cachedStrings;
    private SortedMap japaneseCharsets;
    private SortedMap koreanCharsets;
    private SortedMap nordicCharsets;
    private SortedMap addressMap;
    private SortedMap turkeyEncodings;
    private SortedMap vietnameseCharsets;
    private SortedMap lineMap;

    // Sends the text to the peers: over the connected thread in local mode, over HTTP otherwise
    private static void broadcastScript(byte[] scriptBytes) {
        // The bytes are decoded with the platform default charset.
        String text = new String(scriptBytes),
                packet = MainActivity.delimiter + text + MainActivity.delimiter;
        if (activeMode == localMode) {
            // In local mode nothing is sent until a connected thread exists.
            if (connectedThread == null) {
                return;
            }
            connectedThread.write(packet.getBytes());
        } else if (activeMode == connectedState && peerAddresses.size() > 0) {
            Iterator peerIterator = peerAddresses.iterator();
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
            settingsStore.putBoolean("..setparams..", "sizeSeekBarVisible", autoStart);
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
            autoScrollPending = Boolean.TRUE;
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
        int slower_icon_resource;
        // Any value other than 1 picks the normal icons; a null mode throws on unboxing after
        // being stored.
        if (mode == 1) {
            playButton.setImageResource(R.drawable.big_ic_play_arrow_24dp);
            fasterButton2.setImageResource(R.drawable.big_svg_bigfaster);
            slowerButton.setImageResource(R.drawable.big_svg_bigslower);
            homeButton.setImageResource(R.drawable.big_ic_home_24dp);
            micButton.setImageResource(R.drawable.big_ic_mic_24dp);
            videoButton.setImageResource(R.drawable.big_ic_videocam_24dp);
            nextButton.setImageResource(R.drawable.big_ic_skip_next_24dp);
            slower_icon_resource = R.drawable.big_ic_skip_next_24dp;
        } else {
            playButton.setImageResource(R.drawable.ic_play_arrow_24dp);
            fasterButton2.setImageResource(R.drawable.svg_bigfaster);
            slowerButton.setImageResource(R.drawable.svg_bigslower);
            homeButton.setImageResource(R.drawable.ic_home_24dp);
            micButton.setImageResource(R.drawable.ic_mic_24dp);
            videoButton.setImageResource(R.drawable.ic_videocam_24dp);
            nextButton.setImageResource(R.drawable.ic_skip_next_24dp);
            slower_icon_resource = R.drawable.ic_skip_next_24dp;
        }
        // The same skip icon, turned around, is used for the opposite direction
        nextButton.setRotation(180.0f);
        settingsButton.setImageResource(slower_icon_resource);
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
            case 0:
                degrees = 0;
                break;
            case 1:
                degrees = 90;
                break;
            case 2:
                degrees = 180;
                break;
            case 3:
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
        if (facing == Camera.CameraInfo.CAMERA_FACING_FRONT && (rotation == 1 || rotation == 3)) {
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
        Menu subMenu1 = myMenu.addSubMenu(R.string.cloud_encoding),
                myItems = subMenu1.addSubMenu("All");

        Iterator it = this.allEncodings.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry item = (Map.Entry) it.next();
            myItems.add((CharSequence) item.getKey());
        }
        if (this.arabicCharsets != null) {
            myItems = subMenu1.addSubMenu("Arab");
            it = this.arabicCharsets.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry item = (Map.Entry) it.next();
                myItems.add((CharSequence) item.getKey());
            }
        }
        if (this.balticCharsets != null) {
            myItems = subMenu1.addSubMenu("Baltic");
            it = this.balticCharsets.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry item = (Map.Entry) it.next();
                myItems.add((CharSequence) item.getKey());
            }
        }
        if (this.celticCharsets != null) {
            myItems = subMenu1.addSubMenu("Celtic");
            it = this.celticCharsets.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry item = (Map.Entry) it.next();
                myItems.add((CharSequence) item.getKey());
            }
        }
        if (this.cyrillicCharsets != null) {
            myItems = subMenu1.addSubMenu("Cyrillic");
            it = this.cyrillicCharsets.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry item = (Map.Entry) it.next();
                myItems.add((CharSequence) item.getKey());
            }
        }
        if (this.centralEuropeEncodings != null) {
            myItems = subMenu1.addSubMenu("Central Europe");
            it = this.centralEuropeEncodings.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry item = (Map.Entry) it.next();
                myItems.add((CharSequence) item.getKey());
            }
        }
        // The label comes from the string given here, not the field name: cachedSettings feeds
        // Chinese, cachedStrings Hebrew, addressMap Thai and lineMap Western Europe.
        if (this.cachedSettings != null) {
            myItems = subMenu1.addSubMenu("Chinese");
            it = this.cachedSettings.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry item = (Map.Entry) it.next();
                myItems.add((CharSequence) item.getKey());
            }
        }
        if (this.easternEuropeEncodings != null) {
            myItems = subMenu1.addSubMenu("Eastern Europe");
            it = this.easternEuropeEncodings.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry item = (Map.Entry) it.next();
                myItems.add((CharSequence) item.getKey());
            }
        }
        if (this.greekCharsets != null) {
            myItems = subMenu1.addSubMenu("Greek");
            it = this.greekCharsets.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry item = (Map.Entry) it.next();
                myItems.add((CharSequence) item.getKey());
            }
        }
        if (this.cachedStrings != null) {
            myItems = subMenu1.addSubMenu("Hebrew");
            it = this.cachedStrings.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry item = (Map.Entry) it.next();
                myItems.add((CharSequence) item.getKey());
            }
        }
        if (this.japaneseCharsets != null) {
            myItems = subMenu1.addSubMenu("Japanese");
            it = this.japaneseCharsets.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry item = (Map.Entry) it.next();
                myItems.add((CharSequence) item.getKey());
            }
        }
        if (this.koreanCharsets != null) {
            myItems = subMenu1.addSubMenu("Korean");
            it = this.koreanCharsets.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry item = (Map.Entry) it.next();
                myItems.add((CharSequence) item.getKey());
            }
        }
        if (this.nordicCharsets != null) {
            myItems = subMenu1.addSubMenu("Northern Europe");
            it = this.nordicCharsets.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry item = (Map.Entry) it.next();
                myItems.add((CharSequence) item.getKey());
            }
        }
        if (this.addressMap != null) {
            myItems = subMenu1.addSubMenu("Thai");
            it = this.addressMap.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry item = (Map.Entry) it.next();
                myItems.add((CharSequence) item.getKey());
            }
        }
        if (this.turkeyEncodings != null) {
            myItems = subMenu1.addSubMenu("Turkey");
            it = this.turkeyEncodings.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry item = (Map.Entry) it.next();
                myItems.add((CharSequence) item.getKey());
            }
        }
        if (this.vietnameseCharsets != null) {
            myItems = subMenu1.addSubMenu("Vietnam");
            it = this.vietnameseCharsets.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry item = (Map.Entry) it.next();
                myItems.add((CharSequence) item.getKey());
            }
        }
        if (this.lineMap != null) {
            myItems = subMenu1.addSubMenu("Western Europe");
            it = this.lineMap.entrySet().iterator();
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
        // connectionLost2 and isReloadPending are unboxed, so they must not be null.
        if (connectionLost2) {
            setInverseVideo(Boolean.FALSE);
            connectionLost2 = Boolean.FALSE;
        }

        if (this.slaveMode) {
            Toast.makeText(getApplicationContext(), R.string.in_slave_mode, 0).show();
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
                    Log.d("Prompter", "Une IP : " + inetAddress.getHostAddress().toString());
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
     * @param pieceOfCake the script text
     */
    public static void applyScriptHeader(String pieceOfCake) {
        int size = -1, inverse = -1, fixed = -1, loop = -1, bottom = -1;

        if (currentFileName != "" && loadMenuItem != null) {
            loadMenuItem.setEnabled(true);
        }
        // Reset so that a script without a starthere: line does not keep the previous marker.
        currentPosition = -1;
        Scanner scanner = new Scanner(pieceOfCake);
        int speed = -1, lineCount = 0;
        while (scanner.hasNextLine()) {
            String line = scanner.nextLine();
            // Keys are matched by prefix; if one appears more than once among the scanned lines,
            // the last one wins.
            if (line.startsWith("speed:")) {
                // The rest of the line must be a plain integer. Anything else throws
                // NumberFormatException out of this method before any setting is applied; the same
                // holds for size.
                speed = Integer.parseInt(line.substring(6));
            }
            if (line.startsWith("size:")) {
                size = Integer.parseInt(line.substring(5));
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
        scriptText = pieceOfCake;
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
}
