/*
 * Screen for pairing remote-control or keyboard keys with the prompter's on-screen commands, and
 * for checking those pairings. Tapping a command button marks it yellow and records its name. Each
 * later key event becomes the pending code, and End writes the name-to-code pair to the database
 * section named by learnSectionName. Check switches to lookup mode, where a key press looks its
 * code up and lights the matching button green. The learnState field picks which of these two
 * paths dispatchKeyEvent takes.
 */
package com.sylefen.prompter;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import app.prompter.PrompterDatabase;

public class LearnRemote extends Activity {
	
	public static String keyboardDevice = "Keyboard";
	public static String airTurn2Device = "AirTurn2";
	public static String airTurn4Device = "AirTurn4";
	public static String ikanDevice = "Ikan";
	public static String miniDevice = "Mini";

	public static String learnSectionName = "LearnRemote";
	
    private ImageButton playlistFfButton;
    private ImageButton inverseVideoButton;
    private ImageButton fasterButton;
    private ImageButton runOrPauseButton;
    private ImageButton slowerButton;
    private ImageButton homeButton;
    private ImageButton propButton;
    private ImageButton micButton;
    private ImageButton camButton;
    private ImageButton playlistRwButton;
    private Button mirrorButton;
    private Button jumpBackButton;
    private Button endLearnButton;
    private Button checkRemoteButton;

    private TextView statusText;
    
    /**
     * Set by the startLearn methods and cleared by End; both pending fields must be non-null for
     * End to save a pairing.
     */
    private String pendingButtonName = null;
    /**
     * Overwritten by every key event that reaches dispatchKeyEvent, so the last key seen before
     * End is the one saved.
     */
    private Integer pendingKeyCode = null;
    
    private PrompterDatabase keyStore = null;
    
    /**
     * learnState holds idleState (0) while learning, where keys are only recorded, or lookupState
     * (1) after Check, where keys are looked up.
     */
    private Integer idleState = 0;
    private Integer learnState = idleState;
    private Integer lookupState = 1;
	
	/**
	 * Greys the twelve command buttons but leaves End and Check as they are; it is called before
	 * any new highlight so only one button shows yellow or green.
	 */
	private void resetButtonColors() {
		playlistFfButton.setBackgroundColor(Color.GRAY);
		inverseVideoButton.setBackgroundColor(Color.GRAY); 
		fasterButton.setBackgroundColor(Color.GRAY);
		runOrPauseButton.setBackgroundColor(Color.GRAY);
		slowerButton.setBackgroundColor(Color.GRAY);
		homeButton.setBackgroundColor(Color.GRAY);
		propButton.setBackgroundColor(Color.GRAY);
		micButton.setBackgroundColor(Color.GRAY);
		camButton.setBackgroundColor(Color.GRAY);
		playlistRwButton.setBackgroundColor(Color.GRAY);
		mirrorButton.setBackgroundColor(Color.GRAY);
		jumpBackButton.setBackgroundColor(Color.GRAY); 		
	}
	
	/**
	 * Starts learning for a text button: it highlights the button, remembers the name End will
	 * save under, and forces the idle state so later key presses are recorded rather than looked
	 * up.
	 */
	private void startLearnButton(String buttonName, Button theButton) {
		resetButtonColors();
		theButton.setBackgroundColor(Color.YELLOW);
		pendingButtonName = buttonName;
		statusText.setText(R.string.learning);
		statusText.setBackgroundColor(Color.YELLOW);
		learnState = idleState;
	}
	
	/**
	 * Same steps as startLearnButton, for the image buttons.
	 */
	private void startLearnImageButton(String buttonName, ImageButton ibutton) {
		resetButtonColors();
		ibutton.setBackgroundColor(Color.YELLOW);
		pendingButtonName = buttonName;
		statusText.setText(R.string.learning);
		statusText.setBackgroundColor(Color.YELLOW);
		learnState = idleState;
	}
	
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		String theParam = null;
		
		Log.d("Prompter","----------Action "+event.getAction()+", keyCode : "+event.getKeyCode());
		
		pendingKeyCode = Integer.valueOf(event.getKeyCode());
		
		// The Back key goes to normal handling so the activity can still be
		// left. Every other key is kept from the views and default handling.
		if (pendingKeyCode.intValue() == KeyEvent.KEYCODE_BACK)
			return super.dispatchKeyEvent(event);
		
		// In lookup mode the key code, as a string, goes to getParam and the result is compared
		// with the names the click listeners use; for example, a stored "rabbitButton" lights
		// fasterButton.
		if (learnState == lookupState) {
			theParam = keyStore.getParam(learnSectionName, pendingKeyCode.toString());
			Log.d("Prompter", "Param trouv\u00e9 : "+theParam);
			// A missing entry becomes the text "null" so contentEquals can run, and the chain then
			// falls through to the unknown-button toast.
			if (theParam == null) theParam = "null";
			if (theParam.contentEquals("boutonPlaylistFF")) {
				resetButtonColors();
				playlistFfButton.setBackgroundColor(Color.GREEN);
			} else if (theParam.contentEquals("inverseVideoButton")) {
				resetButtonColors();
				inverseVideoButton.setBackgroundColor(Color.GREEN);
			} else if (theParam.contentEquals("rabbitButton")) {
				resetButtonColors();
				fasterButton.setBackgroundColor(Color.GREEN);
			} else if (theParam.contentEquals("playButton")) {
				resetButtonColors();
				runOrPauseButton.setBackgroundColor(Color.GREEN);
			} else if (theParam.contentEquals("turtleButton")) {
				resetButtonColors();
				slowerButton.setBackgroundColor(Color.GREEN);
			} else if (theParam.contentEquals("boutonHome")) {
				resetButtonColors();
				homeButton.setBackgroundColor(Color.GREEN);			
			} else if (theParam.contentEquals("boutonProp")) {
				resetButtonColors();
				propButton.setBackgroundColor(Color.GREEN);				
			} else if (theParam.contentEquals("boutonMic")) {
				resetButtonColors();
				micButton.setBackgroundColor(Color.GREEN);							
			} else if (theParam.contentEquals("boutonCam")) {
				resetButtonColors();
				camButton.setBackgroundColor(Color.GREEN);							
			} else if (theParam.contentEquals("boutonPlaylistRW")) {
				resetButtonColors();
				playlistRwButton.setBackgroundColor(Color.GREEN);							
			} else if (theParam.contentEquals("mirrorButton")) {
				resetButtonColors();
				mirrorButton.setBackgroundColor(Color.GREEN);
			} else if (theParam.contentEquals("jumpBackButton")) {
				resetButtonColors();
				jumpBackButton.setBackgroundColor(Color.GREEN);
			} else {
				// No known name matched, so every command button goes grey and a toast reports the
				// unknown key.
				resetButtonColors();
				Toast.makeText(this, R.string.unknownbutton, Toast.LENGTH_SHORT).show();
				return false;
			}
		} else {
			// In the idle or learning state the key is only acknowledged by turning the status
			// green; its code was already kept in pendingKeyCode above.
			statusText.setText(R.string.received);
			statusText.setBackgroundColor(Color.GREEN);
			return false;
		}

		return false;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.learn_remote);
		
		playlistFfButton = (ImageButton) findViewById(R.id.learnPlaylistFfButton);
		inverseVideoButton = (ImageButton) findViewById(R.id.learnInverseVideoButton);
		fasterButton = (ImageButton) findViewById(R.id.learnFasterButton);
		runOrPauseButton = (ImageButton) findViewById(R.id.learnRunOrPauseButton);
		slowerButton = (ImageButton) findViewById(R.id.learnSlowerButton);
		homeButton = (ImageButton) findViewById(R.id.learnHomeButton);
		propButton = (ImageButton) findViewById(R.id.learnPropButton);
		micButton = (ImageButton) findViewById(R.id.learnMicButton);
		camButton = (ImageButton) findViewById(R.id.learnCamButton);
		playlistRwButton = (ImageButton) findViewById(R.id.learnPlaylistRwButton);
		// The rewind button reuses the skip-next icon turned 180 degrees so that it points
		// backward.
		playlistRwButton.setImageResource(R.drawable.ic_skip_next_24dp);
		playlistRwButton.setRotation(180);
		mirrorButton = (Button) findViewById(R.id.mirrorLearnButton);
		jumpBackButton = (Button) findViewById(R.id.backJumpLearnButton);
		endLearnButton = (Button) findViewById(R.id.endLearn);
		checkRemoteButton = (Button) findViewById(R.id.checkRemote);
		statusText = (TextView) findViewById(R.id.statustext);
		
		resetButtonColors();
		
		// The database instance is fetched once here and kept for both lookups and saves.
		if (keyStore == null) {
			keyStore  = PrompterDatabase.getInstance(this);
		}
		
		// Each command button starts learning under a fixed name; these names are the keys End
		// saves and the values dispatchKeyEvent matches, so a name changed here must also change
		// in the matching branch there.
		playlistRwButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				startLearnImageButton("boutonPlaylistRW", playlistRwButton);
			}
		});	
		
		inverseVideoButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				startLearnImageButton("inverseVideoButton", inverseVideoButton);
			}
		});		   
		
		fasterButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				startLearnImageButton("rabbitButton", fasterButton);
			}
		});	
		
		runOrPauseButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				startLearnImageButton("playButton", runOrPauseButton);
			}
		});	
		
		slowerButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				startLearnImageButton("turtleButton", slowerButton);	
			}
		});	
		
		homeButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				startLearnImageButton("boutonHome", homeButton);
			}
		});	
		
		propButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				startLearnImageButton("boutonProp", propButton);								
			}
		});	
		
		micButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				startLearnImageButton("boutonMic", micButton);												
			}
		});	
		
		camButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				startLearnImageButton("boutonCam", camButton);												
			}
		});	
		
		playlistFfButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				startLearnImageButton("boutonPlaylistFF", playlistFfButton);												
			}
		});
		
		mirrorButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				startLearnButton("mirrorButton", mirrorButton);
			}
		});
		
		jumpBackButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				startLearnButton("jumpBackButton", jumpBackButton);
			}
		});
		
		endLearnButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				resetButtonColors();
				
				Log.d("Prompteur","Bouton : "+pendingButtonName+" keyCode : "+pendingKeyCode);
				// Saves only when a button has been picked and a key event has been seen since the
				// pending fields were last cleared.
				if ((pendingButtonName != null) && (pendingKeyCode != null)) {
					// The name the same getParam lookup finds for this key code is deleted before
					// the new name-to-code entry is written, so the key is not left tied to an
					// older button as well.
					String theParam = keyStore.getParam(learnSectionName, pendingKeyCode.toString());
					keyStore.deleteParam(learnSectionName,theParam);
					keyStore.putInt(learnSectionName, pendingButtonName, pendingKeyCode);
				}
				// The pending values are cleared whether or not anything was saved, so the next
				// pairing needs a fresh button tap and key press.
				pendingButtonName = null;
				pendingKeyCode = null;
				statusText.setText(R.string.waiting);
				statusText.setBackgroundColor(Color.LTGRAY);
				learnState = idleState;
			}
		});
		
		checkRemoteButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				resetButtonColors();
				statusText.setText(R.string.waiting);
				// An orange status marks check mode; from here on key presses are looked up
				// instead of recorded, until a learn button or End sets the state back to idle.
				statusText.setBackgroundColor(Color.parseColor("#FF7400"));
				learnState = lookupState;
			}
		});
	}
}
