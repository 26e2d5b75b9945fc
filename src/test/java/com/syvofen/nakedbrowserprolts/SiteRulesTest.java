/*
 * Tests per-site rules: domain parsing in RuleUtils, the user agent, JavaScript and location rules
 * saved through button menus, and one-off overrides from the page options menu. Several tests turn
 * JavaScript off or images to policy 2 before start(), so a rule or override has something to
 * change. Reload counts on the shadow WebView check how often each change reloads the page.
 */
package com.syvofen.nakedbrowserprolts;

import android.view.Menu;
import android.webkit.SslErrorHandler;
import android.webkit.GeolocationPermissions;

import org.junit.Test;

import unnamed.BrowserTab;
import unnamed.RuleUtils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SiteRulesTest extends BrowserTestBase {

    /**
     * Reads the tab's live WebView setting, so it checks what the page actually runs with, not a
     * stored rule.
     */
    private static boolean javaScript(BrowserTab tab) {
        return tab.webView.getSettings().getJavaScriptEnabled();
    }

    @Test
    public void domainsComeFromTheBundledSuffixList() {
        start();
        assertEquals("example.co.uk", RuleUtils.getDomain("http://www.example.co.uk/page"));
        assertEquals("example.com", RuleUtils.getDomain("https://a.b.example.com"));
        // Non-network schemes, and text that is not a URL, give the empty string rather than null.
        assertEquals("", RuleUtils.hostOf("javascript:alert(1)"));
        assertEquals("", RuleUtils.getOrigin("x"));
        // The origin keeps the scheme, the host and the port, and drops the path and query.
        assertEquals("https://a.example:8443", RuleUtils.getOrigin("https://a.example:8443/p?q"));
        // A null URL finds no rule instead of throwing.
        assertNull(RuleUtils.findRule(null));
    }

    @Test
    public void aUserAgentRuleAppliesToItsSiteOnly() {
        start();
        visit("https://www.site.example/", "Site");
        Menu menu = menuOf(NakedBrowserProActivity.getUserAgentButton());
        // With no rule yet, item 700 is the checked one.
        assertTrue(menu.findItem(700).isChecked());
        pick(menu, 702);
        assertEquals(NakedBrowserProActivity.userAgentStrings.get(1), tab().webView.getSettings().getUserAgentString());
        // Changing the agent reloads the page once.
        assertEquals(1, shadowOf(tab().webView).getReloadInvocations());
        // A different domain falls back to android, while news.site.example shares the domain
        // site.example and so gets desktop.
        visit("https://other.example/", "Other");
        assertEquals("android", tab().webView.currentUserAgent);
        visit("https://news.site.example/", "News");
        assertEquals("desktop", tab().webView.currentUserAgent);
        assertTrue(menuOf(NakedBrowserProActivity.getUserAgentButton()).findItem(702).isChecked());
        pick(menuOf(NakedBrowserProActivity.getUserAgentButton()), 700);
        assertEquals("android", tab().webView.currentUserAgent);
    }

    @Test
    public void toggleThenResetTheSiteRule() {
        prefs().edit().putBoolean("_javascript", false).commit();
        start();
        visit("https://app.example/", "App");
        assertFalse(javaScript(tab()));
        // The long press turns JavaScript on for this site, saves a rule and reloads once.
        NakedBrowserProActivity.getLongClickToggleButton().performLongClick();
        assertTrue(javaScript(tab()));
        assertEquals(1, shadowOf(tab().webView).getReloadInvocations());
        assertTrue(RuleUtils.hasJavaScriptRule(tab()));
        // Reset removes the rule, so the preference, which is off, applies again.
        NakedBrowserProActivity.getResetButton().performClick();
        assertFalse(javaScript(tab()));
        assertNull(RuleUtils.findRule("https://app.example/"));
        // The count of 2 covers the whole test: one reload from the first long press and one more
        // across the reset and these two long presses.
        NakedBrowserProActivity.getLongClickToggleButton().performLongClick();
        NakedBrowserProActivity.getLongClickToggleButton().performLongClick();
        assertFalse(javaScript(tab()));
        assertEquals(2, shadowOf(tab().webView).getReloadInvocations());
    }

    @Test
    public void theJavaScriptButtonLongPressReloadsWithTheRulesScript() {
        prefs().edit().putBoolean("_javascript", false).commit();
        start();
        visit("https://app.example/", "App");
        NakedBrowserProActivity.getLongClickToggleButton().performLongClick();
        // With the rule in place, a long press on the JavaScript button leaves JavaScript on and
        // loads app.example again.
        NakedBrowserProActivity.getJavaScriptButton().performLongClick();
        assertTrue(javaScript(tab()));
        assertEquals("https://app.example/", loaded());
        // A plain click changes the global preference, separately from the site rule.
        click(R.id.btJavaScript);
        assertTrue(prefs().getBoolean("_javascript", false));
    }

    @Test
    public void theLocationMenuSavesARuleThatAnswersThePrompt() {
        start();
        visit("https://maps.example/here", "Maps");
        Menu menu = menuOf(NakedBrowserProActivity.getLocationButton());
        // Opening the menu records the host the location rule will be saved for.
        assertEquals("maps.example", activity.locationRuleHost);
        assertTrue(menu.getItem(0).isChecked());
        // Item 423 saves a rule. The menu then shows its second item checked, and the page's
        // prompt gets allow without any dialog.
        pick(menu, 423);
        assertTrue(menuOf(NakedBrowserProActivity.getLocationButton()).getItem(1).isChecked());
        boolean[] answer = {false};
        // A one-element array lets the lambda store the answer.
        GeolocationPermissions.Callback callback = (origin, allow, retain) -> answer[0] = allow;
        shadowOf(tab().webView).getWebChromeClient().onGeolocationPermissionsShowPrompt("https://maps.example", callback);
        assertTrue(answer[0]);
        // Item 422 deletes the rule again.
        pick(menuOf(NakedBrowserProActivity.getLocationButton()), 422);
        assertNull(RuleUtils.findRule("https://maps.example/"));
    }

    @Test
    public void runJavaScriptTurnsItOnForThisTabOnlyAndReloads() {
        prefs().edit().putBoolean("_javascript", false).commit();
        start();
        visit("https://one.example/", "One");
        // The first tab is kept to show later that the override did not reach it.
        BrowserTab other = tab();
        click(R.id.btNewTab);
        visit("https://two.example/", "Two");
        Menu menu = menuOf(NakedBrowserProActivity.getPageOptionsButton());
        pick(menu, 415);
        assertTrue(javaScript(tab()));
        assertEquals("https://two.example/", loaded());
        assertFalse(javaScript(other));
        // The override survives a navigation within the same site.
        visit("https://two.example/next", "Next");
        assertTrue(javaScript(tab()));
    }

    @Test
    public void showImagesTurnsImagesOnUnderTheNeverPolicy() {
        // Policy value 2 leaves images off when the page loads.
        prefs().edit().putString("_imagepolicy", "2").commit();
        start();
        visit("https://pics.example/", "Pics");
        assertFalse(tab().webView.getSettings().getLoadsImagesAutomatically());
        pick(menuOf(NakedBrowserProActivity.getPageOptionsButton()), 414);
        assertTrue(tab().webView.getSettings().getLoadsImagesAutomatically());
    }

    @Test
    public void runAndShowAllAppliesEveryOverrideWithOneReload() {
        prefs().edit().putBoolean("_javascript", false).putString("_imagepolicy", "2").commit();
        start();
        visit("https://all.example/", "All");
        Menu menu = menuOf(NakedBrowserProActivity.getPageOptionsButton());
        // With both JavaScript and images off, item 420 carries this combined title.
        assertEquals("RUN & SHOW ALL", menu.findItem(420).getTitle().toString());
        pick(menu, 420);
        assertTrue(javaScript(tab()));
        assertTrue(tab().webView.getSettings().getLoadsImagesAutomatically());
        // Both changes cost a single reload.
        assertEquals(1, shadowOf(tab().webView).getReloadInvocations());
    }

    @Test
    public void allowBlockedContentLetsTheBlockedPagePass() {
        start();
        visit("https://bad-cert.example/", "Bad");
        boolean[] passed = {false};
        // Records proceed and ignores cancel, so passed shows whether the page was let through.
        SslErrorHandler handler = new SslErrorHandler() {
            @Override
            public void proceed() {
                passed[0] = true;
            }

            @Override
            public void cancel() {
            }
        };
        // Before any override, the SSL error is not passed.
        shadowOf(tab().webView).getWebViewClient().onReceivedSslError(tab().webView, handler, null);
        assertFalse(passed[0]);
        Menu menu = menuOf(NakedBrowserProActivity.getPageOptionsButton());
        // Item 418 loads the blocked address again and lets the next SSL error on it proceed.
        pick(menu, 418);
        assertEquals("https://bad-cert.example/", loaded());
        shadowOf(tab().webView).getWebViewClient().onReceivedSslError(tab().webView, handler, null);
        assertTrue(passed[0]);
    }

    @Test
    public void useLinkLongPressMenuForcesTheMenuOnce() {
        // The link long-press action is set to 1 before start; item 421 must still set
        // forceContextMenu.
        prefs().edit().putString("linklongpressaction", "1").commit();
        start();
        pick(menuOf(NakedBrowserProActivity.getPageOptionsButton()), 421);
        assertTrue(NakedBrowserProActivity.forceContextMenu);
    }

    @Test
    public void aJavaScriptUrlKeepsJavaScriptOnUntilAnotherOriginLoads() {
        prefs().edit().putBoolean("_javascript", false).commit();
        start();
        visit("https://page.example/", "Page");
        // A javascript: URL turns JavaScript on for the current page, though the preference is
        // off.
        NakedBrowserProActivity.loadUrl("javascript:void(document.title)");
        assertTrue(javaScript(tab()));
        NakedBrowserProActivity.loadUrl("javascript:void(0)");
        assertTrue(javaScript(tab()));
        // Loading a different origin drops JavaScript back to the preference value.
        NakedBrowserProActivity.loadUrl("https://elsewhere.example/");
        assertFalse(javaScript(tab()));
    }
}
