package com.sylefen.prompter;
import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SurfaceView;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import app.prompter.PaidItemsManager;
import app.prompter.PrompterDatabase;
import java.util.Date;
import java.util.SortedMap;

public class MainActivity extends Activity {
    private static Integer screenWidth;
    private static Integer screenHeight;
    private static int connectedState = 0;
    private static boolean connected = false;
    private static boolean loopMode;    // etat du mode "boucle fichier"
    private static Long delayMillis = null;
    private static long lastEventTime;  // marqueur de temps = time du dernier event modifiant le state
    public static boolean debugMode = false;  // désactive l'envoi de la position du texte aux slaves

    private static boolean fixedFont = false;
    private static boolean mirrorMode = false;
    private static ScrollView scrollView = null;          // ScrollView contenant le TextView "prompteur"
    private static Context appContext = null;
    private static ImageButton playButton;
    private static TextView bigSizeText;
    private static TextView lineView;
    private static Boolean scrollAtBottom = false;
    private Menu optionsMenu;
    private static Boolean atStart = true;
    private static int scrollOffset = 0;                // Valeur du décallage effectué dans le ScrollView
    private static int scrollHeight = 0;                // Valeur de la taille du ScrollView


    // Autres variables
    private Handler messageHandler; // Handler de messages
    private boolean busy = false;
    private static PrompterDatabase settingsStore;
    private PaidItemsManager connectionManager;

    private SortedMap cachedStrings = null;
    private SortedMap addressMap = null;

    private static String playlistPath = null;    // pathName du fichier courant dans le prompteur
    private Activity hostActivity;

    private Boolean fileOpened = false;
    private Boolean oldInterface = true;  // indique si les boutons et options de la barre sont visibles

    // Video et Audio recording stuff
    private String currentFile = null;
    private Boolean hasAudioPermission = false;
    private Boolean hasCameraPermission = false;

    static Float defaultScrollSpeed=null;

    public static Boolean keepScreenOn=false;
    private Boolean autoStart = false;
    static int counter=0;

    private int cameraId=0;
    private String pendingMessage = null;


    private static void updateProgressText(float progress) {
        Integer p = (int) progress;
        lineView.setText(p.toString());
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
        messageHandler.sendEmptyMessage(0);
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

    public static void setCurrentText(String path) {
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



}
