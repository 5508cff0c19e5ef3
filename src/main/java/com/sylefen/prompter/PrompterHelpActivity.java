/*
 * Shows an interactive help screen for the prompter's control buttons. onCreate first reads the
 * display width, then inflates the layout and reveals the optional buttons that fit that width. It
 * then builds an intro text with inline icons, falling back to plain text when spans fail. Finally
 * it wires every button and the size seek bar so that a tap or drag resets all highlights, paints
 * that control green and replaces the text with its own help string. The spansSupported flag, set
 * once by that intro probe, decides whether later handlers embed icons.
 */
package com.sylefen.prompter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.style.ImageSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

/**
 * Class generating the Help screen
 */
public class PrompterHelpActivity extends Activity {
    /**
     * Application context, used for every string lookup and for loading the drawables inside
     * ImageSpans.
     */
    private Context context;
    /**
     * Filled by readScreenSize before the layout is built; only screenWidth drives which optional
     * buttons are shown.
     */
    private Integer screenHeight, screenWidth;// in pixels - en pixels
    private ImageButton newParamsButton, playlistFfButton, inverseVideoButton, fasterButton, runOrPauseButton,
			slowerButton, playlistRwButton, homeButton, micButton, camButton, propButton;
	private SeekBar sizeSeekBar;
	private TextView helpText;
    /**
     * Stays true unless building the intro text throws NoSuchMethodError. The run/pause, mic and
     * cam handlers read it to choose icon or text-only help.
     */
    private Boolean spansSupported = true;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Must run before the width checks below, or screenWidth would still be null when it is
		// unboxed.
		readScreenSize();
	    setContentView(R.layout.help_buttons);
	    context = getApplicationContext();
	    
	    // Les noms qui ne sont pas repris d OptionsActivity.java sont des helpButton au lieu des simples Button
	    playlistFfButton = (ImageButton) this.findViewById(R.id.helpPlaylistFfButton);
	    newParamsButton = (ImageButton) this.findViewById(R.id.helpNewParamsButton);
	    inverseVideoButton = (ImageButton) this.findViewById(R.id.helpInverseVideoButton);
		fasterButton = (ImageButton) this.findViewById(R.id.helpFasterButton);
		runOrPauseButton = (ImageButton) this.findViewById(R.id.helpRunOrPauseButton);
		slowerButton = (ImageButton) this.findViewById(R.id.helpSlowerButton);
        homeButton = (ImageButton) this.findViewById(R.id.helpHomeButton);
        propButton = (ImageButton) this.findViewById(R.id.helpPropButton);
        micButton = (ImageButton) this.findViewById(R.id.helpMicButton);
        camButton = (ImageButton) this.findViewById(R.id.helpCamButton);
        playlistRwButton = (ImageButton) this.findViewById(R.id.helpPlaylistRwButton);
        // The backward button reuses the skip-next icon, turned half a circle so that it points
        // the other way.
        playlistRwButton.setImageResource(R.drawable.ic_skip_next_24dp);
        playlistRwButton.setRotation(180);
        
		helpText = (TextView) this.findViewById(R.id.helpText);

		// Petit trick pour afficher en version portrait ce qui n etait prevu initialement qu en forme paysage
		// small trick to display in portrait what was planned only for lanscape
		if (screenWidth > 550) {
			homeButton.setVisibility(View.VISIBLE);
		}
		if (screenWidth > 1200) {
			playlistFfButton.setVisibility(View.VISIBLE);
			playlistRwButton.setVisibility(View.VISIBLE);
		} else if (screenWidth > 900) {
			// on est en ecran large - we're on a wide screen
			playlistFfButton.setVisibility(View.VISIBLE);
			playlistRwButton.setVisibility(View.VISIBLE);
			LinearLayout layoutSpeed = (LinearLayout) findViewById(R.id.helpLayoutSpeed);
			layoutSpeed.setVisibility(View.GONE);
		}

        // on commence par tester si les spans sont supportees ou pas
        // we first test if spans are supported or not
        try {
            // Doubles as a capability probe: if the three-argument append is not available on the
            // running platform, NoSuchMethodError jumps to the plain-text branch below.
            final SpannableStringBuilder sb = new SpannableStringBuilder();
            sb.append("\n")
                    .append(context.getText(R.string.helpHeader).toString())
                    .append("\n")
                    .append("\n");
            sb.append(context.getText(R.string.helpFirstLine).toString()).append(" ");
            // The ImageSpan replaces the single space it is attached to with the drawable, so each
            // icon takes exactly one character in the text.
            sb.append(" ", new ImageSpan(context, R.drawable.ic_play_arrow_24dp), 0);
            sb.append(" /").append(" ", new ImageSpan(context, R.drawable.ic_pause_24dp), 0).append("\n");
            sb.append(context.getText(R.string.helpSecondLine).toString()).append(" ");
            sb.append(" ", new ImageSpan(context, R.drawable.svg_bigfaster), 0).append("\n");
            sb.append(context.getText(R.string.helpThirdLine).toString()).append(" ");
            sb.append(" ", new ImageSpan(context, R.drawable.svg_bigslower), 0).append("\n");
            sb.append("\n").append(context.getText(R.string.helpFourthLine).toString());
            helpText.setText(sb);
        } catch (java.lang.NoSuchMethodError ex) {
            // si on se trouve la, cela signifie que les spans ne sont pas supportees
            spansSupported = false;

            // Fallback text has no header and names the start/stop, faster and slower buttons in
            // words where the icons would have been.
            StringBuffer sb = new StringBuffer();
            sb.append("\n").append(context.getText(R.string.helpFirstLine).toString()).append(" ");
            sb.append(context.getText(R.string.buttonStartStopName).toString()).append("\n");
            sb.append(context.getText(R.string.helpSecondLine).toString()).append(" ");
            sb.append(context.getText(R.string.buttonRabbitName).toString()).append("\n");
            sb.append(context.getText(R.string.helpThirdLine).toString()).append(" ");
            sb.append(context.getText(R.string.buttonTurtleName).toString()).append("\n");
            sb.append("\n").append(context.getText(R.string.helpFourthLine).toString());
            helpText.setText(sb);
        }


        // Must be assigned before resetButtonBackgrounds is first called, since that method also
        // repaints the seek bar.
        sizeSeekBar = (SeekBar) this.findViewById(R.id.helpSizeSeekBar);
		sizeSeekBar.setOnSeekBarChangeListener(seekBarListener);

		// Sets the starting gray backgrounds so that no control looks selected before any tap.
		resetButtonBackgrounds();
		
		// Each handler below follows the same order: clear every highlight first, then paint only
		// the tapped control green, so exactly one control is highlighted at a time.
		playlistRwButton.setOnClickListener(new OnClickListener() {
		  @Override
		  public void onClick(View v) {
			  resetButtonBackgrounds();
			  playlistRwButton.setBackgroundColor(Color.GREEN);
			  StringBuffer sb = new StringBuffer();
			  sb.append("\n").append(context.getText(R.string.buttonRWhelp).toString());
			  helpText.setText(sb);
		  }
		});

		inverseVideoButton.setOnClickListener(new OnClickListener() {
			  @Override
			  public void onClick(View v) {
				  resetButtonBackgrounds();
				  inverseVideoButton.setBackgroundColor(Color.GREEN);
				  StringBuffer sb = new StringBuffer();
				  sb.append("\n").append(context.getText(R.string.buttonInverseVideo).toString());
				  helpText.setText(sb);
			  }
		});

		newParamsButton.setOnClickListener(new OnClickListener() {
		  @Override
		  public void onClick(View v) {
			  resetButtonBackgrounds();
			  newParamsButton.setBackgroundColor(Color.GREEN);
			  StringBuffer sb = new StringBuffer();
			  sb.append("\n").append(context.getText(R.string.buttonNewParamsHelp).toString());
			  helpText.setText(sb);
		  }
		});

	  fasterButton.setOnClickListener(new OnClickListener() {
		  @Override
		  public void onClick(View v) {
			  resetButtonBackgrounds();
			  fasterButton.setBackgroundColor(Color.GREEN);
			  StringBuffer sb = new StringBuffer();
			  sb.append("\n").append(context.getText(R.string.buttonRabbit).toString());
			  helpText.setText(sb);
		  }
	  });

	  runOrPauseButton.setOnClickListener(new OnClickListener() {
	  @Override
	  public void onClick(View v) {
		  resetButtonBackgrounds();
		  runOrPauseButton.setBackgroundColor(Color.GREEN);
		  // Declared as CharSequence so that either the span builder or the plain StringBuffer can
		  // be passed to the single setText call.
		  CharSequence sb;
		  if (spansSupported) {
			  final SpannableStringBuilder sbSpan = new SpannableStringBuilder();
			  sb = sbSpan;
			  sbSpan.append("\n");
			  // Shows both the play and the pause icon, because this single button toggles between
			  // the two states.
			  sbSpan.append(" ", new ImageSpan(context, R.drawable.ic_play_arrow_24dp), 0)
					  .append(" / ")
					  .append(" ", new ImageSpan(context, R.drawable.ic_pause_24dp), 0)
					  .append("\n")
					  .append(context.getText(R.string.buttonPlay).toString());
		  } else {
			  StringBuffer sbNonSpan = new StringBuffer();
			  sb = sbNonSpan;
			  sbNonSpan.append("\n");
			  sbNonSpan.append(context.getText(R.string.buttonPlay).toString());
		  }
		  helpText.setText(sb);
	  }
	  });

	  slowerButton.setOnClickListener(new OnClickListener() {
		  @Override
		  public void onClick(View v) {
	        resetButtonBackgrounds();
	        slowerButton.setBackgroundColor(Color.GREEN);
			StringBuffer sb = new StringBuffer();
			sb.append("\n").append(context.getText(R.string.buttonTurtle).toString());
			helpText.setText(sb);
		  }
	  });

	  homeButton.setOnClickListener(new OnClickListener() {
		  @Override
		  public void onClick(View v) {
			  resetButtonBackgrounds();
			  homeButton.setBackgroundColor(Color.GREEN);
			  StringBuffer sb = new StringBuffer();
			  sb.append("\n").append(context.getText(R.string.buttonHomeHelp).toString());
			  helpText.setText(sb);
		  }
	  });

	  propButton.setOnClickListener(new OnClickListener() {
		@Override
		  public void onClick(View v) {
			  resetButtonBackgrounds();
			  propButton.setBackgroundColor(Color.GREEN);
			  StringBuffer sb = new StringBuffer();
			  sb.append("\n").append(context.getText(R.string.buttonPropHelp).toString());
			  helpText.setText(sb);
		  }
	  });

	  micButton.setOnClickListener(new OnClickListener() {
		@Override
		  public void onClick(View v) {
			  resetButtonBackgrounds();
			  micButton.setBackgroundColor(Color.GREEN);
			  CharSequence sb;
			  if (spansSupported) {
				  final SpannableStringBuilder sbSpan = new SpannableStringBuilder();
				  sb = sbSpan;
				  sbSpan.append("\n");
				  // The mic and cam handlers mirror run/pause: they show an on and an off icon
				  // pair, or only the text when spans are unsupported.
				  sbSpan.append(" ", new ImageSpan(context, R.drawable.ic_mic_24dp), 0)
						  .append(" / ")
						  .append(" ", new ImageSpan(context, R.drawable.ic_mic_off_24dp), 0)
						  .append("\n")
						  .append(context.getText(R.string.buttonMicHelp).toString());
			  } else {
				  StringBuffer sbNonSpan = new StringBuffer();
				  sb = sbNonSpan;
				  sbNonSpan.append("\n");
				  sbNonSpan.append(context.getText(R.string.buttonMicHelp).toString());
			  }
			  helpText.setText(sb);
		  }
	  });

	  camButton.setOnClickListener(new OnClickListener() {
		@Override
		  public void onClick(View v) {
			  resetButtonBackgrounds();
			  camButton.setBackgroundColor(Color.GREEN);
			  CharSequence sb;
			  if (spansSupported) {
				  final SpannableStringBuilder sbSpan = new SpannableStringBuilder();
				  sb = sbSpan;
				  sbSpan.append("\n");
				  sbSpan.append(" ", new ImageSpan(context, R.drawable.ic_videocam_24dp), 0)
						  .append(" / ")
						  .append(" ", new ImageSpan(context, R.drawable.ic_videocam_off_24dp), 0)
						  .append("\n")
						  .append(context.getText(R.string.buttonCamHelp).toString());
			  } else {
				  StringBuffer sbNonSpan = new StringBuffer();
				  sb = sbNonSpan;
				  sbNonSpan.append("\n");
				  sbNonSpan.append(context.getText(R.string.buttonCamHelp).toString());
			  }
			  helpText.setText(sb);
		  }
	  });

		playlistFfButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				resetButtonBackgrounds();
				playlistFfButton.setBackgroundColor(Color.GREEN);
				StringBuffer sb = new StringBuffer();
				sb.append("\n").append(context.getText(R.string.buttonFFhelp).toString());
				helpText.setText(sb);
			}
		});
		  
	}

    /**
     * Created as a field initializer, before onCreate runs. It reads sizeSeekBar and context only
     * when a callback fires, by which time onCreate has assigned them.
     */
    private SeekBar.OnSeekBarChangeListener seekBarListener = new SeekBar.OnSeekBarChangeListener() {
		  
		  @Override
		  public void onStopTrackingTouch(SeekBar seekBar) {
		  }
		  
		  @Override
		  public void onStartTrackingTouch(SeekBar seekBar) {
		  }
		  
		  @Override
		  public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			  // log si on vient d'un mouvement de l'utilisateur (true)
			  // ou d'un changement de programme (false)
			  Log.d("Prompter", "onProgressChanged avec fromUser : " + fromUser);
			  // Programmatic progress changes are logged but ignored, so only a real drag selects
			  // the seek bar's help.
			  if (!fromUser) return;

			  resetButtonBackgrounds();
			  sizeSeekBar.setBackgroundColor(Color.GREEN);
			  StringBuffer sb = new StringBuffer();
			  sb.append("\n").append(context.getText(R.string.helpSeekBar).toString());
			  helpText.setText(sb);
		  }
	  };

    // ********************************************************************************
    /* Fonction restaurant les boutons et la SeekBar a leur couleur par defaut
	 * (fond vert si selectionne)
	/* function resetButtonBackgrounds
	 *  - restores the buttons approximately to their 'default' state
	 */
	// ********************************************************************************
	private void resetButtonBackgrounds() {
		// Couleur d origine des boutons
		// basic color of buttons
		newParamsButton.setBackgroundColor(Color.LTGRAY);
		// Every view that a handler can paint green must be listed here, or its highlight would
		// linger after another control is chosen. The new-parameters button alone is restored to
		// light gray.
		playlistFfButton.setBackgroundColor(Color.GRAY);
		inverseVideoButton.setBackgroundColor((Color.GRAY));
		fasterButton.setBackgroundColor(Color.GRAY);
		runOrPauseButton.setBackgroundColor(Color.GRAY);
		slowerButton.setBackgroundColor(Color.GRAY);
		homeButton.setBackgroundColor(Color.GRAY);
		propButton.setBackgroundColor(Color.GRAY);
		micButton.setBackgroundColor(Color.GRAY);
		camButton.setBackgroundColor(Color.GRAY);
		playlistRwButton.setBackgroundColor(Color.GRAY);
		sizeSeekBar.setBackgroundColor(Color.GRAY);
	}



	// Lecture de la taille de l'ecran - reading the screen size
	private void readScreenSize() {
		// getSize reports the current pixel size of the default display, so the width changes with
		// orientation. This lets the same thresholds adapt portrait and landscape.
		Display display = getWindowManager().getDefaultDisplay();
		Point size = new Point();
		display.getSize(size);

		screenWidth = size.x;
		screenHeight = size.y;

		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
	}
}
