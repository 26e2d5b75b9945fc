package com.syvofen.nakedbrowserprolts;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

/**
 * The top bar. Back in the URL field asks it to move focus off the bar.
 */
public final class OverlayBar extends LinearLayout {

    public OverlayBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void moveFocus(int direction) {
        // The next view in that direction takes focus; where none can (in touch mode most can't),
        // focus just leaves the field.
        View focused = findFocus();
        if (focused == null) return;
        View next = focused.focusSearch(direction);
        if (next == null || next == focused || !next.requestFocus(direction)) focused.clearFocus();
    }
}
