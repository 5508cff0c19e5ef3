package com.sylefen.prompter;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import prompter.ui.NetworkFetcher;
import java.nio.charset.Charset;
import java.util.Iterator;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

public class MainActivity extends Activity {

    // Variables globales partagées par toutes les instances de l'activité
    private static Button           menuButton;
    private static TextView         commandField;
    private static ScrollView       scrollView;
    private static ScrollView       editScroll;
    private static Context          appContext;
    private static int              displaySpeed;
    private static TextView         textView;
    private static int              baseOffset;
    private static Float            textSize;
    private static float            defaultTextSize;
    private static String           scriptText;
    private static String           currentFileName;
    private static int              scrollOffset;
    private static int              defaultScrollOffset;
    private static int              scrollHeight;
    private static int              scrollViewHeight;
    private static int              messageOffset;
    private static boolean          inverseVideo;
    private static boolean          inverseSet;
    private static boolean          isFixedFont;
    private static boolean          fixedFont;
    private static boolean          fullScreen;
    private static boolean          mirrorMode;
    private static boolean          loopMode;
    // true = la zone est actuellement VISIBLE (cohérent avec showMessageZone/hideMessageZone)
    private static boolean          isMessageVisible;
    private static Boolean          connectionLost;
    private static Boolean          scrollAtBottom;
    private static Boolean          playbackPossible;
    private static boolean          connected;

    public static  boolean          debugMode;

    // Champs d'état de l'instance
    private FrameLayout             globalFrameLayout;
    private Integer                 fontSize;
    private Boolean                 autoStart;
    private boolean                 connecting;
    private Boolean                 dimmed;
    private boolean                 scrollingDown;
    private boolean                 mirrorVertical;
    private boolean                 atEnd;
    private boolean                 autoScroll;
    private Boolean                 bluetoothEnabled;
    private Boolean                 isBeingRecreated;
    private Boolean                 isFileOpened;
    private Boolean                 autoScrollPending;
    private boolean                 recording;
    private boolean                 discoveryActive;
    private boolean                 slaveConnected;
    private boolean                 slaveMode;
    private String                  pendingMessage;

    // Encodages disponibles, regroupés par famille de langues
    private SortedMap  allEncodings,
                            arabicCharsets,
                            balticCharsets,
                            celticCharsets,
                            cyrillicCharsets,
                            centralEuropeEncodings,
                            cachedSettings,
                            easternEuropeEncodings,
                            greekCharsets,
                            cachedStrings,
                            japaneseCharsets,
                            koreanCharsets,
                            nordicCharsets,
                            addressMap,
                            turkeyEncodings,
                            vietnameseCharsets,
                            lineMap;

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
            // cachedSettings.
            if (pair.getKey().toString().toLowerCase().startsWith("big5") || pair.getKey().toString().toLowerCase().startsWith("gb")) {
                allEncodings.put(pair.getKey().toString(), charOffset);
                if (cachedSettings == null) {
                    cachedSettings = new TreeMap();
                }
                cachedSettings.put(pair.getKey().toString(), charOffset);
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
                if (cachedStrings == null) {
                    cachedStrings = new TreeMap();
                }
                cachedStrings.put(pair.getKey().toString(), charOffset);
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
                if (addressMap == null) {
                    addressMap = new TreeMap();
                }
                addressMap.put(pair.getKey().toString(), charOffset);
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
            if (lineMap == null) {
                lineMap = new TreeMap();
            }
            lineMap.put(pair.getKey().toString(), charOffset);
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
        autoScroll = true;
        loopMode = false;
        bluetoothEnabled = Boolean.valueOf(false);
        connectionLost = Boolean.valueOf(false);
        isBeingRecreated = Boolean.valueOf(false);
        isFileOpened = Boolean.valueOf(false);
        autoScrollPending = Boolean.valueOf(false);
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
            menuButton.setVisibility(View.GONE);
            commandField.setVisibility(View.GONE);
            editScroll.getLayoutParams().height = scrollViewHeight;
            isMessageVisible = false;
        } else {
            if (broadcastState) MainActivity.broadcastScript("ShowMessageZone".getBytes());
            menuButton.setVisibility(View.VISIBLE);
            commandField.setVisibility(View.VISIBLE);
            // The edit area gives up the command field's height, for example 1200 − 150 = 1050 px.
            // The height comes from the field's last layout.
            messageOffset = scrollViewHeight - commandField.getHeight();
            editScroll.getLayoutParams().height = messageOffset;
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

    private void setMirrorModeFlags(Boolean envoiConjoint, Boolean masterFlag) {
        // The second argument becomes jointSend, not masterFlag, and masterFlag is always false.
        applyMirrorState(envoiConjoint, masterFlag, false);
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

        // The redraw and scroll happen only when jointSend or atEnd is set. The vertical-only path
        // and a masterFlag switch-off leave the view as it is here.
        if (jointSend || atEnd) {
            UpsideDownOrNot.setMirrorMode(mirrorMode);
            textView.invalidate();
            scrollView.smoothScrollTo(0, scrollOffset);
            commandField.setText(commandField.getText());
        }
    }

}
