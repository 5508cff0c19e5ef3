/*
 * Text field whose drawing can be flipped for every instance at once and whose two-finger pinches
 * set a text scale. onDraw applies the flip when the shared flag is set. onTouchEvent sends
 * two-pointer events to a scale detector, whose listener passes each factor to the
 * BrightnessController singleton.
 */
package com.sylefen.prompter;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.EditText;

import prompter.ui.BrightnessController;

public class UpsideDownOrNot extends EditText {

    private float scaleFactor = 1.f;
    private ScaleGestureDetector detector;
    /**
     * Static, so setMirrorMode affects every instance on its next redraw.
     */
    private static boolean mirrorMode = false;
    private BrightnessController zoomController = null;

    public static void setMirrorMode(Boolean state) {
        mirrorMode = state;
    }

    public UpsideDownOrNot(Context context, AttributeSet attrs) {
        super(context, attrs);
        detector = new ScaleGestureDetector(context, new PinchZoomListener());

        zoomController = BrightnessController.getInstance();
    }

    @Override
    public void onDraw(Canvas canvas) {
      if (mirrorMode) {
          // Mirroring across the width and then rotating 180° about the centre nets out to a
          // vertical flip: a point (x, y) is drawn at (x, h − y).
          canvas.translate(this.getWidth(), 0);
          canvas.scale(-1, 1);
          canvas.rotate(180, this.getWidth() / 2f, this.getHeight() / 2f);
      }
      super.onDraw(canvas);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only two-pointer events are consumed here; all others keep EditText's normal cursor and
        // selection handling.
        if (event != null && event.getPointerCount() == 2) {
            this.detector.onTouchEvent(event);
            return true;
        }
        return super.onTouchEvent(event);
    }

    // ********************************************************************************
    /* classe generant l interpretation de deux doigts sur l ecran
     * PinchZoomListener - treat the two fingers on the screen
     */
    // ********************************************************************************
    private class PinchZoomListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {

        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            if (detector == null) {
                return false;
            }
            // getScaleFactor is the change since the previous scale event, not a running total. It
            // is passed on as is.
            scaleFactor = detector.getScaleFactor();
            zoomController.setTextScale(scaleFactor);
            return true;
        }
    }

}
