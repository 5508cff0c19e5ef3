/*
 * Settings screen that shows the stored prompter parameters in switches and drop-down lists, and
 * saves each change as soon as the user makes it. onCreate binds every widget. It gives each
 * switch, and the mirror, orientation and speed-step lists, a listener that writes its value under
 * the "..setparams.." section of the PrompterDatabase. onResume then reads the same keys back into
 * the widgets each time the screen comes to the front, so listener keys and read keys must stay
 * identical. On/off options are stored as booleans, except bigButtons, which is stored as 0 or 1.
 * Choosing a language changes the default locale and the resources configuration, then closes the
 * screen.
 */
package com.sylefen.prompter;

import android.app.ActionBar;
import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.Toast;

import app.prompter.PrompterDatabase;

import java.util.Locale;

/**
 * Shows the stored parameters in widgets and writes each user change straight back to paramStore.
 */
public class PrefsActivity extends Activity {
    /**
     * The widget fields are assigned in onCreate and then used both by the listeners and by
     * onResume, so onResume depends on onCreate having run first.
     */
    private Switch oldInterfaceSwitch;
    private Switch fullScreenSwitch;
    private Switch buttonsBottomSwitch;
    private Switch hideMessageZoneSwitch;
    private Switch fixedFontSwitch;
    private Switch bolderFontSwitch;
    private Switch centerTextSwitch;
    private Switch seekbarSwitch;
    private Switch lockButtonsSwitch;
    private Switch playlistStopAtEndSwitch;
    private Switch loopModeSwitch;
    private Switch inverseVideoSwitch;
    private Switch bigButtonsSwitch;
    /**
     * Each list gets its entries from a string-array resource, and the selected zero-based
     * position is what gets stored or translated.
     */
    private Spinner mirrorSpinner;
    private Spinner orientationSpinner;
    private Spinner langSpinner;
    private Spinner speedStepSpinner;
    /**
     * Lets the language list skip its first selection event. It is set to false there, and nothing
     * in this class sets it back to true.
     */
    private Boolean firstPass = true;

    /**
     * Set once in onCreate and shared by every listener and by onResume.
     */
    private PrompterDatabase paramStore = null;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Every id looked up below must exist in prefslayout, since each result is used without a
        // null check.
        setContentView(R.layout.prefslayout);
        ActionBar ab = this.getActionBar();
        ab.setDisplayHomeAsUpEnabled(false);
        if(paramStore == null) {
            // Uses the application context rather than the activity itself when asking
            // PrompterDatabase for its instance.
            paramStore = PrompterDatabase.getInstance(this.getApplicationContext());
        }
        oldInterfaceSwitch = findViewById(R.id.backToOldInterface);
        oldInterfaceSwitch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A click listener on a Switch runs after the toggle, so isChecked already gives
                // the new state that is saved and shown in the toast.
                paramStore.putBoolean("..setparams..", "oldinterface", oldInterfaceSwitch.isChecked());
                Toast.makeText(getApplicationContext(), "Antique interface re-activated:" + oldInterfaceSwitch.isChecked(), Toast.LENGTH_SHORT).show();
            }
        });

        fullScreenSwitch = findViewById(R.id.fullScreenSwitch);
        fullScreenSwitch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Saved under the same key that onResume reads back; the two must be renamed
                // together.
                paramStore.putBoolean("..setparams..", "fullScreen", fullScreenSwitch.isChecked());
            }
        });

        buttonsBottomSwitch = findViewById(R.id.buttonsBottomScreenSwitch);
        buttonsBottomSwitch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                paramStore.putBoolean("..setparams..", "buttonsBottom", buttonsBottomSwitch.isChecked());
            }
        });

        hideMessageZoneSwitch = findViewById(R.id.messageZoneOnSwitch);
        hideMessageZoneSwitch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The key here is hideMessageZone while the layout id is messageZoneOn; the stored
                // value is simply the switch state.
                paramStore.putBoolean("..setparams..", "hideMessageZone", hideMessageZoneSwitch.isChecked());
                Log.d("Prompter", "@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@ record 444");
                Log.d("Prompter", "**********************Enregistrement de hideMessageZone : " + hideMessageZoneSwitch.isChecked());
            }
        });

        fixedFontSwitch = findViewById(R.id.fixedFontSwitch);
        fixedFontSwitch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // bolderFontSwitch is assigned further down in onCreate, but a click can only
                // arrive after onCreate returns, so it is already set when this runs.
                paramStore.putBoolean("..setparams..", "fixedFont", fixedFontSwitch.isChecked());
                // if both fixed and bold are set, the user is warned and bold is reset
                if (fixedFontSwitch.isChecked() && bolderFontSwitch.isChecked()) {
                    Toast.makeText(getApplicationContext(), R.string.no_fixed_bold, Toast.LENGTH_SHORT).show();
                    // setChecked does not fire the bold switch's click listener, so the next line
                    // must clear the stored bolderFont value itself; without it the store would
                    // keep bold on while the switch shows off.
                    bolderFontSwitch.setChecked(false);
                    paramStore.putBoolean("..setparams..", "bolderFont", false);
                }
            }
        });

        bolderFontSwitch = findViewById(R.id.bolderFontSwitch);
        bolderFontSwitch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                paramStore.putBoolean("..setparams..", "bolderFont", bolderFontSwitch.isChecked());
                // if both fixed and bold are set, the user is warned and fixed is reset
                if (bolderFontSwitch.isChecked() && fixedFontSwitch.isChecked()) {
                    Toast.makeText(getApplicationContext(), R.string.no_fixed_bold, Toast.LENGTH_SHORT).show();
                    // Mirrors the fixed-font handler: changing the switch in code does not store
                    // anything, so fixedFont is written as false explicitly.
                    fixedFontSwitch.setChecked(false);
                    paramStore.putBoolean("..setparams..", "fixedFont", false);
                }
            }
        });

        centerTextSwitch = findViewById(R.id.centerTextSwitch);
        centerTextSwitch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                paramStore.putBoolean("..setparams..", "centerText", centerTextSwitch.isChecked());
             }
        });

        seekbarSwitch = findViewById(R.id.showSeekbarSwitch);
        seekbarSwitch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                paramStore.putBoolean("..setparams..", "sizeSeekBarVisible", seekbarSwitch.isChecked());
            }
        });

        lockButtonsSwitch = findViewById(R.id.lockButtonsSwitch);
        lockButtonsSwitch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                paramStore.putBoolean("..setparams..", "lockButtons", lockButtonsSwitch.isChecked());
            }
        });

        playlistStopAtEndSwitch = findViewById(R.id.playlistStopAtEndSwitch);
        playlistStopAtEndSwitch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                paramStore.putBoolean("..setparams..", "playlistStopAtEnd", playlistStopAtEndSwitch.isChecked());
            }
        });

        loopModeSwitch = findViewById(R.id.loopModeSwitch);
        loopModeSwitch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                paramStore.putBoolean("..setparams..", "loopMode", loopModeSwitch.isChecked());
            }
        });

        inverseVideoSwitch = findViewById(R.id.inverseVideoSwitch);
        inverseVideoSwitch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                paramStore.putBoolean("..setparams..", "inverseVideo", inverseVideoSwitch.isChecked());
            }
        });

        bigButtonsSwitch = findViewById(R.id.bigButtonsSwitch);
        bigButtonsSwitch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Unlike the other switches, bigButtons is stored as an integer, 1 when checked
                // and 0 otherwise; onResume parses it back with Integer.parseInt.
                Integer iv = 0;
                if(bigButtonsSwitch.isChecked())iv=1;
                paramStore.putInt("..setparams..", "bigButtons", iv);
            }
        });

        //Création du Spinner pour choix miroir
        mirrorSpinner = (Spinner) findViewById(R.id.mirrorPrefsSpinner);
        // The adapter uses the entries of mirror_modes_array, so a stored mirrorMode only means
        // something together with that array's order.
        ArrayAdapter<CharSequence> spinnerMirrorAdapter = ArrayAdapter.createFromResource(this,
                R.array.mirror_modes_array,
                android.R.layout.simple_spinner_item);
        spinnerMirrorAdapter.setDropDownViewResource (android.R.layout.simple_spinner_dropdown_item);
        //Liaison
        mirrorSpinner.setAdapter(spinnerMirrorAdapter);
        //Test sélection
        mirrorSpinner.setOnItemSelectedListener(
                new AdapterView.OnItemSelectedListener() {
                    public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                        // Stores the zero-based position, e.g. the second entry stores 1;
                        // reordering the resource array changes the meaning of saved values.
                        paramStore.putInt("..setparams..", "mirrorMode", pos);
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) { }
                });

        //Création du Spinner pour choix orientation
        orientationSpinner = (Spinner) findViewById(R.id.orientationPrefsSpinner);
        ArrayAdapter<CharSequence> spinnerOrientationAdapter = ArrayAdapter.createFromResource(this,
                R.array.orientation_modes_array,
                android.R.layout.simple_spinner_item);
        spinnerOrientationAdapter.setDropDownViewResource (android.R.layout.simple_spinner_dropdown_item);
        //Liaison
        orientationSpinner.setAdapter(spinnerOrientationAdapter);
        //Test sélection
        orientationSpinner.setOnItemSelectedListener(
                new AdapterView.OnItemSelectedListener() {
                    public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                        // Same scheme as mirrorMode: the stored orientationMode is the position in
                        // orientation_modes_array.
                        paramStore.putInt("..setparams..", "orientationMode", pos);
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) { }
                });

        //Création du Spinner pour choix pas vitesse manuelle
        speedStepSpinner = (Spinner) findViewById(R.id.speedStepPrefsSpinner);
        ArrayAdapter<CharSequence> spinnerSpeedStepAdapter = ArrayAdapter.createFromResource(this,
                R.array.speed_step_array,
                android.R.layout.simple_spinner_item);
        spinnerSpeedStepAdapter.setDropDownViewResource (android.R.layout.simple_spinner_dropdown_item);
        //Liaison
        speedStepSpinner.setAdapter(spinnerSpeedStepAdapter);
        //Test sélection
        speedStepSpinner.setOnItemSelectedListener(
            new AdapterView.OnItemSelectedListener() {
            // Positions are turned into step values rather than stored directly: 0 stores 100, 2
            // stores 300, and 1 or any other position stores 200. onResume applies the reverse
            // mapping, so both must change together.
            public void onItemSelected(AdapterView<?> parent, View view, int i, long id) {
                Log.d("Prompter", "le int i vaut " + i);
                if (i == 0) {
                   paramStore.putInt("..setparams..", "speedStep", 100);
                }
                else if (i == 2) {
                    paramStore.putInt("..setparams..", "speedStep", 300);
                }
                else {
                    paramStore.putInt("..setparams..", "speedStep", 200);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        //Création du Spinner pour choix langue
        langSpinner = (Spinner) findViewById(R.id.chooseLangSpinner);
        ArrayAdapter<CharSequence> spinnerLangAdapter = ArrayAdapter.createFromResource(this,
                R.array.lang_array,
                android.R.layout.simple_spinner_item);
        spinnerLangAdapter.setDropDownViewResource (android.R.layout.simple_spinner_dropdown_item);
        //Liaison
        langSpinner.setAdapter(spinnerLangAdapter);
        langSpinner.setOnItemSelectedListener(
            new AdapterView.OnItemSelectedListener() {
                // Nothing is written to paramStore here; the language takes effect only through
                // the default locale and the resources configuration.
                public void onItemSelected(AdapterView<?> parent, View view, int i, long id) {
                    // The first selection event comes from the initial setup, not from the user
                    if (firstPass) {
                        firstPass = false;
                        Log.d("Prompter", "Cas firstpass");
                    }
                    else {
                        Log.d("Prompter", "le int i vaut " + i);
                        // "fr" is the starting value, which covers position 4 and any position the
                        // switch does not list. The position-to-code order must match lang_array
                        // and the switch in onResume.
                        String curLang = "fr";
                        switch (i) {
                            case 0 :
                                curLang = "cz";
                                break;
                            case 1 :
                                curLang = "de";
                                break;
                            case 2 :
                                curLang = "en";
                                break;
                            case 3 :
                                curLang = "es";
                                break;
                            case 5 :
                                curLang = "it";
                                break;
                            case 6 :
                                curLang = "pl";
                                break;
                            case 7 :
                                curLang = "pt";
                                break;
                            case 8 :
                                curLang = "sk";
                                break;
                        }
                        // The two-letter code becomes the new default locale. onResume later reads
                        // back its first two characters to pick the list entry.
                        Locale myLocale = new Locale(curLang);
                        Locale.setDefault(myLocale);
                        // A fresh Configuration holding only the new locale is applied to the base
                        // context's resources, together with the current display metrics.
                        Configuration config = new Configuration();
                        config.locale = myLocale;
                        getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());
                        // Close the preferences screen once the language is changed
                        finish();
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });
    }

    /**
     * Runs after onCreate and each time the screen returns to the front, copying stored values
     * into the widgets. setChecked does not fire the click listeners, so loading the switches
     * writes nothing back to the store.
     */
    @Override
    public void onResume() {
        super.onResume();

        // Load current values to update switches
        String oldinterfaceStr = paramStore.getValue("..setparams..", "oldinterface");
        // Only the exact string "true" counts as on. A missing key (null) or any other text leaves
        // the switch off, e.g. a stored "false" or nothing at all unchecks it; the same rule
        // applies to each boolean key below.
        if (oldinterfaceStr != null && oldinterfaceStr.contentEquals("true")) {
            oldInterfaceSwitch.setChecked(true);
        }
        else {
            oldInterfaceSwitch.setChecked(false);
        }

        String fullScreenStr = paramStore.getValue("..setparams..", "fullScreen");
        if (fullScreenStr != null && fullScreenStr.contentEquals("true")) {
            fullScreenSwitch.setChecked(true);
        }
        else {
            fullScreenSwitch.setChecked(false);
        }

        String buttonsBottomStr = paramStore.getValue("..setparams..", "buttonsBottom");
        if (buttonsBottomStr != null && buttonsBottomStr.contentEquals("true")) {
            buttonsBottomSwitch.setChecked(true);
        }
        else {
            buttonsBottomSwitch.setChecked(false);
        }

        String hideMessageZoneStr = paramStore.getValue("..setparams..", "hideMessageZone");
        Log.d("Prompter", "**********************Lecture de hideMessageZone : " + hideMessageZoneStr);
        if (hideMessageZoneStr != null && hideMessageZoneStr.contentEquals("true")) {
            hideMessageZoneSwitch.setChecked(true);
       }
        else {
            hideMessageZoneSwitch.setChecked(false);
        }

        String fixedFontStr = paramStore.getValue("..setparams..", "fixedFont");
        if (fixedFontStr != null && fixedFontStr.contentEquals("true")) {
            fixedFontSwitch.setChecked(true);
        }
        else {
            fixedFontSwitch.setChecked(false);
        }

        String bolderFontStr = paramStore.getValue("..setparams..", "bolderFont");
        if (bolderFontStr != null && bolderFontStr.contentEquals("true")) {
            bolderFontSwitch.setChecked(true);
        }
        else {
            bolderFontSwitch.setChecked(false);
        }

        String centerTextStr = paramStore.getValue("..setparams..", "centerText");
        if (centerTextStr != null && centerTextStr.contentEquals("true")) {
            centerTextSwitch.setChecked(true);
        }
        else {
            centerTextSwitch.setChecked(false);
        }

        String showSeekbarStr = paramStore.getValue("..setparams..", "sizeSeekBarVisible");
        if (showSeekbarStr != null && showSeekbarStr.contentEquals("true")) {
            seekbarSwitch.setChecked(true);
        }
        else {
            seekbarSwitch.setChecked(false);
        }

        String lockButtonsStr = paramStore.getValue("..setparams..", "lockButtons");
        if (lockButtonsStr != null && lockButtonsStr.contentEquals("true")) {
           lockButtonsSwitch.setChecked(true);
        }
        else {
            lockButtonsSwitch.setChecked(false);
        }

        String playlistStopAtEndStr = paramStore.getValue("..setparams..", "playlistStopAtEnd");
        if (playlistStopAtEndStr != null && playlistStopAtEndStr.contentEquals("true")) {
            playlistStopAtEndSwitch.setChecked(true);
        }
        else {
            playlistStopAtEndSwitch.setChecked(false);
        }

        String loopModeStr = paramStore.getValue("..setparams..", "loopMode");
        if (loopModeStr != null && loopModeStr.contentEquals("true")) {
            loopModeSwitch.setChecked(true);
        }
        else {
            loopModeSwitch.setChecked(false);
        }

        String inverseVideoStr = paramStore.getValue("..setparams..", "inverseVideo");
        if (inverseVideoStr != null && inverseVideoStr.contentEquals("true")) {
            inverseVideoSwitch.setChecked(true);
        }
        else {
            inverseVideoSwitch.setChecked(false);
        }

        String bigButtonStr = paramStore.getValue("..setparams..", "bigButtons");
        // Unlike the boolean keys, a missing bigButtons value leaves the switch as it is. A stored
        // "1" checks it, and any other number unchecks it.
        if (bigButtonStr != null) {
            if (Integer.parseInt(bigButtonStr) == 1) bigButtonsSwitch.setChecked(true);
            else bigButtonsSwitch.setChecked(false);
        }

        String mirrorStr = paramStore.getValue("..setparams..", "mirrorMode");
        if (mirrorStr != null) {
            // The stored position is passed straight to setSelection, so it is expected to lie
            // within mirror_modes_array; with nothing stored, the list keeps its current entry.
            mirrorSpinner.setSelection(Integer.parseInt(mirrorStr));
        }

        String orientationStr = paramStore.getValue("..setparams..", "orientationMode");
        if (orientationStr != null) {
            // Same handling as mirrorMode: the stored position picks the entry, and a missing
            // value leaves the list unchanged.
            orientationSpinner.setSelection(Integer.parseInt(orientationStr));
        }

        Log.d("Prompter", "**********************En arrivant, locale vaut : " + Locale.getDefault().toString().substring(0, 2));

        // Only the first two characters of the default locale string are compared, e.g. "de_DE"
        // gives "de" and selects position 1. A language not listed here leaves the selection
        // unchanged.
        switch(Locale.getDefault().toString().substring(0, 2)) {
            case "cz":
                langSpinner.setSelection(0);
                break;
            case "de":
                langSpinner.setSelection(1);
                break;
            case "en":
                langSpinner.setSelection(2);
                break;
            case "es":
                langSpinner.setSelection(3);
                break;
            case "fr":
                langSpinner.setSelection(4);
                break;
            case "it":
                langSpinner.setSelection(5);
                break;
            case "pl":
                langSpinner.setSelection(6);
                break;
            case "pt":
                langSpinner.setSelection(7);
                break;
            case "sk":
                langSpinner.setSelection(8);
                break;
        }
        String speedStepStr = paramStore.getValue("..setparams..", "speedStep");
        if (speedStepStr != null) {
            // Reverse of the storing rule: "100" selects position 0, "300" selects 2, and any
            // other stored text selects 1, the 200 entry. With nothing stored, the list keeps its
            // current entry.
            if (speedStepStr.contentEquals("100")) speedStepSpinner.setSelection(0);
            else if (speedStepStr.contentEquals("300")) speedStepSpinner.setSelection(2);
            else speedStepSpinner.setSelection(1);
        }
    }
}
