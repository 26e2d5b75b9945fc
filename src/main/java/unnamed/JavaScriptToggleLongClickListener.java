/*
 * A long press on the JavaScript button reloads the current tab. When that tab has a JavaScript
 * rule, it also turns JavaScript on for the tab's WebView and loads the tab's URL again.
 */
package unnamed;

import android.view.View;

import com.syvofen.nakedbrowserprolts.NakedBrowserProActivity;

class JavaScriptToggleLongClickListener implements View.OnLongClickListener {
    final InitTask task;

    JavaScriptToggleLongClickListener(InitTask task) {
        this.task = task;
    }

    public boolean onLongClick(View v) {
        if (RuleUtils.hasJavaScriptRule(NakedBrowserProActivity.currentTab)) {
            NakedBrowserProActivity.reloadTab(NakedBrowserProActivity.currentTab);
            NakedBrowserProActivity.currentTab.webView.getSettings().setJavaScriptEnabled(true);
            NakedBrowserProActivity.loadUrl(NakedBrowserProActivity.currentTab.url);
        } else
            NakedBrowserProActivity.reloadTab(NakedBrowserProActivity.currentTab);
        // Returning true consumes the long press.
        return true;
    }
}
