package com.sylefen.prompter;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.GridLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import app.prompter.PaidItemsManager;
import app.prompter.PrompterDatabase;
import prompter.ui.NsdHelper;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.util.Locale;
import java.util.SortedMap;

/**
 * Prompter screen. Most views and display state are static fields, so they outlive a single
 * instance and are seen by any instance created after it.
 */
public class MainActivity extends Activity {
    private static ImageButton nextButton;
    private static TextView commandField;
    private static FrameLayout overlayFrame;
    private static ScrollView scrollView;
    private static Context appContext;
    private static int displaySpeed;
    private static ImageButton playButton;
    private static TextView textEdit;
    private static ImageButton settingsButton;
    private static int currentPosition;
    private static String scriptText;
    private static int scrollViewHeight;
    private static int messageOffset;
    private static Integer screenWidth;
    private static Integer bigButtonsMode;
    private static boolean bold;
    private static boolean fixedFont;
    private static boolean centered;
    private static boolean connected;
    private static boolean areButtonsLocked;
    private static boolean hideMessageZone;
    private static Boolean buttonsBottom;
    private static Boolean fileMode;
    private static int scrollTarget;
    private static Boolean hasSavedPlayback;
    private static ConnectedThread connection;
    private static boolean connected2Network;
    public static boolean debugMode;
    private static String playlistPath;
    private static PrompterDatabase myDBmanager;
    private static final Integer sensorOrientation;
    private static final Integer portraitOrientation;
    private static final Integer landscapeOrientation;
    public static Boolean keepScreenOn;
    private Context activityContext;
    private NsdHelper connectionHelper;
    private Long lastTimestamp;
    private FrameLayout globalFrameLayout;
    private LinearLayout topLayout;
    private Boolean autoStart;
    private final int defaultSpeed;
    private Boolean hasAudioPermission;
    private Boolean hasCameraPermission;
    private float layoutWidthDp;
    private int playlistIndex;
    private boolean autoScroll;
    private Boolean isBeingRecreated;
    private Boolean instanceAttente;
    private Boolean isFileOpened;
    private Boolean autoScrollPending;
    private Boolean mRestartedFlag;
    private Boolean startAfterConfigurationChange;
    private boolean readyToPlay;
    private boolean isSavedPlayReached;
    private Activity hostActivity;
    private boolean isNetworkUnpaid;
    private String currentFileName;
    private String currentLocale;
    private Integer orientationMode;
    private SortedMap requestedStrings;
    private SortedMap Settings;
    private SortedMap encodedSegments;

    /**
     * While keepScreenOn is set, the lifecycle callbacks in this class return early and leave all
     * state untouched.
     */
    @Override
    public void onPause() {
        super.onPause();
        if(keepScreenOn) return;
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
                    Log.d("Prompter","Permission WRITE OK, myDBmanager vaut "+myDBmanager);
                    // The database is opened once write access is granted, keeping any instance
                    // that already exists.
                    if(myDBmanager==null) myDBmanager = PrompterDatabase.getInstance(getApplicationContext());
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
        textEdit.setSingleLine(false);
    }

    @Override
    public void onResume(){
        super.onResume();

        Log.d("Prompter","@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@ Entr\u00e9e dans onResume, avec isMessageVisible : "+hideMessageZone);

        if(keepScreenOn) return;
        connectionHelper.updateStatus("none");

        activityContext = this;
        Log.d("Prompter","*****************************Passage par onResume");

        getApplicationContext().getSharedPreferences("localNumVersione", 0);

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
        // autoScrollPending gates a one-time reload of the stored settings from the
        // "..setparams.." group. Most keys are applied only when present, so a missing key keeps
        // the current state.
        if(autoScrollPending) {
            autoScrollPending=false;
            if(myDBmanager.getValue("..setparams..","masterMode").contentEquals("true")) connected2Network =true;

            String inter=myDBmanager.getValue("..setparams..","oldinterface");
            Toast.makeText(getApplicationContext(),"Antique interface:"+inter,Toast.LENGTH_SHORT).show();
            if(inter!=null) {
                if(inter.contentEquals("true"))setToolbarVisible(true); else setToolbarVisible(false);
            }

            inter=myDBmanager.getValue("..setparams..","fullScreen");
            if(inter!=null) {
                if(inter.contentEquals("true"))setFullScreen(true); else setFullScreen(false);
            }

            inter=myDBmanager.getValue("..setparams..","buttonsBottom");
            if(inter!=null) {
                if(inter.contentEquals("true"))buttonsBottom=true; else buttonsBottom=false;
                switchScrollPlace();
            }

            Log.d("Prompter","@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@ 222 retourDeGet dans onResume hideMessageZone : "+myDBmanager.getValue("..setparams..","hideMessageZone"));
            if (connection != null)
            {
                String hidZone=myDBmanager.getValue("..setparams..","hideMessageZone");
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

            String fixedF=myDBmanager.getValue("..setparams..","fixedFont");
            Log.d("Prompter","retourDeGet de fixedFont : "+fixedF);
            if(fixedF!=null) {
                if (fixedF.contentEquals("true"))
                    setMonospaceFont();
                else
                    leaveFixedFont();
            }

            // The bold or thin setting is skipped while fixedFont is set.
            if(!fixedFont) {
                fixedF=myDBmanager.getValue("..setparams..","bolderFont");
                if(fixedF!=null) {
                    if(fixedF.contentEquals("true")) setBoldFont(); else setThinFont();
                }
            }
            fixedF=myDBmanager.getValue("..setparams..","centerText");
            if(fixedF!=null) {
                // The stored value is inverted before toggleCenteredText is called.
                if(fixedF.contentEquals("true")) centered=false; else centered=true;
                toggleCenteredText();
            }
            fixedF=myDBmanager.getValue("..setparams..","sizeSeekBarVisible");
            if(fixedF!=null) {
                if(fixedF.contentEquals("true")) {
                    autoStart=true;
                    topLayout.setVisibility(View.VISIBLE);
                } else {
                    autoStart=false;
                    topLayout.setVisibility(View.GONE);
                }
            }
            fixedF=myDBmanager.getValue("..setparams..","lockButtons");
            if(fixedF!=null) {
                if(fixedF.contentEquals("true")) areButtonsLocked=true; else areButtonsLocked=false;
            }
            fixedF=myDBmanager.getValue("..setparams..","playlistStopAtEnd");
            if(fixedF!=null) {
                // fileMode is the inverse of the playlistStopAtEnd setting.
                if(fixedF.contentEquals("true")) fileMode=false; else fileMode=true;
            }

            fixedF=myDBmanager.getValue("..setparams..","loopMode");
            if(fixedF!=null) {
                if(fixedF.contentEquals("true")) setLoopMode(true); else setLoopMode(false);
            }

            fixedF=myDBmanager.getValue("..setparams..","inverseVideo");
            if(fixedF!=null) {
                if(fixedF.contentEquals("true")) setInverseVideo(true); else setInverseVideo(false);
            }

            fixedF=myDBmanager.getValue("..setparams..","bigButtons");
            if(fixedF!=null) {
                setBigButtons(Integer.parseInt(fixedF));
            }

            fixedF=myDBmanager.getValue("..setparams..","mirrorMode");

            // mirrorMode 1, 2 and 3 select the three flag combinations. Any other number, 0
            // included, falls to the last branch.
            if(Integer.parseInt(fixedF)==1) applyMirrorState(true,true,false);
            else if(Integer.parseInt(fixedF)==2) applyMirrorState(true,false,false);
            else if(Integer.parseInt(fixedF)==3) applyMirrorState(true,false,true);
            else applyMirrorState(false,false,true);

            fixedF=myDBmanager.getValue("..setparams..","orientationMode");

            // orientationMode 1 is portrait and 2 is landscape. Any other number follows the
            // sensor, and orientationMode records which one was requested.
            if(Integer.parseInt(fixedF)==1) {hostActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);orientationMode=portraitOrientation;}
            else if(Integer.parseInt(fixedF)==2){hostActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);orientationMode=landscapeOrientation;}
            else {hostActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);orientationMode=sensorOrientation;}

            fixedF=myDBmanager.getValue("..setparams..","speedStep");
            if(fixedF!=null){
                // Only the exact strings "100" and "300" are kept. Any other stored value, for
                // example "250", becomes 200.
                setSpeed(fixedF.contentEquals("100")?100:fixedF.contentEquals("300")?300:200);
            }
        }

        // isFileOpened marks a playlist to open on this resume. It is cleared below, so this block
        // runs once per opening.
        if(isFileOpened) {
            isSavedPlayReached=true;

            settingsButton.setVisibility(View.VISIBLE);
            nextButton.setVisibility(View.VISIBLE);
            if(bigButtonsMode==1)nextButton.setImageResource(R.drawable.big_ic_skip_next_24dp); else nextButton.setImageResource(R.drawable.ic_skip_next_24dp);
            nextButton.setRotation(180);
            // On narrow screens (under 900 px wide or under 400 dp) the settings button moves to
            // row 1, column 8 of the grid.
            if(screenWidth<900||layoutWidthDp<400) {
                GridLayout.LayoutParams pamelas = new GridLayout.LayoutParams(settingsButton.getLayoutParams());
                pamelas.rowSpec = GridLayout.spec(1, GridLayout.FILL);
                pamelas.columnSpec = GridLayout.spec(8, 1);
                settingsButton.setLayoutParams(pamelas);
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
                    File dbAncien = new File(playlistPath);
                    // The original is deleted first so the temporary file can take its name.
                    dbAncien.delete();

                    File dbNouveau = new File(tempPath);
                    dbNouveau.renameTo(new File(playlistPath));
                } else { // Il faut effacer le fichier tempTranslationFile
                    File dbTempFile = new File(tempPath);
                    dbTempFile.delete();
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

                    FileBrowser.setFileUri(getApplicationContext(),parts[1]);
                    FileBrowser.setFileName(parts[0]);

                    setCurrentFile(parts[0]);
                    loadCurrentFile();
                    setScriptText(FileBrowser.fileText);

                    displayText(scriptText+"\n\n");

                    scrollTarget=-1;
                    updateScrollPosition();
                    hasSavedPlayback=true;

                }
                else {
                    isSavedPlayReached=false;
                    settingsButton.setVisibility(View.GONE);
                    nextButton.setVisibility(View.GONE);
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
        isFileOpened=false;

        // The text is sent to the network only when an entry was loaded during this resume.
        // hasSavedPlayback is then cleared so this happens once.
        if(hasSavedPlayback&&connected2Network) sendLipsumText();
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

        if(keepScreenOn) return;
        // The stored flag is read and cleared in one step, so only the first start after a
        // configuration change sees it as true.
        SharedPreferences sPrefStart = appContext.getSharedPreferences("localNumVersione", 0);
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


            // autoScroll is set by onStop when it released keep-screen-on. The flag is restored
            // here, and the toast is skipped when this start follows a configuration change.
            if(autoScroll) {
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                if(!startAfter) Toast.makeText(this, appContext.getText(R.string.screen_saver_off),Toast.LENGTH_SHORT).show();
                autoScroll=false;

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

        if(keepScreenOn) return;

        debugMode = false;
        SharedPreferences.Editor editor;
        // During a configuration change the flag is kept both in this instance's field and in
        // shared preferences. The replacement instance has its own field, so only the stored value
        // reaches it.
        if(isChangingConfigurations()) {

            startAfterConfigurationChange=true;
            editor = appContext.getSharedPreferences("localNumVersione", 0).edit();
            editor.putBoolean("startAfterConfigurationChange",true);
            editor.commit();
        }

        else if(!isBeingRecreated&&!instanceAttente){

            stopSlave();
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

            Toast.makeText(this, appContext.getText(R.string.screen_saver_on),Toast.LENGTH_SHORT).show();
            autoScroll=true;
        }

        instanceAttente = isBeingRecreated = false;
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        if(keepScreenOn) return;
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

}
