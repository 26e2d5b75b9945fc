package unnamed;

import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import com.syvofen.nakedbrowserprolts.MyWebView;
import com.syvofen.nakedbrowserprolts.NakedBrowserProActivity;

/**
 * The page client from API 24, where links arrive as requests: redirects and sub-frame loads stay
 * with WebView, and only the main frame's own navigations go through MyWebView.loadUrl.
 */
public class ProWebViewClient extends PageWebViewClient {

    public ProWebViewClient(NakedBrowserProActivity activity, BrowserTab tab) {
        super(activity, tab);
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        if (!request.isForMainFrame() || request.isRedirect()) return false;
        ((MyWebView) view).loadUrl(request.getUrl().toString());
        return true;
    }
}
