package unnamed;

import android.graphics.Bitmap;
import android.net.http.SslError;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.syvofen.nakedbrowserprolts.MyWebView;
import com.syvofen.nakedbrowserprolts.NakedBrowserProActivity;

/**
 * Feeds one tab's page events into the tab, and sends followed links through MyWebView.loadUrl so
 * scheme handlers and site rules apply to them.
 */
public class PageWebViewClient extends WebViewClient {
    final NakedBrowserProActivity activity;
    final BrowserTab tab;

    public PageWebViewClient(NakedBrowserProActivity activity, BrowserTab tab) {
        this.activity = activity;
        this.tab = tab;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        ((MyWebView) view).loadUrl(url);
        return true;
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        tab.loaded = false;
        tab.restoreTopMenu = NakedBrowserProActivity.prefs.getBoolean("topmenuonload", false);
        if (tab.active) NakedBrowserProActivity.hasBlockedContent = false;
        tab.setUrl(url);
        // In script night mode the black overlay hides the white page until the script has run.
        if (NakedBrowserProActivity.scriptNightMode && NakedBrowserProActivity.prefs.getBoolean("_nightmode", false))
            tab.showLoadingOverlay(url, false);
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        if (!url.equals(tab.url)) tab.setUrl(url);
        tab.loaded = true;
        tab.setProgress(100);
        if (tab.tabHistory.isEmpty() || !url.equals(tab.tabHistory.get(0))) tab.addHistory(url);
        NakedBrowserProActivity.recordHistory(url, tab.title);
        if (NakedBrowserProActivity.prefs.getBoolean("_nightmode", false) && NakedBrowserProActivity.scriptNightMode)
            tab.applyNightScript();
    }

    @Override
    public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
        // The content is blocked unless the user allowed blocked content for this tab (418).
        if (tab.deferredLoad) handler.proceed();
        else {
            handler.cancel();
            if (tab.active) NakedBrowserProActivity.hasBlockedContent = true;
        }
    }
}
