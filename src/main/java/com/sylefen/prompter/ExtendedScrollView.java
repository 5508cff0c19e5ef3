/*
 * A scroll view for the prompter text that reports each new vertical scroll offset to MainActivity
 * and turns two-finger pinches into text-scale changes through the shared BrightnessController
 * instance. One-finger touches scroll as usual; two-finger touches go only to the scale detector.
 */
package com.sylefen.prompter;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ScrollView;

import prompter.ui.BrightnessController;

public class ExtendedScrollView extends ScrollView {
	
	private ScaleGestureDetector scaleDetector;
	private float scaleFactor = 1.0f;
	
	private BrightnessController zoomController = null;

	public ExtendedScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
		scaleDetector = new ScaleGestureDetector(context,new PinchScaleListener());
		zoomController = BrightnessController.getInstance();
	}
	
	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		MainActivity.notifyTextOffset(t);
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		
		// Touch events with exactly two pointers are fed only to the scale detector and consumed,
		// so the view does not scroll during a pinch.
		if (event == null)
			return super.onTouchEvent(event);
		
		final int pointerCount = event.getPointerCount();
		
		if (pointerCount == 2) {
			scaleDetector.onTouchEvent(event);
			return true;
		}

 		return super.onTouchEvent(event);
	}
	
	private class PinchScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
		 /**
		  * getScaleFactor gives the ratio since the previous scale event, for example 1.03 for a
		  * small spread, not a running total; scaleFactor is overwritten each time.
		  */
		 @Override
		 public boolean onScale(ScaleGestureDetector detector) {
			 scaleFactor = detector.getScaleFactor();
			 zoomController.setTextScale(scaleFactor);
			 return true;
		 }
	}
}
