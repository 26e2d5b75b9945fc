package unnamed;

import android.view.View;
import android.webkit.WebView.HitTestResult;

import com.syvofen.nakedbrowserprolts.MyWebView;
import com.syvofen.nakedbrowserprolts.NakedBrowserProActivity;

public class LongClickListener implements View.OnLongClickListener {
    final MyWebView webView;

    public LongClickListener(MyWebView webView) {
        this.webView = webView;
    }

    public boolean onLongClick(View v) {
        // With "longpresstextselect", a long press off any link or image is left to WebView's own
        // text selection. Otherwise the menu is only requested here; MyWebView opens it when the
        // finger lifts.
        HitTestResult hit = webView.getHitTestResult();
        if (NakedBrowserProActivity.prefs.getBoolean("longpresstextselect", false)
                && (hit == null || hit.getType() == HitTestResult.UNKNOWN_TYPE)) {
            webView.selectTextMode(true);
            return false;
        }
        NakedBrowserProActivity.contextMenuPending = true;
        return true;
    }
}
