package com.sylefen.prompter;

import android.app.ActionBar;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import app.prompter.PaidItemsManager;
import app.prompter.PrompterDatabase;

import invite.InvitationIntent;
import prompter.ui.MessageDialog;
import java.util.Locale;
import java.util.SortedMap;

public class MainActivity extends Activity {
	
	/**
	 * These fields are static, so they belong to the class and survive the finish-and-restart done
	 * by the language items.
	 */
	private static ScrollView scrollView;
	private static Context appContext;
	private static TextView textView;
	private static int connectedState;
	private static int activeMode;
	private static String scriptText;
	private static String currentFileName;
	private static int scrollOffset;
	private static boolean inverseVideo;
	private static boolean boldFont;
	private static boolean texteCentre;
	private static boolean mirrorMode;
	private static boolean loopMode;
	private static boolean areButtonsLocked;
	private static Boolean connectionLost2;
	private static Boolean fileMode;
	private static ConnectedThread connectedThread;
	private static boolean connected;
	private static PrompterDatabase settingsStore;
	private final static Integer sensorOrientation;
	private final static Integer portraitOrientation;
	private final static Integer landscapeOrientation;
	
	private Handler importHandler;
	private Handler openFileHandler;
	private LinearLayout topLayout;
	private Integer fontSize;
	private Boolean autoScroll2;
	private Boolean cheatActivated;
	private Boolean autoStart;
	private Boolean fileOpened;
	private Boolean oldInterface;
	private final int defaultSpeed;
	private int cheatCounter;
	private Boolean isBeingRecreated;
	private Boolean isFileOpened;
	private Boolean connectionLost;
	private boolean restartPending;
	private boolean slaveConnected;
	private Activity hostActivity;
	private NetworkListDialog networkDialog;
	private DisconnectReceiver disconnectReceiver;
	private MenuItem itemSlaveMirror;
	private MenuItem itemMasterMirror;
	private MenuItem editMenuItem;
	private boolean editTextActive;
	private InputMethodManager inputManager;
	private PaidItemsManager itemsManager;
	private Integer maxSlaves;
	private Integer orientationMode;
	private SortedMap allEncodings;
	private SortedMap cachedSettings;
	
	
	//--Deals with disconnection of the slave --//
	private class DisconnectReceiver extends BroadcastReceiver
	{
        @Override
        public void onReceive(final Context context, final Intent intent)
        {
            final String action = intent.getAction();

            if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action))
            {
				//-- Au cas où on aurait pu cacher le menu en mode esclave --//
            	ActionBar aB = getActionBar();

            	if (aB != null)
            		aB.show();
            	
            	//-- On mémorise le mode esclave avant l'arrêt --//
            	boolean wasSlaveMode = slaveMode;
            	
            	connectionLost2 = true;
            	stopScrolling();
            	stopSlave();
        		applyColors(Color.RED, Color.WHITE);

        		// Now inform user
        		Toast.makeText(context, R.string.networklost, Toast.LENGTH_LONG).show();
            	
	            if (wasSlaveMode)
	            	disconnectHandler.sendEmptyMessage(0);
            }
            else
            	Log.w("Prompter", "BTdisconnectReceiver unexpected action: " + action);
        }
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
			if (connectionLost2)
			{
				setInverseVideo(false);
				connectionLost2 = false;
			}

			Intent fileBrowserBonfire = new Intent(this, FileBrowser.class);
			   Intent poAideIntent = new Intent(this, PrompterHelpActivity.class);

			   Bundle bdl = new Bundle(); 
				    
				// This charset check runs for every item before the switch, matching by
				// item.toString(). A matching item still goes through the switch and ends in
				// default, returning false.
				if (allEncodings.containsKey(item.toString()))
				{
					Toast.makeText(this, "Charset " + item + " selected", Toast.LENGTH_SHORT).show();
					
					SharedPreferences.Editor ed = appContext.getSharedPreferences("localNumVersione", 0).edit();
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

					      if (texteCentre)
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
		              startActivity(poAideIntent);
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
					isFileOpened = false;
					
					bdl.putString("keyPlaylist", "createPlaylist");
				    fileBrowserBonfire.putExtras(bdl);
	    	    	startActivity(fileBrowserBonfire);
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
					isFileOpened = true;
					
					bdl.putString("keyPlaylist", "startPlaylist");
				    fileBrowserBonfire.putExtras(bdl);
	    	    	startActivity(fileBrowserBonfire);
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
					isFileOpened = true;
					
					bdl.putString("keyPlaylist", "editPlaylist");
				    fileBrowserBonfire.putExtras(bdl);
	    	    	startActivity(fileBrowserBonfire);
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
            			 Intent intent2 = new Intent(MainActivity.this, MainActivity.class);
            			 startActivity(intent2);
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
			  			  
	            			 Intent intent2 = new Intent(MainActivity.this, MainActivity.class);
	            			 startActivity(intent2);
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
       			  
	      			 Intent intent2 = new Intent(MainActivity.this, MainActivity.class);
	      			 startActivity(intent2);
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
	    			  
            			 Intent intent2 = new Intent(MainActivity.this, MainActivity.class);
            			 startActivity(intent2);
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
	    			  
	        			 Intent intent2 = new Intent(MainActivity.this, MainActivity.class);
	        			 startActivity(intent2);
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
		    			  
	            			 Intent intent2 = new Intent(MainActivity.this, MainActivity.class);
	            			 startActivity(intent2);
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
		    			  
	            			 Intent intent2 = new Intent(MainActivity.this, MainActivity.class);
	            			 startActivity(intent2);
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
		    			  
	            			 Intent intent2 = new Intent(MainActivity.this, MainActivity.class);
	            			 startActivity(intent2);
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
	    			  
            			 Intent intent2 = new Intent(MainActivity.this, MainActivity.class);
            			 startActivity(intent2);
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
		  					importFile();
		  					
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
						if (!getApplicationContext().getSharedPreferences("localNumVersione", 0).getBoolean("wifiIdenticalGotIt", false))
						{
							showWifiIdenticalInfo();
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
								stopRecording();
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


			            SharedPreferences recup3 = getApplicationContext().getSharedPreferences("localNumVersione", 0);
			            // Message sur la nouvelle télécommande, affiché une seule fois
						
					    if (recup3.getBoolean("newCustomRemoteNotDisplayed", true))
					    {
			  				MessageDialog alert = new MessageDialog(this, R.string.news, R.string.new_custom_remote);
						 	alert.showDialog(false);

							SharedPreferences.Editor editor = recup3.edit();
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
		             // autoStart decides whether topLayout is shown, and the title again names the
		             // opposite action.
		             if (autoStart)
		             {
		            	 autoStart = false;
		            	 topLayout.setVisibility(View.GONE);
		            	 item.setTitle(R.string.show_seekbar);
		             }
		             else
		             {
		            	 autoStart = true;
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
					
					if (currentFileName != "")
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
					
					saveTextAs();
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
}
