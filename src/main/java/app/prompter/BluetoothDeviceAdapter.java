/*
 * Shows each BluetoothDevice held by the adapter as one row from the bt_networkitem layout, filled
 * with the device's name and address. A row view handed back for recycling is refilled in place
 * instead of being inflated again.
 */
package app.prompter;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sylefen.prompter.R;

public class BluetoothDeviceAdapter extends ArrayAdapter {
	
	public BluetoothDeviceAdapter(Context context, int resourceId) {
		super(context, resourceId);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup viewGroup) {
		LinearLayout btItem = (LinearLayout) convertView;
		// Items are cast to BluetoothDevice, so anything else added to the adapter throws
		// ClassCastException here.
		BluetoothDevice currentItem = (BluetoothDevice) getItem(position);

		if (btItem == null) {
			LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// A null parent means the row's XML layout parameters are not resolved against the
			// list.
			btItem = (LinearLayout) inflater.inflate(R.layout.bt_networkitem, null);
		}
		
		((TextView)btItem.findViewById(R.id.BTitemName)).setText(currentItem.getName());
		((TextView)btItem.findViewById(R.id.BTitemAdress)).setText(currentItem.getAddress());

		return btItem;
	}
}
