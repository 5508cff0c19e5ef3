package com.sylefen.prompter;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.Toast;

import app.prompter.BluetoothDeviceAdapter;
import app.prompter.BluetoothManager;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.SortedMap;
import java.util.UUID;

public class MainActivity extends Activity {

	/**
	 * Request code passed with the Bluetooth enable intent.
	 */
	private static final int REQUEST_BLUETOOTH_ENABLED = 1337;

	private boolean slaveMode; // ecran esclave en attente de commande
								// du maître

	private static boolean hideMessageZone;
	private String pendingMessage;
	/**
	 * The client socket and the listening socket both use this UUID. Both ends must share it for
	 * an RFCOMM connection to match.
	 */
	private static final UUID sppUuid;
	/**
	 * This field is static and written by both ConnectThread and AcceptThread. Whichever of them
	 * gets a socket last replaces the previous reference.
	 */
	private static ConnectedThread connectedThread;

	private SortedMap cachedStrings;
	private SortedMap cachedSettings;

	private SortedMap addressMap;
	/*
	 * The device which was selected in the list.
	 */
	private BluetoothDevice selectedDevice;

	private BluetoothManager bluetoothHelper;
	/*
	 * Adapter listing the bonded BluetoothDevices.
	 */
	private BluetoothDeviceAdapter deviceAdapter;
	private Set bondedDevices;

	private static Boolean connectionLost2;

	private static FrameLayout overlayFrame;
	private static SeekBar bigSizeSeekBar;
	private static Float textSize;
	private static Integer screenHeight;
	private static Integer screenWidth;
	private static boolean sharedFlag;
	private static Boolean atStart;

	private ImageButton bigRunOrPauseButton;
	private ImageButton bigQuitButton;
	private ImageButton bigSlowerButton;
	private ImageButton bigPropButton;
	private ImageButton bigHomeButton;
	private ImageButton bigFasterButton;
	private ImageButton bigInverseButton;
	private FrameLayout globalFrameLayout;
	private LinearLayout topLayout;
	private LinearLayout middleLayout;
	private RelativeLayout bottomLayout2;

	private Button quitSlaveButton;
	private Button aboutButton;
	private Button airturn2PedalsButton;
	private Button miniRemoteButton;
	private Button ikanRemoteButton;
	private Button chooserButton;
	private Button cancelButton;

	private Integer storedValue;
	private Boolean firstOption;
	private Boolean secondOption;
	private Boolean autoStart;
	private boolean optionFlag;
	private Boolean bluetoothEnabled;
	private boolean airturnActive;
	private boolean airturn2PedalsActive;
	private boolean miniRemoteActive;
	private boolean ikanRemoteActive;
	private boolean commandMode;
	private Integer selectedMode;

	/*
	 * An instance of ProgressDialog that indicates that a connection attempt is
	 * in progress.
	 */
	private ProgressDialog progressDialog;

	/**
	 * Client side of the link. connect() blocks, so this runs on its own thread, and a failed
	 * attempt only closes the socket and returns.
	 */
	private class ConnectThread extends Thread {
		private BluetoothSocket btSocket;

		public ConnectThread(BluetoothDevice btDevice) {
			// Use a temporary object that is later assigned to btSocket
			BluetoothSocket tmp = null;

			try {
				// Get a BluetoothSocket to connect with the given
				// BluetoothDevice
				tmp = btDevice.createRfcommSocketToServiceRecord(sppUuid);
			} catch (IOException e) {
			}
			btSocket = tmp;
		}

		/* Call this from the main activity to shutdown the connection */
		public void cancel() {
			try {
				btSocket.close();
			} catch (IOException e) {
			}
		}

		@Override
		public void run() {
			// Cancel discovery because it will slow down connection
			if ((bluetoothHelper != null) && (discoveryActive == true)) {
				bluetoothHelper.getAdapter().cancelDiscovery();
			}

			try {
				/*
				 * Connect the device through the socket. This will block until
				 * it succeeds or throws an exception.
				 */
				btSocket.connect();
			} catch (IOException connectException) {
				/*
				 * Unable to connect; close the socket and get out.
				 */
				try {
					btSocket.close();
				} catch (IOException closeException) {
				}
				return;
			}

			// On connecte le socket du device avant d'envoyer la commande run
			// on se connecte juste à 1 device.

			connectedThread = new ConnectedThread(btSocket);
			connectedThread.start();

			broadcastScript(("BtCconnect").getBytes());

			// This is set last, after the reader thread has started and the connect message has
			// been sent.
			connected = true;

		}
	}

	private ConnectThread connectThread;

	/**
	 * Dialog for picking a bonded device to connect to, choosing a remote mode, or switching slave
	 * mode.
	 */
	private class NetworkListDialog extends Dialog {
		final MainActivity outerActivity() {
			return MainActivity.this;
		}

		private Context context = null;

		private ListView deviceList;
		private Button mainButton;

		public NetworkListDialog(Context context) {
			super(context);
			setupViews(context);
		}

		private void setupViews(final Context context) {
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			setContentView(R.layout.managenetwork);

			this.context = context;

			Spinner commandSpinner = (Spinner) findViewById(R.id.spinnerChooser);

			// Creating adapter for spinner
			List<String> commandList = new ArrayList<String>();
			commandList.add(getString(R.string.chooseYourRemoteMode));
			commandList.add(getString(R.string.goairturn));
			commandList.add(getString(R.string.goairturn2pedals));
			commandList.add(getString(R.string.goikanremote));
			commandList.add(getString(R.string.gominiremote));
			commandList.add(getString(R.string.gocustomremote));

			// spinner with commands

			// Creating adapter for spinner
			ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(
					MainActivity.this, android.R.layout.simple_spinner_item,
					commandList);
			// Drop down layout style - list view with radio button
			dataAdapter
					.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			// attaching data adapter to spinner
			commandSpinner.setAdapter(dataAdapter);
			commandSpinner
					.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
						@Override
						public void onItemSelected(AdapterView<?> arg0,
								View arg1, int position, long id) {
							// The position follows the order of commandList. 0 is the prompt
							// entry, and 1 to 5 are the five remote modes, in the order they were
							// added.
							selectedMode = position;
						}

						@Override
						public void onNothingSelected(AdapterView<?> arg0) {
						}
					});

			deviceAdapter = new BluetoothDeviceAdapter(this.context,
					android.R.layout.simple_list_item_1);

			setTitle(context.getText(R.string.network_list));

			deviceList = (ListView) findViewById(R.id.listeCommandes);
			deviceList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
						final long arg3) {

					// When the box is checked, the big-button overlay replaces the main layout.
					// Otherwise the overlay is hidden and the main layout shown.
					if (((CheckBox) findViewById(R.id.noScrollBox)).isChecked()) {

						// on adapte les layouts à la résolution

						// 3 buttons per line

						int btnHeight;
						// Integer division gives the width of each of 3 buttons per row, keeping
						// 10 px of margin. For example, 480 wide gives (480-10)/3 = 156.
						int btnWidth = (screenWidth - 10) / 3;

						// 170 px are kept for other content and the rest is split over 5 rows. For
						// example, 800 high gives (800-170)/5 = 126.
						btnHeight = (screenHeight - 170) / 5; // 5 lines

						// Buttons are resized only when a cell is under 200 px on either side. The
						// two tests that follow make both sides equal to the smaller one, so with
						// 156 x 126 every button becomes 126 x 126. Larger screens keep the
						// layout's own sizes.
						if ((btnWidth < 200) || (btnHeight < 200)) {

							if (btnHeight > btnWidth) {
								btnHeight = btnWidth;
							}

							if (btnWidth > btnHeight) {
								btnWidth = btnHeight;
							}

							// setting buttons resolution

							ViewGroup.LayoutParams btQuitParams = bigQuitButton
									.getLayoutParams();
							btQuitParams.width = btnWidth;
							btQuitParams.height = btnHeight;
							bigQuitButton.setLayoutParams(btQuitParams);

							ViewGroup.LayoutParams btPlayParams = bigRunOrPauseButton
									.getLayoutParams();
							btPlayParams.width = btnWidth;
							btPlayParams.height = btnHeight;
							bigRunOrPauseButton.setLayoutParams(btPlayParams);

							ViewGroup.LayoutParams btSlowerParams = bigSlowerButton
									.getLayoutParams();
							btSlowerParams.width = btnWidth;
							btSlowerParams.height = btnHeight;
							bigSlowerButton.setLayoutParams(btSlowerParams);

							ViewGroup.LayoutParams btFasterParams = bigFasterButton
									.getLayoutParams();
							btFasterParams.width = btnWidth;
							btFasterParams.height = btnHeight;
							bigFasterButton.setLayoutParams(btFasterParams);

							ViewGroup.LayoutParams btHomeParams = bigHomeButton
									.getLayoutParams();
							btHomeParams.width = btnWidth;
							btHomeParams.height = btnHeight;
							bigHomeButton.setLayoutParams(btHomeParams);

							ViewGroup.LayoutParams btPropParams = bigPropButton
									.getLayoutParams();
							btPropParams.width = btnWidth;
							btPropParams.height = btnHeight;
							bigPropButton.setLayoutParams(btPropParams);

							ViewGroup.LayoutParams btInverseParams = bigInverseButton
									.getLayoutParams();
							btInverseParams.width = btnWidth;
							btInverseParams.height = btnHeight;
							bigInverseButton.setLayoutParams(btInverseParams);

						}

						globalFrameLayout.setVisibility(View.GONE);

						// on règle l'overlay et on l'affiche

						overlayFrame.setVisibility(View.VISIBLE);

						// Progress 0 stands for text size 8, so a text size of 24 gives progress
						// 16. The cast drops any fractional part.
						bigSizeSeekBar
								.setProgress((int) (textSize.floatValue() - 8));

						atStart = true;
						hideMessageZone = true;

					} else {

						// on cache l'overlay
						overlayFrame.setVisibility(View.GONE);
						globalFrameLayout.setVisibility(View.VISIBLE);
						atStart = false;

					}

					// The device is taken from the row that was clicked.
					outerActivity().selectedDevice = (BluetoothDevice) deviceList
							.getItemAtPosition(arg2);

					String pageHasChanged = getString(R.string.wait4slave)
							+ " ("
							+ outerActivity().selectedDevice.getName()
							+ ")";

					Toast.makeText(NetworkListDialog.this.context,
							pageHasChanged, Toast.LENGTH_SHORT).show();

					// The connection attempt starts before the progress dialog is shown. This list
					// dialog is dismissed last.
					toggleMessageZone(false);

					connectThread = new ConnectThread(
							outerActivity().selectedDevice);
					connectThread.start();

					progressDialog.setMessage(pageHasChanged);
					progressDialog.show();
					dismiss();
				}

			});

			mainButton = (Button) findViewById(R.id.buttonToMain);
			mainButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					dismiss();
				}
			});

			quitSlaveButton = (Button) findViewById(R.id.buttonToSlave);

			// The label reflects slaveMode at the time the dialog is built, and the handler below
			// updates it when leaving slave mode.
			if (slaveMode == true) {
				quitSlaveButton.setText(R.string.quitslave);
			} else {
				quitSlaveButton.setText(R.string.goslave);
			}

			quitSlaveButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {

					if (bluetoothEnabled == false) {

						Toast.makeText(context,
								R.string.bt_disabled, Toast.LENGTH_SHORT)
								.show();

						NetworkListDialog.this.dismiss();

					} else if (slaveMode == false) {

						NetworkListDialog.this.dismiss();

						// The button's current label is kept before slave mode starts.
						pendingMessage = quitSlaveButton.getText().toString();
						startSlaveMode();

					}

					else {

						slaveMode = false;

						// displays layouts

						if (autoStart == true) {
							topLayout.setVisibility(View.VISIBLE);
						}

						middleLayout.setVisibility(View.VISIBLE);
						bottomLayout2.setVisibility(View.VISIBLE);

						quitSlaveButton.setText(R.string.goslave);

						Toast.makeText(context,
								R.string.out_slave_mode, Toast.LENGTH_SHORT)
								.show();

					}

				}
			});

			chooserButton = (Button) findViewById(R.id.buttonChooser);
			chooserButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					if (bluetoothEnabled == false) {

						Toast.makeText(context, R.string.bt_disabled,
								Toast.LENGTH_SHORT).show();

					} else {

						// Each case maps to a spinner position as set above. Position 0, the
						// prompt, falls into default. A case only switches its own flags on, so
						// flags set by earlier choices stay as they were.
						switch (selectedMode) {

						case 1:
							// airturn 4 mode
							Toast.makeText(context, "Airturn 4",
									Toast.LENGTH_SHORT).show();

							airturnActive = true;
							airturn2PedalsActive = false;

							break;

						case 2:
							// airturn 2 mode
							Toast.makeText(context, "Airturn 2",
									Toast.LENGTH_SHORT).show();

							airturnActive = true;
							airturn2PedalsActive = true;

							break;

						case 3:
							// ikan mode
							Toast.makeText(context, "Ikan",
									Toast.LENGTH_SHORT).show();

							ikanRemoteActive = true;

							break;

						case 4:
							// mini remote mode
							Toast.makeText(context, "Mini remote",
									Toast.LENGTH_SHORT).show();

							miniRemoteActive = true;

							break;

						case 5:
							// custom mode
							Toast.makeText(context, "Custom",
									Toast.LENGTH_SHORT).show();

							commandMode = true;

							break;

						default:
							// not valid mode
							Toast toast3 = Toast.makeText(context, "WTF?",
									Toast.LENGTH_SHORT);
							toast3.show();

							break;

						}

					}

					dismiss();

				}
			});

			cancelButton = (Button) findViewById(R.id.buttonToLearn);
			cancelButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {

					if (bluetoothEnabled == false) {

						Toast.makeText(context, R.string.bt_disabled,
								Toast.LENGTH_SHORT).show();

					} else {

						Intent launchLearn = new Intent(MainActivity.this,
								LearnRemote.class);
						startActivity(launchLearn);

					}

					dismiss();

				}
			});

			aboutButton = (Button) findViewById(R.id.buttonToAirturn);
			aboutButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {

					if (bluetoothEnabled == false) {

						Toast.makeText(context, R.string.bt_disabled,
								Toast.LENGTH_SHORT).show();
						dismiss(); // on ferme la boite de dialogue juste
									// localement

					} else {

						// We activitate the airturn 4 mode.

						airturnActive = true;
						airturn2PedalsActive = false;

						dismiss();

						Toast.makeText(NetworkListDialog.this.context,
								NetworkListDialog.this.context.getText(R.string.airturnactivated),
								Toast.LENGTH_SHORT).show();

					}
				}
			});

			airturn2PedalsButton = (Button) findViewById(R.id.buttonToAirturn2pedals);
			airturn2PedalsButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View view) {

					if (bluetoothEnabled == false) {

						Toast.makeText(context, R.string.bt_disabled,
								Toast.LENGTH_SHORT).show();
						dismiss(); // on ferme la boite de dialogue juste
									// localement

					} else {

						airturnActive = true;
						airturn2PedalsActive = true;

						dismiss();

						Toast.makeText(NetworkListDialog.this.context,
								NetworkListDialog.this.context.getText(R.string.airturnactivated),
								Toast.LENGTH_SHORT).show();

					}
				}
			});

			miniRemoteButton = (Button) findViewById(R.id.buttonToMiniRemote);
			miniRemoteButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {

					if (bluetoothEnabled == false) {
						Toast.makeText(context, R.string.bt_disabled,
								Toast.LENGTH_SHORT).show();
						dismiss(); // on ferme la boite de dialogue juste
									// localement

					} else {
						miniRemoteActive = true;

						dismiss();

						Toast.makeText(NetworkListDialog.this.context,
								NetworkListDialog.this.context.getText(R.string.miniremoteactivated),
								Toast.LENGTH_SHORT).show();

					}
				}
			});

			ikanRemoteButton = (Button) findViewById(R.id.buttonToIkanRemote);
			ikanRemoteButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {

					if (bluetoothEnabled == false) {
						Toast.makeText(context, R.string.bt_disabled,
								Toast.LENGTH_SHORT).show();
						dismiss(); // on ferme la boite de dialogue juste
									// localement

					} else {

						ikanRemoteActive = true;

						dismiss();

						Toast.makeText(NetworkListDialog.this.context,
								NetworkListDialog.this.context.getText(R.string.ikanremoteactivated),
								Toast.LENGTH_SHORT).show();

					}
				}
			});

			// The helper is created once and reused on later openings of the dialog.
			if (bluetoothHelper == null) {
				bluetoothHelper = new BluetoothManager(this.context);
			}

			// bluetoothEnabled is set only when the adapter initialises. The buttons above compare
			// it with false.
			if (bluetoothHelper.initAdapter()) {
				if (!bluetoothHelper.isBluetoothEnabled()) {
					bluetoothEnabled = false;

					dismiss(); // on ferme la boite de dialogue du network list

					Intent enable = new Intent(
							BluetoothAdapter.ACTION_REQUEST_ENABLE);
					// The request code identifies this enable request when its result comes back.
					// The bonded list below is still filled while the request is pending.
					startActivityForResult(enable, REQUEST_BLUETOOTH_ENABLED);
				} else {
					bluetoothEnabled = true;
				}
				bondedDevices = bluetoothHelper.getAdapter().getBondedDevices();
				deviceAdapter.clear();
				// The list is cleared first, so reopening the dialog does not add devices twice.
				for (Object o : bondedDevices) {
					deviceAdapter.add((BluetoothDevice) o);
				}
				deviceList.setAdapter(deviceAdapter);
			}

		}

	}

	/**
	 * Reacts to ACL disconnection by stopping scrolling and slave mode and turning the screen red.
	 * Any other action is only logged.
	 */
	private class DisconnectReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {

			final String action = intent.getAction();
			if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action)) {

				ActionBar myActionBar = getActionBar();

				if (myActionBar != null) {
					myActionBar.show();
				}

				// slaveMode is read before stopSlave() runs, so the test below uses the mode that
				// was in effect when the link dropped.
				boolean goingAsSlave = slaveMode; // variable a affiner

				connectionLost2 = true;
				stopScrolling();
				stopSlave();
				applyColors(0xffff0000, 0xFFFFFFFF); // rouge écran, lettres
														// blanches

				Toast.makeText(context, R.string.networklost, Toast.LENGTH_LONG)
						.show();

				// s'il était en slave on le fait revenir dans le manager

				if (goingAsSlave) {
					// The return to the manager is handed to the handler rather than done inside
					// onReceive.
					disconnectHandler.sendEmptyMessage(0);
				}

			} else {
				Log.w("Prompter", "BTdisconnectReceiver unexpected action: "
						+ action);
			}
		}
	}

	private Handler disconnectHandler;

	/**
	 * Listening side of the link. It waits for one incoming RFCOMM connection and hands it to
	 * ConnectedThread.
	 */
	private class AcceptThread extends Thread {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		private final BluetoothServerSocket serverSocket;

		public AcceptThread() {

			// The default adapter assigned at declaration is replaced by the helper's adapter.
			adapter = bluetoothHelper.getAdapter();

			// Use a temporary object that is later assigned to serverSocket,
			// because serverSocket is final
			BluetoothServerSocket tmp = null;
			try {
				// The service name goes into the service record. Clients match on the UUID.
				tmp = adapter.listenUsingRfcommWithServiceRecord("zlot",
						sppUuid);
			} catch (IOException e) {
			}
			serverSocket = tmp;
		}

		/* Call this from the main activity to shutdown the connection */
		public void cancel() {
			try {
				serverSocket.close();
			} catch (IOException e) {
			}
		}

		@Override
		public void run() {
			BluetoothSocket socket = null;
			// Keep listening until exception occurs or a socket is returned
			while (true) {
				try {

					socket = serverSocket.accept();

				} catch (IOException e) {
					break;
				}
				// If a connection was accepted
				if (socket != null) {
					// Do work to manage the connection (in a separate thread)

					connectedThread = new ConnectedThread(socket);

					connectedThread.start();

					try {
						// Only one connection is accepted. The server socket is closed as soon as
						// a client is handed to ConnectedThread.
						serverSocket.close();
					} catch (IOException e) {
						e.printStackTrace();
					}

					break;
				}
			}
		}

	}

}
