/*
 * Relays the platform zoom controller's button presses to the page view as one zoom step in or out
 * per press, and ignores the buttons' visibility changes.
 */
package unnamed;

import android.widget.ZoomButtonsController;

import com.syvofen.nakedbrowserprolts.MyWebView;

public class ZoomListener implements ZoomButtonsController.OnZoomListener {
    final MyWebView webView;

    public ZoomListener(MyWebView webView) {
        this.webView = webView;
    }

    public void onVisibilityChanged(boolean visible) {
    }

    public void onZoom(boolean zoomIn) {
        // zoomIn and zoomOut relay out the page themselves.
        if (zoomIn) webView.zoomIn();
        else webView.zoomOut();
    }
}
