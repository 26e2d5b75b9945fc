package unnamed;

import android.view.MotionEvent;
import android.view.View;

class TabTouchListener implements View.OnTouchListener {
    final BrowserTab tab;
    // Where the last touch went down on a tab button, read by TabClickListener. One finger works
    // one button at a time, so one value serves all buttons.
    static float downX;

    TabTouchListener(BrowserTab tab) {
        this.tab = tab;
    }

    public boolean onTouch(View v, MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) downX = event.getX();
        // false leaves the event to the button, so the click still fires.
        return false;
    }
}
