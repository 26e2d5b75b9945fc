package unnamed;

import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;

import com.syvofen.nakedbrowserprolts.NakedBrowserProActivity;

/**
 * Sends the suggestion text to the handler when a touch ends dragged off the button vertically but
 * kept within its horizontal bounds.
 */
class SuggestTouchListener implements View.OnTouchListener {
    private final Button button;
    private final String query;
    final SearchSuggestTask owner;
    float maxX;  // Track the maximum X coordinate of the touch event
    float minX;  // Track the minimum X coordinate of the touch event

    SuggestTouchListener(SearchSuggestTask owner, Button button, String query) {
        this.owner = owner;
        this.button = button;
        this.query = query;
    }

    public boolean onTouch(View v, MotionEvent event) {
        int action = event.getAction();
        float currentX = event.getRawX();
        // A move widens the horizontal range seen so far. Raw screen coordinates are used so they
        // compare with getLocationOnScreen.
        if (action == MotionEvent.ACTION_MOVE) {
            if (currentX > maxX) {
                maxX = currentX;
            } else if (currentX < minX) {
                minX = currentX;
            }
        } else if (action == MotionEvent.ACTION_DOWN) {
            if (!NakedBrowserProActivity.landscape)
                owner.activity.hideSuggestions();
            maxX = currentX;
            minX = currentX;
        } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            int[] location = new int[2];
            button.getLocationOnScreen(location);
            int buttonX = location[0];
            int buttonWidth = button.getWidth();
            // Bounds are the button's screen rectangle grown by tapSlop on each side. With tapSlop
            // 64, a button at x 100 and width 200 allows x from 36 to 364.
            int leftBound = buttonX - NakedBrowserProActivity.tapSlop;
            int rightBound = buttonX + buttonWidth + NakedBrowserProActivity.tapSlop;
            float currentY = event.getRawY();
            int buttonY = location[1];
            int bottomBound = buttonY + button.getHeight() + NakedBrowserProActivity.tapSlop;
            int topBound = buttonY - NakedBrowserProActivity.tapSlop;
            // Stayed within the button horizontally but was dragged off it vertically
            if (maxX <= rightBound && minX >= leftBound
                    && (currentY > bottomBound || currentY < topBound))
                NakedBrowserProActivity.handler.sendMessage(NakedBrowserProActivity.handler.obtainMessage(105, this.query));
        }
        // Returning false leaves the event to the button, so its normal click and long-press
        // handling still run.
        return false;
    }
}
