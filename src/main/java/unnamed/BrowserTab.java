/*
 * Ties one tab-bar button to one web view and manages the pair through creation, activation,
 * deactivation, discarding and revival. The constructor inflates the button and lets createWebView
 * build the web view and apply current preferences through applySettings. It then inherits
 * temporary overrides from an opener that is restoring, usually starts a load, and pauses the
 * view. Later preference changes arrive key by key in applyPreference, which repeats single steps
 * of applySettings. tryDiscard stores a bundle through saveState and destroys the web view, and
 * activate, through reviveWebView, rebuilds it and replays that bundle through restoreState;
 * preferences, the message handler and the shared display live in static fields of the activity.
 */
package unnamed;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build.VERSION;
import android.os.Build.VERSION_CODES;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.MimeTypeMap;
import android.webkit.WebBackForwardList;
import android.webkit.WebSettings;
import android.webkit.WebSettings.LayoutAlgorithm;
import android.webkit.WebSettings.PluginState;
import android.webkit.WebSettings.TextSize;
import android.webkit.WebSettings.ZoomDensity;
import android.webkit.WebView;
import android.webkit.WebView.HitTestResult;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.syvofen.nakedbrowserprolts.ChromeClient;
import com.syvofen.nakedbrowserprolts.MyWebView;
import com.syvofen.nakedbrowserprolts.NakedBrowserProActivity;
import com.syvofen.nakedbrowserprolts.R;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.UUID;

/**
 * Acts as the context menu listener for its own web view, registered in configureWebView, so
 * onCreateContextMenu runs on long presses in page content.
 */
public final class BrowserTab implements View.OnCreateContextMenuListener
{
    /**
     * Assigned lazily by getTabId or from the saved bundle's "MYID" key; when that key is absent
     * restoreState leaves it null and the next getTabId call makes a fresh random UUID.
     */
    private String     tabId;

    /**
     * Reflective handle to CookieManager.setAcceptThirdPartyCookies, looked up on the first
     * applyCookiePolicy call and then reused by every tab because the field is static.
     */
    private static Method acceptCookiesMethod;

    /**
     * Starts true and is cleared by the first createWebView call, so resumeTimers, which affects
     * all web views in the process, runs once, for the first web view this class builds.
     */
    private static boolean         timersStarted = true;

    /**
     * Static, so it holds whatever user agent the most recent applyUserAgent call read from
     * preferences, regardless of which tab made that call.
     */
    public static String     userAgent = "";

    public MyWebView     webView;

    public Button                  tabButton;
    public String                  url   = "";
    /**
     * setUrl compares against this value: an https URL equal to it is not flagged insecure.
     */
    protected String               lastUrl = "";
    public String                  title = "";
    /**
     * 100 means finished; tryDiscard refuses to discard while this is below 100, and setProgress
     * pins it to 100 once loaded is set.
     */
    public int                     progress = 100;
    public boolean                 shouldLoad;
    /**
     * Kept only as a candidate: getOpener hands it out just while its current host still equals
     * openerHost.
     */
    private BrowserTab opener = null;
    String                 openerHost = "";

    protected int index = -1;
    /**
     * Newest entry first; addHistory caps it at 49 entries.
     */
    public ArrayList<String> tabHistory = new ArrayList<String>();

    /**
     * hasPicture and the scroll, width, scale and height fields below are filled by restoreState
     * when the saved bundle carries a "CURRPICTURE" entry; otherwise zoomScale keeps its starting
     * value of 150.
     */
    public boolean hasPicture;
    float scrollY;
    float scrollX;
    float pageWidth;
    float zoomScale = 150;
    float contentHeight;

    /**
     * Bundle written by saveState; reviveWebView passes it to restoreState and then clears it.
     */
    public Bundle  savedState;

    public boolean loaded;

    public boolean             suspended;
    /**
     * True between activate and deactivate; setProgress and setUrl only update the shared progress
     * and address display while it is set, and showLoadingOverlay needs it unless forced.
     */
    public boolean             active;
    public boolean             pendingRefresh;
    public String              pendingUrl;
    public SiteRule siteRule;
    /**
     * Set true by enableJavaScript, enablePlugins, enableImages and deferLoad respectively; a tab
     * opened by this one copies each flag set here when this tab is restoring.
     */
    public boolean javaScriptEnabled;
    public boolean pluginsEnabled;
    public boolean imagesEnabled;
    public boolean deferredLoad;
    /**
     * Set together with pendingUrl by reloadUrl and enableImages, and copied with pendingUrl into
     * tabs opened while it is set.
     */
    public boolean restoring;
    public boolean recentTouch;
    public boolean insecure;
    // Origin tracking runs while JavaScript is forced on for a URL that needs it (MyWebView).
    public boolean trackOrigin;
    public String trackedOrigin;
    // Set by the page client from "topmenuonload"; the next load then shows the top menu.
    public boolean restoreTopMenu;

    /**
     * Static, so every tab uses the activity passed to the most recently constructed tab.
     */
    private static NakedBrowserProActivity activity;

    /**
     * Maps a missing key to an empty string so setTitle, setUrl and the lookups in restoreState
     * never receive null from it.
     */
    private static String getBundleString(Bundle tabBundle, String name)
    {
        String tabBundleString = tabBundle.getString(name);
        return tabBundleString == null ? "" : tabBundleString;
    }

    /**
     * Builds the web view before copying the opener's overrides, since the enable methods write to
     * its settings; passing false applies each override without reloading. A null startUrl loads
     * the homepage, the literal "no" loads nothing, and any other value is loaded as is. The tab
     * finishes paused, so it stays inert until activate resumes it.
     */
    @SuppressWarnings("deprecation")
    public BrowserTab(NakedBrowserProActivity nakedBrowserProActivity, String startUrl, BrowserTab opener)
    {
        activity = nakedBrowserProActivity;
        LayoutInflater layoutInflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflate a new button from the layout.
        tabButton = (Button) layoutInflater.inflate(R.layout.tab_button, NakedBrowserProActivity.tabBar, false);
        // Above API 23 the inflated button's top and bottom padding is zeroed while its side
        // padding is kept.
        if (VERSION.SDK_INT > VERSION_CODES.M)
            tabButton.setPadding(tabButton.getPaddingLeft(), 0, tabButton.getPaddingRight(), 0);
        tabButton.setWidth(NakedBrowserProActivity.tabWidth);

        createWebView();
        if (opener != null)
        {
            // Overrides are inherited only while the opener is in its restoring state.
            if (opener.restoring)
            {
                this.restoring = opener.restoring;
                this.pendingUrl = opener.pendingUrl;
                if (opener.javaScriptEnabled)
                    enableJavaScript(false);
                if (opener.pluginsEnabled)
                    enablePlugins(false);
                if (opener.imagesEnabled)
                    enableImages(false);
                if (opener.deferredLoad)
                    deferLoad(false);
            }
            // Recorded now so getOpener can later tell whether the opener has moved to another
            // host.
            this.openerHost = NakedBrowserProActivity.getHost(opener.url);
        }

        if (startUrl == null)
            loadHomepage();
        else if (!startUrl.equals("no"))
            webView.loadUrl(startUrl);

        this.configureWebView();

        this.opener = opener;

        this.applyButtonStyle();

        tabButton.setOnLongClickListener(new TabLongClickListener(this, nakedBrowserProActivity));
        NakedBrowserProActivity.onTabCreated();
        webView.onPauseWebView();
    }

    /**
     * Reads each tab-related preference and pushes it into the button and the web view settings;
     * createWebView calls it, so both new and revived tabs pick up the current preferences.
     * Enum-typed preferences are stored as constant names and resolved with valueOf, which throws
     * IllegalArgumentException for a name the enum lacks.
     */
    @SuppressLint("NewApi")
    private void applySettings(WebSettings webSettings)
    {
        // Set the number of rows of tabs which can be displayed.
        int numRows = Integer.valueOf(NakedBrowserProActivity.prefs.getString("_numtabrows", "2"));
        // The spacer button gets the same line limit as the tab button, so a stored "2" allows two
        // lines in each.
        Button spacerMinTabHeight = NakedBrowserProActivity.mainView.findViewById(R.id.spacerMinTabHeight);
        spacerMinTabHeight.setMaxLines(numRows);
        this.tabButton.setMaxLines(numRows);

        if (webView != null)
        {
            this.webView.setZoomControlVisibility(NakedBrowserProActivity.prefs.getBoolean("_zoombuttons", false));
            webSettings.setJavaScriptEnabled(NakedBrowserProActivity.prefs.getBoolean("_javascript", true));
            this.applyPluginState();
            webSettings.setDefaultZoom(ZoomDensity.valueOf(NakedBrowserProActivity.prefs.getString("_zoomlevel", "MEDIUM")));
            applyImagePolicy();
            webSettings.setLoadWithOverviewMode(NakedBrowserProActivity.prefs.getBoolean("_overview", false));
            webSettings.setSavePassword(NakedBrowserProActivity.prefs.getBoolean("_savepasswords", false));
            webSettings.setSaveFormData(NakedBrowserProActivity.prefs.getBoolean("_saveformdata", false));
            // Below KitKat the stored layout algorithm name is used. From KitKat on, only
            // TEXT_AUTOSIZING can be set, and only when "_layoutalgorithm19api" is true; the name
            // lookup sits in a try, so a platform whose enum lacks it is skipped.
            if (VERSION.SDK_INT < VERSION_CODES.KITKAT)
                webSettings.setLayoutAlgorithm(
                        LayoutAlgorithm.valueOf(NakedBrowserProActivity.prefs.getString("_layoutalgorithm", "NARROW_COLUMNS")));
            else if (NakedBrowserProActivity.prefs.getBoolean("_layoutalgorithm19api", false))
                try
                {
                    webSettings.setLayoutAlgorithm(LayoutAlgorithm.valueOf("TEXT_AUTOSIZING"));
                }
                catch (IllegalArgumentException e)
                {
                }
            webSettings.setUseWideViewPort(NakedBrowserProActivity.prefs.getBoolean("_wideviewport", true));
            // Night mode is only switched on here; a false preference leaves the web view's
            // defaults as they are.
            if (NakedBrowserProActivity.prefs.getBoolean("_nightmode", false))
                this.setNightMode(true);
            // Tab close method "2" installs the close-button listeners; any other value installs
            // the plain switch listener.
            this.setCloseButtonMode(NakedBrowserProActivity.prefs.getString("_tabclosemethod", "0").equals("2"));
            // Above API 13 the percentage text zoom is used, where 100 means unscaled; older
            // platforms take the TextSize enum name instead.
            if (VERSION.SDK_INT > VERSION_CODES.HONEYCOMB_MR2)
                webSettings.setTextZoom(NakedBrowserProActivity.prefs.getInt("_textzoom", 100));
            else
                webSettings.setTextSize(TextSize.valueOf(NakedBrowserProActivity.prefs.getString("_textsize", "NORMAL")));
            this.applyUserAgent();
            // Third-party cookie control is only attempted above API 20.
            if (VERSION.SDK_INT > VERSION_CODES.KITKAT_WATCH)
                this.applyCookiePolicy();
        }
    }

    @SuppressWarnings("deprecation")
    @SuppressLint("DefaultLocale")
    protected static boolean isImageUrl(String url)
    {
        int urlLength = url.lastIndexOf('/');
        if (urlLength < 8)
            return false;
        url = url.substring(urlLength + 1);
        urlLength = url.lastIndexOf('.');
        // No dot in the last segment means no extension, and the method returns false.
        if (urlLength > -1)
        {
            url = url.substring(urlLength + 1);
            urlLength = url.length();
            int pos = 0;
            // Keeps the leading run of letters and digits, dropping any query or fragment that
            // follows the extension.
            while (pos < urlLength)
            {
                if (!Character.isLetterOrDigit(url.charAt(pos)))
                {
                    url = url.substring(0, pos);
                    break;
                }
                else
                    pos++;
            }
            // Lowercased before the MIME lookup; an unknown extension yields null and the method
            // returns false.
            String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(url.toLowerCase());
            if (mimeType != null && mimeType.startsWith("image"))
                return true;
        }
        return false;
    }

    /**
     * An empty homepage preference makes the activity prepare its start page and load
     * startPageUrl; any other value is loaded directly.
     */
    private void loadStartPage(String startPage)
    {
        if (startPage.equals(""))
        {
            activity.initStartPage();
            this.webView.loadUrl(NakedBrowserProActivity.startPageUrl);
        }
        else
            this.webView.loadUrl(startPage);
    }

    /**
     * In close-button mode both a click and a touch listener are installed; the other mode clears
     * the touch listener, so one left over from the first mode stops running.
     */
    private void setCloseButtonMode(boolean closeButtonsEnabled)
    {
        if (closeButtonsEnabled)
        {
            this.tabButton.setOnClickListener(new TabClickListener(this));
            this.tabButton.setOnTouchListener(new TabTouchListener(this));
        }
        else
        {
            this.tabButton.setOnClickListener(new TabSwitchClickListener(this));
            this.tabButton.setOnTouchListener(null);
        }
    }

    /**
     * Switching on uses either the page script (black background plus injected script) or the web
     * view's "inverted" setting, chosen by the activity's scriptNightMode flag. Switching off
     * resets the background to white. It then either replaces the activity's shared night script
     * with an undo script and runs it, or sets "inverted" back to false.
     */
    @SuppressWarnings("deprecation")
    private void setNightMode(boolean nightMode)
    {
        if (nightMode)
        {
            if (NakedBrowserProActivity.scriptNightMode)
            {
                this.webView.setBackgroundColor(Color.BLACK);
                this.applyNightScript();
            }
            else
            {
                this.webView.setBackgroundColor(Color.WHITE);
                MyWebView.setWebSetting(webView.getSettings(), "inverted", "true");
            }
        }
        else
        {
            this.webView.setBackgroundColor(Color.WHITE);
            // The undo script is used when inversion is unsupported or the "jsnightmode"
            // preference is set.
            if (!NakedBrowserProActivity.invertSupported || NakedBrowserProActivity.prefs.getBoolean("jsnightmode", false))
            {
                // This script repeatedly removes elements with id NnmB. After a zero timeout it
                // walks up to 9999 elements and sets background-color and color as important
                // styles from the values kept in their NnmbB, NnmlB and NnmtB attributes, for the
                // window and each frame it can reach. Because the field is shared, later
                // applyNightScript calls from any tab run this script too.
                NakedBrowserProActivity.nightModeScript = "javascript:(function(){var f=function(w){while(1){var N=w.document.getElementById('NnmB');"
                        + "if(N&&N.parentNode){N.disabled=true;N.parentNode.removeChild(N);}else break;}setTimeout(function(){"
                        + "var a=w.document.getElementsByTagName('*');for(var i=0,m=Math.min(a.length,9999);i<m;i++){var e=a[i],bc="
                        + "e.getAttribute('NnmbB'),lc=e.getAttribute('NnmlB'),tc=e.getAttribute('NnmtB');if(bc)e.style.setProperty('background-color',"
                        + "bc,'important');if(lc)e.style.setProperty('color',lc,'important');else if(tc)e.style.setProperty('color',tc,'important');}},0);};"
                        + "f(window);for(i=0;i<frames.length;i++){try{f(frames[i]);}catch(e){}}})()";
                this.applyNightScript();
            }
            else
                MyWebView.setWebSetting(webView.getSettings(), "inverted", "false");
        }
    }

    /**
     * Marks the tab as restoring with no pending URL before reloading the current url; the enable
     * methods call it when asked to reload.
     */
    private void reloadUrl()
    {
        this.restoring = true;
        this.pendingUrl = null;
        this.webView.loadUrl(this.url);
    }

    /**
     * Builds and configures a fresh web view for this tab; the constructor and reviveWebView both
     * run it, each following it with configureWebView.
     */
    @SuppressWarnings("deprecation")
    private void createWebView()
    {
        this.webView = new MyWebView(activity, this);
        if (timersStarted)
        {
            timersStarted = false;
            this.webView.resumeTimers();
        }

        WebSettings webSettings = this.webView.getSettings();
        // Mixed-content mode is only set above API 20.
        if (VERSION.SDK_INT > VERSION_CODES.KITKAT_WATCH)
            webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        this.webView.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));

        webSettings.setBuiltInZoomControls(true);
        this.applySettings(webSettings);
        webSettings.setAllowFileAccess(true);
        webSettings.setDatabaseEnabled(true);
        webSettings.setAppCacheEnabled(true);
        webSettings.setDomStorageEnabled(true);
        // 2621440 bytes is 2.5 MiB for the application cache.
        webSettings.setAppCacheMaxSize(2621440);
        webSettings.setAppCachePath(NakedBrowserProActivity.appCachePath);
        webSettings.setDatabasePath(NakedBrowserProActivity.databasePath);
        webSettings.setNeedInitialFocus(false);
        // Both settings are needed for pages to open new windows; those requests go to the
        // ChromeClient installed below.
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setSupportMultipleWindows(true);

        // The activity's useProWebViewClient flag picks which page client handles this tab's
        // navigation.
        if (NakedBrowserProActivity.useProWebViewClient)
            this.webView.setWebViewClient(new ProWebViewClient(activity, this));
        else
            this.webView.setWebViewClient(new PageWebViewClient(activity, this));

        this.webView.setWebChromeClient(new ChromeClient(activity, this));
    }

    /**
     * Wires the web view to the activity's download handling and to this tab's context menu, and
     * sets overlaid fading scrollbars; it relies on createWebView having run first.
     */
    private void configureWebView()
    {
        this.webView.setDownloadListener(activity);
        this.webView.setOnCreateContextMenuListener(this);
        this.webView.setMapTrackballToArrowKeys(false);
        this.webView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
        this.webView.setScrollbarFadingEnabled(true);
    }

    /**
     * Reaches the third-party cookie setter by reflection. Any exception, including a missing
     * method, is swallowed, so the cookie policy simply stays unchanged; the preference defaults
     * to allowing third-party cookies.
     */
    private void applyCookiePolicy()
    {
        try
        {
            if (acceptCookiesMethod == null)
                acceptCookiesMethod = Class.forName("android.webkit.CookieManager").getDeclaredMethod("setAcceptThirdPartyCookies", WebView.class, boolean.class);
            acceptCookiesMethod.invoke(CookieManager.getInstance(), this.webView, NakedBrowserProActivity.prefs.getBoolean("_allow3rdpartycookies", true));
        }
        catch (Exception e)
        {
        }
    }

    /**
     * Reads the user agent preference, default "android", into the shared static field, then hands
     * it to this tab's web view.
     */
    private void applyUserAgent()
    {
        BrowserTab.userAgent = NakedBrowserProActivity.prefs.getString("_useragent", "android");
        this.webView.setUserAgent(BrowserTab.userAgent);
    }

    /**
     * Gives the button its deselected background and white text; activate switches the text to
     * black.
     */
    @SuppressWarnings("deprecation")
    private void applyButtonStyle()
    {
        this.tabButton.setBackgroundDrawable(activity.getResources().getDrawable(R.layout.deselected_tab));
        this.tabButton.setTextColor(Color.WHITE);
    }

    /**
     * Clears the field before calling destroy, so webView null checks elsewhere treat the tab as
     * discarded from that point; a second call finds null and does nothing.
     */
    private void destroyWebView()
    {
        if (this.webView != null)
        {
            MyWebView temp = this.webView;
            this.webView = null;
            temp.destroy();
        }
    }

    /**
     * Returns the opener only while its current url has the host recorded in openerHost; once the
     * opener navigates to another host this returns null.
     */
    public BrowserTab getOpener()
    {
        return opener != null && NakedBrowserProActivity.getHost(opener.url).equals(this.openerHost) ? opener : null;
    }

    /**
     * Once loaded is set, any reported value is replaced by 100. Below 100 the button shows the
     * reported value and the title, so 42 and "News" give "42% News". At 100 it shows just the
     * title and flushes cookies through CookieSyncManager.
     */
    public void setProgress(int progress)
    {
        if (loaded)
            this.progress = 100;
        else
            this.progress = progress;
        if (this.progress < 100)
            this.tabButton.setText(progress + "% " + title);
        else
        {
            this.tabButton.setText(title);
            CookieSyncManager.getInstance().sync();
            // Only on API 24 with the alternative page client, message 124 for this tab is posted
            // 2549 ms after completion.
            if (NakedBrowserProActivity.useProWebViewClient && VERSION.SDK_INT == VERSION_CODES.N)
                NakedBrowserProActivity.handler.sendMessageDelayed(NakedBrowserProActivity.handler.obtainMessage(124, this), 2549);
        }
        // Only the active tab drives the shared progress display.
        if (this.active)
            NakedBrowserProActivity.showProgress(this.progress);
    }

    /**
     * A null bundle does nothing. A non-empty one restores the tab fields, calls
     * loadUrlWithSettings for the saved url, then hands the bundle to the web view's restoreState.
     * If no history comes back, as with an empty bundle, the url is loaded fresh unless the title
     * is the literal "restored". When history returns and a picture entry exists, the scroll and
     * scale fields are restored, and below KitKat the saved picture is applied by reflection.
     */
    public void restoreState(Bundle tabBundle)
    {
        if (tabBundle != null)
        {
            boolean tabBundleIsEmpty = tabBundle.isEmpty();
            WebBackForwardList history = null;
            if (!tabBundleIsEmpty)
            {
                this.setTitle(getBundleString(tabBundle, "CURRTITLE"));
                this.setUrl(getBundleString(tabBundle, "CURRURL"));

                // Looks the opener up by its saved id; saveState writes an empty id when there was
                // no opener.
                this.opener = NakedBrowserProActivity.findTabById(getBundleString(tabBundle, "OPENERID"));
                this.openerHost = getBundleString(tabBundle, "OPENERHOST");
                this.tabId = tabBundle.getString("MYID");
                // A bundle without a history list gets an empty list so addHistory can still
                // insert.
                this.tabHistory = tabBundle.getStringArrayList("TABHISTORY");
                if (this.tabHistory == null)
                    this.tabHistory = new ArrayList<String>();

                this.webView.loadUrlWithSettings(this.url, true);
                history = this.webView.restoreState(tabBundle);
            }
            if (history == null)
            {
                if (!this.title.equals("restored"))
                    this.webView.loadUrl(this.url);
            }
            else
            {
                if (!tabBundleIsEmpty && tabBundle.containsKey("CURRPICTURE"))
                {
                    this.hasPicture = true;
                    this.scrollY = tabBundle.getFloat("CURRSCROLLY");
                    this.scrollX = tabBundle.getFloat("CURRSCROLLX");
                    this.pageWidth = tabBundle.getFloat("CURRWIDTH");
                    this.zoomScale = tabBundle.getFloat("CURRSCALE");
                    this.contentHeight = tabBundle.getFloat("CURRCONTENTHEIGHT");
                    if (VERSION.SDK_INT < VERSION_CODES.KITKAT)
                    {
                        try
                        {
                            File picture = new File(tabBundle.getString("CURRPICTURE"));
                            WebView.class.getMethod("restorePicture", Bundle.class, File.class).invoke(webView, tabBundle, picture);
                            // The picture file is deleted after use; any reflection failure is
                            // swallowed, leaving the page without its snapshot.
                            picture.delete();
                        }
                        catch (Exception e)
                        {
                        }
                    }
                }
                this.webView.requestFocusSafely(163);
            }
        }
    }

    /**
     * Inserts at the front and trims from index 49 on, so the list holds at most 49 URLs; adding
     * to a full list drops the oldest.
     */
    public void addHistory(String url)
    {
        this.tabHistory.add(0, url);
        while (this.tabHistory.size() > 49)
            this.tabHistory.remove(49);
    }

    /**
     * Runs when forced by obscureUrl, or for the active tab when the message differs from the
     * activity's current overlayMessage. It cancels pending 114 messages, records the message and
     * adds one black full-size frame tagged "NmO" if none is there. It then queues 114 again at
     * 699, 1299 and 1999 ms, plus a final one with arg1 set to 1 at 2999 ms; a forced call also
     * queues one at 101 ms.
     */
    protected void showLoadingOverlay(String message, boolean obscureUrl)
    {
        if (obscureUrl || this.active && !message.equals(NakedBrowserProActivity.overlayMessage))
        {
            NakedBrowserProActivity.handler.removeMessages(114);
            NakedBrowserProActivity.overlayMessage = message;
            if (NakedBrowserProActivity.webViewContainer.findViewWithTag("NmO") == null)
            {
                FrameLayout blotOut = new FrameLayout(activity);
                blotOut.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
                blotOut.setTag("NmO");
                blotOut.setBackgroundColor(Color.BLACK);
                // Inserted at index 1, just above the first child, when the container already has
                // children; otherwise at index 0.
                NakedBrowserProActivity.webViewContainer.addView(blotOut, NakedBrowserProActivity.webViewContainer.getChildCount() > 0 ? 1 : 0);
            }
            if (obscureUrl)
                NakedBrowserProActivity.handler.sendEmptyMessageDelayed(114, 101);
            NakedBrowserProActivity.handler.sendEmptyMessageDelayed(114, 699);
            NakedBrowserProActivity.handler.sendEmptyMessageDelayed(114, 1299);
            NakedBrowserProActivity.handler.sendEmptyMessageDelayed(114, 1999);
            NakedBrowserProActivity.handler.sendMessageDelayed(NakedBrowserProActivity.handler.obtainMessage(114, 1, 0), 2999);
        }
    }

    /**
     * Records the plugin override and turns plugins fully on: above API 7 through setPluginState,
     * on older platforms through the reflective setPluginsEnabled, whose failures are ignored.
     * With doReload the page is reloaded and a message is shown.
     */
    @SuppressLint("NewApi")
    public void enablePlugins(boolean doReload)
    {
        this.pluginsEnabled = true;
        if (VERSION.SDK_INT > VERSION_CODES.ECLAIR_MR1)
            webView.getSettings().setPluginState(PluginState.ON);
        else
        {
            try
            {
                WebSettings.class.getMethod("setPluginsEnabled", boolean.class).invoke(this.webView.getSettings(), true);
            }
            catch (Exception e)
            {
            }
        }
        if (doReload)
        {
            this.reloadUrl();
            activity.showMessage("Temporarily turning on plugins.");
        }
    }

    /**
     * Resets plugin handling to the "_plugins" preference, default ON_DEMAND. On old platforms
     * only on or off exists, so any value except "OFF" enables plugins.
     */
    @SuppressLint("NewApi")
    public void applyPluginState()
    {
        String pluginState = NakedBrowserProActivity.prefs.getString("_plugins", "ON_DEMAND");
        if (VERSION.SDK_INT > VERSION_CODES.ECLAIR_MR1)
            this.webView.getSettings().setPluginState(PluginState.valueOf(pluginState));
        else
        {
            try
            {
                WebSettings.class.getMethod("setPluginsEnabled", boolean.class).invoke(this.webView.getSettings(), !pluginState.equals("OFF"));
            }
            catch (Exception e)
            {
            }
        }
    }

    /**
     * Turns JavaScript on for this tab regardless of the preference and records the override;
     * doReload also reloads the page.
     */
    public void enableJavaScript(boolean doReload)
    {
        this.javaScriptEnabled = true;
        this.webView.getSettings().setJavaScriptEnabled(true);
        if (doReload)
            this.reloadUrl();
    }

    /**
     * Image policy "0", or an earlier enableImages on this tab, loads images automatically. "1"
     * follows the activity's autoLoadImages flag, "2" blocks automatic loading, and any other
     * value leaves the setting untouched. Exceptions from the settings calls are swallowed.
     */
    public void applyImagePolicy()
    {
        String imagePolicy = NakedBrowserProActivity.prefs.getString("_imagepolicy", "0");
        try
        {
            if (imagePolicy.equals("0") || this.imagesEnabled)
                this.webView.getSettings().setLoadsImagesAutomatically(true);
            else if (imagePolicy.equals("1"))
            {
                if (NakedBrowserProActivity.autoLoadImages)
                    this.webView.getSettings().setLoadsImagesAutomatically(true);
                else
                    this.webView.getSettings().setLoadsImagesAutomatically(false);
            }
            else if (imagePolicy.equals("2"))
                this.webView.getSettings().setLoadsImagesAutomatically(false);
        }
        catch (Exception e)
        {
        }
    }

    // Applies the setting stored under the given preference key.
    @SuppressLint("NewApi")
    public void applyPreference(String key)
    {
        // The tab-row count touches only buttons, so it is applied even to a discarded tab. The
        // other keys need a live web view and are skipped while the tab is discarded; revival
        // picks them up because createWebView reruns applySettings.
        if (key.equals("_numtabrows"))
        {
            int numRows = Integer.valueOf(NakedBrowserProActivity.prefs.getString("_numtabrows", "2"));
            Button spacerMinTabHeight = NakedBrowserProActivity.mainView.findViewById(R.id.spacerMinTabHeight);
            spacerMinTabHeight.setMaxLines(numRows);
            this.tabButton.setMaxLines(numRows);
        }
        else if (webView != null)
        {
            if (key.equals("_useragent"))
                this.applyUserAgent();
            else if (key.equals("_nightmode"))
                setNightMode(NakedBrowserProActivity.prefs.getBoolean("_nightmode", false));
            else if (key.equals("_imagepolicy"))
                applyImagePolicy();
            else if (key.equals("_javascript"))
                this.webView.getSettings().setJavaScriptEnabled(NakedBrowserProActivity.prefs.getBoolean("_javascript", true));
            else if (key.equals("_wideviewport"))
                this.webView.getSettings().setUseWideViewPort(NakedBrowserProActivity.prefs.getBoolean("_wideviewport", true));
            else if (key.equals("_zoombuttons"))
                this.webView.setZoomControlVisibility(NakedBrowserProActivity.prefs.getBoolean("_zoombuttons", false));
            else if (key.equals("_saveformdata"))
                this.webView.getSettings().setSaveFormData(NakedBrowserProActivity.prefs.getBoolean("_saveformdata", false));
            else if (key.equals("_savepasswords"))
                this.webView.getSettings().setSavePassword(NakedBrowserProActivity.prefs.getBoolean("_savepasswords", false));
            else if (key.equals("_overview"))
                this.webView.getSettings().setLoadWithOverviewMode(NakedBrowserProActivity.prefs.getBoolean("_overview", false));
            else if (key.equals("_plugins"))
                this.applyPluginState();
            else if (key.equals("_zoomlevel"))
                this.webView.getSettings().setDefaultZoom(ZoomDensity.valueOf(NakedBrowserProActivity.prefs.getString("_zoomlevel", "MEDIUM")));
            else if (key.equals("_textsize"))
                this.webView.getSettings().setTextSize(TextSize.valueOf(NakedBrowserProActivity.prefs.getString("_textsize", "NORMAL")));
            else if (key.equals("_textzoom"))
            {
                // Text zoom is only set above API 13; older platforms ignore this key here.
                if (VERSION.SDK_INT > VERSION_CODES.HONEYCOMB_MR2)
                    this.webView.getSettings().setTextZoom(NakedBrowserProActivity.prefs.getInt("_textzoom", 100));
            }
            else if (key.equals("_tabclosemethod"))
                this.setCloseButtonMode(NakedBrowserProActivity.prefs.getString("_tabclosemethod", "0").equals("2"));
            else if (key.equals("_layoutalgorithm"))
                this.webView.getSettings()
                        .setLayoutAlgorithm(LayoutAlgorithm.valueOf(NakedBrowserProActivity.prefs.getString("_layoutalgorithm", "NARROW_COLUMNS")));
            else if (key.equals("_layoutalgorithm19api"))
            {
                // Unlike applySettings, switching the flag off sets NORMAL explicitly, and the
                // name is resolved without a surrounding try.
                String layoutAlgorithm = NakedBrowserProActivity.prefs.getBoolean("_layoutalgorithm19api", false) ? "TEXT_AUTOSIZING" : "NORMAL";
                this.webView.getSettings().setLayoutAlgorithm(LayoutAlgorithm.valueOf(layoutAlgorithm));
            }
            else if (key.equals("_allow3rdpartycookies"))
                this.applyCookiePolicy();
        }
    }

    /**
     * Turns on image loading for this tab and records the override. It reloads when asked, or
     * above API 18 when the current url itself looks like an image. Otherwise it only marks the
     * tab restoring, with a pendingUrl built by RuleUtils.toPendingUrl from the current url.
     */
    public void enableImages(boolean doReload)
    {
        this.imagesEnabled = true;
        this.webView.getSettings().setLoadsImagesAutomatically(true);
        if (doReload || VERSION.SDK_INT > VERSION_CODES.JELLY_BEAN_MR2 && BrowserTab.isImageUrl(this.url))
            this.reloadUrl();
        else
        {
            this.restoring = true;
            this.pendingUrl = RuleUtils.toPendingUrl(this.url);
        }
    }

    protected void restoreUrl(String lastUrl)
    {
        // A null value is ignored, so the url stays as it was.
        if (lastUrl != null)
            this.setUrl(lastUrl);
    }

    // Called on an origin change, after which every per-tab override is cleared, so the plugin
    // setting goes back to the preference.
    public void resetOverrides()
    {
        this.applyPluginState();
    }

    // loadUrl("") never reaches WebView, so the tab just shows an empty page.
    public void onEmptyUrl()
    {
        this.setUrl("");
        this.setTitle("");
    }

    public void deferLoad(boolean doReload)
    {
        // Records a deferred-load override; with doReload the current page is reloaded.
        this.deferredLoad = true;
        if (doReload)
            this.reloadUrl();
    }

    /**
     * Discards only a tab whose web view exists and whose load has finished, and italicizes its
     * button. The state, with a picture where supported, is saved into savedState before the web
     * view is destroyed. Returns false for a tab that is loading or already discarded.
     */
    public boolean tryDiscard()
    {
        if (this.webView != null && this.progress >= 100)
        {
            this.tabButton.setTypeface(Typeface.defaultFromStyle(Typeface.ITALIC), Typeface.ITALIC);
            this.saveState(true);
            this.destroyWebView();
            return true;
        }
        return false;
    }

    public void setUrl(String url)
    {
        String domain = RuleUtils.getDomain(url);
        // insecure is set for an https URL, checked case-insensitively, that differs from lastUrl
        // and whose domain is not in the activity's trustedHosts; any other URL clears it.
        this.insecure = url.toLowerCase().startsWith("https") && !url.equals(this.lastUrl) && !NakedBrowserProActivity.trustedHosts.contains(domain);
        this.url = url;
        // The URL is only pushed to the shared address display while the tab is active.
        if (this.active)
            NakedBrowserProActivity.showUrl(url, false);
    }

    /**
     * Reactivating an already active tab asks the activity to handle the reselection instead.
     * Otherwise the button text turns black, a discarded web view is rebuilt before being resumed,
     * and the activity is told before active becomes true. In script night mode a forced overlay
     * with an empty message is shown either way.
     */
    public void activate(boolean reactivate)
    {
        if (this.active && reactivate)
            this.requestSwitch();
        else
        {
            this.tabButton.setTextColor(Color.BLACK);
            this.reviveWebView();
            this.webView.onResumeWebView();
            activity.onTabActivated(this);
            this.active = true;
        }
        if (NakedBrowserProActivity.scriptNightMode)
            this.showLoadingOverlay("", true);
    }

    /**
     * Returns true only when the web view was missing and has been rebuilt. The rebuild restores
     * the normal button typeface and replays savedState, which is then dropped; a null savedState
     * leaves the new web view with nothing loaded.
     */
    public boolean reviveWebView()
    {
        if (this.webView == null)
        {
            this.tabButton.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL), Typeface.NORMAL);
            this.createWebView();
            this.configureWebView();
            this.restoreState(savedState);
            this.savedState = null;
            return true;
        }
        return false;
    }

    /**
     * Needs a live web view. Below KitKat, when needPicture is set and the web view returned a
     * history, a snapshot is written by reflection to pictureDir, named by the view's hash code
     * plus ".wvp". Its path is stored only if savePicture reported success. The remaining keys
     * mirror what restoreState reads, and the bundle is both kept in savedState and returned.
     */
    @SuppressLint("NewApi")
    public Bundle saveState(boolean needPicture)
    {
        Bundle temp = new Bundle();
        WebBackForwardList history = this.webView.saveState(temp);
        if (VERSION.SDK_INT < VERSION_CODES.KITKAT && needPicture && history != null)
        {
            try
            {
                File picture = new File(NakedBrowserProActivity.pictureDir, this.webView.hashCode() + ".wvp");
                if ((Boolean) WebView.class.getMethod("savePicture", Bundle.class, File.class).invoke(this.webView, temp, picture))
                    temp.putString("CURRPICTURE", picture.getPath());
            }
            catch (Exception e)
            {
            }

        }
        temp.putString("CURRURL", this.url);
        temp.putString("CURRTITLE", this.title);
        temp.putFloat("CURRSCROLLY", this.webView.getScrollY());
        temp.putFloat("CURRSCROLLX", this.webView.getScrollX());
        temp.putFloat("CURRWIDTH", this.webView.getWidth());
        temp.putFloat("CURRSCALE", this.webView.getScale());
        temp.putFloat("CURRCONTENTHEIGHT", this.webView.getContentHeight());

        temp.putString("OPENERID", (this.opener != null ? this.opener.getTabId() : ""));
        temp.putString("OPENERHOST", this.openerHost);
        // getTabId creates the id if needed, so every saved bundle carries one.
        temp.putString("MYID", this.getTabId());
        temp.putStringArrayList("TABHISTORY", this.tabHistory);

        this.savedState = temp;
        return temp;
    }

    @SuppressWarnings("deprecation")
    public void deactivate()
    {
        this.applyButtonStyle();
        this.active = false;
        if (this.pendingRefresh)
            this.pendingRefresh = false;
        this.webView.onPauseWebView();
    }

    public void setTitle(String title)
    {
        this.title = title;
        this.tabButton.setText(title);
    }

    public void requestSwitch()
    {
        activity.onTabReselected(this);
    }

    /**
     * If message 113 for this tab is already queued, it is removed and treated as a pending
     * reload. When JavaScript is off or such a message was pending, JavaScript is enabled, the
     * shared night script is loaded and 113 for this tab is queued again at 749 ms; otherwise the
     * script is just loaded. A discarded tab throws NullPointerException on the settings call,
     * which is caught, so nothing runs.
     */
    @SuppressWarnings("deprecation")
    public void applyNightScript()
    {
        boolean pendingReload = NakedBrowserProActivity.handler.hasMessages(113, this);
        if (pendingReload)
            NakedBrowserProActivity.handler.removeMessages(113, this);
        try
        {
            WebSettings webSettings = this.webView.getSettings();
            if (!webSettings.getJavaScriptEnabled() || pendingReload)
            {
                webSettings.setJavaScriptEnabled(true);
                this.webView.loadUrlSafely(NakedBrowserProActivity.nightModeScript);
                NakedBrowserProActivity.handler.sendMessageDelayed(NakedBrowserProActivity.handler.obtainMessage(113, this), 749);
            }
            else
                this.webView.loadUrlSafely(NakedBrowserProActivity.nightModeScript);
        }
        catch (NullPointerException e)
        {
        }
    }

    /**
     * Uses the "homepage" preference; an empty value means the generated start page.
     */
    public void loadHomepage()
    {
        this.loadStartPage(NakedBrowserProActivity.prefs.getString("homepage", ""));
    }

    /**
     * Creates a random UUID on first use and returns the same value afterwards; saveState stores
     * it under MYID, so it survives discard and revival.
     */
    public String getTabId()
    {
        if (tabId == null)
            tabId = UUID.randomUUID().toString();
        return tabId;
    }

    /**
     * Builds the long-press menu from the web view's hit test. Nothing is shown for other views,
     * while gestureState is nonzero, without a hit result, or for text fields. The hit's extra
     * string goes to the activity's contextExtra and the menu header, and each item reaches the
     * activity's click listener with its id.
     */
    @SuppressWarnings("deprecation")
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenuInfo menuInfo)
    {
        if (!(v instanceof WebView) || this.webView.gestureState != 0)
            return;

        HitTestResult result = this.webView.getHitTestResult();
        if (result == null)
            return;

        int type = result.getType();
        if (type == HitTestResult.EDIT_TEXT_TYPE)
            return;
        NakedBrowserProActivity.contextExtra = result.getExtra();

        menu.setHeaderTitle(NakedBrowserProActivity.contextExtra);

        switch (type)
        {
            // Phone and address hits reuse id 3; email hits use 223 and 224.
            case HitTestResult.PHONE_TYPE:
                menu.add(0, 3, 0, "Copy phone number").setOnMenuItemClickListener(activity);
                break;
            case HitTestResult.EMAIL_TYPE:
                menu.add(0, 223, 0, "Copy email address").setOnMenuItemClickListener(activity);
                menu.add(0, 224, 0, "Copy link URL").setOnMenuItemClickListener(activity);
                break;
            case HitTestResult.GEO_TYPE:
                menu.add(0, 3, 0, "Copy address").setOnMenuItemClickListener(activity);
                break;
            case HitTestResult.IMAGE_TYPE:
                menu.add(0, 3, 0, "Copy image URL").setOnMenuItemClickListener(activity);
                menu.add(0, 4, 0, "Save image").setOnMenuItemClickListener(activity);
                menu.add(0, 2, 0, "View image in new tab").setOnMenuItemClickListener(activity);
                menu.add(0, 5, 0, "Share image URL").setOnMenuItemClickListener(activity);
                break;
            case HitTestResult.SRC_ANCHOR_TYPE:
                String linkLongPressAction = NakedBrowserProActivity.prefs.getString("linklongpressaction", "0");
                // A non-zero long-press action falls back to the menu when the tab saw a recent
                // touch less than 1251 ms before; a touch 1000 ms ago shows the menu.
                if (!linkLongPressAction.equals("0") && this.recentTouch
                        && (System.currentTimeMillis() - this.webView.lastTouchTime) < 1251)
                    linkLongPressAction = "0";
                // The action runs directly unless the activity's forceContextMenu flag is set;
                // showing the menu clears that flag.
                if (!linkLongPressAction.equals("0") && !NakedBrowserProActivity.forceContextMenu)
                {
                    if (linkLongPressAction.equals("1"))
                    {
                        if (!NakedBrowserProActivity.prefs.getBoolean("topmenuonload", false))
                            activity.showMessage("opened in background tab");
                        if (VERSION.SDK_INT > VERSION_CODES.JELLY_BEAN_MR2)
                            NakedBrowserProActivity.handler.sendMessage(NakedBrowserProActivity.handler.obtainMessage(128, this.webView));
                        activity.onContextMenuAction(1);
                        // gestureState 3 makes later context menu requests on this web view return
                        // early while it stays nonzero.
                        this.webView.gestureState = 3;
                    }
                    else if (VERSION.SDK_INT > VERSION_CODES.JELLY_BEAN_MR2)
                        NakedBrowserProActivity.handler.sendEmptyMessage(111);
                    else
                        activity.onContextMenuAction(2);
                }
                else
                {
                    NakedBrowserProActivity.forceContextMenu = false;
                    menu.add(0, 0, 0, "Open").setOnMenuItemClickListener(activity);
                    menu.add(0, 1, 0, "Open in new tab").setOnMenuItemClickListener(activity);
                    menu.add(0, 2, 0, "Open in new tab & VIEW").setOnMenuItemClickListener(activity);
                    menu.add(0, 3, 0, "Copy link").setOnMenuItemClickListener(activity);
                    menu.add(0, 4, 0, "Download").setOnMenuItemClickListener(activity);
                    menu.add(0, 5, 0, "Share link").setOnMenuItemClickListener(activity);
                }
                break;
            // Image links follow the same rules with actions 101 and 102, and the non-background
            // action always calls the activity directly.
            case HitTestResult.SRC_IMAGE_ANCHOR_TYPE:
                linkLongPressAction = NakedBrowserProActivity.prefs.getString("linklongpressaction", "0");
                if (!linkLongPressAction.equals("0") && this.recentTouch
                        && (System.currentTimeMillis() - this.webView.lastTouchTime) < 1251)
                    linkLongPressAction = "0";
                if (!linkLongPressAction.equals("0") && !NakedBrowserProActivity.forceContextMenu)
                {
                    if (linkLongPressAction.equals("1"))
                    {
                        if (!NakedBrowserProActivity.prefs.getBoolean("topmenuonload", false))
                            activity.showMessage("opened in background tab");
                        if (VERSION.SDK_INT > VERSION_CODES.JELLY_BEAN_MR2)
                            NakedBrowserProActivity.handler.sendMessage(NakedBrowserProActivity.handler.obtainMessage(128, this.webView));
                        activity.onContextMenuAction(101);
                        this.webView.gestureState = 3;
                    }
                    else
                        activity.onContextMenuAction(102);
                }
                else
                {
                    NakedBrowserProActivity.forceContextMenu = false;
                    // Image-link items use 100 to 105 for the link and reuse 2 to 5 for the image,
                    // matching the plain image menu.
                    menu.add(0, 100, 0, "Open").setOnMenuItemClickListener(activity);
                    menu.add(0, 101, 0, "Open in new tab").setOnMenuItemClickListener(activity);
                    menu.add(0, 102, 0, "Open in new tab & VIEW").setOnMenuItemClickListener(activity);
                    menu.add(0, 103, 0, "Copy link").setOnMenuItemClickListener(activity);
                    menu.add(0, 3, 0, "Copy image URL").setOnMenuItemClickListener(activity);
                    menu.add(0, 4, 0, "Save image").setOnMenuItemClickListener(activity);
                    menu.add(0, 104, 0, "Download linked content").setOnMenuItemClickListener(activity);
                    menu.add(0, 105, 0, "Share link").setOnMenuItemClickListener(activity);
                    menu.add(0, 5, 0, "Share image URL").setOnMenuItemClickListener(activity);
                    menu.add(0, 2, 0, "View image in new tab").setOnMenuItemClickListener(activity);
                }
                break;
            default:
                // Any other hit type starts text selection instead of showing a menu.
                this.webView.selectTextMode(true);
                break;
        }
    }
}
