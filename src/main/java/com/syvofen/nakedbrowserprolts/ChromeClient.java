package com.syvofen.nakedbrowserprolts;

import android.app.AlertDialog;
import android.os.Message;
import android.webkit.GeolocationPermissions;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import java.util.ArrayList;

import unnamed.BrowserTab;
import unnamed.GeolocationPromptListener;
import unnamed.RuleUtils;
import unnamed.SiteRule;

/**
 * Passes one tab's page progress, title, new windows and geolocation prompts to the tab and the
 * activity.
 */
public class ChromeClient extends WebChromeClient {
    private final NakedBrowserProActivity activity;
    private final BrowserTab tab;

    public ChromeClient(NakedBrowserProActivity activity, BrowserTab tab) {
        this.activity = activity;
        this.tab = tab;
    }

    @Override
    public void onProgressChanged(WebView view, int newProgress) {
        tab.setProgress(newProgress);
    }

    @Override
    public void onReceivedTitle(WebView view, String title) {
        tab.setTitle(title);
    }

    @Override
    public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
        // Message 120 makes the new tab and hands its WebView back through resultMsg.
        ArrayList<Object> window = new ArrayList<Object>();
        window.add(resultMsg);
        window.add(tab);
        NakedBrowserProActivity.handler.obtainMessage(120, window).sendToTarget();
        return true;
    }

    @Override
    public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
        // A saved location rule answers at once; otherwise the user picks one of four answers,
        // in the order GeolocationPromptListener expects.
        SiteRule rule = RuleUtils.findRule(origin);
        if (rule != null && rule.locationRule != null) {
            callback.invoke(origin, rule.locationRule.equals("y"), false);
            return;
        }
        String domain = RuleUtils.getDomain(origin);
        new AlertDialog.Builder(activity)
                .setTitle("Location for " + domain)
                .setItems(new String[]{"Allow once", "Don't allow once", "Always allow this domain", "Block this domain always"},
                        new GeolocationPromptListener(activity, callback, origin, domain))
                .show();
    }
}
