/*
 * Robolectric tests that drive the two preference screens, the settings buttons of the main
 * window, and the night-mode and fullscreen controls, then check the effect on the open tabs:
 * WebView settings, tab buttons, history, the cache folder and search engines. Most tests call
 * start() first. The night-overlay test instead commits its preference before start(), so the
 * browser begins in night mode. Tests that change a preference call idle() before asserting on the
 * tabs.
 */
package com.syvofen.nakedbrowserprolts;

import android.graphics.Color;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceActivity;
import android.view.View;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SettingsTest extends BrowserTestBase {

    /**
     * Only presence is checked, not order, so removing any of these preferences fails the first
     * test.
     */
    private static final String[] MAIN_KEYS = {"homepage", "searchengines", "_javascript", "_imagepolicy", "_useragent", "_nightmode",
            "jsnightmode", "newtabkeyboard", "topmenuonload", "_immersivefullscreen", "_numtabrows", "_numtabcachethreshold",
            "_tabclosemethod", "category_gestures", "longpresstextselect", "linklongpressaction", "topMenuGesture", "sideMenuGesture",
            "doubletapactionzoom", "doubletapactionrelayout", "doubletapactionfullscreen", "doubletapactiontopmenu",
            "doubletapactionbottommenu", "doubletapright", "doubletapleft", "doubletapup", "doubletapdown", "_twofingerswiperight",
            "_twofingerswipeleft", "_twofingerswipeup", "_twofingerswipedown", "bottomleftcornerswipeup", "bottomrightcornerswipeup",
            "bottomleftcornerswiperight", "bottomrightcornerswipeleft", "bottomswipeleft", "bottomswiperight", "bottomlefthotspot",
            "bottomrighthotspot", "quickgesture", "extragesture", "category_zoom", "_zoombuttons", "_overview", "_wideviewport",
            "forcerelayout", "_layoutalgorithm19api", "_textzoom", "category_etc", "_nfcpushallowed", "systemdownloader"};
    /**
     * Keys the data screen must contain.
     */
    private static final String[] DATA_KEYS = {"category_allow", "_allow3rdpartycookies", "_savepasswords", "clearcookies",
            "clearcache", "clearhistory"};

    /**
     * setup() creates, starts and resumes the screen; each call builds a fresh instance.
     */
    private static <T extends PreferenceActivity> T open(Class<T> screen) {
        return Robolectric.buildActivity(screen).setup().get();
    }

    @Test
    public void bothSettingsScreensOpenWithEveryKeyAndChangeNoTab() {
        start();
        visit("https://www.site.example/", "Site");
        // Gives the site a non-default user agent, so the end of the test can show that opening
        // both screens left it alone.
        pick(menuOf(NakedBrowserProActivity.getUserAgentButton()), 702);
        // The page loaded before the screens open; it is compared at the end to show that opening
        // them loaded nothing new.
        String page = loaded();
        PrefsActivity main = open(PrefsActivity.class);
        // The key is the assertion message, so a failure names the missing preference.
        for (String key : MAIN_KEYS) assertNotNull(key, main.findPreference(key));
        // Entries for older devices are removed.
        assertNull(main.findPreference("_textsize"));
        assertNull(main.findPreference("_plugins"));
        PrefsActivityBrowserProData data = open(PrefsActivityBrowserProData.class);
        for (String key : DATA_KEYS) assertNotNull(key, data.findPreference(key));
        assertNull(data.findPreference("_saveformdata"));
        // Lets pending work run before checking that the user agent and the loaded page are
        // unchanged.
        idle();
        assertEquals("desktop", tab().webView.currentUserAgent);
        assertEquals(page, loaded());
    }

    @Test
    public void controlsOfTheMainScreenOpenBothSettingsScreens() {
        start();
        click(R.id.btSettings);
        // Each button is checked by the intent it fired, read from the shadow activity, without
        // running the screen.
        assertEquals(PrefsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        click(R.id.btDataSettings);
        assertEquals(PrefsActivityBrowserProData.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void turningJavaScriptOffInSettingsTurnsItOffInOpenTabs() {
        start();
        visit("https://one.example/", "One");
        ((CheckBoxPreference) open(PrefsActivity.class).findPreference("_javascript")).setChecked(false);
        // The change is made on the preference itself, as a user tick would make it, and the
        // already open tab must follow.
        idle();
        assertEquals(false, tab().webView.getSettings().getJavaScriptEnabled());
    }

    @Test
    public void theTextZoomSliderReachesTheWebView() {
        start();
        SliderDialogPreference slider = (SliderDialogPreference) open(PrefsActivity.class).findPreference("_textzoom");
        // Drives the slider as its dialog would: create the view, move to 150, close with the
        // positive answer; only then must the tab's text zoom read 150.
        slider.onCreateDialogView();
        slider.onProgressChanged(null, 150, true);
        slider.onDialogClosed(true);
        idle();
        assertEquals(150, tab().webView.getSettings().getTextZoom());
    }

    @Test
    public void yesOnClearHistoryEmptiesTheHistory() {
        start();
        visit("https://seen.example/", "Seen");
        YesNoDialogPreference clear = (YesNoDialogPreference) open(PrefsActivityBrowserProData.class).findPreference("clearhistory");
        // Closing with false keeps the history, so the one suggestion for "seen" remains.
        clear.onDialogClosed(false);
        assertEquals(1, NakedBrowserProActivity.getSuggestions("seen").size());
        clear.onDialogClosed(true);
        assertTrue(NakedBrowserProActivity.getSuggestions("seen").isEmpty());
        // A second clear after a new visit shows the same preference works more than once.
        visit("https://again.example/", "Again");
        clear.onDialogClosed(true);
        assertTrue(NakedBrowserProActivity.getSuggestions("again").isEmpty());
        // The dialog raised by context action 412 must list no items after the clear.
        activity.onContextMenuAction(412);
        assertEquals(0, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems().length);
    }

    @Test
    public void yesOnClearCacheEmptiesTheCacheFolder() throws Exception {
        start();
        // Puts a file in a WebView folder under the cache directory, so there is something to
        // clear.
        java.io.File cached = new java.io.File(new java.io.File(activity.getCacheDir(), "WebView"), "page.cache");
        cached.getParentFile().mkdirs();
        assertTrue(cached.createNewFile());
        ((YesNoDialogPreference) open(PrefsActivityBrowserProData.class).findPreference("clearcache")).onDialogClosed(true);
        assertFalse(cached.exists());
        // Not only the file but the whole cache directory must be empty, including the WebView
        // folder.
        assertEquals(0, activity.getCacheDir().listFiles().length);
    }

    @Test
    public void zoomAndTabRowSettingsReachTheTabs() {
        start();
        click(R.id.btNewTab);
        // Written straight to the preferences without a screen; commit() stores both values
        // synchronously, before idle().
        prefs().edit().putBoolean("_zoombuttons", true).putString("_numtabrows", "3").commit();
        idle();
        assertTrue(tab().webView.getSettings().getDisplayZoomControls());
        // Every tab, not only the new current one, must get three text lines and the shared tab
        // width.
        for (unnamed.BrowserTab each : NakedBrowserProActivity.tabs) {
            assertEquals(3, each.tabButton.getMaxLines());
            assertEquals(NakedBrowserProActivity.tabWidth, each.tabButton.getWidth());
        }
    }

    @Test
    public void changedSearchEnginesReachTheUrlField() {
        start();
        // One K= line and one V= line, so exactly one engine results.
        prefs().edit().putString("searchengines", "K=only\nV=https://only.example/?q=\n").commit();
        idle();
        assertEquals(1, NakedBrowserProActivity.getSearchEngines(activity).size());
        type("two words");
        enter();
        // The typed words are appended to the V= address with the space encoded: "two words"
        // becomes ?q=two%20words.
        assertEquals("https://only.example/?q=two%20words", loaded());
    }

    @Test
    public void nightModeOnThenOffRestoresThePage() {
        start();
        visit("https://night.example/", "Night");
        click(R.id.btNightMode);
        // Night mode on shows as a black background and a loaded script containing n.id='NnmB';
        // off shows as white and a script containing removeChild(N).
        assertEquals(Color.BLACK, shadowOf(tab().webView).getBackgroundColor());
        assertTrue(loaded().contains("n.id='NnmB'"));
        click(R.id.btNightMode);
        assertEquals(Color.WHITE, shadowOf(tab().webView).getBackgroundColor());
        assertTrue(loaded().contains("removeChild(N)"));
        // A third click shows the toggle turns on again instead of staying off.
        click(R.id.btNightMode);
        assertTrue(loaded().contains("n.id='NnmB'"));
    }

    @Test
    public void theNightOverlayLiftsWhenTheNewPageIsReady() {
        prefs().edit().putBoolean("_nightmode", true).commit();
        start();
        click(R.id.btNewTab);
        // A view tagged NmO sits in the web view container while the new tab's page has not
        // finished.
        assertNotNull(NakedBrowserProActivity.webViewContainer.findViewWithTag("NmO"));
        finish(tab(), "https://dark.example/", "Dark");
        // Only after later(3100), following the finished page, must the tagged view be gone.
        later(3100);
        assertNull(NakedBrowserProActivity.webViewContainer.findViewWithTag("NmO"));
    }

    @Test
    public void theNightModeMenuSwitchesJavaScriptNightMode() {
        start();
        // Item 409 of the night mode button's menu must set jsnightmode; the read defaults to
        // false, so a missing key fails.
        pick(menuOf(activity.findViewById(R.id.btNightMode)), 409);
        assertTrue(prefs().getBoolean("jsnightmode", false));
    }

    @Test
    public void fullscreenHidesTheBarsAndLeavingItShowsThem() {
        start();
        click(R.id.btToggleFullScreenPortrait);
        assertEquals(View.GONE, NakedBrowserProActivity.topBar.getVisibility());
        assertEquals(View.GONE, NakedBrowserProActivity.getToolbar().getVisibility());
        // Item 425 of the fullscreen button's menu must add the immersive sticky flag to the decor
        // view.
        pick(menuOf(activity.findViewById(R.id.btToggleFullScreenPortrait)), 425);
        assertTrue((activity.getWindow().getDecorView().getSystemUiVisibility() & View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY) != 0);
        click(R.id.btToggleFullScreenPortrait);
        assertEquals(View.VISIBLE, NakedBrowserProActivity.topBar.getVisibility());
        assertEquals(View.VISIBLE, NakedBrowserProActivity.getToolbar().getVisibility());
        // Leaving fullscreen clears every system UI flag, immersive sticky included.
        assertEquals(0, activity.getWindow().getDecorView().getSystemUiVisibility());
    }
}
