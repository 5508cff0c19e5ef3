package com.sylefen.prompter;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;

import app.prompter.PaidItemsManager;
import app.prompter.PrompterDatabase;
import prompter.ui.WebFileServer;
import java.io.IOException;
import java.util.SortedMap;

public class MainActivity extends Activity {

	private static PrompterDatabase settingsStore;
	private SortedMap cachedStrings;
	private WebFileServer listAdapter;
	private static MenuItem loadMenuItem;
	public static Boolean keepScreenOn;
	private Boolean fileOpened;
	private boolean destroyed;
	private Menu optionsMenu;
	private static Context appContext;
	private String upgradeToken;
	private MenuItem itemMasterMirror;
	private MenuItem itemSlaveMirror;

	@Override
	public boolean onCreateOptionsMenu(Menu menu){
		Log.d("Prompter", "((((((((((((((((((((((onCreateOptionsMenu avant test refuseToStart");
		// Unboxes a Boolean, so keepScreenOn must be non-null here. Returning false keeps the menu
		// from being shown at all.
		if (keepScreenOn) return false; // refused to start

		Log.d("Prompter", "((((((((((((((((((((((onCreateOptionsMenu après test refuseToStart");
		this.optionsMenu = menu;

		MenuInflater inflater = getMenuInflater();
		// On Android 6+ the store is opened only once storage permission is granted; otherwise
		// settingsStore keeps whatever static value it already had.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){ // Android version 6 or higher
			if(checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)
				settingsStore = PrompterDatabase.getInstance(getApplicationContext());
		}
		else{
			settingsStore = PrompterDatabase.getInstance(getApplicationContext());
		}
		if (keepScreenOn) return false; // refused to start

		inflater.inflate(R.menu.menu_principal, menu);
		itemSlaveMirror = menu.findItem(R.id.set_slave_mirror);
		itemMasterMirror = menu.findItem(R.id.set_master_mirror);

		loadMenuItem = menu.findItem(R.id.save_text);
		// Also unboxed, so fileOpened must be non-null. Because it is set true just below, every
		// menu rebuild after the first disables save_text.
		if (fileOpened){
			loadMenuItem.setEnabled(false);
		}
		fileOpened = true;

		if (upgradeToken != null)
		{
			PaidItemsManager itemsManager = new PaidItemsManager(appContext, "", "Prompter");
			// Upgrade is hidden when Bluetooth is not allowed or lifetime access is held. This is
			// checked only when upgradeToken is set.
			if (!isBluetoothAllowed(itemsManager) || hasLifetimeAccess(itemsManager))
				this.optionsMenu.findItem(R.id.upgrade).setVisible(false);
		}

		this.buildEncodingMenu(menu);

		this.setToolbarVisible(false);
		
		return true;
	}

	@Override
	protected void onDestroy(){
		super.onDestroy();
		destroyed = true;

		if (listAdapter != null)
			try {  // Stop the server
				listAdapter.stop();
			} 
			catch (IOException e) 
			{
				e.printStackTrace();
			}
	}

	@Override
	public boolean onGenericMotionEvent(MotionEvent event) {
		Log.d("Prompter", "Dans onGenericMotionEvent");
		if ((event.getSource() & InputDevice.SOURCE_CLASS_POINTER) != 0) {
			switch (event.getAction()) {
			case MotionEvent.ACTION_SCROLL:
				float V = event.getAxisValue(MotionEvent.AXIS_VSCROLL);
				// A negative AXIS_VSCROLL means the wheel rolled down.
				if (V < 0) // vertical scroll
					Log.d("Prompter", "Mouse wheel to slow down scroll");
				else
					Log.d("Prompter", "Mouse wheel to speed up scroll");
				return true;
			}
		}
		return super.onGenericMotionEvent(event);
	}

	@Override
	public boolean onKeyDown(int kCode, KeyEvent kEvent) {
		// Back shows the dialog but is not consumed, so super.onKeyDown still runs.
		if (kCode == KeyEvent.KEYCODE_BACK)
   			showQuitDialog(getString(R.string.alert), getString(R.string.really_quit_question));

		// Volume keys are consumed so the system volume stays unchanged. Held keys repeat
		// onKeyDown, changing speed on each repeat.
		if(kCode == KeyEvent.KEYCODE_VOLUME_UP)
		{
			increaseSpeed();
			return true;
		}
		if(kCode == KeyEvent.KEYCODE_VOLUME_DOWN)
		{
			decreaseSpeed();
			return true;
		}
		return super.onKeyDown(kCode,kEvent);
	}

	@Override
	public boolean onKeyUp(int kCode, KeyEvent kEvent){
		// The matching key-ups are consumed too.
		if(kCode == KeyEvent.KEYCODE_VOLUME_UP)
		{
			return true;
		}
		if(kCode == KeyEvent.KEYCODE_VOLUME_DOWN)
		{
			return true;
		}
		return super.onKeyUp(kCode,kEvent);
	}
}
