/*
 * Checks how the activity reacts to the engine's page callbacks, which are fired by hand on the
 * shadow WebView. Covered are progress and titles on the tab button, the secure colour of the URL
 * bar, link loading, back and forward, and stop and reload with the wake lock. Pop-up windows,
 * location prompts and rules, connectivity, the image policy and the user-agent setting are
 * covered too. Settings needed at creation are committed before start(), and later changes take
 * effect once the looper runs.
 */
package com.syvofen.nakedbrowserprolts;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.webkit.GeolocationPermissions;
import android.webkit.WebView;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import unnamed.BrowserTab;
import unnamed.RuleUtils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class PageLoadingTest extends BrowserTestBase {

    @Test
    public void progressAndTitleReachTheTabButton() {
        start();
        WebView view = tab().webView;
        // The title arrives before the progress, so the button can show both.
        shadowOf(view).getWebChromeClient().onReceivedTitle(view, "Example");
        shadowOf(view).getWebChromeClient().onProgressChanged(view, 40);
        // Below 100 the button reads percent, space, then title. At 100 the percentage is dropped.
        assertEquals("40% Example", tab().tabButton.getText().toString());
        shadowOf(view).getWebChromeClient().onProgressChanged(view, 100);
        assertEquals("Example", tab().tabButton.getText().toString());
    }

    @Test
    public void aFinishedHttpsPageShowsItsUrlInTheSecureColour() {
        start();
        visit("https://secure.example/", "Secure");
        assertEquals("https://secure.example/", NakedBrowserProActivity.urlField.getText().toString());
        // The URL bar holder's container turns this yellow when an https page finishes.
        assertEquals(Color.rgb(255, 255, 153), ((ColorDrawable) NakedBrowserProActivity.urlBarHolder.container.getBackground()).getColor());
        assertEquals("https://secure.example/", tab().tabHistory.get(0));
        // With the page finished, the same button reloads, and finishing the page again keeps the
        // colour.
        click(R.id.btStopReload);
        finish(tab(), "https://secure.example/", "Secure");
        assertEquals(Color.rgb(255, 255, 153), ((ColorDrawable) NakedBrowserProActivity.urlBarHolder.container.getBackground()).getColor());
    }

    @Test
    public void aDomainInTrustedHostsIsNeverSecureColoured() {
        start();
        NakedBrowserProActivity.trustedHosts.add("example.co.uk");
        visit("https://www.example.co.uk/", "Trusted");
        assertNotEquals(Color.rgb(255, 255, 153), ((ColorDrawable) NakedBrowserProActivity.urlBarHolder.container.getBackground()).getColor());
    }

    @Test
    public void linksInAPageGoThroughTheBrowsersLoad() {
        start();
        WebView view = tab().webView;
        // Returning true tells the engine that the browser handles the link. The browser then
        // loads it itself and records it as the tab's url.
        assertTrue(shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, "https://example.org/next"));
        assertEquals("https://example.org/next", loaded());
        assertEquals("https://example.org/next", tab().url);
    }

    @Test
    public void backThenForwardReturnToThePages() {
        start();
        visit("https://one.example/", "One");
        visit("https://two.example/", "Two");
        // Back and forward work from the history entries that finish() pushed.
        click(R.id.btBack);
        assertEquals("https://one.example/", tab().webView.getUrl());
        click(R.id.btForward);
        assertEquals("https://two.example/", tab().webView.getUrl());
    }

    @Test
    public void longPressOnForwardGoesToTheNewestPage() {
        start();
        visit("https://one.example/", "One");
        visit("https://two.example/", "Two");
        visit("https://three.example/", "Three");
        // Two steps back leave one.example current. The forward long press jumps past two.example
        // to the newest entry.
        tab().webView.goBack();
        tab().webView.goBack();
        activity.findViewById(R.id.btForward).performLongClick();
        assertEquals("https://three.example/", tab().webView.getUrl());
    }

    @Test
    public void stopThenReload() {
        start();
        WebView view = tab().webView;
        // Progress under 100 counts as loading and holds the wake lock.
        shadowOf(view).getWebChromeClient().onProgressChanged(view, 50);
        assertTrue(NakedBrowserProActivity.getWakeLock().isHeld());
        // While loading, the button stops: progress is forced to 100 and the lock is released.
        // Once stopped, the same button reloads.
        click(R.id.btStopReload);
        assertEquals(100, tab().progress);
        assertFalse(NakedBrowserProActivity.getWakeLock().isHeld());
        click(R.id.btStopReload);
        assertEquals(1, shadowOf(view).getReloadInvocations());
    }

    @Test
    public void aWindowOpenedByAPageBecomesATab() {
        start();
        BrowserTab opener = tab();
        // The browser fills the transport with the new tab's WebView and sends it back through the
        // message.
        WebView.WebViewTransport transport = opener.webView.new WebViewTransport();
        Message result = Message.obtain(new Handler(Looper.getMainLooper()), 0, transport);
        // The arguments are: not a dialog, started by a user gesture, and the reply message.
        shadowOf(opener.webView).getWebChromeClient().onCreateWindow(opener.webView, false, true, result);
        idle();
        assertEquals(2, NakedBrowserProActivity.tabs.size());
        assertSame(tab().webView, transport.getWebView());
        assertSame(opener, tab().getOpener());
    }

    @Test
    public void aLocationRuleAnswersThePromptWithoutADialog() {
        start();
        // A saved n rule for the host denies location without asking.
        RuleUtils.saveRule(tab(), "maps.example", "n");
        // Starts at true so that a denial shows as a change.
        boolean[] answer = {true};
        GeolocationPermissions.Callback callback = (origin, allow, retain) -> answer[0] = allow;
        shadowOf(tab().webView).getWebChromeClient().onGeolocationPermissionsShowPrompt("https://maps.example", callback);
        assertFalse(answer[0]);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void withoutARuleThePromptAsksAndAlwaysAllowSavesTheRule() {
        start();
        // Starts at false so that only an allow changes it.
        boolean[] answer = {false};
        GeolocationPermissions.Callback callback = (origin, allow, retain) -> answer[0] = allow;
        shadowOf(tab().webView).getWebChromeClient().onGeolocationPermissionsShowPrompt("https://maps.example", callback);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Four choices are offered. The one at index 2 allows and stores a y rule, which then
        // matches a path under the same origin.
        assertEquals(4, shadowOf(dialog).getItems().length);
        shadowOf(dialog).clickOnItem(2);
        assertTrue(answer[0]);
        assertEquals("y", RuleUtils.findRule("https://maps.example/x").locationRule);
    }

    @Test
    public void losingConnectivityReachesTheWebViews() {
        start();
        // A disconnected mobile network, carried in the broadcast together with
        // EXTRA_NO_CONNECTIVITY.
        NetworkInfo info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.DISCONNECTED);
        activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)
                .putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, true).putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, info));
        idle();
        // After the broadcast, networkAvailable on the RecordingWebView shadow must read false.
        assertEquals(Boolean.FALSE, web().networkAvailable);
    }

    @Test
    public void wifiDecidesImagesUnderTheWifiOnlyPolicy() {
        // With image policy 1, automatic image loading follows the Wi-Fi state.
        prefs().edit().putString("_imagepolicy", "1").commit();
        start();
        NakedBrowserProActivity.setWifiState(true);
        assertTrue(tab().webView.getSettings().getLoadsImagesAutomatically());
        NakedBrowserProActivity.setWifiState(false);
        assertFalse(tab().webView.getSettings().getLoadsImagesAutomatically());
    }

    @Test
    public void anUnknownUserAgentNameFallsBackToTheFirstEntry() {
        prefs().edit().putString("_useragent", "desktop").commit();
        start();
        // The name desktop selects the entry at index 1 of userAgentStrings.
        assertEquals(NakedBrowserProActivity.userAgentStrings.get(1), tab().webView.getSettings().getUserAgentString());
        prefs().edit().putString("_useragent", "bogus").commit();
        // The preference change is applied once the looper runs, without a restart.
        idle();
        // An unknown name falls back to android, both on the view and on the user-agent button.
        assertEquals("android", tab().webView.currentUserAgent);
        assertNotEquals(NakedBrowserProActivity.userAgentStrings.get(1), tab().webView.getSettings().getUserAgentString());
        assertEquals("android", NakedBrowserProActivity.getUserAgentButton().getText().toString());
    }
}
