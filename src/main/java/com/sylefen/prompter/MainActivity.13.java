package com.sylefen.prompter;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputFilter;
import android.text.Spanned;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.prompter.BluetoothManager;
import prompter.ui.NetworkFetcher;
import prompter.ui.NsdHelper;
import prompter.ui.ServerSocketHolder;
import prompter.ui.WebFileServer;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.SortedMap;
import java.util.UUID;

public class MainActivity extends Activity {
    private static FrameLayout overlayFrame;
    private static final UUID applicationUuid;
    private static int connectedState;
    private static int activeMode;
    private static boolean isPaused2;
    private static boolean mirrorMode;
    private static Boolean atStart;
    private static ConnectedThread connected_thread;
    private static boolean connected;
    private static final String delimiter;
    private static NetworkFetcher httpSender;
    private Handler dataHandler;
    private Handler networkHandler;
    private NsdHelper connectionHelper;
    private ProgressDialog progressDialog;
    ServerSocketHolder chatClient;
    private FrameLayout globalFrameLayout;
    private LinearLayout topLayout;
    private LinearLayout middleLayout;
    private RelativeLayout bottomLayout2;
    private Button importButton;
    private Button exportButton;
    private Button getMasterIpButton;
    private Integer fontSize;
    private Boolean initializationDone;
    private Boolean cheatActivated;
    private Boolean autoStart;
    private Boolean oldInterface;
    private final int defaultSpeed;
    private final int lineHeightDefault;
    private final int masterStatus;
    private final int requestPermission;
    private Boolean bluetoothEnabled;
    private boolean airturnActive;
    private boolean airturn2PedalsActive;
    private boolean airturn3Active;
    private boolean ikanRemoteActive;
    private boolean commandMode;
    private boolean discoveryActive;
    private BluetoothManager bluetoothHelper;
    private boolean slaveMode;
    private String pendingMessage;
    private WebFileServer listAdapter;
    private String dataKey;
    private String ipKey;
    private String masterIp;
    private Integer maxSlaves;
    private Integer currentSlaves;
    private Boolean searching;
    private SortedMap addressMap;
    private ColorPickerDialog colorDialog;

    /** Dialog managing the Wifi master/slave network. */
    private class ColorPickerDialog extends Dialog {
        private Button closeBoutton;
	    private Context context = null;

		private void setupViews(Context context) {
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            setContentView(R.layout.managewifinetwork);
	        this.context = context;
	        this.setTitle(context.getText(R.string.wifi_management));
	        SharedPreferences prefs = this.context.getSharedPreferences("localNumVersione", Context.MODE_PRIVATE);
	        String ipMaitre = prefs.getString("leNoIpMaitre","");
	        ((EditText) findViewById(R.id.IpInput)).setText(ipMaitre);
	        closeBoutton = (Button) findViewById(R.id.buttonToMain);
	        closeBoutton.setOnClickListener(new View.OnClickListener() {
	            @Override
	            public void onClick(View v) {
	            	dismiss();
	            }
	        });
	        TextView maxslvTextlabel=(TextView)findViewById(R.id.maximumslave);
	        Button button_buy=(Button)findViewById(R.id.buttonToBuyMore);
	        if(maxSlaves==currentSlaves) {
	        	maxslvTextlabel.setVisibility(View.GONE);
	        	button_buy.setVisibility(View.GONE);
	        } else {
	        	button_buy.setOnClickListener(new View.OnClickListener() {
                    @Override
	        		public void onClick(View v) {
	        			showGameOverDialog();
	        		}
	        	});
	        }
	        // The limit text is set even when the label was hidden above.
	        maxslvTextlabel.setText(context.getText(R.string.maximumslave)+" "+String.valueOf(maxSlaves));
	        TextView myIpNumber=(TextView)findViewById(R.id.myIpNumberDisplay);
	        myIpNumber.setText(context.getText(R.string.MyIpNumber)+" "+getLocalIpAddress());
	        // Only accept text that can still become a valid IPv4 address
	        ((EditText) findViewById(R.id.IpInput)).setFilters(new InputFilter[]{
	        		new InputFilter() {
					@Override
					public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
				        // Deletions arrive with an empty source range and are always let through.
				        // Returning "" drops the typed text, while null keeps it as is.
				        if(end > start)
				        {
				            String destTxt = dest.toString();
				            // Builds the text as it would read after the edit; typing "8" at the
				            // end of "192.16" gives "192.168".
				            String resultingTxt = destTxt.substring(0, dstart) + source.subSequence(start, end) + destTxt.substring(dend);
				            // Accepts only prefixes of a dotted quad: one to four groups of one to
				            // three digits, each of the first three optionally followed by a dot.
				            // "192.168." passes, while "192..1" and "1.2.3.4.5" are rejected.
				            if (!resultingTxt.matches ("^\\d{1,3}(\\.(\\d{1,3}(\\.(\\d{1,3}(\\.(\\d{1,3})?)?)?)?)?)?")) 
				                return "";
				            else {
				                // split drops the trailing empty part, so "10.0." yields "10" and
				                // "0" and valueOf never sees an empty string. The regex caps each
				                // part at three digits, so only values 256 to 999 are refused
				                // here, e.g. "300".
				                String[] splits = resultingTxt.split("\\.");
				                for (int i=0; i<splits.length; i++) {
				                    if (Integer.valueOf(splits[i]) > 255) 
				                    	return "";	                    
				                }
				            }
				        }
				        return null;
				       }
	        	}
	        });

	        importButton = (Button) findViewById(R.id.buttonToWifiSlave);
	        // The label follows slaveMode; leaving slave mode below sets it back to the goslave
	        // text.
	        if (slaveMode) importButton.setText(R.string.quitslave);
	        	else importButton.setText(R.string.goslave);
            // Leaves slave mode, or connects as slave to the master IP typed in
            importButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    bluetoothEnabled=true;
            		if (bluetoothEnabled == false) {
                        dismiss();
                        Toast.makeText(context, R.string.bt_disabled,
                                Toast.LENGTH_SHORT).show();
                    } else {
            			if(slaveMode) { // stop slave mode
            				slaveMode=false;
            				
            				// Only topLayout depends on autoStart; the middle and bottom layouts
            				// are always shown again.
            				if(autoStart)
        			        	topLayout.setVisibility(LinearLayout.VISIBLE);
        			        middleLayout.setVisibility(LinearLayout.VISIBLE);
        			        bottomLayout2.setVisibility(LinearLayout.VISIBLE);
        			        importButton.setText(R.string.goslave);
        			        Toast toast_slave = Toast.makeText(context, R.string.out_slave_mode, Toast.LENGTH_SHORT);
        			        toast_slave.show();
            			} else {
            				if (!connected) {
	                            // The web server is built and started only while httpSender is
	                            // still null. Whichever of this button or the search button runs
	                            // first starts it, and the other reuses it.
	                            if (httpSender == null) {
	                                httpSender = NetworkFetcher.getInstance(context);
	                                listAdapter = new WebFileServer();
	                                listAdapter.setRootDir(getRecordingDirectory() + "/www");
	                                listAdapter.setUrlPrefixAndHandler("/prompter/", networkHandler)
	                                        .setUrlKey(dataKey)
	                                        .setIpKey(ipKey)
	                                        .setBody(("Prompter OK"))
	                                        .setPort(8080);                                
	                                listAdapter.start();
	                            }
	                            EditText ipMaitre = (EditText)findViewById(R.id.IpInput);
	                            CheckBox recordIp=(CheckBox)findViewById(R.id.checkBoxRecordMasterIP);
	                            masterIp = ipMaitre.getText().toString();
	                            // The address is saved only when the box is ticked, under the key
	                            // setupViews reads back to prefill the field. commit writes
	                            // synchronously.
	                            if (recordIp.isChecked()) {
	                            	SharedPreferences.Editor myEditor = prefs.edit();
	                            	myEditor.putString("leNoIpMaitre", masterIp);
	                            	myEditor.commit();
	                            }
	                            // Port 8080 and the /prompter/ prefix match what the local server
	                            // is set up with.
	                            httpSender.fetchAsync("http://" + masterIp + ":8080/prompter/WifiCconnect"); // first connection to the Wifi master
	                            Toast.makeText(ColorPickerDialog.this.context, "Incoming link OK",Toast.LENGTH_SHORT).show();
	                            // activeMode is set before the dialog closes and enterSlaveMode
	                            // runs.
	                            activeMode = connectedState;                       	
	                            ColorPickerDialog.this.dismiss();
	                            enterSlaveMode();
	                        } else {
	                        	 Toast.makeText(ColorPickerDialog.this.context, "Invalid (already master)",Toast.LENGTH_SHORT).show();
	                    	}
            			}
                   }
                }
            });
	        
	        // Registers this device on the network and waits for a connection
	        getMasterIpButton = (Button) findViewById(R.id.buttonGetMasterIP);
            getMasterIpButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (httpSender == null) {
                        httpSender = NetworkFetcher.getInstance(context);
                        listAdapter = new WebFileServer();
                        listAdapter.setRootDir(getRecordingDirectory() + "/www");
                        listAdapter.setUrlPrefixAndHandler("/prompter/", networkHandler)
                                .setUrlKey(dataKey)
                                .setIpKey(ipKey)
                                .setBody(("Prompter OK"))
                                .setPort(8080);                                
                        listAdapter.start();
                    }

                    // Once searching is true, a later press only shows a toast and closes the
                    // dialog.
                    if (searching) {
                        Toast.makeText(context, "Already searching.",Toast.LENGTH_LONG).show();
                        colorDialog.dismiss();
                    } else {
                        Toast.makeText(context, "Searching",Toast.LENGTH_LONG).show();
                        // A port of -1 means the server socket is unbound. In that case nothing is
                        // registered, yet searching is still set and the wait dialog still shows.
                        if (chatClient.getPort() > -1) {
                            connectionHelper.registerService(chatClient.getPort(), getLocalIpAddress2());

                        } else {
                            Log.d("Prompter", "ServerSocket isn't bound.");

                        }
                        searching = true;
                        colorDialog.dismiss();
                        String message = getString(R.string.wait4connection);
                        progressDialog.setMessage(message);
                        progressDialog.show();
                    }
            
            	}
            });
            	        
	        // Makes this device the Wifi master
            exportButton = (Button) findViewById(R.id.buttonToWifiMaster);
            exportButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    bluetoothEnabled=true;
            		if (bluetoothEnabled == false) {
                        dismiss();
                        Toast.makeText(context, R.string.bt_disabled,
                                Toast.LENGTH_SHORT).show();
                    } else {
            			if (slaveMode) {
                            Toast toast22 = Toast.makeText(ColorPickerDialog.this.context, "Invalid (already slave)", Toast.LENGTH_SHORT);
                            toast22.show();
                        } else {
            	            // connected is also set by ConnectThread after a Bluetooth link, so
            	            // either link blocks becoming master here and becoming slave in the
            	            // other button.
            	            if (!connected) {
            	                    Log.d("Prompter", "D\u00e9clenchement du mode Wifi ma\u00eetre");
            	                    // Become Wifi master and start the web server
            	                    if(	connectionHelper !=null){
            	                        connectionHelper.startDiscovery();
            	                    }
            	                    Log.d("Prompter", "Apr\u00e8s discoverServices");
            	                    // These input modes are all cleared on becoming master.
            	                    airturnActive = false;
            	                    airturn2PedalsActive = false;
            	                    airturn3Active = false;
            	                    ikanRemoteActive = false;                
            	                    commandMode = false;
            	
            	                    if (httpSender == null) {
            	                        httpSender = NetworkFetcher.getInstance(context);
            	                    }          
            	                    // Unlike the slave and search buttons, this builds and starts
            	                    // a new WebFileServer on every press; only httpSender is
            	                    // reused.
            	                    listAdapter = new WebFileServer();
            	                    listAdapter.setRootDir(getRecordingDirectory() + "/www");
            	                    listAdapter.setUrlPrefixAndHandler("/prompter/", networkHandler)
            	                            .setUrlKey(dataKey)
            	                            .setIpKey(ipKey)
            	                            .setBody(("Prompter OK"))
            	                            .setPort(8080);
            	
            	                    listAdapter.setBody("Prompter OK");
            	                    listAdapter.setPort(8080);
            	                    listAdapter.start();
            	                    dismiss();
            	                    Toast toast = Toast.makeText(ColorPickerDialog.this.context, "Incoming link OK",Toast.LENGTH_SHORT);
            	                    toast.show();
            	                    activeMode = connectedState;
            	                    // The main frame replaces the overlay, and atStart is cleared
            	                    // before toggleMessageZone receives it.
            	                    overlayFrame.setVisibility(View.GONE);
            	                    globalFrameLayout.setVisibility(View.VISIBLE);
            	                    atStart = false;
            	                    toggleMessageZone(atStart);
            	                    connected = true;
            	            } else {
                               	Toast toast22 = Toast.makeText(ColorPickerDialog.this.context, "Invalid (already master)",Toast.LENGTH_SHORT);
                            	toast22.show();
                 	        }
                        } 
              	    }
            	}                       
            });
	    }
	    
	    /**
	     * Views are built in the constructor, so the saved master address and the local IP are
	     * read once per dialog instance.
	     */
	    public ColorPickerDialog(Context context) {
	        super(context);
	        setupViews(context);
	    }

    }

    /** Reads from a connected Bluetooth socket and passes each received line to dataHandler. */
    private class ConnectedThread extends Thread {
        private final BluetoothSocket mBluetoothSocket;
        private final InputStream inputStream;
        private final OutputStream outputStream;

        public ConnectedThread(BluetoothSocket socket) {
            mBluetoothSocket = socket;
            InputStream tmp_input = null;
            OutputStream tmp_output = null;

            try {
                tmp_input = socket.getInputStream();
                tmp_output = socket.getOutputStream();
            } catch (IOException e) {
            }

            inputStream = tmp_input;
            outputStream = tmp_output;
        }


        public void cancel() {
            try {
                mBluetoothSocket.close();
            } catch (IOException e) {
            }

        }

        public void write(byte[] bytes) {
            try {
                outputStream.write(bytes);
            } catch (IOException e) {
            }

        }

        @Override
        public void run() {
            byte[] buffer = new byte[1024];
            int bytes = 0;

            // The loop ends only when read throws, for instance after cancel() closes the socket.
            while (true) {
                try {
                    bytes = inputStream.read(buffer);
                    if (bytes > 0) {
                        // Only the bytes actually read are copied, and the String is built with
                        // the platform default charset.
                        final byte[] stuttfer = new byte[bytes];
                        for (int i=0; i < bytes; i++) {
                            stuttfer[i] = buffer[i];
                        }
                        String receivedmsg = new String(stuttfer);
                        // delimiter is used as a regular expression, and each piece becomes its
                        // own message. Read boundaries are not aligned with it, so a line arriving
                        // over two reads is posted as two pieces.
                        String[] messages = receivedmsg.split(delimiter);
                        for (int i = 0; i < messages.length; i++) {
                            // The handler processes the message on its own Looper thread, not on
                            // this reader thread.
                            Message msg = dataHandler.obtainMessage();
                            Bundle outBundle = new Bundle();
                            outBundle.putString("receivedData", messages[i]);
                            msg.setData(outBundle);
                            dataHandler.sendMessage(msg);
                        }

                    }

                } catch (IOException e) {
                    break;
                }
            }
        }
    }

    /** Connects to a Bluetooth device and starts the thread handling the connection. */
    private class ConnectThread extends Thread {
        private BluetoothSocket mBluetoothSocket;


	   public ConnectThread(BluetoothDevice device) {
	            BluetoothSocket temp = null;
	            try {
	            	// The remote side must listen on the same applicationUuid for connect() to
	            	// succeed.
	            	temp = device.createRfcommSocketToServiceRecord(applicationUuid);
	            } catch (IOException e) {	            
                    mBluetoothSocket = null;
                    return;
	            	}
	            mBluetoothSocket = temp;
	        }

	        public void cancel() {
	            try {
	            	mBluetoothSocket.close();
	            } catch (IOException e) {
	            	}
	        }

        @Override
        public void run() {
            // Stop discovery before connecting
            if (bluetoothHelper != null && discoveryActive) {
                bluetoothHelper.getAdapter().cancelDiscovery();
            }

            try {
                // Connect the device through the socket. This will block
                // until it succeeds or throws an exception
                mBluetoothSocket.connect();
            } catch (IOException connectException) {
                try {
                    mBluetoothSocket.close();
                } catch (IOException closeException) { }
                return;
            }

            // Manage the connection in a separate thread
            connected_thread = new ConnectedThread(mBluetoothSocket);
            connected_thread.start();
            // The announcement is sent only after the reader has started, and connected is set
            // only after that.
            String broadcastMessage = "BtCconnect";
            byte[] send = broadcastMessage.getBytes();
            broadcastScript(send);
            connected = true;
            
        }
    }
}
