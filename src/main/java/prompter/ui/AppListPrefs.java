package prompter.ui;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Helper class holding the application list preferences
 */
public class AppListPrefs
{
    /**
     * One instance per process. The context given on the first getInstance call is kept, and later
     * contexts are ignored.
     */
    private static AppListPrefs instance;

    private Context context;
    private SharedPreferences prefs;
    private int displayCount = 0;

    private Boolean suppressed = Boolean.FALSE;
    private Boolean acknowledged = Boolean.FALSE;
    private Boolean pendingCheck = Boolean.FALSE;

    /** gets the instance via lazy initialization (creates on first time used) */
    public static synchronized AppListPrefs getInstance(Context context)
    {
        if (instance == null)
        {
            instance = new AppListPrefs(context);
        }
        return instance;
    }

    //Lecture des préférences
    private AppListPrefs(Context context)
    {
        this.context = context;
        // The count defaults to 0 when the key has never been written.
        prefs = this.context.getSharedPreferences("ListMyAppsPrefsFile", Context.MODE_PRIVATE);

        //Obtenir le nombre d'ouvertures précédentes
        displayCount = prefs.getInt("listAppsAlreadyDisplayed", 0);

    }

    /**
     * Only the in-memory field changes. Nothing is written to the preferences file here.
     */
    public void setSuppressed(Boolean neVoisPlus)
    {
        suppressed = neVoisPlus;
    }
}
