package com.sylefen.prompter;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Handler;
import android.text.Spannable;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import app.prompter.PaidItemsManager;
import app.prompter.PrompterDatabase;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Enumeration;
import java.util.List;
import java.util.Scanner;
import java.util.SortedMap;

public class MainActivity extends Activity {

	private static FrameLayout overlayFrame;
	private static ScrollView scrollView;
	private static Context appContext;
	private static int displaySpeed;
	private static ImageButton micButton;
	private static ImageButton videoButton;
	private static TextView textView;
	private static int connectedState;
	private static Float textSize;
	private static String scriptText;
	private static String currentFileName;
	private static int scrollOffset;
	private static Integer screenHeight;
	private static Integer screenWidth;
	private static Integer bigButtonsMode;
	private static Boolean autoSizeEnabled;
	private static Boolean isFixedSize;
	// flags
	private static boolean inverseVideo;      // background is black or white
	private static boolean fixedFont;
	private static boolean fullScreen;
	private static boolean isAutoScrolling;
	private static boolean loopMode;
	private static boolean areButtonsLocked;
	private static boolean hideMessageZone;
	private static Boolean connectionLost2;
	private static Boolean scrollAtBottom;
	private static Boolean topOfNext;
	private static boolean connected;
	public static boolean debugMode;
	// playlist file, one "path:parameters" entry per line
	private static String playlistPath;
	private static PrompterDatabase settingsStore;
	public static Boolean keepScreenOn;
	private Handler scrollHandler;
	private String currentFilePath;
	private Long lastTimestamp;
	private FrameLayout globalFrameLayout;
	private Boolean hasAudioPermission;
	private Boolean hasCameraPermission;
	private Boolean isPromptVisible;
	private int playlistIndex;
	private boolean connecting;
	private Boolean isAudioRecording;
	private Boolean hasFocus;
	private boolean isAtEnd;
	private boolean slaveConnected;
	private Boolean isReloadPending;
	private Activity hostActivity;
	private ConnectThread connectThread;
	private DisconnectReceiver disconnectReceiver;
	private boolean editTextActive;
	private InputMethodManager inputManager;
	private PaidItemsManager connectionManager;     // paid items, including bluetooth ones
	private MediaRecorder mediaRecorder;
	private Camera camera;
	private int cameraId;
	private String pendingMessage;
	private SortedMap cachedStrings;
	private SortedMap cachedSettings;
	private SortedMap addressMap;
	private ColorPickerDialog colorDialog;

	private class ConnectThread extends Thread {
		private BluetoothSocket socket;

		/**
		 * Only creates the RFCOMM socket for the SPP UUID. The blocking connect happens in run().
		 */
		public ConnectThread(BluetoothDevice dev) {
			BluetoothSocket tmp = null;
			try {
				tmp = dev.createRfcommSocketToServiceRecord(sppUuid);
			} catch (IOException ignored) {
			}
			socket = tmp;
		}

		public void cancel() {
			try {
				socket.close();
			} catch (IOException ignored) {
			}
		}

		@Override
		public void run() {
			// Discovery is cancelled before connecting because a running discovery slows the
			// connection.
			if (bluetoothHelper != null) {
				if (discoveryActive) bluetoothHelper.getAdapter().cancelDiscovery();
			}

			try {
				socket.connect();
			} catch (IOException connectException) {
				try {
					socket.close();
				} catch (IOException ignored) {
				}
				// On failure the socket is closed and connected stays false.
				return;
			}

			// The reading thread starts before "BtCconnect" is broadcast, and connected is set
			// only after the broadcast.
			connectedThread = new ConnectedThread(socket);
			connectedThread.start();

			byte[] bytes = "BtCconnect".getBytes();
			MainActivity.broadcastScript(bytes);
			connected = true;
		}
	}

	/**
	 * Finds the local IPv4 address that lies in the same
	 * subnet as the given address.
	 *
	 * @param extIP address to compare with
	 * @return the matching local address or an empty string
	 */
	private String findLocalAddress(String extIP) {
		String myAddress = "";
		try {
			for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements(); ) {
				NetworkInterface networkInterface = en.nextElement();
				Integer counter=0;
				List<InterfaceAddress> LookupAdresses = networkInterface.getInterfaceAddresses();

				for (Enumeration<InetAddress> ee = networkInterface.getInetAddresses(); ee.hasMoreElements(); ) {
					InetAddress inetAddress = ee.nextElement();

					// counter walks getInterfaceAddresses in step with getInetAddresses, so both
					// must list the addresses in the same order. Prefix 24 shifts to 0xffffff00,
					// which is 255.255.255.0. Java uses only the low five bits of the shift count,
					// so prefix 0 gives all ones.
					int subnet = 0xffffffff << (32 - LookupAdresses.get(counter).getNetworkPrefixLength());

					byte[] subnetBytes = new byte[]{
						(byte) (subnet >>> 24),
						(byte) (subnet >> 16 & 0xff),
						(byte) (subnet >> 8 & 0xff),
						(byte) (subnet & 0xff)
					};

					InetAddress subnetMask = null;
					try {
						subnetMask = InetAddress.getByAddress(subnetBytes);
					} catch (UnknownHostException e) {
						e.printStackTrace();
					}

					// counter advances before the loopback and IPv4 filter, so it stays aligned
					// with every address, skipped ones included.
					counter++;
					if (!inetAddress.isLoopbackAddress() && inetAddress instanceof Inet4Address) {
						if (isInSameSubnet(
								extIP
								, inetAddress.getHostAddress()
								, subnetMask.getHostAddress()
						)) {
							myAddress = inetAddress.getHostAddress();
							// The first matching address wins. Any exception ends the search and
							// "" is returned.
							return myAddress;
						}
					}
				}
			}
		} catch (SocketException ex) {
			ex.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return myAddress;
	}

	private void loadLineAtIndex() {
		String scriptLine = null;

		scrollOffset = 0;
		connecting = true;
		debugMode = false;
		// playlistIndex holds one past the line to read. Both 0 and 1 select the first line.
		playlistIndex--;
		if (playlistIndex < 0) playlistIndex = 0;

		try {
			// One entry per line, read as ISO-8859-1.
			BufferedReader bufReader = new BufferedReader(
					new InputStreamReader(
							new FileInputStream(playlistPath)
							, "ISO-8859-1"
					)
			);

			String s;
			int i = 0;
			while ((s = bufReader.readLine()) != null) {
				if (i == playlistIndex) {
					scriptLine = s;
					break;
				}
				i++;
			}

			bufReader.close();

			if (scriptLine != null) {
				// Only the first two ':' fields are used. A path cannot contain ':', and an entry
				// needs at least one ':' followed by parameters.
				String[] scriptInfo = scriptLine.split(":");

				FileBrowser.setParameters(getApplicationContext(), scriptInfo[1]);
				FileBrowser.readFile(scriptInfo[0]);

				MainActivity.setCurrentFile(scriptInfo[0]);
				loadPreferences();

				// scrollView reads as null while the header is applied. It is restored before
				// message 1 is posted.
				ScrollView savedScrollView = scrollView;
				scrollView = null;

				applyScriptHeader(FileBrowser.fileContent);

				scrollView = savedScrollView;

				scrollHandler.sendEmptyMessage(1);
			} else {
				// Past the last entry the playlist wraps back to index 0.
				isAtEnd = false;
				playlistIndex = 0;
			}
		} catch (IOException readEx) {
			readEx.printStackTrace();
		}
	}

	private void showConnectionInfo() {
		String ipAddress;
		String msg;

		if (connectionManager == null)
			connectionManager = new PaidItemsManager(appContext, "", "Prompter");

		if (isTrialOver(connectionManager) ) {
			showGameOverDialog();
		} else {
			if (slaveConnected) {
				String ping = "tralala";
				byte[] bytes = ping.getBytes();
				broadcastScript(bytes);
			} else {
				ipAddress = getLocalIpAddress();

				msg = String.format(
						"Mon IP : %s"
						, ipAddress
				);
				Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
				colorDialog = new ColorPickerDialog(this);
				colorDialog.show();
			}
		}
	}

	private void sendTextSize() {
		Integer previousTextSize = (int) textView.getTextSize();
		String barStr;
		String s;
		Float newTextSize;

		// With automatic or fixed size, the stored textSize is sent rounded (23.6 becomes 24).
		// Otherwise the view's pixel size is sent, truncated to an int.
		if (autoSizeEnabled || isFixedSize) {
			newTextSize = textSize;
			newTextSize = (float) Math.round(newTextSize);
			previousTextSize = newTextSize.intValue();
		}

		barStr = previousTextSize.toString();
		s = String.format("SizeSeekBar%s", barStr);

		if (!isFixedSize) {         // no need to update slave if fixed size

			// Only sent while the prompt is visible.
			if (isPromptVisible) {
				byte[] bytes = s.getBytes();
				broadcastScript(bytes);
			}
		}
	}

	private void checkCameraPermissionsAndStart() {
		if (areButtonsLocked) {
			blinkRootFrame();
			return;
		}

		if (connectionLost2) {
			MainActivity.setInverseVideo(false);
			connectionLost2 = false;
		}

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			// here we check for either camera and audio permissions
			if (checkSelfPermission(android.Manifest.permission.CAMERA)
					!= PackageManager.PERMISSION_GRANTED
					&&
					checkSelfPermission(android.Manifest.permission.RECORD_AUDIO)
							!= PackageManager.PERMISSION_GRANTED
					) {
				requestPermissions(
						new String[]{android.Manifest.permission.CAMERA,
								android.Manifest.permission.RECORD_AUDIO}
						, 666 // for both camera and audio
				);
			} else {
				// Requests are asynchronous, so toggleVideoRecording below runs whatever the user
				// answers. The flags are set only for permissions already granted. Results come
				// back under 666 (both), 555 (camera) or 444 (audio). Below Android M the flags
				// are not touched here.
				if (checkSelfPermission(android.Manifest.permission.CAMERA)
						!= PackageManager.PERMISSION_GRANTED) {
					requestPermissions(
							new String[]{android.Manifest.permission.CAMERA}
							, 555
					);
				}
				else {
					hasCameraPermission = true;
				}

				if (checkSelfPermission(android.Manifest.permission.RECORD_AUDIO)
						!= PackageManager.PERMISSION_GRANTED) {
					requestPermissions(
							new String[]{android.Manifest.permission.RECORD_AUDIO}
							, 444
					);
				}
				else {
					hasAudioPermission = true;
				}
			}
		}

		if (connectionManager == null)
			connectionManager = new PaidItemsManager(appContext, "", "Prompter");

		if (isTrialOver(connectionManager) ) {
			showGameOverDialog();
		} else {
			toggleVideoRecording();
		}
	}

	private static void displayText(String text) { //script text
		displayMarkedText(text, false);
	}

	private void checkAudioPermissionAndStart() {
		if (areButtonsLocked) {
			blinkRootFrame();
			return;
		}

		if (connectionLost2) {
			MainActivity.setInverseVideo(false);
			connectionLost2 = false;
		}

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			// Same rule as the camera path: the request does not wait, and stopMicRecording runs
			// regardless.
			if (checkSelfPermission(android.Manifest.permission.RECORD_AUDIO)
					!= PackageManager.PERMISSION_GRANTED) {
				requestPermissions(
						new String[]{android.Manifest.permission.RECORD_AUDIO}
						, 444
				);
			} else {
				hasAudioPermission = true;
			}
		}

		if (connectionManager == null)
			connectionManager = new PaidItemsManager(appContext, "", "Prompter");

		if (isTrialOver(connectionManager) ) {
			showGameOverDialog();
		} else {
			stopMicRecording();
		}
	}

	private static void displayMarkedText(String text, Boolean inverseVideo) {
		// inverseVideo here is the parameter, not the field. It picks black or white as the
		// default colour for "+++:white" and invalid hex markers. displayText always passes false.
		textView.setText(text);
		boolean foundMark = false;
		Integer pos = 0;
		Integer prevPos = 0;
		Integer startPos = 0;
		Integer endPos = 0;
		// The cast needs the TextView to hold a Spannable buffer. Spans go onto the text just set,
		// so setText must come first.
		Spannable sText = (Spannable) textView.getText();
		ForegroundColorSpan remarkColor = null;
		StyleSpan remarkStyle = null;
		Integer tl = text.length();
		Scanner lines = new Scanner(text);

		while (lines.hasNextLine()) {
			String thisLine = lines.nextLine();

			// pos is the offset just past the current line and its newline. Example: for
			// "a\n+++:red\nb" the marker line runs from 2 to 10, and the red span runs from 2 to
			// the clamped end 11, so it covers the marker line itself.
			pos = pos + (thisLine.length() + 1);

			if (thisLine.startsWith("+++:")) {
				// A new marker closes the previous zone at the end of this marker line, so each
				// zone covers its own marker line and the next one.
				if (foundMark) {
					if (remarkStyle != null) {
						sText.setSpan(
								remarkStyle
								, startPos
								, pos
								, Spannable.SPAN_INCLUSIVE_INCLUSIVE
						);
					}
					if (remarkColor != null) {
						sText.setSpan(
								remarkColor
								, startPos
								, pos
								, Spannable.SPAN_INCLUSIVE_INCLUSIVE
						);
					}
					remarkColor = null;
					remarkStyle = null;
				}

				foundMark = true;

				// the marked zone ends with this line unless a default colour is selected below
				endPos = pos;

				if (thisLine.startsWith("+++:blue")) {
					remarkColor = new ForegroundColorSpan(Color.BLUE);
				} else {
					if (thisLine.startsWith("+++:red")) {
						remarkColor = new ForegroundColorSpan(Color.RED);
					} else {
						if (thisLine.startsWith("+++:green")) {
							remarkColor = new ForegroundColorSpan(Color.GREEN);
						} else {
							if (thisLine.startsWith("+++:yellow")) {
								remarkColor = new ForegroundColorSpan(Color.YELLOW);
							} else {
								if (thisLine.startsWith("+++:magenta")) {
									remarkColor = new ForegroundColorSpan(Color.MAGENTA);
								} else {
									if (thisLine.startsWith("+++:cyan")) {
										remarkColor = new ForegroundColorSpan(Color.CYAN);
									} else {
										if (thisLine.startsWith("+++:bold")) {
											remarkStyle = new StyleSpan(android.graphics.Typeface.ITALIC);
										} else {
											if (thisLine.startsWith("+++:#")) {
												Boolean colorInvalid = false;
												// here we check for HEX color code
												try {
													// substring(4, 11) takes exactly seven characters,
													// "#RRGGBB". A shorter line throws
													// StringIndexOutOfBoundsException and bad digits
													// throw NumberFormatException; both fall back to the
													// default colour below.
													remarkColor = new ForegroundColorSpan(
															Color.parseColor(
																	thisLine.substring(4, 11)
															)
													);
												} catch (NumberFormatException notAHexNumber) {
													colorInvalid = true;
												} catch (StringIndexOutOfBoundsException whyCodeStopsHere) {
													colorInvalid = true;
												}

												// since hex color code is invalid
												// fall back to the default text color
												if (colorInvalid) {
													endPos = pos - (thisLine.length() + 1);
													if (inverseVideo) {
														remarkColor = new ForegroundColorSpan(Color.BLACK);
													} else {
														remarkColor = new ForegroundColorSpan(Color.WHITE);
													}

												}
											} else {
												if (thisLine.startsWith("+++:white")) {
													endPos = pos - (thisLine.length() + 1);
													if (inverseVideo) {
														remarkColor = new ForegroundColorSpan(Color.BLACK);
													} else {
														remarkColor = new ForegroundColorSpan(Color.WHITE);
													}
												} else {
													if (thisLine.startsWith("+++:test")) {
														Log.d("Prompter", "+++:+++:+++:+++:+++:+++:+++: TEST");
													}
												}
											}
										}
									}
								}
							}
						}
					}
				}
				// The zone starts at the beginning of the marker line (prevPos), not after it.
				startPos = prevPos;
			} else {
				endPos = pos;
			}
			prevPos = pos;
		}

		// A last line with no trailing newline puts pos one past the text length; the clamp keeps
		// setSpan in range.
		if (endPos > tl) endPos = tl;
		if (foundMark || startPos != 0) {
			if (remarkColor != null) {
				sText.setSpan(
						remarkColor
						, startPos
						, endPos
						, Spannable.SPAN_INCLUSIVE_INCLUSIVE
				);
			}
			if (remarkStyle != null) {
				sText.setSpan(
						remarkStyle
						, startPos
						, endPos
						, Spannable.SPAN_INCLUSIVE_INCLUSIVE
				);
			}
		}
	}

	private Boolean isBluetoothAllowed(PaidItemsManager pm) {
		Boolean ret = false;
		if (pm == null) {
			ret = false;
		} else {
			// Either count above zero allows Bluetooth. A null manager never does.
			Integer tt = pm.getCount("prompter.multiple.allow.bt");
			tt += pm.getCount("prompter.allow.bt");

			ret = tt > 0;
		}
		return ret;
	}

	private void startAudioRecording(String format) {
		isAudioRecording = true;
		micButton.setImageResource(R.drawable.ic_mic_off_24dp);

		Toast.makeText(
				getApplicationContext()
				, "On enregistre"
				, Toast.LENGTH_SHORT
		).show();

		mediaRecorder = new MediaRecorder();
		// MediaRecorder requires this order: source, output format, encoder, output file, prepare,
		// start.
		mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);

		// check if format is AAC or 3GP
		if (format.contentEquals("AAC")) {
			mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.AAC_ADTS);
			mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
		} else {
			mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
			mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
		}

		mediaRecorder.setOutputFile(currentFilePath);

		try {
			mediaRecorder.prepare();
			mediaRecorder.start();

			Toast.makeText(
					this
					, appContext.getText(R.string.record_started)
					, Toast.LENGTH_SHORT
			).show();
		} catch (IOException | IllegalStateException e) {
			Log.e("Prompter", "mRecorder.prepare() or mRecorder.start() failed");
			Toast.makeText(
					this
					, appContext.getText(R.string.start_record_problem)
					, Toast.LENGTH_SHORT
			).show();
		}
	}

	private void stopRecording() {
		if (connectionLost2) {
			MainActivity.setInverseVideo(false);
			connectionLost2 = false;
		}

		if (disconnectReceiver != null) {
			// Unregistering the same receiver twice throws, so the field is nulled right after.
			getApplicationContext().unregisterReceiver(disconnectReceiver);
			disconnectReceiver = null;
		}

		stopScrolling();

		if (connectThread != null) connectThread.cancel();

		slaveConnected = false;

		if (hideMessageZone) showMessageZone();

		overlayFrame.setVisibility(View.GONE);
		globalFrameLayout.setVisibility(View.VISIBLE);
	}

	private void startVideoRecording(String format) {
		hasFocus = true;
		videoButton.setImageResource(R.drawable.ic_videocam_off_24dp);

		Toast.makeText(
				getApplicationContext()
				, "On enregistre"
				, Toast.LENGTH_SHORT
		).show();

		// Any id other than the back or front constant falls back to back.
		if (cameraId != Camera.CameraInfo.CAMERA_FACING_BACK
				&& cameraId != Camera.CameraInfo.CAMERA_FACING_FRONT) {
			cameraId = Camera.CameraInfo.CAMERA_FACING_BACK;
		}

		try {
			camera = Camera.open(cameraId);
		} catch (Exception c) {
			Log.e("Prompter", "Camera.open failed");
			camera = null;
		}

		if (camera == null) {
			hasFocus = false;
			videoButton.setImageResource(R.drawable.ic_videocam_24dp);

			Toast.makeText(
					this
					, appContext.getText(R.string.start_record_problem)
					, Toast.LENGTH_SHORT
			).show();
			Log.d("Prompter", "GROS PB : mCamera vaut null");
		} else {
			Camera.Parameters cameraParams = camera.getParameters();

			Integer maxWidth = 0;
			Integer maxHeight = 0;

			// détecter la resolution max. de la camera
			List<Camera.Size> previewSizes
					= cameraParams.getSupportedPictureSizes();
			// The largest width wins, and ties go to the larger height.
			for (Camera.Size size : previewSizes) {
				if ( (size.width > maxWidth)
						|| ( (size.width == maxWidth)
						&& (size.height > maxHeight) )
						) {
					maxWidth = size.width;
					maxHeight = size.height;
				}
			}
			Log.d("Prompter", "Résolution max. de la caméra : "
					+ maxWidth + "L x "
					+ maxHeight + "H");

			cameraParams.setPictureSize(maxWidth, maxHeight);
			camera.setParameters(cameraParams);

			SurfaceView cameraPreview = (SurfaceView) findViewById(R.id.camera_preview);
			ViewGroup.LayoutParams previewLayout = cameraPreview.getLayoutParams();

			// scale the preview down from the camera resolution using the screen height
			if (screenHeight <= screenWidth) {
				Integer swap = maxHeight;
				maxHeight = maxWidth;
				maxWidth = swap;
			}
			int divider = scrollAtBottom ? 8 : 9;
			// Integer division throughout. Example: a 4000x3000 camera on a portrait screen 1920
			// high, with divider 8, gives 1920/8 = 240 and ratio 4000/240 = 16, so the preview is
			// 3000/16 = 187 wide and 4000/16 = 250 high. The camera's width side must be at least
			// screenHeight/divider, or ratio becomes 0.
			int ratio = maxWidth / (screenHeight / divider);
			previewLayout.width = maxHeight / ratio;
			previewLayout.height = maxWidth / ratio;
			cameraPreview.setLayoutParams(previewLayout);
			Log.d("Prompter", "Taille du preview : "
					+ previewLayout.width + " " + previewLayout.height);

			try {
				camera.setPreviewDisplay(
						cameraPreview.getHolder()
				);

				int videoOrientation
						= computeCameraRotation(
						(hostActivity)
						, cameraId
						, camera
				);

				camera.startPreview();
				// The camera must be unlocked after the preview starts and before setCamera, so
				// MediaRecorder can take it over.
				camera.unlock();

				mediaRecorder = new MediaRecorder();
				mediaRecorder.setCamera(camera);
				// check audio permission
				if (hasAudioPermission) {
					mediaRecorder.setAudioSource(MediaRecorder.AudioSource.CAMCORDER);
				} else {
					Log.d("Prompter", "Pas de bras, pas de chocolat !");
					Toast.makeText(
							this
							, "No audio permission !"
							, Toast.LENGTH_SHORT
					).show();
				}
				mediaRecorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
				if (hasAudioPermission) {
					mediaRecorder.setProfile(CamcorderProfile.get(cameraId, CamcorderProfile.QUALITY_HIGH));
				} else {
					Log.d("Prompter", "Pas de bras, pas de chocolat !");
					Toast.makeText(
							this
							, "No audio permission !"
							, Toast.LENGTH_SHORT
					).show();
					mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
					mediaRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.MPEG_4_SP);
				}
				mediaRecorder.setOutputFile(currentFilePath);
				mediaRecorder.setPreviewDisplay(cameraPreview.getHolder().getSurface());
				// The orientation hint must be set before prepare.
				mediaRecorder.setOrientationHint(videoOrientation);

				mediaRecorder.prepare();
				mediaRecorder.start();

				Toast.makeText(
						this
						, appContext.getText(R.string.record_started)
						, Toast.LENGTH_SHORT
				).show();
			} catch (IOException | IllegalStateException e) {
				Log.e("Prompter", "Video record failed");
				Toast.makeText(
						this
						, appContext.getText(R.string.start_record_problem)
						, Toast.LENGTH_SHORT
				).show();
			}
		}
	}

	private void reloadGlobalSettings() {
		String fileName = currentFileName;

		// loadPreferences reads the settings for currentFileName, so the name is switched to the
		// global key and restored afterwards.
		currentFileName = "..global..";

		loadPreferences();

		currentFileName = fileName;
	}

	private void resetToFirstLine() {
		stopScrolling();

		loadPlaylistEntry();

		isReloadPending = true;
	}

	private void saveCurrentSettings() {
		saveSettings(currentFileName);

		String msg
				= getString(R.string.param_saved);

		// display a brief confirmation toast
		Toast.makeText(
				getApplicationContext(),
				msg,
				Toast.LENGTH_SHORT).show();
	}

	private void reloadFromFile() {
		stopScrolling();

		loadLineAtIndex();

		// Raised only after the entry has been loaded.
		isReloadPending = true;
	}

	private void saveGlobalSettings() {
		saveSettings(null);

		String msg
				= getString(R.string.param_saved);

		// display a brief confirmation toast
		Toast.makeText(
				getApplicationContext(),
				msg,
				Toast.LENGTH_SHORT).show();
	}

	private void commitPromptText() {
		editTextActive = false;

		if (inputManager != null) {
			inputManager.hideSoftInputFromWindow(textView.getWindowToken(), 0);
		}

		// The edited text is read back and redisplayed so markers get their spans again. It is
		// sent on only while connected.
		scriptText = textView.getText().toString();

		displayText(scriptText);

		if (connected) sendLipsumText();
	}

	private void saveSettings(String settingsScope) {
		String key = settingsScope;

		// A null scope writes under the global key. topOfNext is stored only there.
		if (settingsScope == null) {
			key = "..global..";

			settingsStore.putBoolean(
					key
					, "topOfNext"
					, topOfNext
			);
		}

		settingsStore.putFloat(
				key
				, "tailleTexte"
				, textSize
		);

		settingsStore.putInt(
				key
				, "affSpeed"
				, displaySpeed
		);

		settingsStore.putBoolean(
				key
				, "isInverseVideo"
				, inverseVideo
		);

		settingsStore.putBoolean(
				key
				, "isFixedFont"
				, fixedFont
		);

		settingsStore.putBoolean(
				key
				, "loopScroll"
				, loopMode
		);

		settingsStore.putBoolean(
				key
				, "isScrollAtBottom"
				, scrollAtBottom
		);

		settingsStore.putBoolean(
				key
				, "isFullScreen"
				, fullScreen
		);

		settingsStore.putBoolean(
				key
				, "hideMessageZone"
				, hideMessageZone
		);

		settingsStore.putInt(
				key
				, "buttonsSizeValue"
				, bigButtonsMode
		);
	}

}
