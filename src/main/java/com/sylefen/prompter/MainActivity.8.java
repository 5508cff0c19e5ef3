package com.sylefen.prompter;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import app.prompter.BluetoothDeviceAdapter;
import app.prompter.BluetoothManager;
import app.prompter.PaidItemsManager;
import app.prompter.PrompterDatabase;

import prompter.ui.NetworkFetcher;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Enumeration;
import java.util.Scanner;
import java.util.Set;
import java.util.SortedMap;

/**
 * Prompter screen: shows the script in one of two scroll views, handles remotes and keyboard, and
 * sends state changes to a connected screen. Most state is static and shared by the static
 * helpers.
 */
public class MainActivity extends Activity {

    private static Context appContext;
    private static TextView textView;
    private static TextView infoText;
    private static TextView bigSpeedText;
    private static TextView clockText;
    private static TextView autoText;
    private static TextView countText;
    private static ScrollView scrollView;
    private static ScrollView horizontalScrollView;
    private static ScrollView editScroll;
    private static TextView leftTimeText;
    private static int scrollOffset; // Mémorise l'offset du scroll
    private static int displaySpeed;
    static Float defaultScrollSpeed;
    static int counter;
    private static Boolean connectionLost2, hasSavedPlayback, autoSizeEnabled, isFixedSize, atStart;
    private static int scrollHeight, scrollDelay, currentPosition, defaultScrollOffset;
    private static Float textSize;
    private static int connectedState;
    private static boolean fixedFont, inverseVideo, mirrorMode, hideMessageZone, isPaused2, connected;
    private static Integer screenHeight, screenWidth;
    private Integer layoutHeight; // Dimensions utiles
    private static Boolean enabledFlag; // Vrai si paysage
    private static Boolean scrollAtBottom;
    private static String scriptText, playlistPath;
    public static boolean debugMode;
    private static NetworkFetcher httpSender;
    private static PrompterDatabase settingsStore;
    private static Long delayMillis;
    private Handler scrollHandler;
    private static TextView commandField; // Champ principal
    private RelativeLayout bottomLayout2;
    private Long lastScrollTime;
    private boolean airturnActive, airturn2PedalsActive, miniRemoteActive, ikanRemoteActive, commandMode, isNetworkUnpaid, editTextActive; // True si on est en mode télécommande
    private Boolean autoStart;
    private int lastScrollPosition;
    private boolean connecting, isAtEnd;
    private int playlistIndex;
    private String pendingMessage;
    private SortedMap cachedStrings;
    private SortedMap lineMap;
    private SortedMap entryMap;
    private SortedMap itemMap;
    private BluetoothManager bluetoothHelper;
    private BluetoothDeviceAdapter deviceAdapter;
    private Set bondedDevices; // Devices Bluetooth disponibles pour remote
    private Boolean networkLost, bluetoothEnabled;

    /**
     * Shows the speed value and recomputes the total and remaining scroll time. At the start
     * position it stops after the two labels.
     */
    private static void updateProgress(Integer labelValue){
        // Records the last step reached, so the NullPointerException report says where it stopped.
        // An unset atStart also ends up here through unboxing.
        Integer quelFlag = 0;
        try {
            if (clockText != null) {
                clockText.setText(labelValue.toString());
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
            delayMillis = lineDelay * (textView.getHeight() - scrollView.getHeight()) / 1000L; // Temps total de défilement
            quelFlag = 4;
            if (atStart) return;
            quelFlag = 5;
            // Splits seconds into minutes and seconds: 125 gives 2 and 5, shown as " 2mn05s
            // (125s)".
            Long remainingTime = delayMillis / 60;
            Long remainingSeconds = delayMillis - remainingTime * 60;
            quelFlag = 6;
            String infoStr = " " + remainingTime.toString() + "mn" + (remainingSeconds < 10 ? "0" : "") + remainingSeconds.toString() + "s (" + delayMillis.toString() + "s)";
            quelFlag = 7;
            infoText.setText(infoStr);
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
            editScroll.getLayoutParams().height = scrollHeight; // On force à la même taille le contenu
            Log.d("Prompter", "switchScrollPlace avec isScrollAtBottom : " + scrollAtBottom + ", recalcul hauteurMonScroll : " + scrollHeight);
            if (scrollAtBottom){
                editScroll.setVisibility(View.VISIBLE);
                horizontalScrollView.setVisibility(View.GONE);
                // Both static references are swapped, so every later scroll or text call acts on
                // the pair that is now visible.
                scrollView=editScroll;
                textView = countText;
                scrollAtBottom = false;
            } else {
                editScroll.setVisibility(View.GONE);
                horizontalScrollView.setVisibility(View.VISIBLE);
                scrollView=horizontalScrollView;
                textView = autoText;
                scrollAtBottom = true;
            }
            // Only when the edit scroll is shown does its height come from the screen. Landscape
            // width 1080 gives 980, then 680 for the view.
            if (!scrollAtBottom) {
                if (enabledFlag) {
                    scrollHeight = screenWidth - 100;
                } else {
                    scrollHeight = screenHeight;
                }
                editScroll.getLayoutParams().height = scrollHeight - 300;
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
            Long remainingSeconds = delayMillis - (delayMillis * scrollOffset / maxScroll);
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
    private void doBackScroll2() {
        Log.d("Prompter", "Demande de backScroll");
        if (connectionLost2) {
            setInverseVideo(false);
            connectionLost2 = false;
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
            String blabla = "StartOfDisplayedText" + getVisibleTextStart() ;
            broadcastScript(blabla.getBytes());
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
                FileBrowser.setLibrary(getApplicationContext(), parts[1]);
                FileBrowser.setFileName(parts[0]);
                setCurrentFile(parts[0]);
                loadPreferences();
                ScrollView myStartScroll = scrollView; // On stocke la ScrollView actuelle pour la restaurer ensuite
                // applyScriptHeader runs with no ScrollView. The saved one is put back right
                // after.
                scrollView = null; // ScrollView neutralisée pendant l'application de l'entête
                applyScriptHeader(FileBrowser.scriptContent);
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
        defaultScrollSpeed *= scaleFactor;
        counter = Math.round(defaultScrollSpeed);
        // Only counter is clamped to 10..137, so textSize stays between 23.4 and 188.5.
        // defaultScrollSpeed keeps the unclamped product.
        if (counter < 10) counter = 10;
        if (counter >137) counter = 137;
        textSize = (counter+8) * 1.3f;
        textView.setTextSize(textSize);
        updateProgressText(textSize);
        if (connected) { // Update other screen, in the case no update while paused
            // With auto or fixed size the rounded size value is sent, otherwise the view's current
            // size in pixels.
            Integer valueToSend = (autoSizeEnabled || isFixedSize)? Math.round(textSize) : (int) textView.getTextSize();
            String blabla = "SizeSeekBar" + valueToSend.toString() ;
            broadcastScript(blabla.getBytes());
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
                if(isAtEnd) loadLineAtIndex(); // Uniquement si on est à la fin du script
                else blinkRootFrame();
                return true;
            } else if (foundAction.contentEquals("boutonPlaylistFF")) {
                if (isAtEnd) loadPlaylistEntry();
                else blinkRootFrame();
                return true;
            } else if (foundAction.contentEquals("boutonHome")) {
                updateScrollPosition();
                return true;
            } else if ((foundAction.contentEquals("inverseVideoButton"))){
                toggleInverseVideo();
                if (connectionLost2) { // On sort de l'alerte rouge
                    setInverseVideo(false);
                    connectionLost2 = false;
                }
                return true;
            } else if (foundAction.contentEquals("boutonProp")) {
                if (connectionLost2) { // On sort de l'alerte rouge
                    setInverseVideo(false);
                    connectionLost2 = false;
                }
                toggleSpeedMode();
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
                doBackScroll2();
                return true;
            }
        }

        // Utilisation d'une télécommande en mode Bluetooth Classique, avec codes clavier prédéfinis
        if ((isNetworkUnpaid)&&(ikanRemoteActive) && event.getAction() == KeyEvent.ACTION_DOWN) { // Débloqué par LearnRemote
            if (event.getKeyCode() == 7) {
                toggleScrolling();
                return true;
            } else if (event.getKeyCode() == 9){
                increaseSpeed();
                return true;
            } else if (event.getKeyCode() == 11){
                decreaseSpeed();
                return true;
            } else if (event.getKeyCode() == 12) {
                if(isAtEnd) loadLineAtIndex(); // Uniquement si on est à la fin du script
                else blinkRootFrame();
                return true;
            } else if (event.getKeyCode() == 13) {
                if (isAtEnd) loadPlaylistEntry();
                else blinkRootFrame();
                return true;
            } else if (event.getKeyCode() == 15) {
                toggleMirrorMode();
                return true;
            } else if (event.getKeyCode() == 129) {
                updateScrollPosition();
                return true;
            }
        }

        // Utilisation de la "télécommande" AirTurn
        if (isNetworkUnpaid&&(airturnActive) && event.getAction() == KeyEvent.ACTION_DOWN) { // Débloqué par LearnRemote
            if (event.getKeyCode() == 19) { // Pédale Haut : démarrer/stopper le défilement
                toggleScrolling();
                return true;
            } else if (event.getKeyCode() == 20){
                if (airturn2PedalsActive) {
                    updateScrollPosition(); // Seulement si la fonction 2 pédales est active
                } else increaseSpeed(); // Sinon comportement classique
                return true;
            } else if (event.getKeyCode() == 21) { // Pédale Gauche : Retour au début
                updateScrollPosition();
                return true;
            } else if (event.getKeyCode() == 22) { // Pédale Droite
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

    public InetAddress getLocalIpAddress2() { // Récupération de l'adresse sur le réseau Wifi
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
        String blabla;
        if (requestCode == 0) {
            if (resultCode == RESULT_OK) {
                invitation.InvitationHelper.handleResult(resultCode, data);
                blabla="Invitation OK";
            } else {
                blabla="Invitation RATEE";
            }
        } else if (requestCode == 733) { // Retour de l'action "Parcourir"
            Log.d("Prompter", "onActivityResult: handling imported file");
            if (data != null) {
                String providedCharset = appContext.getSharedPreferences("localNumVersione", 0).getString("cloudCharset", "ISO-8859-15");
                try {
                    Log.d("Prompter", "C'est bien un import, data.getData() vaut : " + data.getData());
                    // The charset comes from shared preferences, with ISO-8859-15 as the default.
                    InputStreamReader is = new InputStreamReader(getContentResolver().openInputStream(data.getData()), providedCharset);
                    // The \A delimiter makes the whole stream one token; an empty file gives "".
                    Scanner s = new Scanner(is).useDelimiter("\\A");
                    String cloudScript = s.hasNext() ? s.next() : "";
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
        } else if (requestCode == 1337) { // permission Bluetooth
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
            blabla = "onActivityResult handled by IABUtil.";
        }
        Log.d("Prompter", blabla);
    }

    // ******* DETECTION DU PAYSAGE ************
    // Ce bloc sert à détecter les changements verticaux/horizontaux et prendre en compte la taille de l'écran
    @Override
    public void onConfigurationChanged(Configuration newConfig){
        super.onConfigurationChanged(newConfig);
        Log.d("Prompter", "Entree dans onConfigurationChanged, screenWidth : " + screenWidth + " et screenHeight : " + screenHeight);
        layoutHeight =  bottomLayout2.getHeight();
        Log.d("Prompter", "paramsLayoutHeight : " + layoutHeight);
        switch (newConfig.orientation) {
            case Configuration.ORIENTATION_LANDSCAPE: {
                Log.d("Prompter", "Changement de configuration vers paysage détecté");
                enabledFlag = true;
                // The usable height is the screen side minus the bottom layout, action bar and
                // navigation bar: 1920 - (200 + 150 + 130) = 1440.
                scrollHeight = screenWidth-(layoutHeight+getActionBar().getHeight()+getNavigationBarHeight());
                broadcastScript("SetLandscape".getBytes());
                break ;
            }
            case Configuration.ORIENTATION_PORTRAIT: {
                Log.d("Prompter", "Changement de configuration vers portrait détecté");
                enabledFlag = false;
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

}
