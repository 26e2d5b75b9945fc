package unnamed;

import android.view.MotionEvent;
import android.view.View;

import com.syvofen.nakedbrowserprolts.NakedBrowserProActivity;

public class SwipeGestureListener implements View.OnTouchListener {
    final NakedBrowserProActivity activity;
	private final int edge;
	private final int mode;
	
	public SwipeGestureListener(NakedBrowserProActivity activity, int edge, int mode) {
this.activity = activity;
	    this.edge = edge;
	    this.mode = mode;
	}

	private float minX, maxX, minY, maxY;
	private boolean moved;
	
	@Override public boolean onTouch(View v, MotionEvent e) {
	    // getAction is not masked, so pointer-down and pointer-up events fall to the final return
	    // false.
	    switch (e.getAction()) {
	    case MotionEvent.ACTION_MOVE:
	        float x = e.getRawX();
	        float y = e.getRawY();
	        
	        
	        // The extent test uses the box from earlier events. For edge 180, down at x=500 and a
	        // move to 300 gives a span of 200, and the next move left of 300 fires if 200 exceeds
	        // swipeMinDistance while vertical drift stays under swipeMaxDrift. Edges 90 (up, past
	        // minY) and 270 (down, past maxY) test the same on y.
	        if ((edge == 180 && x<minX && (maxX-minX) > NakedBrowserProActivity.swipeMinDistance && (maxY-minY)<NakedBrowserProActivity.swipeMaxDrift)||
	            (edge == 90 && y<minY && (maxY-minY) > NakedBrowserProActivity.swipeMinDistance && (maxX-minX)<NakedBrowserProActivity.swipeMaxDrift)||
	            (edge == 270 && y>maxY && (maxY-minY) > NakedBrowserProActivity.swipeMinDistance && (maxX-minX)<NakedBrowserProActivity.swipeMaxDrift)
	        ) {
	        	activity.closeContextMenu();
	        	// Any mode other than 0 or 1 only closes the menu and consumes the event.
	        	if (mode == 0) {
	        		activity.primaryAction();
	        	} else if (mode == 1) {
	        		activity.secondaryAction();
	        	}
	            moved=true;
	            return moved;
	        } else {
	            // The box is widened only when no swipe fires, so every further move past the old
	            // extreme fires again until the finger lifts.
	            minX = Math.min(minX, x);
	            maxX = Math.max(maxX, x);
	            minY = Math.min(minY, y);
	            maxY = Math.max(maxY, y);
	        }
	        break;
	    case MotionEvent.ACTION_DOWN:
	    	moved=false;
	        minX = maxX = e.getRawX();
	        minY = maxY = e.getRawY();
	        break;
	    case MotionEvent.ACTION_UP:
	        // An up is consumed only if a swipe fired during this touch.
	        return moved;
	    }

	    // allow proper usage for all other events
	    return false;
	}
}
