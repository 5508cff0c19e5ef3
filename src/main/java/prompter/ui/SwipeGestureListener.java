/*
 * Turns horizontal flings on a view into next and previous callbacks that subclasses implement.
 * onTouch forwards every touch event to a GestureDetector. The detector's inner listener keeps a
 * copy of the last down event and uses it when a fling arrives without its start event. A fling
 * counts only if it drifts at most 250 px vertically, travels over 120 px horizontally and moves
 * faster than 200 px/s horizontally.
 */
package prompter.ui;

import android.content.Context;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

public abstract class SwipeGestureListener implements View.OnTouchListener
{
    private final GestureDetector detector;

    public SwipeGestureListener(Context context)
    {
        detector = new GestureDetector(context, new FlingListener());
    }

    public boolean onTouch (View v, MotionEvent touch)
    {
        return detector.onTouchEvent(touch);
    }

    public abstract Boolean onSwipePrevious();
    public abstract Boolean onSwipeNext();

    private final class FlingListener extends GestureDetector.SimpleOnGestureListener
    {
        protected MotionEvent lastDown;

        public FlingListener()
        {
            lastDown = null;
        }

        public boolean onDown(MotionEvent e)
        {
            // The framework recycles e once this call returns, so a copy is kept
            lastDown = MotionEvent.obtain(e);
            // Returning true claims the gesture, which lets the detector go on to report a fling.
            return true;
        }

        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY)
        {
            if (e1 == null )
            {
                Log.d("Prompter","e1 NULL Tentative de correction !!!!!!!!!!!!!");
                // The copy made in onDown stands in for the missing start event.
                e1 = lastDown;
            }


            if ((e1 != null) && (e2 != null))
            {
                // More than 250 px of vertical drift rejects the gesture as a swipe.
                if (Math.abs(e1.getY() - e2.getY()) > 250)
                {
                    return false;
                }

                // A positive delta means the finger moved left. For example, going from x=400 to
                // x=200 gives 200, and with a speed of 300 px/s that calls onSwipeNext.
                float deltax = e1.getX() - e2.getX();
                boolean vite = (Math.abs(velocityX) > 200);
                Log.d("Prompter", "Dans le fling OK e1 et e2, calcul, distance : " + deltax + " velocity : " + Math.abs(velocityX));
                if ((deltax > 120) && vite)
                {
                    // The callback's Boolean result is ignored; returning true marks the fling as
                    // handled.
                    onSwipeNext();
                    return true;
                }
                else if ((deltax < -120) && vite)
                {
                    onSwipePrevious();
                    return true;
                }
            } else
                Log.d("Prompter","e1 ou e2 à NULL !!!!!!!!!!!!!");

            // Reached when the move is too short or too slow, or when a start or end event is
            // missing.
            return false;
        }

    }
}
