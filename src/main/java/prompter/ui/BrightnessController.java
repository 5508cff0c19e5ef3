/*
 * Sends text-scale requests to the main activity that was last attached. The single instance is
 * created by whichever of getInstance or attach runs first.
 */
package prompter.ui;

import com.sylefen.prompter.MainActivity;

public class BrightnessController
{
    private static BrightnessController instance;
    /**
     * Static, so attach replaces the activity for every caller. Until attach runs, setTextScale
     * does nothing.
     */
    private static MainActivity mainActivity;

    private BrightnessController()
    {
    }

    public static BrightnessController getInstance()
    {
        if (instance == null)
            instance = new BrightnessController();

        return instance;
    }

    public static BrightnessController attach(MainActivity activity)
    {
        if (instance == null)
            instance = new BrightnessController();

        mainActivity = activity;

        return instance;
    }

    public void setTextScale(Float scaleFactor)
    {
        // Negative factors are clamped, so -0.5 is applied as 0, and the clamp happens before the
        // null check.
        if (scaleFactor < 0) scaleFactor = 0F;
        if (mainActivity ==null) return;
        mainActivity.applyTextScale(scaleFactor);
    }
}
