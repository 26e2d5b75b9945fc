/*
 * Robolectric shadow for WebView that keeps the stock shadow's behaviour and also stores, in
 * public fields, the arguments and call counts of find, find-next, archive, network and zoom
 * calls, so tests can read them afterwards. Layout works because measuring takes the full size of
 * each spec and setFrame runs View's own code through a direct reflector. Content height and scale
 * return fixed values that tests can set or rely on.
 */
package com.syvofen.nakedbrowserprolts;

import android.view.View;
import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import static org.robolectric.util.reflector.Reflector.reflector;

/** Robolectric's WebView, also recording the calls the browser makes that it drops. */
@Implements(WebView.class)
public class RecordingWebView extends ShadowWebView {
    /**
     * Hold the last argument given to findAllAsync and saveWebArchive; each stays null until its
     * first call.
     */
    public String lastFind, lastArchive;
    /**
     * Counters start at zero for each shadow and rise by one per call; findNext splits its count
     * by direction.
     */
    public int findNextForward, findNextBack, zoomIns;
    /**
     * Boxed so that null shows setNetworkAvailable was never called, apart from an explicit true
     * or false.
     */
    public Boolean networkAvailable;
    /**
     * Returned by getContentHeight; it is public so a test can change the page height the browser
     * sees.
     */
    public int contentHeight = 4000;
    @RealObject
    private WebView view;

    @ForType(View.class)
    interface ViewReflector {
        @Direct
        boolean setFrame(int left, int top, int right, int bottom);
    }

    /** The engine fills the space the page area gives it. */
    @Implementation
    protected void onMeasure(int widthSpec, int heightSpec) {
        // Takes the size part of each MeasureSpec whatever its mode, so an AT_MOST 1080 width
        // measures to 1080.
        ReflectionHelpers.callInstanceMethod(View.class, view, "setMeasuredDimension",
                ClassParameter.from(int.class, View.MeasureSpec.getSize(widthSpec)), ClassParameter.from(int.class, View.MeasureSpec.getSize(heightSpec)));
    }

    @Implementation
    protected boolean setFrame(int left, int top, int right, int bottom) {
        // Runs View's frame logic on the real object, so the view gets real bounds and a real
        // width after layout.
        return reflector(ViewReflector.class, view).setFrame(left, top, right, bottom);
    }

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
        // Always reports the zoom as applied.
        return true;
    }

    @Implementation
    protected int getContentHeight() {
        return contentHeight;
    }

    @Implementation
    protected float getScale() {
        // Fixed at 1, so any value multiplied or divided by the scale stays unchanged.
        return 1f;
    }
}
