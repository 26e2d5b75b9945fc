/*
 * Answers a WebView geolocation prompt from the chosen dialog position. The two once-only choices
 * answer just this request. The two permanent choices also store a rule for the domain and reload
 * the current tab.
 */
package unnamed;

import android.content.DialogInterface;
import android.webkit.GeolocationPermissions;

import com.syvofen.nakedbrowserprolts.NakedBrowserProActivity;

public class GeolocationPromptListener implements DialogInterface.OnClickListener {
    final NakedBrowserProActivity activity;
    private final GeolocationPermissions.Callback callback;
    private final String origin;
    private final String domain;

    public GeolocationPromptListener(NakedBrowserProActivity activity, GeolocationPermissions.Callback callback, String origin, String domain) {
        this.activity = activity;
        this.callback = callback;
        this.origin = origin;
        this.domain = domain;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Positions outside 0 to 3 match no case, so the callback is not invoked at all.
        switch(which) {
            case 0: // Allow once
                // The third argument false keeps WebView from retaining the answer, so persistence
                // comes only from the saved rule.
                callback.invoke(origin, true, false);
                break;

            case 1: // Don't allow once
                callback.invoke(origin, false, false);
                break;

            case 2: // Always allow this domain
                // Here the rule is saved and the tab reloaded before the callback grants access;
                // the block case answers first and saves afterwards.
                RuleUtils.saveRule(NakedBrowserProActivity.currentTab, domain,
                        "y");
                NakedBrowserProActivity.reloadTab(NakedBrowserProActivity.currentTab);
                callback.invoke(origin, true, false);
                break;

            case 3: // Block this domain always
                callback.invoke(origin, false, false);
                RuleUtils.saveRule(NakedBrowserProActivity.currentTab, domain,
                        "n");
                NakedBrowserProActivity.reloadTab(NakedBrowserProActivity.currentTab);
                break;
        }
    }
}
