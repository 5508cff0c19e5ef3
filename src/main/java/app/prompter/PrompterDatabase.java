/*
 * Keeps one process-wide SQLite store of string settings in table texteParam, keyed by a (fichier,
 * param) pair, in a DB folder under the recording directory. getInstance builds the store lazily.
 * The constructor first runs setupDatabase, which opens or creates the file, may seed default
 * remote-control key codes, writes version 2 under VersionBase in shared preferences and closes
 * the file. The constructor then reopens the file for the instance. If setup fails,
 * MainActivity.refuseToStart is set and the file is not reopened. While database is null, reads
 * return null, deleteParam does nothing and writes only show a toast.
 */
package app.prompter;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteCantOpenDatabaseException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.util.Log;
import android.widget.Toast;

import com.sylefen.prompter.LearnRemote;
import com.sylefen.prompter.MainActivity;

import java.io.File;

public class PrompterDatabase {
	
	private SQLiteDatabase database;
	private String dbDirectory;
	private Context context;
	private String dbPath;
	private static PrompterDatabase instance = null;

	private SharedPreferences prefs;
	private final int version = 111;
	private static String prefsName;

	private PrompterDatabase(Context context) {
		database = null;
		dbDirectory = "";
		dbPath = "";

		this.context = context;
		dbDirectory = MainActivity.getRecordingDirectory() + "/DB";
		Log.d("Prompter", "Le repertoire de ma DB est : " + dbDirectory);
		dbPath = dbDirectory + "/PrompterDB";

		// On success setupDatabase has already closed the file, so it is reopened here read-write
		// and kept open for the life of the instance.
		if (!setupDatabase()) {
			MainActivity.refuseToStart = Boolean.TRUE;
		} else {
			database = SQLiteDatabase.openDatabase(dbPath, null, SQLiteDatabase.OPEN_READWRITE);
			Log.d("Prompter", "-+-+-+-+-+-+-+-+-+-+-+-+-+- Tentative d'ouverture, maBase = " + database);
			prefsName = MainActivity.getPrefsFileName();
			prefs = this.context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
		}
	}// PrompterDatabase()

	/**
	 * Writes one row per remote button, keyed by the device constant from LearnRemote and the
	 * button name. It goes through putInt, which uses the database field, so it only works while
	 * setupDatabase holds the file open.
	 */
	private void populateDefaults() {
		putInt(LearnRemote.ikanDevice, "playButton", 7);
		putInt(LearnRemote.ikanDevice, "turtleButton", 9);
		putInt(LearnRemote.ikanDevice, "rabbitButton", 11);
		putInt(LearnRemote.ikanDevice, "boutonPlaylistRW", 12);
		putInt(LearnRemote.ikanDevice, "boutonPlaylistFF", 13);
		putInt(LearnRemote.ikanDevice, "mirrorButton", 15);
		putInt(LearnRemote.ikanDevice, "boutonHome", 129);

		putInt(LearnRemote.miniDevice, "playButton", 24);
		putInt(LearnRemote.miniDevice, "rabbitButton", 90);
		putInt(LearnRemote.miniDevice, "turtleButton", 89);
		putInt(LearnRemote.miniDevice, "boutonHome", 25);
		putInt(LearnRemote.miniDevice, "jumpBackButton", 66);

		putInt(LearnRemote.airTurn2Device, "boutonHome", 20);
		putInt(LearnRemote.airTurn2Device, "playButton", 19);

		putInt(LearnRemote.airTurn4Device, "playButton", 19);
		putInt(LearnRemote.airTurn4Device, "boutonHome", 21);
		putInt(LearnRemote.airTurn4Device, "rabbitButton", 22);
		putInt(LearnRemote.airTurn4Device, "turtleButton", 20);

		putInt(LearnRemote.keyboardDevice, "playButton", 62); // Espace
		putInt(LearnRemote.keyboardDevice, "boutonHome", 122);
		putInt(LearnRemote.keyboardDevice, "rabbitButton", 22); // flêche vers la droite
		putInt(LearnRemote.keyboardDevice, "turtleButton",21); // flêche vers la gauche
	}
	
	private Boolean setupDatabase() {
		File monFichierDB = new File(dbPath);
		if (monFichierDB.exists()) {
			Log.d("Prompter", "La base existe" + dbPath);
			SharedPreferences prefs = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
			SharedPreferences.Editor editor;
			// A missing VersionBase reads as 0. An existing file with stored version 0 or 1 is
			// reseeded, while a stored 2 skips seeding.
			int versionActuelle = prefs.getInt("VersionBase",0);
			Log.d("Prompter", "La version de la base est " + versionActuelle + " pour VERSION_BASE : 2");

			try {
				database = SQLiteDatabase.openDatabase(dbPath, null, SQLiteDatabase.OPEN_READWRITE);
				Log.d("Prompter", "-+-+-+-+-+-+-+-+-+-+-+-+-+- Tentative d'ouverture 2, maBase = " + database);
				// Because putString replaces existing rows, reseeding overwrites any stored values
				// for the same device and button names with the defaults.
				if (versionActuelle < 2) {
					Log.d("Prompter", "La version de la base est inférieure à 2");
					populateDefaults();
				}
				editor = prefs.edit();
				editor.putInt("VersionBase",2);
				editor.commit();
				database.close();
			} catch (SQLiteException e) {
				Log.d("Prompter", "Impossible d'ouvrir la base existante : " + dbPath);
				return Boolean.FALSE;
			}

			return Boolean.TRUE;
		} 

		SharedPreferences prefs = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		Log.d("Prompter", "La base n'existe pas : " + dbPath);

		// mkdirs also returns false when the directory already exists, so its result is only
		// logged.
		boolean directoriesMade = new File(dbDirectory).mkdirs(); // S'il manque
														// des repertoires
														// intermédiaires,
														// on les cree
														// aussi
		Log.d("Prompter", "mkdir (" + dbDirectory + ") a rendu : " + directoriesMade);

		// The version is recorded before creation is tried, so it stays at 2 even when the steps
		// below fail.
		editor.putInt("VersionBase",2);
		editor.commit();

		try{
			database = SQLiteDatabase.openOrCreateDatabase(dbPath, null);
			Log.d("Prompter", "-+-+-+-+-+-+-+-+-+-+-+-+-+- Tentative d'ouverture 3, maBase = " + database);
			// Creation de la table si elle n'existe pas encore
			database.execSQL("CREATE TABLE IF NOT EXISTS texteParam (numunique INTEGER PRIMARY KEY ASC AUTOINCREMENT, fichier VARCHAR, param VARCHAR, valeur VARCHAR);");
			// This unique (fichier, param) index makes INSERT OR REPLACE in putString replace the
			// existing row instead of adding a duplicate.
			database.execSQL("CREATE UNIQUE INDEX fichier_param ON texteParam (fichier, param);");
			populateDefaults();
			database.close();
		} catch (SQLiteCantOpenDatabaseException e) {
    			// The permission check only chooses the log message; both branches return FALSE.
    			if (context.checkSelfPermission(android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED ) {
				Log.d("Prompter", "Impossible de créer la base, WRITE_EXTERNAL_STORAGE NOK : " + dbPath);
			} else {
				Log.d("Prompter", "Impossible de créer la base malgré WRITE_EXTERNAL_STORAGE OK : " + dbPath);
			}
			return Boolean.FALSE;
		} catch (SQLiteException e) {
			Log.d("Prompter", "Impossible de créer la base cause SQLiteException : " + dbPath);
			return Boolean.FALSE;
		}

		return Boolean.TRUE;
	}
	
	/**
	 * Synchronized so that concurrent first calls build a single instance. The context passed on
	 * the first call is the one kept for good.
	 */
	public static synchronized PrompterDatabase getInstance(Context context) {
		if (instance == null) {
			instance = new PrompterDatabase(context);
		}
		
		return instance;
	}

	public void deleteParam(String fichier, String param) {
		fichier.replace("'", "''");
		String[] whereArgs = {fichier,param};
		if (database == null)
			return;
		// Removes the row matching both keys; when no row matches, nothing changes.
		database.delete("texteParam", "fichier = ? AND param = ?", whereArgs);
	}

	/**
	 * Reverse lookup that finds the param name whose stored value equals valeur for the given
	 * fichier. For example, after seeding, (LearnRemote.keyboardDevice, "62") returns
	 * "playButton". If several params share a value, the first row returned wins.
	 */
	public String getParam(String fichier, String valeur) {
		String[] selectionArgs = {fichier,valeur};
		if (database == null)
			return null;

		Cursor dataset = database.rawQuery("SELECT fichier, param, valeur FROM texteParam WHERE fichier = ? AND valeur = ?;", selectionArgs);
		// An empty cursor gives null, the same result as a closed database.
		String found = dataset.moveToFirst() ? dataset.getString(dataset.getColumnIndex("param")) : null;
		dataset.close();
		return found;
	}

	public String getDbPath() {
		return dbPath;
	}

	public String getValue(String fichier, String param) {
		String[] selectionArgs = {fichier,param};
		if (database == null)
			return null;

		Cursor dataset = database.rawQuery("SELECT fichier, param, valeur FROM texteParam WHERE fichier = ? AND param = ?;", selectionArgs);
		// Values come back as stored text, so callers parse them back to their own type.
		String found = dataset.moveToFirst() ? dataset.getString(dataset.getColumnIndex("valeur")) : null;
		dataset.close();
		return found;
	}

	/**
	 * Every typed value is stored as its toString text: true becomes "true" and 1.5f becomes
	 * "1.5". A null argument throws NullPointerException before anything is written.
	 */
	public void putBoolean(String fichier, String param, Boolean valeur) {
		putString(fichier, param, valeur.toString());
	}

	public void putFloat(String fichier, String param, Float valeur) {
		putString(fichier, param, valeur.toString());
	}

	public void putInt(String fichier, String param, Integer valeur) {
		putString(fichier, param, valeur.toString());
	}

	public void putString(String fichier, String param, String valeur) {
		// Les valeurs sont passees en parametres liés, les apostrophes
		// ne cassent donc pas la requete

		String queryPhrase ="INSERT OR REPLACE INTO texteParam " +
							"(fichier, param, valeur, numunique) " +
							"VALUES " +
							"(?, ?, ?, " +
							"(SELECT numunique FROM texteParam " +
							"WHERE fichier = ? AND param = ?));";

		if (database == null) {
			// When the database is not open, the write is dropped and only this toast shows it.
			Toast.makeText(context, "DB NOT OPENED !", Toast.LENGTH_LONG).show();
			return;
		}

		database.execSQL(queryPhrase, new Object[] {fichier, param, valeur, fichier, param});
	}

}// PrompterDatabase{}
