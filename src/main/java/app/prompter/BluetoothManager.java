/*
 * Fetches the device's default Bluetooth adapter and reports whether one exists and is switched
 * on. getAdapter returns null until initAdapter or isBluetoothEnabled has run.
 */
package app.prompter;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;

public class BluetoothManager {
	
	private boolean ready;
	private BluetoothAdapter adapter = null;
	private Context context;
	
	
	public BluetoothManager(Context context) {
		
		this.context = context;
		ready = true;
	}


	public BluetoothAdapter getAdapter() {
		return adapter;
	}


	/**
	 * Fetches the default adapter again on every call, which also refreshes what getAdapter
	 * returns.
	 */
	public boolean isBluetoothEnabled() {
		if(!initAdapter())
			return false;
		
		if(!adapter.isEnabled())
			return false;
			
		return true;
	}
	
	
	public boolean initAdapter() {
		adapter = BluetoothAdapter.getDefaultAdapter();
		
		if(adapter == null)
			return false;
			
		return true;
	}


	@Override
	public String toString() {
		return "Classe de gestion du BlueTooth";
		
	}

	
}
