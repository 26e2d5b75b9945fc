package com.syvofen.nakedbrowserprolts;

import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/** Robolectric's WebView, also recording the calls the browser makes that it drops. */
@Implements(WebView.class)
public class RecordingWebView extends ShadowWebView {
    public String lastFind, lastArchive;
    public int findNextForward, findNextBack, zoomIns;
    public Boolean networkAvailable;
    public int contentHeight = 4000;

    @Implementation
    protected void findAllAsync(String find) {
        lastFind = find;
    }

    @Implementation
    protected void findNext(boolean forward) {
        if (forward) findNextForward++;
        else findNextBack++;
    }

    @Implementation
    protected void saveWebArchive(String filename) {
        lastArchive = filename;
    }

    @Implementation
    protected void setNetworkAvailable(boolean up) {
        networkAvailable = up;
    }

    @Implementation
    protected boolean zoomIn() {
        zoomIns++;
        return true;
    }

    @Implementation
    protected int getContentHeight() {
        return contentHeight;
    }

    @Implementation
    protected float getScale() {
        return 1f;
    }
}
