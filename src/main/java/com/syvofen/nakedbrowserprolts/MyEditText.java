/*
 * Backs the browser's URL bar with a text field that adds its own entries to the long-press menu
 * and sends those clicks to the owning activity. Focus changes enter or leave the activity's URL
 * edit mode. Enter submits the URL, Escape and Back are passed to the activity, and a secure flag
 * recolours the field and its container. The static flags urlFocused and keyNavigating are set by
 * the focus and key handlers and read by setTextIfNotInEdit, so a new URL is not written over the
 * field while the user is using it.
 */
package com.syvofen.nakedbrowserprolts;

import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.util.AttributeSet;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;

public final class MyEditText extends EditText implements View.OnCreateContextMenuListener, View.OnFocusChangeListener {

    /**
     * True after a D-pad key, or after Enter in cookie overlay mode. Any other key in onKeyDown
     * clears it, and so does Back in onKeyPreIme. While it is true, focus changes leave edit mode
     * alone.
     */
    protected static boolean keyNavigating;
    /**
     * Opaque white, used until another colour is assigned.
     */
    protected static int defaultColor = Color.WHITE;
    private static final int secureColor = Color.rgb(255, 255, 153);
    /**
     * Static and replaced by each constructor, so it refers to the activity of the most recently
     * built field; menu clicks and key handling go there.
     */
    private static NakedBrowserProActivity activity;
    /**
     * Mirrors the last focus state passed to onFocusChange.
     */
    private static boolean urlFocused;

    public MyEditText(Context c, AttributeSet attrs) {
        super(c, attrs);        
        // The context must be a NakedBrowserProActivity or this cast throws ClassCastException.
        activity = (NakedBrowserProActivity)c;
        setOnCreateContextMenuListener(this);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            menu.setHeaderTitle("");
        }

        boolean hasShareItem = false, hasCopyAllItem = false, hasPasteItem = false;
        final int itemCount = menu.size();
        for (int i = 0; i < itemCount; ++i) {
            // Titles are lower-cased so the system entries match whatever case they use; Share is
            // matched by prefix so longer titles that start with "share" also count.
            final String currentItem = menu.getItem(i).getTitle().toString().toLowerCase();
            if (currentItem.equals("copy all")) {
                hasCopyAllItem = true;
            } else if (currentItem.equals("paste")) {
                hasPasteItem = true;
            } else if (currentItem.startsWith("share")) {
                hasShareItem = true;
            }
        }

        // Add our custom context menu items
        if (!hasCopyAllItem) {
            // Copy all is offered only when there is text, so an empty field never gets it.
            if (this.getText().length() > 0) {
                // The ids 303 to 308 are what the activity's click listener receives to tell these
                // entries apart.
                menu.add(0, 303, 0, "Copy all")
                	.setOnMenuItemClickListener(activity);
            }
        }
        if (!hasPasteItem) {
            menu.add(0, 307, 0, "Clear & paste")
            	.setOnMenuItemClickListener(activity);
        }
        // Unlike the others, this entry is added whether or not a system paste entry exists.
        menu.add(0, 306, 0, "CLEAR, PASTE & GO")
        	.setOnMenuItemClickListener(activity);
        menu.add(0, 304, 0, "Download")
        	.setOnMenuItemClickListener(activity);
        menu.add(0, 308, 0, "Open in alternate app")
        	.setOnMenuItemClickListener(activity);
        if (!hasShareItem) {
            menu.add(0, 305, 0, "Share")
            	.setOnMenuItemClickListener(activity);
        }
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {

        urlFocused = hasFocus;

        if (!keyNavigating) {
            if (urlFocused == true) {
                NakedBrowserProActivity.enterUrlEditMode();
                setBackgroundColor(defaultColor);
                // Only a non-empty field triggers the activity's text-focus callback.
                if (this.getText().length() > 0) activity.onUrlBarFocusWithText();
            } else {
                NakedBrowserProActivity.exitUrlEditMode();
                NakedBrowserProActivity.resetUrlBar();
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean handled = true;
        // A key that does not navigate ends key navigation, so focus changes enter and leave edit
        // mode again.
        keyNavigating = false;
        switch (keyCode) {
            case KeyEvent.KEYCODE_ENTER:
                // In cookie overlay mode Enter sets keyNavigating and, with no break, falls into
                // the D-pad cases and then on to the default handling. In any other mode it
                // submits the URL and returns true at once, so the superclass never sees the key.
                if (NakedBrowserProActivity.currentMode != null && NakedBrowserProActivity.currentMode.equals("cookie overlay mode")) {
                    keyNavigating = true;
                } else {
                    activity.submitUrlBar();
                    return handled;
                }
            case KeyEvent.KEYCODE_DPAD_UP:
            case KeyEvent.KEYCODE_DPAD_DOWN:
            case KeyEvent.KEYCODE_DPAD_LEFT:
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                // Focus changes skip edit mode until another key, or Back, is pressed.
                keyNavigating = true;
            break;

        }
        // Escape is handled only above API 10; there it goes to the activity and is reported
        // handled. Every other key gets the superclass result.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1 && keyCode == KeyEvent.KEYCODE_ESCAPE) { // 111
            activity.onEscapeKey();
        } else {
            handled = super.onKeyDown(keyCode, event);
        }
        return handled;
    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent e) {
        boolean handled;
        // Back is caught before the input method sees it. The handler clears key navigation,
        // resets the bar, moves focus down from the overlay bar, leaves edit mode, tells the
        // activity, and returns true.
        if (e.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            keyNavigating = false;
            NakedBrowserProActivity.resetUrlBar();
            NakedBrowserProActivity.urlBarHolder.overlayBar.moveFocus(View.FOCUS_DOWN);
            NakedBrowserProActivity.exitUrlEditMode();
            activity.onUrlBarBack();
            handled = true;
        } else {
            handled = super.onKeyPreIme(keyCode, e);
        }
        return handled;
    }

    public void setSecure(boolean isSecure) {
        NakedBrowserProActivity.urlBarHolder.container.setBackgroundDrawable(null);

        if (isSecure) {
            this.setBackgroundColor(secureColor);
            NakedBrowserProActivity.urlBarHolder.container.setBackgroundColor(secureColor);
        } else {
            this.setBackgroundColor(defaultColor);
            NakedBrowserProActivity.urlBarHolder.container.setBackgroundColor(defaultColor);
        }
    }

    // Only replaces the text while the user is not editing or key-navigating the field
    protected void setTextIfNotInEdit(String s) {
        if (!urlFocused && !keyNavigating) {
            this.setText(s);
        }
    }
}
