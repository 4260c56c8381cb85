/*
 * A gesture overlay that passes every touch event to an optional listener and then to an optional
 * GestureDetector, while the event continues down to the child views.
 */
package net.valvafen.rttraffic16.gps;

import android.content.Context;
import android.gesture.GestureOverlayView;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;

public class GlobRelativeLayout extends GestureOverlayView {
  private static final String TAG = "MapRelativeLayout";
  private GestureDetector gestureDetector = null;
  private OnGestureListener onGestureListener = null;
	
  public interface OnGestureListener {
    public void onGesture(final MotionEvent ev);
  };

  public GlobRelativeLayout(final Context context, final AttributeSet attrs) {
	    super(context, attrs);
  }

  public void setGestureListener(final OnGestureListener l) {
    onGestureListener = l;
  }
  
  public void setGestureDetector(GestureDetector gestureDetector) {
	  // In the layout editor preview the detector is not stored, so no gestures are detected
	  // there.
	  if(!isInEditMode()) {
		  this.gestureDetector = gestureDetector;
	  }
  }
  
  @Override
  public boolean onInterceptTouchEvent(final MotionEvent ev) {
    // If the onInterceptTouchEvent method return false the event will be send to the relative layout onTouch method.

    // Dispatch touch event to gesture listener
    if (onGestureListener != null) {
      onGestureListener.onGesture(ev);
    }
    if (gestureDetector != null)
    	gestureDetector.onTouchEvent(ev);
    
    // Returning false never consumes the event, so children still receive it after the listener
    // and detector have seen it.
    return false;    
  }
}
