/*
 * Stores paid items as integer flags in a SharedPreferences file chosen at construction, falling
 * back to default file and manager names when they are null or empty. markPaid stores 1 under the
 * item name, and getCount reads it back.
 */
package app.prompter;

import android.content.Context;
import android.content.SharedPreferences;

public class PaidItemsManager {
	
	private SharedPreferences prefs = null;
	private Context context = null;
	private String prefsFile = null; 
	private String managerName = null;

	public PaidItemsManager(Context context, String prefsFile, String managerName) {
		init(context, prefsFile, managerName);
	}

	//  Private methods
	private void init(Context context, String prefsFile, String managerName) {
		this.context = context;
		// A null or empty name falls back to the fixed default, so managers built that way share
		// one preferences file.
		this.prefsFile = (prefsFile == null || prefsFile.isEmpty() ? "PaidItemsManagerPrefsFile" : prefsFile);
		if(managerName == null || managerName.isEmpty())
			this.managerName = "PaidItemsManager";
		else
			this.managerName = managerName;

		// Mode 0 is Context.MODE_PRIVATE.
		prefs = context.getSharedPreferences(this.prefsFile,0);
	}

	//  Public methods
		
	//	Accesseurs en lecture et en ecriture
	//  Maintenant on récupère les trucs dispos dans les prefs
	public int getCount(String itemName) {
		// An item that was never marked reads as 0.
		int returningInt = prefs.getInt(itemName,0);

		return returningInt;
	}
	
	public void markPaid(String itemName) {
		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt(itemName,1);
		// commit writes synchronously, so a getCount right after this returns 1.
		editor.commit();
	}
	
}
