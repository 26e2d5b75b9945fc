/*
 * Runs the browser's single window: it builds the views, keeps the open tabs, and routes buttons,
 * keys, menu ids and setting changes to the tabs. Nearly all state sits in static fields that
 * onCreate fills, so tabs and worker tasks reach it through static calls, and much deferred work
 * travels as numbered messages on handler. Tabs live in three lists kept in step by createTab,
 * onTabActivated and removeTab: tabs in bar order, usage by recency, and closedTabs for undo, with
 * discardTabs capping the live WebViews. Each pause writes every tab's state to tabs.state, and at
 * the next start initTabs reads it back before loadTabs decides what to load.
 */
package com.syvofen.nakedbrowserprolts;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Parcel;
import android.os.PowerManager;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.URLUtil;
import android.webkit.WebBackForwardList;
import android.widget.Adapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ProgressBar;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;

import unnamed.Bookmarks;
import unnamed.BrowserTab;
import unnamed.ButtonClickListener;
import unnamed.CacheCleaner;
import unnamed.ConnectivityReceiver;
import unnamed.DialogDismissListener;
import unnamed.ExportTabsListener;
import unnamed.History;
import unnamed.IconArrayAdapter;
import unnamed.InitTask;
import unnamed.MenuActionListener;
import unnamed.MessageHandler;
import unnamed.NfcPushHelper;
import unnamed.NightModeMenuListener;
import unnamed.NoOpDialogListener;
import unnamed.OpenWithListener;
import unnamed.OverlayTask;
import unnamed.ResolvedApp;
import unnamed.RuleRecord;
import unnamed.RuleUtils;
import unnamed.SaveTabsToBookmarksListener;
import unnamed.SearchSuggestTask;
import unnamed.ShortcutCreator;
import unnamed.StartupTask;
import unnamed.SwipeGestureListener;

/**
 * The browser window. Most state is static, because the tabs, the WebViews and the background
 * tasks reach it without a reference to the activity.
 */
public final class NakedBrowserProActivity extends Activity implements MenuItem.OnMenuItemClickListener, DownloadListener {

    // Night mode by script: a style sheet with id NnmB darkens the page, and inline colours it has
    // to override are kept in NnmbB/NnmlB/NnmtB, which BrowserTab's undo script restores.
    private static final String NIGHT_SCRIPT = "javascript:(function(){var f=function(w){var d=w.document;"
            + "if(d.getElementById('NnmB'))return;var n=d.createElement('style');n.id='NnmB';n.textContent="
            + "'*{background-color:#000!important;color:#ccc!important;border-color:#444!important}a,a *{color:#9cf!important}';"
            + "(d.head||d.documentElement).appendChild(n);var a=d.getElementsByTagName('*');for(var i=0,m=Math.min(a.length,9999);i<m;i++){"
            + "var e=a[i],s=e.style,l=e.tagName=='A';if(s.backgroundColor){e.setAttribute('NnmbB',s.backgroundColor);"
            + "s.setProperty('background-color','#000','important');}if(s.color){e.setAttribute(l?'NnmlB':'NnmtB',s.color);"
            + "s.setProperty('color',l?'#9cf':'#ccc','important');}}};f(window);for(var i=0;i<frames.length;i++){try{f(frames[i]);}catch(e){}}})()";

    /**
     * Filled in onCreate; putPref and putBoolean write here, and every write reaches prefsListener
     * and so onPreferenceChanged, which is how the toggles below reach the tabs.
     */
    public static SharedPreferences prefs;
    /**
     * The MessageHandler built in onCreate. The numbers sent to it are the only contract between
     * the senders here and its handling, so a number must not be reused for other work.
     */
    public static Handler handler;
    /**
     * Bar order: createTab appends both the tab and its button, and removeTab removes both, so the
     * index of a tab here matches its button's place in tabBar. saveTabsState stores the current
     * tab's index into this list.
     */
    public static ArrayList<BrowserTab> tabs;
    /**
     * Null only before the first createTab and, inside closeTab, between removing the current tab
     * and activating the next; most methods use it without a check.
     */
    public static BrowserTab currentTab;
    public static Bookmarks bookmarks;
    public static History history;
    public static SearchBar searchBar;
    public static UrlBarHolder urlBarHolder;

    /**
     * All of these are looked up once in onCreate and replaced when a new activity instance is
     * created.
     */
    public static View mainView, topBar, tabDrawer, contentView;
    public static ViewGroup tabBar;
    public static FrameLayout webViewContainer;
    public static MyEditText urlField;
    /**
     * A read-only view over the suggestion buttons in suggestionList, built in onCreate.
     */
    public static Adapter suggestionAdapter;
    private static View toolbar, sideMenu, bookmarksView, tabListView, findBar, suggestionScroller;
    private static ViewGroup suggestionList, tabList;
    private static EditText findInput;
    private static ProgressBar progressBar;
    private static HorizontalScrollView tabScroller;
    private static Button userAgentButton, stopReloadButton;
    /**
     * The activity instance that last ran onCreate; static methods that need a Context, a window
     * or a view lookup go through it.
     */
    private static NakedBrowserProActivity self;

    /**
     * interimUrl and nightModeScript are set in onCreate; nightModeScript is set back to
     * NIGHT_SCRIPT whenever the night setting changes.
     */
    public static String appCachePath, databasePath, startPageUrl, nightModeScript, interimUrl;
    public static File pictureDir;
    public static ArrayList<String> userAgentNames, userAgentStrings;
    /**
     * A new, empty set per window.
     */
    public static Collection<String> trustedHosts;
    /**
     * A third of the screen width, worked out again on every configuration change; updateTabBar
     * gives it to each tab button.
     */
    public static int tabWidth;

    // Touch thresholds in px. InitTask derives the slop values; the rest follow the density.
    public static int cornerSize, edgeSize, swipeDistance, longSwipeDistance, menuCloseDistance, swipeMinDistance, swipeMaxDrift;
    public static int tapSlop, doubleTapDistance, scrollSlop, halfSlop, flingDistance, flingThreshold;
    // Screen bounds of the page area, kept current by updateToolbar.
    public static int viewTop, viewLeft, viewRight, viewBottom;

    /**
     * Set from settings and by startup tasks; readPreferenceFlags recomputes twoFingerGestures,
     * scriptNightMode and refreshAfterNavigation together.
     */
    public static boolean useFullscreen, useProWebViewClient, invertSupported, scriptNightMode, autoLoadImages, landscape;
    public static boolean twoFingerGestures, combinedMenus, notifyTaps, touchFlag, refreshAfterNavigation;
    public static boolean keyScrollActive, touchScrollActive, autoScrollActive;
    /**
     * hasBlockedContent goes back to false on every tab switch; command 420 uses it to decide
     * whether to clear the deferred load.
     */
    public static boolean contextMenuPending, linkMenuShown, forceContextMenu, hasBlockedContent;
    public static String currentMode, contextExtra, selectedText, pendingUrl, pendingCommand, overlayMessage;

    /**
     * The host whose location rule commands 422 to 424 save.
     */
    public String locationRuleHost = "";
    public String contextMenuTarget = "";

    /**
     * toolbarsPinned is read by hideMenus and cleared on every fullscreen change; historyHalted is
     * read by recordHistory.
     */
    private static boolean started, toolbarsPinned, historyHalted;
    /**
     * Each engine is an array whose element 1 is either the prefix the encoded query is appended
     * to or the marker NBFINDINPAGE. While the list is empty, text in the URL field that is not an
     * address searches nothing.
     */
    private static ArrayList<String[]> searchEngines = new ArrayList<String[]>();
    /**
     * The raw "searchengines" value the current list came from, so a change event with the same
     * value does not start InitTask again.
     */
    private static String enginesParsedFrom;
    /**
     * The engine picked from the suggestion menu, read by prepareOverlay once OverlayTask runs.
     */
    private static String[] overlayEngine;
    // Tabs from least to most recently used, for discarding; closed tabs' states for undo.
    private static ArrayList<BrowserTab> usage;
    /**
     * Used as a stack: closeTab pushes, and undoCloseTab pops the newest.
     */
    private static ArrayList<Bundle> closedTabs;
    /**
     * The same default of 6 as the "_numtabcachethreshold" setting read in onPreferenceChanged.
     */
    private static int tabCacheThreshold = 6;
    /**
     * In milliseconds; set through setRestoreDelay and used both for the restored scroll message
     * and for dropping pendingUrl.
     */
    private static int restoreDelay;
    /**
     * Both are set by prepareForwardJump and consumed by jumpForward.
     */
    private static int forwardSteps;
    private static String forwardUrl;
    /**
     * Not reference counted (onCreate), so one release ends any number of acquires.
     */
    private static PowerManager.WakeLock wakeLock;
    /**
     * Static, so that the next settings screen can unregister the listener the previous one
     * registered.
     */
    private static SharedPreferences.OnSharedPreferenceChangeListener clearDataListener;

    /**
     * Registered in onCreate and unregistered in onDestroy, the same instance both times.
     */
    private ConnectivityReceiver connectivityReceiver;
    /**
     * Kept in a field because SharedPreferences holds its change listeners only weakly; a lambda
     * passed inline could be collected and stop firing.
     */
    private final SharedPreferences.OnSharedPreferenceChangeListener prefsListener = (p, key) -> onPreferenceChanged(key);

    /** The URL bar: the top bar, which moves focus off the field, and the strip coloured with it. */
    public static final class UrlBarHolder {
        /**
         * The same view as topBar, cast when onCreate builds the holder.
         */
        public final OverlayBar overlayBar;
        public final View container;

        UrlBarHolder(OverlayBar overlayBar, View container) {
            this.overlayBar = overlayBar;
            this.container = container;
        }
    }

    /** The find-on-page bar. */
    public static final class SearchBar {
        /**
         * Hides the bar and clears both the typed text and the page's highlighted matches. The
         * checks let it run when no tab is current or the current tab's WebView has been
         * destroyed.
         */
        public void reset() {
            findBar.setVisibility(View.GONE);
            findInput.setText("");
            if (currentTab != null && currentTab.webView != null) {
                currentTab.webView.clearMatches();
                currentTab.webView.setFindDialogUp(false);
                currentTab.webView.onFindDialogDismissed();
            }
        }
    }

    //LIFECYCLE//

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set first, because static helpers that run later in onCreate, such as setFullscreen and
        // closeTab, go through self.
        self = this;
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // The settings' defaults are stored before anything listens, so a settings screen that
        // shows them for the first time stores no change.
        PreferenceManager.setDefaultValues(this, R.xml.prefs, true);
        PreferenceManager.setDefaultValues(this, R.xml.prefs_browser_data, true);
        // Made before any view work, since createTab and showProgress send messages to it.
        handler = new MessageHandler(this);
        // BrowserTab.setProgress syncs cookies, so the manager must exist before the first load.
        CookieSyncManager.createInstance(this);
        // Both directories are created on first use and are private to the app.
        appCachePath = getDir("appcache", MODE_PRIVATE).getPath();
        databasePath = getDir("databases", MODE_PRIVATE).getPath();
        // The cache directory; clearing the cache from settings points this at it again.
        pictureDir = getCacheDir();

        setContentView(R.layout.main);
        mainView = findViewById(R.id.mainView);
        topBar = findViewById(R.id.topBar);
        tabDrawer = findViewById(R.id.tabDrawer);
        tabScroller = findViewById(R.id.tabScroller);
        tabBar = findViewById(R.id.tabBar);
        urlField = findViewById(R.id.urlField);
        // topBar must be an OverlayBar in the layout, or this cast throws.
        urlBarHolder = new UrlBarHolder((OverlayBar) topBar, findViewById(R.id.urlBarContainer));
        userAgentButton = findViewById(R.id.btUserAgent);
        progressBar = findViewById(R.id.progressBar);
        findBar = findViewById(R.id.findBar);
        findInput = findViewById(R.id.findInput);
        suggestionScroller = findViewById(R.id.suggestionScroller);
        suggestionList = findViewById(R.id.suggestionList);
        webViewContainer = findViewById(R.id.webViewContainer);
        // contentView and webViewContainer are the same view.
        contentView = webViewContainer;
        sideMenu = findViewById(R.id.sideMenu);
        bookmarksView = findViewById(R.id.bookmarksView);
        tabListView = findViewById(R.id.tabListView);
        tabList = findViewById(R.id.tabList);
        toolbar = findViewById(R.id.toolbar);
        stopReloadButton = findViewById(R.id.btStopReload);
        searchBar = new SearchBar();
        // Nothing is copied: each call reads the live children of suggestionList. While the
        // scroller is hidden the count is 0, so the list reads as empty even though the buttons
        // are still there.
        suggestionAdapter = new BaseAdapter() {
            // Counts the suggestion buttons showing.
            public int getCount() {
                return suggestionScroller.getVisibility() == View.VISIBLE ? suggestionList.getChildCount() : 0;
            }

            public Object getItem(int position) {
                // The item is the button view itself, and the same view is returned as the row;
                // convertView is never used.
                return suggestionList.getChildAt(position);
            }

            public long getItemId(int position) {
                return position;
            }

            public View getView(int position, View convertView, ViewGroup parent) {
                return suggestionList.getChildAt(position);
            }
        };

        // Fresh lists for this window replace any left in the static fields by an earlier instance
        // in the same process.
        tabs = new ArrayList<BrowserTab>();
        usage = new ArrayList<BrowserTab>();
        closedTabs = new ArrayList<Bundle>();
        // Cleared so that activating the first tab finds no previous tab to deactivate.
        currentTab = null;
        // A new window starts with none of the last one's passing state.
        historyHalted = toolbarsPinned = useFullscreen = keyScrollActive = contextMenuPending = forceContextMenu = false;
        pendingUrl = pendingCommand = currentMode = null;
        trustedHosts = new HashSet<String>();
        // Parallel lists: the name at index i belongs to the user agent string at index i. Command
        // 701+x picks the name at x.
        userAgentNames = new ArrayList<String>(Arrays.asList(getResources().getStringArray(R.array.useragent_names)));
        userAgentStrings = new ArrayList<String>(Arrays.asList(getResources().getStringArray(R.array.useragent_strings)));
        landscape = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
        // For example, a screen 1080 px wide gives tabs 360 px wide.
        tabWidth = getResources().getDisplayMetrics().widthPixels / 3;
        // The distances below are fixed dp values turned into px; at density 2.0, cornerSize is 80
        // px and edgeSize is 50 px, and at density 1.5 they are 60 and 37 px after truncation.
        float density = getResources().getDisplayMetrics().density;
        cornerSize = (int) (40 * density);
        edgeSize = (int) (25 * density);
        swipeDistance = (int) (24 * density);
        longSwipeDistance = (int) (60 * density);
        menuCloseDistance = (int) (30 * density);
        swipeMinDistance = (int) (48 * density);
        swipeMaxDrift = (int) (32 * density);

        bookmarks = new Bookmarks(this);
        history = new History(this);
        // A partial wake lock keeps the CPU running during page loads; showProgress takes it and
        // releases it.
        wakeLock = ((PowerManager) getSystemService(POWER_SERVICE)).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "nakedbrowser:load");
        wakeLock.setReferenceCounted(false);
        nightModeScript = NIGHT_SCRIPT;
        // Message 113 loads this between the night script and the tab's own JavaScript setting;
        // nothing needs to run in between.
        interimUrl = "javascript:void(0)";
        // From API 24 links arrive as requests, which ProWebViewClient takes.
        useProWebViewClient = Build.VERSION.SDK_INT > Build.VERSION_CODES.M;
        // On a first start invertSupported is still false here, so scriptNightMode is computed as
        // if inversion were missing until initWebViews sets it and reads the flags again.
        readPreferenceFlags();
        setupControls();

        // Registered only after setDefaultValues, so storing the defaults triggers no tab updates.
        prefs.registerOnSharedPreferenceChangeListener(prefsListener);
        connectivityReceiver = new ConnectivityReceiver(this);
        // The receiver hears both general connectivity changes and Wi-Fi state changes; the Wi-Fi
        // ones feed setWifiState.
        IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        registerReceiver(connectivityReceiver, filter);

        // The first tab exists before StartupTask finishes, which reads its URL; loadTabs then
        // restores the saved tabs or loads the homepage.
        createTab("no", true, null);
        // The saved fullscreen state is applied again; setFullscreen also writes it back
        // unchanged.
        if (prefs.getBoolean("fullscreen", false)) setFullscreen(true);
        // The two tasks are started in this order, but each finishes on its own schedule.
        new StartupTask(this, this).execute();
        new InitTask(this, this).execute();
    }

    private void setupControls() {
        // A new tab with no URL becomes current at once, then message 106 follows.
        findViewById(R.id.btNewTab).setOnClickListener(v -> {
            createTab(null, true, null);
            handler.sendEmptyMessage(106);
        });
        findViewById(R.id.btBack).setOnClickListener(v -> navigateBack());
        findViewById(R.id.btForward).setOnClickListener(v -> navigateForward());
        stopReloadButton.setOnClickListener(v -> stopOrReload());
        findViewById(R.id.btHaltHistory).setOnClickListener(v -> {
            // Only the flag changes; recordHistory reads it on every page, and the button's
            // activated state shows it.
            historyHalted = !historyHalted;
            v.setActivated(historyHalted);
            showMessage(historyHalted ? "History recording halted." : "History recording resumed.");
        });
        findViewById(R.id.btShowKeyboard).setOnClickListener(v -> {
            // The WebView takes focus first, because the keyboard opens only for a focused view.
            currentTab.webView.requestFocus();
            ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE)).showSoftInput(currentTab.webView, 0);
        });
        findViewById(R.id.btShowDownloads).setOnClickListener(v -> {
            // Devices without an activity for the system downloads list get a message instead of a
            // crash.
            try {
                startActivity(new Intent(DownloadManager.ACTION_VIEW_DOWNLOADS));
            } catch (ActivityNotFoundException e) {
                showMessage("No downloads app found.");
            }
        });
        findViewById(R.id.btFindOnPage).setOnClickListener(v -> openFindBar(""));
        findViewById(R.id.btToggleFullScreenPortrait).setOnClickListener(v -> toggleFullscreen());
        View nightButton = findViewById(R.id.btNightMode);
        // Only the setting is flipped; the change reaches the tabs through onPreferenceChanged.
        nightButton.setOnClickListener(v -> putBoolean("_nightmode", !prefs.getBoolean("_nightmode", false)));
        nightButton.setOnCreateContextMenuListener(new NightModeMenuListener(this, this));
        // The default of true matches every other read of "_javascript".
        findViewById(R.id.btJavaScript).setOnClickListener(v -> putBoolean("_javascript", !prefs.getBoolean("_javascript", true)));
        // The rule buttons act on a long press; a click does the same.
        findViewById(R.id.btRuleToggle).setOnClickListener(View::performLongClick);
        findViewById(R.id.btRuleReset).setOnClickListener(View::performLongClick);
        // These buttons exist for their menus, so a click opens the menu too.
        for (int id : new int[]{R.id.btSearchEngine, R.id.btUserAgent, R.id.btPageOptions, R.id.btLocation})
            findViewById(id).setOnClickListener(View::showContextMenu);
        findViewById(R.id.btBookmarks).setOnClickListener(v -> showBookmarks());
        // The side menu always opens on its first page.
        findViewById(R.id.btMenu).setOnClickListener(v -> {
            showSideMenu(true);
            openSideMenuPage(0);
        });
        findViewById(R.id.btSideBookmarks).setOnClickListener(v -> {
            hideMenus();
            showBookmarks();
        });
        findViewById(R.id.btSideTabs).setOnClickListener(v -> {
            hideMenus();
            refreshTabList();
        });
        findViewById(R.id.btSideSavePage).setOnClickListener(v -> {
            hideMenus();
            // Mode 5 offers download, web archive, PNG, JPEG and print.
            new AlertDialog.Builder(this).setTitle("Save page")
                    .setItems(new String[]{"Download…", "Web archive", "Page image (PNG)", "Page image (JPEG)", "Print"}, new MenuActionListener(this, 5))
                    .show();
        });
        // The page title goes along as the share subject.
        findViewById(R.id.btSideSharePage).setOnClickListener(v -> sharePage(currentTab.url, currentTab.title));
        findViewById(R.id.btSideMore).setOnClickListener(v -> openSideMenuPage(1));
        findViewById(R.id.btSideBack).setOnClickListener(v -> openSideMenuPage(0));
        // The two settings screens share their clear-data handling through setupPrefsActivity.
        findViewById(R.id.btSettings).setOnClickListener(v -> startActivity(new Intent(this, PrefsActivity.class)));
        findViewById(R.id.btDataSettings).setOnClickListener(v -> startActivity(new Intent(this, PrefsActivityBrowserProData.class)));
        findViewById(R.id.btCloseFind).setOnClickListener(v -> searchBar.reset());
        findViewById(R.id.btCloseBookmarks).setOnClickListener(v -> hidePanels());
        findViewById(R.id.btExportTabs).setOnClickListener(new ExportTabsListener(this));
        findViewById(R.id.btSaveTabsToBookmarks).setOnClickListener(new SaveTabsToBookmarksListener(this));
        findViewById(R.id.btCloseTabList).setOnClickListener(new ButtonClickListener(this));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // NFC push is turned on only when the setting allows it, but onPause turns it off in every
        // case.
        if (prefs.getBoolean("_nfcpushallowed", false)) NfcPushHelper.enableNfcPush(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        NfcPushHelper.disableNfcPush(this);
        // Tab states are saved on every pause, so a process killed in the background still comes
        // back with its tabs.
        saveTabsState();
        // Cookies set during loads are written out before the app may be stopped.
        CookieSyncManager.getInstance().sync();
    }

    @Override
    protected void onDestroy() {
        // Unregistering the same field instance that onCreate registered stops further change
        // callbacks to this activity.
        prefs.unregisterOnSharedPreferenceChangeListener(prefsListener);
        unregisterReceiver(connectivityReceiver);
        // A release without a hold would throw, hence the check.
        if (wakeLock.isHeld()) wakeLock.release();
        history.close();
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // A link opened from outside while the window runs goes through message 118, as a link at
        // launch does in loadTabs.
        if (Intent.ACTION_VIEW.equals(intent.getAction()) && intent.getData() != null)
            handler.obtainMessage(118, intent.getDataString()).sendToTarget();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // landscape and tabWidth follow the new configuration before message 107 is sent.
        landscape = newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE;
        tabWidth = getResources().getDisplayMetrics().widthPixels / 3;
        handler.sendEmptyMessage(107);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Volume and page keys scroll the page while held (message 125 repeats itself).
        int step = scrollStep(keyCode);
        // Only the first key-down starts scrolling; repeated key-downs while the key is held are
        // swallowed because keyScrollActive is already true. Holding volume down sends a single
        // message 125 with step 1.
        if (step != 0) {
            if (!keyScrollActive) {
                keyScrollActive = true;
                handler.obtainMessage(125, step, 0).sendToTarget();
            }
            return true;
        }
        // Back closes any open side menu, tab list, bookmarks or find bar first; then it goes back
        // in the page; only when neither applies does the activity's default back run.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (sideMenu.getVisibility() == View.VISIBLE || tabListView.getVisibility() == View.VISIBLE
                    || bookmarksView.getVisibility() == View.VISIBLE || findBar.getVisibility() == View.VISIBLE) {
                hideMenus();
                hidePanels();
                return true;
            }
            if (currentTab.webView.canGoBack()) {
                navigateBack();
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Releasing a scroll key clears the flag and removes the queued message 125, which ends
        // the repeat.
        if (scrollStep(keyCode) != 0) {
            keyScrollActive = false;
            handler.removeMessages(125);
            return true;
        }
        return super.onKeyUp(keyCode, event);
    }

    // Volume keys step by an eighth of the screen, page keys by most of the page area.
    private static int scrollStep(int keyCode) {
        // The sign gives the direction and the size picks the step, so the volume keys give plus
        // or minus 1 and the page keys plus or minus 2.
        switch (keyCode) {
            case KeyEvent.KEYCODE_VOLUME_DOWN: return 1;
            case KeyEvent.KEYCODE_VOLUME_UP: return -1;
            case KeyEvent.KEYCODE_PAGE_DOWN: return 2;
            case KeyEvent.KEYCODE_PAGE_UP: return -2;
            default: return 0;
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // The children get the event first, so the pending menu has already been handled when the
        // flag is cleared below.
        boolean handled = super.dispatchTouchEvent(ev);
        // A lift has opened the pending context menu or queued its command; the command opens
        // the menu of the tab it names, which runs the link long-press action.
        if (ev.getActionMasked() == MotionEvent.ACTION_UP) {
            contextMenuPending = false;
            if (pendingCommand != null) {
                // The first five characters of the command are a prefix; the rest is the tab id
                // passed to findTabById.
                BrowserTab tab = findTabById(pendingCommand.substring(5));
                // Cleared before the menu opens, so a later lift cannot open it again.
                pendingCommand = null;
                if (tab != null && tab.webView != null) openContextMenu(tab.webView);
            }
        }
        return handled;
    }

    //START-UP//

    public static boolean isInitialized() {
        // started is only set through setStarted.
        return started;
    }

    public static void setStarted(boolean s) {
        started = s;
    }

    // Runs once per process on StartupTask's worker; it creates no WebView.
    public static void initWebViews(NakedBrowserProActivity activity) {
        // Whether the WebView supports inversion decides scriptNightMode, so the flags are read
        // again right after.
        invertSupported = MyWebView.resolveSetPropertyMethod();
        readPreferenceFlags();
    }

    // The saved tabs come back before loadTabs, in their order, each restored from its state.
    public static void initTabs(NakedBrowserProActivity activity) {
        // A missing or unreadable file gives null, and the blank tab from onCreate stays.
        byte[] data = readFile(new File(activity.getFilesDir(), "tabs.state"));
        if (data == null) return;
        Parcel parcel = Parcel.obtain();
        try {
            // The file is the output of saveTabsState: the current index, the count, then one
            // Bundle per tab in bar order.
            parcel.unmarshall(data, 0, data.length);
            // unmarshall leaves the position at the end, so it is moved back to the start before
            // reading.
            parcel.setDataPosition(0);
            int current = parcel.readInt();
            int count = parcel.readInt();
            // No saved tabs means the blank tab stays.
            if (count < 1) return;
            // The blank tab from onCreate stays current while the saved tabs are built, because
            // each restored tab is created without being shown.
            BrowserTab blank = currentTab;
            Bundle[] states = new Bundle[count];
            for (int i = 0; i < count; i++) {
                states[i] = parcel.readBundle(BrowserTab.class.getClassLoader());
                activity.createTab("no", false, null).restoreState(states[i]);
            }
            // An index of -1, which saveTabsState writes when no tab was current, or any other
            // out-of-range index falls back to the first restored tab.
            if (current < 0 || current >= count) current = 0;
            // The blank tab is first in tabs, so saved tab i is at i+1. With three saved tabs and
            // current 2, tabs is [blank, t0, t1, t2] and get(3) is t2.
            tabs.get(current + 1).activate(false);
            // The blank tab goes only after another tab is current, and through removeTab rather
            // than closeTab, so it leaves no undo entry.
            removeTab(blank);
            // Message 1222 puts the current page back at its scroll position.
            pendingUrl = "s:" + scrollPermille(states[current]);
        } catch (RuntimeException e) {
            // An unreadable state file just leaves the blank tab.
        } finally {
            // The parcel is recycled whether restoring succeeded or not.
            parcel.recycle();
        }
    }

    public static void loadTabs(NakedBrowserProActivity activity, NakedBrowserProActivity host) {
        Intent intent = activity.getIntent();
        // Only a launch by ACTION_VIEW brings a URL to open.
        String viewUrl = Intent.ACTION_VIEW.equals(intent.getAction()) ? intent.getDataString() : null;
        // The "s:" prefix exists only when initTabs restored tabs; then the restored page stays
        // and no homepage loads.
        if (pendingUrl != null && pendingUrl.startsWith("s:")) {
            handler.sendEmptyMessageDelayed(1222, restoreDelay);
            // Dropped right after, so it is not taken for a link later.
            handler.postDelayed(() -> pendingUrl = null, restoreDelay);
        } else if (viewUrl == null) currentTab.loadHomepage();
        // A launch URL opens through message 118 even after tabs were restored.
        if (viewUrl != null) handler.obtainMessage(118, viewUrl).sendToTarget();
        // The page area's screen bounds are measured as soon as the first page is under way.
        updateToolbar(activity);
    }

    public static void setRestoreDelay(int ms) {
        // How long restored pages get before their scroll position is put back.
        restoreDelay = ms;
    }

    /**
     * Returns null when the asset cannot be opened, so each caller must check.
     */
    public static InputStream openAsset(NakedBrowserProActivity activity, String name) {
        try {
            return activity.getAssets().open(name);
        } catch (IOException e) {
            return null;
        }
    }

    public static void putPref(String key, String value) {
        // apply() writes in the background; the change listeners are still told at once.
        prefs.edit().putString(key, value).apply();
    }

    public static void putBoolean(String key, boolean value) {
        prefs.edit().putBoolean(key, value).apply();
    }

    /**
     * The setting's value is stored with the list, so onPreferenceChanged can tell a real change
     * from a repeated write.
     */
    public static void resetSearchEngines(NakedBrowserProActivity activity, ArrayList engines) {
        enginesParsedFrom = prefs.getString("searchengines", "");
        searchEngines = engines;
    }

    public static ArrayList<String[]> getSearchEngines(NakedBrowserProActivity activity) {
        return searchEngines;
    }

    public static void setVisible(final View view, final boolean visible) {
        // Posted to the handler, so a worker task can call it.
        handler.post(() -> view.setVisibility(visible ? View.VISIBLE : View.GONE));
    }

    public static void initSearchBox() {
        // In fullscreen the keyboard must not cover the page with its own full-screen editor.
        handler.post(() -> {
            findInput.setImeOptions(EditorInfo.IME_ACTION_SEARCH | EditorInfo.IME_FLAG_NO_FULLSCREEN);
            urlField.setImeOptions(EditorInfo.IME_ACTION_GO | EditorInfo.IME_FLAG_NO_FULLSCREEN);
        });
    }

    public void initStartPage() {
        // Written once per start (InitTask clears "startpagewritten"), so it lists the current
        // bookmarks.
        File page = new File(getFilesDir(), "start.html");
        // The start page URL is known even when the file is not written again.
        startPageUrl = Uri.fromFile(page).toString();
        // Writing is skipped only when the flag is set and the file still exists, so a deleted
        // file is written again.
        if (prefs.getBoolean("startpagewritten", false) && page.exists()) return;
        StringBuilder html = new StringBuilder("<html><head><title>Start</title></head><body>");
        // One link for each URL that bookmarks.find returns for an empty query.
        for (String url : bookmarks.find("")) {
            // Encoded so that characters such as an ampersand do not break the markup: "a?x=1&y=2"
            // is written as "a?x=1&amp;y=2".
            String u = TextUtils.htmlEncode(url);
            html.append("<p><a href=\"").append(u).append("\">").append(u).append("</a></p>");
        }
        writeFile(page, html.append("</body></html>").toString().getBytes());
        putBoolean("startpagewritten", true);
    }

    public static boolean isEmptyPage(String url) {
        // The URL must not be null; "", "about:blank" and the start page's file URL all count as
        // empty.
        return url.length() == 0 || url.equals("about:blank") || url.equals(startPageUrl);
    }

    //TABS//

    public BrowserTab createTab(String url, boolean show, BrowserTab opener) {
        // The tab is appended to tabs, to usage as the most recently used, and its button to the
        // end of the tab bar.
        BrowserTab tab = new BrowserTab(this, url, opener);
        tabs.add(tab);
        usage.add(tab);
        tabBar.addView(tab.tabButton);
        handler.sendEmptyMessage(103);
        // With show false the current tab stays current; the new one only joins the bar.
        if (show) tab.activate(false);
        // Discarding runs after the new tab is counted.
        discardTabs();
        return tab;
    }

    public static void onTabCreated() {
        handler.sendEmptyMessage(107);
    }

    public void onTabActivated(BrowserTab tab) {
        BrowserTab previous = currentTab;
        // The previous tab's WebView is detached from the container but not destroyed, so
        // switching back to it loses nothing.
        if (previous != null && previous != tab) {
            if (previous.active) previous.deactivate();
            if (previous.webView != null) webViewContainer.removeView(previous.webView);
        }
        currentTab = tab;
        // Moving the tab to the end of usage marks it most recently used: usage [A, B, C] becomes
        // [B, C, A] when A is activated.
        usage.remove(tab);
        usage.add(tab);
        // Added at index 0, beneath any other children of the container; the tab's WebView must
        // exist by this point.
        if (tab.webView.getParent() == null) webViewContainer.addView(tab.webView, 0);
        tab.tabButton.setBackgroundColor(getResources().getColor(R.color.selectedtab));
        // Blocked content is counted afresh for each tab.
        hasBlockedContent = false;
        showUrl(tab.url, true);
        showProgress(tab.progress);
        // Message 102 is sent only once the tab's button has been laid out.
        if (tab.tabButton.isLaidOut()) handler.sendEmptyMessage(102);
        // A revived tab counts again, so the limit of live WebViews is kept as when a tab opens.
        discardTabs();
    }

    public void onTabReselected(BrowserTab tab) {
        // Tapping the current tab again sends message 102 instead of activating it.
        if (tab != currentTab) tab.activate(false);
        else handler.sendEmptyMessage(102);
    }

    public static BrowserTab findTabById(String id) {
        // A linear search comparing ids with equals; null when no tab has the id.
        for (BrowserTab tab : tabs)
            if (tab.getTabId().equals(id)) return tab;
        return null;
    }

    // Closing keeps the tab's state for undo; its opener, or else a neighbour, becomes current,
    // and closing the last tab leaves a new one on the start page.
    public static void closeTab(BrowserTab tab) {
        int index = tabs.indexOf(tab);
        // A tab not in the list, such as one closed already, is ignored, so it gets no second undo
        // entry.
        if (index < 0) return;
        // The state is taken before removeTab destroys the WebView.
        closedTabs.add(stateOf(tab));
        BrowserTab opener = tab.getOpener();
        removeTab(tab);
        if (tab == currentTab) {
            currentTab = null;
            // The opener comes first if still open, else the left neighbour. Closing the current
            // C, opened by no tab, from [A, B, C] picks index 1, which is B; closing the current A
            // from [A, B, C] picks index max(0, -1) = 0, which is now B.
            BrowserTab next = opener != null && tabs.contains(opener) ? opener : tabs.isEmpty() ? null : tabs.get(Math.max(0, index - 1));
            if (next == null) self.createTab(null, true, null);
            else next.activate(false);
        }
    }

    private static void removeTab(BrowserTab tab) {
        // The tab leaves every list and the bar, and a live WebView is destroyed; the null left
        // behind is what other methods test to tell a discarded or closed tab.
        tabs.remove(tab);
        usage.remove(tab);
        tabBar.removeView(tab.tabButton);
        if (tab.webView != null) {
            webViewContainer.removeView(tab.webView);
            tab.webView.destroy();
            tab.webView = null;
        }
    }

    // A live tab's state is taken now; a discarded one kept its state when it was discarded.
    private static Bundle stateOf(BrowserTab tab) {
        // A tab that is neither live nor saved gives null, which the parcel still stores.
        return tab.webView != null ? tab.saveState(false) : tab.savedState;
    }

    private void undoCloseTab() {
        if (closedTabs.isEmpty()) {
            showMessage("No closed tab to reopen.");
            return;
        }
        // The most recently closed tab comes back first.
        Bundle state = closedTabs.remove(closedTabs.size() - 1);
        BrowserTab tab = createTab("no", false, null);
        tab.restoreState(state);
        // Message 121 handles the restored tab; message 122 follows after restoreDelay, with the
        // scroll position in thousandths as arg1.
        handler.obtainMessage(121, tab).sendToTarget();
        handler.sendMessageDelayed(handler.obtainMessage(122, scrollPermille(state), 0), restoreDelay);
    }

    // The scroll position in a saved state, in thousandths of the page height.
    private static int scrollPermille(Bundle state) {
        // A null state or a zero height gives 0 and so avoids a division by zero. With content
        // height 2000, scale 1.5 and scrollY 1500, the height is 3000 and the result is 500.
        float height = state == null ? 0 : state.getFloat("CURRCONTENTHEIGHT") * state.getFloat("CURRSCALE");
        return height > 0 ? (int) (1000 * state.getFloat("CURRSCROLLY") / height) : 0;
    }

    public static void setTabCacheThreshold(int threshold) {
        tabCacheThreshold = threshold;
        // Posted, so that a call from a worker thread does its view work on the handler.
        handler.post(NakedBrowserProActivity::discardTabs);
    }

    // Beyond the threshold of live WebViews, the least recently used loaded tabs are discarded.
    private static void discardTabs() {
        int live = 0;
        // Only tabs with a live WebView count toward the limit.
        for (BrowserTab tab : tabs)
            if (tab.webView != null) live++;
        // Walks from the least recently used tab and stops as soon as the count reaches the
        // threshold. With a threshold of 6 and 8 live tabs, the two oldest that can be discarded
        // go; the current tab and tabs whose tryDiscard returns false are passed over.
        for (int i = 0; i < usage.size() && live > tabCacheThreshold; i++) {
            BrowserTab tab = usage.get(i);
            if (tab != currentTab && tab.webView != null && tab.tryDiscard()) live--;
        }
    }

    private void saveTabsState() {
        Parcel parcel = Parcel.obtain();
        try {
            // -1 when no tab is current, which initTabs turns into the first tab.
            parcel.writeInt(tabs.indexOf(currentTab));
            parcel.writeInt(tabs.size());
            for (BrowserTab tab : tabs)
                parcel.writeBundle(stateOf(tab));
            writeFile(new File(getFilesDir(), "tabs.state"), parcel.marshall());
        } finally {
            parcel.recycle();
        }
    }

    public static void updateTabBar(NakedBrowserProActivity activity) {
        // Every button gets the same width, the one worked out from the screen.
        for (BrowserTab tab : tabs) tab.tabButton.setWidth(tabWidth);
    }

    public static HorizontalScrollView getTabScroller() {
        return tabScroller;
    }

    public void refreshTabList() {
        // Rebuilt from scratch each time, so it always matches the tabs list.
        tabList.removeAllViews();
        for (final BrowserTab tab : tabs) {
            Button item = new Button(this);
            item.setAllCaps(false);
            // A tab without a title is listed by its URL.
            item.setText(tab.title.length() > 0 ? tab.title : tab.url);
            item.setOnClickListener(v -> {
                hideMenus();
                // The switch itself goes through message 119 with the tab.
                handler.obtainMessage(119, tab).sendToTarget();
            });
            tabList.addView(item);
        }
        tabListView.setVisibility(View.VISIBLE);
    }

    private void showTabHistory() {
        // The tab's own history list, oldest entry first as stored; picking an entry loads it in
        // the current tab.
        final String[] entries = currentTab.tabHistory.toArray(new String[0]);
        new AlertDialog.Builder(this).setTitle("Tab history")
                .setItems(entries, (d, which) -> loadUrl(entries[which]))
                .setNegativeButton("Close", new DialogDismissListener(this))
                .show();
    }

    //PAGE LOADING//

    public static void loadUrl(String url) {
        // Loads in the current tab without applying site rules again; applyRules is the path that
        // does.
        currentTab.webView.loadUrl(url);
    }

    public static void openUrl(NakedBrowserProActivity activity, String url) {
        // An address from outside ends any editing the start left open (message 109).
        handler.sendEmptyMessage(109);
        // A tab on an empty page is reused; otherwise the URL opens in a new current tab. A tab
        // showing about:blank loads the address itself.
        if (isEmptyPage(currentTab.url)) loadUrl(url);
        else activity.createTab(url, true, null);
    }

    public static void applyRules(BrowserTab tab) {
        tab.webView.loadUrlWithSettings(tab.url, true);
    }

    public static void reloadTab(BrowserTab tab) {
        applyRules(tab);
        // The rules are applied first so the reload uses the site's settings.
        tab.webView.reload();
    }

    public static boolean requiresJavaScript(String url) {
        // Case-insensitive, over the 11 characters of "javascript:": "JavaScript:void(0)" matches,
        // and any URL shorter than 11 characters does not.
        return url.regionMatches(true, 0, "javascript:", 0, 11);
    }

    public static String getHost(String url) {
        return RuleUtils.hostOf(url);
    }

    public void navigateBack() {
        // Does nothing when there is no earlier page.
        if (currentTab.webView.canGoBack()) currentTab.webView.goBack();
    }

    public void navigateForward() {
        if (currentTab.webView.canGoForward()) currentTab.webView.goForward();
    }

    // The long press on Forward goes to the newest page of the forward history.
    public static void prepareForwardJump(NakedBrowserProActivity activity) {
        WebBackForwardList list = currentTab.webView.copyBackForwardList();
        // With five entries and the current one at index 1, forwardSteps is 3 and forwardUrl is
        // the URL at index 4; at the newest entry the steps are 0 and the URL is null.
        forwardSteps = list.getSize() - 1 - list.getCurrentIndex();
        forwardUrl = forwardSteps > 0 ? list.getItemAtIndex(list.getSize() - 1).getUrl() : null;
    }

    public static void jumpForward() {
        // Nothing happens when prepareForwardJump found no forward entries.
        if (forwardSteps < 1) return;
        currentTab.webView.loadUrlWithSettings(forwardUrl, true);
        currentTab.webView.goBackOrForward(forwardSteps);
    }

    public void stopOrReload() {
        // Message 101 stops every loading page while the load wake lock is held.
        if (currentTab.progress < 100) handler.sendEmptyMessage(101);
        else reloadTab(currentTab);
    }

    public static PowerManager.WakeLock getWakeLock() {
        return wakeLock;
    }

    public static void onLoadingStopped() {
        // Loading stopped, so the wake lock goes before the buttons are refreshed.
        if (wakeLock.isHeld()) wakeLock.release();
        self.updateStatus();
    }

    public static void showProgress(int progress) {
        progressBar.setProgress(progress);
        progressBar.setVisibility(progress < 100 ? View.VISIBLE : View.GONE);
        // The lock is taken with a ten-minute timeout (600000 ms), so a load that never finishes
        // cannot keep the CPU awake past that; at 100 it is released.
        if (progress < 100 && !wakeLock.isHeld()) wakeLock.acquire(10 * 60 * 1000L);
        else if (progress >= 100 && wakeLock.isHeld()) wakeLock.release();
        handler.sendEmptyMessage(116);
    }

    public void updateStatus() {
        // The one button stops below 100 percent and reloads at 100, matching stopOrReload.
        stopReloadButton.setText(currentTab.progress < 100 ? "Stop" : "Reload");
        findViewById(R.id.btBack).setEnabled(currentTab.webView.canGoBack());
        findViewById(R.id.btForward).setEnabled(currentTab.webView.canGoForward());
        userAgentButton.setText(currentTab.webView.currentUserAgent);
    }

    public static void recordHistory(String url, String title) {
        // Nothing is recorded while history is halted, for an empty page or for a javascript: URL.
        if (!historyHalted && !isEmptyPage(url) && !requiresJavaScript(url)) history.add(url, title);
    }

    public static void onPageReady() {
        // The overlay is found by its tag "NmO" within the page container; when none is there only
        // the message is cleared.
        View overlay = webViewContainer.findViewWithTag("NmO");
        if (overlay != null) webViewContainer.removeView(overlay);
        overlayMessage = null;
    }

    public static String viewportScript(String width) {
        // The width goes into the content as given: "device-width" gives width=device-width. A
        // page without a viewport meta tag gets a new one.
        return "javascript:(function(){var m=document.querySelector('meta[name=viewport]');if(!m){m=document.createElement('meta');"
                + "m.name='viewport';(document.head||document.documentElement).appendChild(m);}m.content='width=" + width + "';})()";
    }

    public static void setConnectivity(NakedBrowserProActivity activity, boolean connected) {
        // Discarded tabs have no WebView and are skipped.
        for (BrowserTab tab : tabs)
            if (tab.webView != null) tab.webView.setNetworkAvailableSafely(connected);
    }

    public static void setWifiState(boolean wifi) {
        // Image policy "1" loads images only on Wi-Fi.
        autoLoadImages = wifi;
        // Every tab applies the image setting again, whatever its current value.
        for (BrowserTab tab : tabs) tab.applyPreference("_imagepolicy");
    }

    //URL FIELD//

    public static void showUrl(String url, boolean force) {
        // With force, the text is replaced even while the user is typing.
        setUrlText(url, force);
        urlField.setSecure(currentTab != null && currentTab.insecure);
    }

    public static void setUrlText(String text, boolean force) {
        if (force) urlField.setText(text);
        else urlField.setTextIfNotInEdit(text);
    }

    public static void resetUrlBar() {
        // Nothing changes while no tab is current.
        if (currentTab != null) urlField.setText(currentTab.url);
    }

    public static String getSearchText() {
        return urlField.getText().toString();
    }

    public static void enterUrlEditMode() {
        currentMode = "url edit mode";
        // While editing, a tap on the page ends the edit (onTap).
        notifyTaps = true;
    }

    public static void exitUrlEditMode() {
        // Leaving edit mode also stops tap notices and hides the suggestions.
        currentMode = null;
        notifyTaps = false;
        self.hideSuggestions();
    }

    public void onUrlBarFocusWithText() {
        // Focus with text in the field selects all of it, so typing replaces it.
        urlField.selectAll();
    }

    public void onUrlBarBack() {
        hideKeyboard();
        // The search engine button's state is refreshed after the keyboard goes.
        updateControls();
    }

    public void onEscapeKey() {
        clearUrlFocus();
    }

    public void onTap(boolean tapped) {
        // Any tap on the page ends the edit, whatever the flag says.
        clearUrlFocus();
    }

    public void clearUrlFocus() {
        urlField.clearFocus();
        hideKeyboard();
    }

    private void hideKeyboard() {
        ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(urlField.getWindowToken(), 0);
    }

    public void showUrlBar(boolean pinned) {
        showTopMenu(pinned);
    }

    public void updateControls() {
        // The search engine menu makes sense only with text to search, so the button is enabled
        // only when the field is not empty.
        findViewById(R.id.btSearchEngine).setEnabled(urlField.length() > 0);
    }

    // Enter in the URL field: an address loads, other text is searched, nothing loads nothing.
    public void submitUrlBar() {
        String text = urlField.getText().toString().trim();
        if (text.length() == 0) return;
        clearUrlFocus();
        if (text.matches("(?i)[a-z][a-z0-9+.-]*:.*") && (text.contains("://") || text.matches("(?i)(about|javascript|mailto|data):.*")))
            loadUrl(text);
        else if (text.indexOf(' ') < 0 && Patterns.WEB_URL.matcher(text).matches())
            loadUrl("http://" + text);
        else if (!searchEngines.isEmpty())
            searchWith(searchEngines.get(0), text);
    }

    // No page held the whole typed text, so the pages that share its first characters are
    // offered instead.
    public static void loadSearch(String prefix) {
        // Buttons are appended after any already in the list; this method clears nothing.
        for (Object url : getSuggestions(prefix)) {
            Button button = (Button) self.getLayoutInflater().inflate(R.layout.search_suggest_button, suggestionList, false);
            configureButton(button, (String) url);
            suggestionList.addView(button);
        }
    }

    private void searchWith(String[] engine, String text) {
        // The find marker opens the find bar with the text; any other engine gets the text
        // appended encoded, so a prefix ending in "?q=" and the text "a b" give "?q=a%20b".
        if (engine[1].equals("NBFINDINPAGE")) openFindBar(text);
        else loadUrl(engine[1] + Uri.encode(text));
    }

    public void onUrlTyped() {
        // Old suggestions go at once, and the scroller shows before the task finds new ones for
        // the current text.
        suggestionList.removeAllViews();
        suggestionScroller.setVisibility(View.VISIBLE);
        new SearchSuggestTask(this, getSearchText(), this).execute();
    }

    // Runs on SearchSuggestTask's worker: visited pages first, then bookmarks.
    public static ArrayList getSuggestions(String query) {
        // LinkedHashSet keeps the first place of each URL and drops repeats: history [a, b] and
        // bookmarks [b, c] give [a, b, c].
        LinkedHashSet<String> found = new LinkedHashSet<String>(history.find(query));
        found.addAll(bookmarks.find(query));
        return new ArrayList<String>(found);
    }

    public static ViewGroup getSuggestionList() {
        return suggestionList;
    }

    public static void configureButton(Button button, final String text) {
        button.setText(text);
        // A click ends the edit and loads the suggestion in the current tab.
        button.setOnClickListener(v -> {
            self.clearUrlFocus();
            loadUrl(text);
        });
    }

    public void hideSuggestions() {
        // The buttons stay, so a touch that began on one still ends in its click.
        suggestionScroller.setVisibility(View.GONE);
    }

    //MENUS AND PANELS//

    public void showTopMenu(boolean fromLoad) {
        // A page load and a gesture show the same bar; the flag only tells where the call came from.
        topBar.setVisibility(View.VISIBLE);
    }

    public void showTopMenuNow() {
        // The tab list is rebuilt and shown with the bar.
        showTopMenu(false);
        refreshTabList();
    }

    public void showBottomMenu() {
        toolbar.setVisibility(View.VISIBLE);
    }

    public void showMenus() {
        // Shows both the top bar and the bottom toolbar.
        showTopMenu(false);
        showBottomMenu();
    }

    // The side menu and tab list close on any touch; in fullscreen the bars go too, unless the
    // toolbars were pinned (gesture 17).
    public void hideMenus() {
        sideMenu.setVisibility(View.GONE);
        tabListView.setVisibility(View.GONE);
        if (useFullscreen && !toolbarsPinned) {
            topBar.setVisibility(View.GONE);
            toolbar.setVisibility(View.GONE);
        }
    }

    public void hidePanels() {
        bookmarksView.setVisibility(View.GONE);
        tabListView.setVisibility(View.GONE);
        // The find bar is reset only when it is open, which also clears the page's highlighted
        // matches.
        if (findBar.getVisibility() == View.VISIBLE) searchBar.reset();
    }

    public void showSideMenu(boolean openedByGesture) {
        // The argument does not change what is shown.
        sideMenu.setVisibility(View.VISIBLE);
    }

    public void openSideMenuPage(int page) {
        ViewGroup pages = (ViewGroup) sideMenu;
        // Each child of the side menu is one page and exactly one is shown: page 1 shows the
        // second child and hides the rest, and a page number with no child hides them all.
        for (int i = 0; i < pages.getChildCount(); i++)
            pages.getChildAt(i).setVisibility(i == page ? View.VISIBLE : View.GONE);
    }

    public void showToolbars() {
        // Pinned toolbars stay when hideMenus runs in fullscreen, until hideToolbars or
        // setFullscreen unpins them.
        toolbarsPinned = true;
        showMenus();
    }

    public void hideToolbars() {
        toolbarsPinned = false;
    }

    public void handleHotspotCommand() {
        showToolbars();
    }

    public static void scheduleRefresh(int delay) {
        // Message 107 is sent after the given delay in milliseconds.
        handler.sendEmptyMessageDelayed(107, delay);
    }

    private void showBookmarks() {
        bookmarksView.setVisibility(View.VISIBLE);
        // The bookmark list is refreshed each time the panel opens.
        bookmarks.refresh();
    }

    private void openFindBar(String text) {
        // The button opens it empty; a search engine with the find marker fills in the typed text.
        findBar.setVisibility(View.VISIBLE);
        findInput.setText(text);
        findInput.requestFocus();
        currentTab.webView.setFindDialogUp(true);
    }

    public static View getBookmarksView() {
        return bookmarksView;
    }

    public static EditText getFindInput() {
        return findInput;
    }

    public static View getToolbar() {
        return toolbar;
    }

    public static View getSearchEngineButton() {
        // These buttons are looked up through self on each call instead of being kept in fields.
        return self.findViewById(R.id.btSearchEngine);
    }

    public static View getPageOptionsButton() {
        return self.findViewById(R.id.btPageOptions);
    }

    public static Button getUserAgentButton() {
        return userAgentButton;
    }

    public static View getJavaScriptButton() {
        return self.findViewById(R.id.btJavaScript);
    }

    public static View getLocationButton() {
        return self.findViewById(R.id.btLocation);
    }

    public static View getResetButton() {
        return self.findViewById(R.id.btRuleReset);
    }

    public static View getLongClickToggleButton() {
        return self.findViewById(R.id.btRuleToggle);
    }

    public static void updateToolbar(NakedBrowserProActivity activity) {
        // The gesture zones are measured against the page area's place on screen.
        int[] location = new int[2];
        webViewContainer.getLocationOnScreen(location);
        viewLeft = location[0];
        viewTop = location[1];
        // A container at left 0 and top 200 on screen, 1080 by 1600 px, gives right 1080 and
        // bottom 1800.
        viewRight = viewLeft + webViewContainer.getWidth();
        viewBottom = viewTop + webViewContainer.getHeight();
    }

    public static void setFullscreen(boolean on) {
        useFullscreen = on;
        // The state is stored, so the next onCreate starts in the same mode.
        putBoolean("fullscreen", on);
        // Any pinning ends with the change of mode.
        toolbarsPinned = false;
        if (on) {
            self.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            // In fullscreen the keyboard options are set again.
            initSearchBox();
        } else self.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // Immersive flags are used only when fullscreen is on and "_immersivefullscreen" is set;
        // any other case clears all of them.
        self.getWindow().getDecorView().setSystemUiVisibility(on && prefs.getBoolean("_immersivefullscreen", false)
                ? View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN : 0);
        // Fullscreen hides both bars; leaving it shows both.
        topBar.setVisibility(on ? View.GONE : View.VISIBLE);
        toolbar.setVisibility(on ? View.GONE : View.VISIBLE);
    }

    public static void toggleFullscreen() {
        setFullscreen(!useFullscreen);
    }

    //GESTURES//

    public void setSwipeGesture(View view, int edge, int mode) {
        // The listener gets the edge and the mode it was set up with.
        view.setOnTouchListener(new SwipeGestureListener(this, edge, mode));
    }

    // The swipe on the bookmarks' close button closes the panels.
    public void primaryAction() {
        hidePanels();
    }

    // The swipe on the URL field, and a dismiss button, leave editing and close the menus.
    public void secondaryAction() {
        clearUrlFocus();
        hideMenus();
    }

    public void runQuickGesture() {
        // The default command 416 shows the tab list.
        runCommandSetting("quickgesture", "416");
    }

    public void runExtraGesture() {
        // The default "0" does nothing, because only commands above 0 run.
        runCommandSetting("extragesture", "0");
    }

    private void runCommandSetting(String key, String defaultCommand) {
        // The setting must hold a whole number, as Integer.valueOf parses it.
        int command = Integer.valueOf(prefs.getString(key, defaultCommand));
        if (command > 0) onContextMenuAction(command);
    }

    public void beginTextSelection() {
        hidePanels();
        // The panels close before text selection starts.
        currentMode = "text selection mode";
    }

    //COMMANDS//

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        // Every item id is passed straight on, and the click always counts as handled.
        onContextMenuAction(item.getItemId());
        return true;
    }

    // Runs a menu id, clicked or not: link menu items (0-5, 100-105, 223, 224), URL field items
    // (303-308), tab and page commands (406-425), search engines (500+i for the URL field's text,
    // 600+i for a suggestion) and user agent rules (700, 701+x).
    public void onContextMenuAction(int id) {
        BrowserTab tab = currentTab;
        if (id < 6) {
            // The long-pressed element's link is put in pendingUrl for handleLinkAction to read.
            pendingUrl = contextExtra;
            handleLinkAction(id);
        } else if (id >= 100 && id < 106) {
            // The image's link arrives with message 100.
            HashMap<String, Object> target = new HashMap<String, Object>();
            target.put("webview", tab.webView);
            // The message carries the menu id in arg1 and the WebView in the map; the WebView
            // fills in the link before it arrives.
            tab.webView.requestFocusNodeHref(handler.obtainMessage(100, id, 0, target));
        } else if (id >= 500 && id < 600) {
            // Id 502 searches the field's text with the third engine.
            searchWith(searchEngines.get(id - 500), getSearchText());
        } else if (id >= 600 && id < 700) {
            // The search runs behind an overlay that OverlayTask removes.
            overlayEngine = searchEngines.get(id - 600);
            View overlay = new View(this);
            overlay.setTag("overlay");
            // Black at alpha 0x40, about a quarter opaque, over the whole window.
            overlay.setBackgroundColor(0x40000000);
            ((ViewGroup) getWindow().getDecorView()).addView(overlay, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            new OverlayTask(this).execute();
        } else if (id >= 700) {
            // Id 700 clears the domain's user agent rule; 701+x sets name x, so 703 sets the name
            // at index 2.
            RuleUtils.setRule(RuleUtils.getDomain(tab.url), "ua", id == 700 ? null : userAgentNames.get(id - 701));
            // The tab's rule is read again so message 112 sees the new one.
            tab.siteRule = RuleUtils.findRule(tab.url);
            handler.obtainMessage(112, tab).sendToTarget();
            // The reload is posted so it runs after message 112 is handled.
            handler.post(() -> tab.webView.reload());
        } else switch (id) {
            case 223: copyText(contextExtra); break;
            case 224: copyText("mailto:" + contextExtra); break;
            case 303: copyText(urlField.getText().toString()); break;
            case 305: shareText(urlField.getText().toString(), null); break;
            case 304: openDialog(304); break;
            case 306:
            case 307:
                // 306 pastes and goes, 307 only pastes; an empty clipboard does nothing.
                CharSequence clip = clipboardText();
                if (clip == null || clip.length() == 0) break;
                urlField.setText(clip);
                if (id == 306) submitUrlBar();
                break;
            // The field's text is trimmed before it is parsed as an address.
            case 308: openWith(Uri.parse(urlField.getText().toString().trim())); break;
            case 406: showShortcutDialog(); break;
            case 407: undoCloseTab(); break;
            case 408:
                // The bookmark is stored as a RuleRecord string holding the tab's URL and title.
                bookmarks.add(new RuleRecord("bookmarks", tab.url, tab.title).toString());
                showMessage("Bookmarked.");
                break;
            case 409: putBoolean("jsnightmode", !prefs.getBoolean("jsnightmode", false)); break;
            case 411: tab.enablePlugins(true); break;
            case 412: showTabHistory(); break;
            case 413: putBoolean("systemdownloader", !prefs.getBoolean("systemdownloader", true)); break;
            case 414: tab.enableImages(true); break;
            case 415: tab.enableJavaScript(true); break;
            case 416: refreshTabList(); break;
            case 417: reloadTab(tab); break;
            case 418: tab.deferLoad(true); break;
            case 419: createTab(tab.url, true, tab); break;
            case 420:
                // Every override the page options offer, then one reload.
                if (!prefs.getBoolean("_javascript", true)) tab.enableJavaScript(false);
                if (!prefs.getString("_imagepolicy", "0").equals("0")) tab.enableImages(false);
                // Plugins are overridden only before KitKat and when the setting is anything but
                // "ON".
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT && !prefs.getString("_plugins", "ON_DEMAND").equals("ON")) tab.enablePlugins(false);
                if (hasBlockedContent) tab.deferLoad(false);
                reloadTab(tab);
                break;
            case 421:
                forceContextMenu = true;
                showMessage("Long press a link for its menu.");
                break;
            case 422:
            case 423:
            case 424:
                // 422 removes the host's location rule, 423 saves "y" and 424 saves "n"; the
                // reload lets the page ask again under the new rule.
                RuleUtils.saveRule(tab, locationRuleHost, id == 422 ? null : id == 423 ? "y" : "n");
                reloadTab(tab);
                break;
            case 425: putBoolean("_immersivefullscreen", !prefs.getBoolean("_immersivefullscreen", false)); break;
        }
    }

    // The link is the one message 100 delivered, or else the long-pressed element's.
    public void handleLinkAction(int action) {
        // The URL is taken and pendingUrl cleared in one go, so no later action reuses it.
        String url = pendingUrl != null ? pendingUrl : contextExtra;
        pendingUrl = null;
        if (url == null) return;
        switch (action) {
            case 0: loadUrl(url); break;
            // 1 opens in the background and 2 in front; in both cases the current tab is the
            // opener, so closing the new tab returns to it.
            case 1: createTab(url, false, currentTab); break;
            case 2: createTab(url, true, currentTab); break;
            case 3: copyText(url); break;
            case 4: download(url, null, null); break;
            case 5: shareText(url, null); break;
        }
    }

    public static void prepareOverlay(NakedBrowserProActivity activity) {
        // Runs off the UI thread, so the search itself is posted.
        final String[] engine = overlayEngine;
        final String text = selectedText;
        handler.post(() -> activity.searchWith(engine, text));
    }

    private void copyText(String text) {
        ((ClipboardManager) getSystemService(CLIPBOARD_SERVICE)).setPrimaryClip(ClipData.newPlainText("URL", text));
        showMessage("Copied.");
    }

    private CharSequence clipboardText() {
        ClipData clip = ((ClipboardManager) getSystemService(CLIPBOARD_SERVICE)).getPrimaryClip();
        // A non-text first item is turned into text; an empty or missing clip gives null.
        return clip == null || clip.getItemCount() == 0 ? null : clip.getItemAt(0).coerceToText(this);
    }

    private void shareText(String text, String subject) {
        // A subject is added only when one is given.
        Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text);
        if (subject != null) send.putExtra(Intent.EXTRA_SUBJECT, subject);
        // The chooser is shown every time, even if one app is the default.
        startActivity(Intent.createChooser(send, "Share"));
    }

    public void sharePage(String url, String title) {
        shareText(url, title);
    }

    private void openWith(Uri uri) {
        PackageManager pm = getPackageManager();
        List<ResolveInfo> infos = pm.queryIntentActivities(new Intent(Intent.ACTION_VIEW, uri), 0);
        ArrayList<ResolvedApp> apps = new ArrayList<ResolvedApp>();
        // Icons are 32 dp square: 96 px at density 3.
        int size = (int) (32 * getResources().getDisplayMetrics().density);
        for (ResolveInfo info : infos) {
            // This browser is left out of its own list.
            if (info.activityInfo.packageName.equals(getPackageName())) continue;
            Drawable icon = info.loadIcon(pm);
            icon.setBounds(0, 0, size, size);
            apps.add(new ResolvedApp(info.loadLabel(pm).toString(), icon, new ComponentName(info.activityInfo.packageName, info.activityInfo.name)));
        }
        // When no other app handles the URL, a message replaces the dialog.
        if (apps.isEmpty()) {
            showMessage("No other app opens this address.");
            return;
        }
        ResolvedApp[] list = apps.toArray(new ResolvedApp[0]);
        new AlertDialog.Builder(this).setTitle("Open in alternate app")
                .setAdapter(new IconArrayAdapter(this, this, android.R.layout.select_dialog_item, android.R.id.text1, list, list),
                        new OpenWithListener(this, uri, list))
                .show();
    }

    private void showShortcutDialog() {
        EditText title = new EditText(this);
        // The current title is the suggested shortcut name.
        title.setText(currentTab.title);
        new AlertDialog.Builder(this).setTitle("Make launcher shortcut").setView(title)
                .setPositiveButton("OK", new ShortcutCreator(this, title, this))
                .setNegativeButton("Cancel", new NoOpDialogListener(this))
                .show();
    }

    // 304 is the download dialog, for the URL field's address.
    public void openDialog(int id) {
        // Any other id does nothing.
        if (id != 304) return;
        final EditText address = new EditText(this);
        address.setText(urlField.getText());
        new AlertDialog.Builder(this).setTitle("Download").setView(address)
                .setPositiveButton("Download", (d, which) -> download(address.getText().toString().trim(), null, null))
                .setNegativeButton("Cancel", new NoOpDialogListener(this))
                .show();
    }

    //DOWNLOADS AND SAVING//

    @Override
    public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
        // The content disposition and MIME type help name the file; the user agent and length are
        // not used.
        download(url, contentDisposition, mimetype);
    }

    // With "systemdownloader" the system download manager takes the file; otherwise the app
    // copies it into the downloads folder itself.
    private void download(final String url, String contentDisposition, String mimetype) {
        // The file name comes from the URL, the disposition and the type, so a page's "attachment;
        // filename" wins over the URL's last part.
        final String name = URLUtil.guessFileName(url, contentDisposition, mimetype);
        // The page's cookies go with the download, so files behind a session still arrive.
        final String cookies = CookieManager.getInstance().getCookie(url);
        if (prefs.getBoolean("systemdownloader", true)) {
            DownloadManager.Request request;
            try {
                request = new DownloadManager.Request(Uri.parse(url));
            } catch (IllegalArgumentException e) {
                // The download manager takes only http and https addresses.
                showMessage("Download failed: " + name);
                return;
            }
            // The system manager saves into the public downloads folder.
            request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, name);
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            if (cookies != null) request.addRequestHeader("Cookie", cookies);
            ((DownloadManager) getSystemService(DOWNLOAD_SERVICE)).enqueue(request);
            showMessage("Downloading " + name);
            return;
        }
        // The app's own path saves into downloadsDir.
        final File target = new File(downloadsDir(), name);
        new Thread(() -> {
            String result = "Downloaded " + target.getPath();
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                if (cookies != null) connection.setRequestProperty("Cookie", cookies);
                // Both streams close and the connection ends whatever happens.
                try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(target)) {
                    copy(in, out);
                } finally {
                    connection.disconnect();
                }
            } catch (IOException e) {
                // A failed copy deletes the partial file.
                target.delete();
                result = "Download failed: " + name;
            }
            final String message = result;
            // The result is shown on the UI thread, since toasts need it.
            runOnUiThread(() -> showMessage(message));
        }).start();
        // This message shows at once, before the thread finishes.
        showMessage("Downloading " + name);
    }

    // The app's own downloads folder, which it may write without a storage permission.
    private static File downloadsDir() {
        return self.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
    }

    // Save-page options from MenuActionListener: 1 web archive, 2 PNG image, 6 JPEG image. The
    // WebView work is done by the handler (messages 129 and 130).
    public static void savePage(final NakedBrowserProActivity activity, int option) {
        // Each name is "page_" plus the current time in milliseconds.
        String name = "page_" + System.currentTimeMillis();
        File file;
        if (option == 1) {
            file = new File(downloadsDir(), name + ".mht");
            // The message gets the file to write the archive to.
            handler.obtainMessage(129, file).sendToTarget();
        } else if (option == 2) {
            file = new File(downloadsDir(), name + ".png");
            handler.obtainMessage(130, 100, 0, file).sendToTarget();
        } else if (option == 6) {
            file = new File(downloadsDir(), name + ".jpg");
            handler.obtainMessage(130, 90, 0, file).sendToTarget();
        } else return;
        final String path = file.getPath();
        // This message shows as soon as the work is queued, before the file is written.
        activity.runOnUiThread(() -> activity.showMessage("Saved to " + path));
    }

    public void exportFile(String fileName, String content) {
        // Written to the root of the app's external files folder, overwriting a file of the same
        // name.
        File file = new File(getExternalFilesDir(null), fileName);
        showMessage(writeFile(file, content.getBytes()) ? "Exported to " + file.getPath() : "Export failed.");
    }

    private static boolean writeFile(File file, byte[] data) {
        // An existing file is overwritten; true only when every byte was written.
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(data);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    private static byte[] readFile(File file) {
        // Returns null when the file is missing or cannot be read.
        try (FileInputStream in = new FileInputStream(file)) {
            ByteArrayOutputStream data = new ByteArrayOutputStream();
            copy(in, data);
            return data.toByteArray();
        } catch (IOException e) {
            return null;
        }
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        // Copies in 8 KiB blocks until read returns -1 at the end of the stream.
        for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
    }

    public void showMessage(String text) {
        // A short toast, shown on the calling thread's looper, so it is called from the UI thread.
        Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
    }

    //SETTINGS//

    private static void readPreferenceFlags() {
        twoFingerGestures = false;
        // Any of the four two-finger swipe settings set to something other than "0" turns the
        // gestures on; only "left" set gives true.
        for (String direction : new String[]{"up", "down", "left", "right"})
            if (!prefs.getString("_twofingerswipe" + direction, "0").equals("0")) twoFingerGestures = true;
        // Night mode runs by script when the "inverted" setting is missing or "jsnightmode" asks for
        // it; pages then need longer after back and forward before the black overlay lifts.
        scriptNightMode = prefs.getBoolean("_nightmode", false) && (!invertSupported || prefs.getBoolean("jsnightmode", false));
        // Refreshing after back and forward follows script night mode.
        refreshAfterNavigation = scriptNightMode;
    }

    // A changed setting reaches every tab, and the values the activity keeps from settings.
    private void onPreferenceChanged(String key) {
        // A null key, sent when the settings are cleared as a whole, is ignored.
        if (key == null) return;
        readPreferenceFlags();
        // The two night settings lead to the same tab updates.
        if (key.equals("jsnightmode")) key = "_nightmode";
        // Turning night mode off replaces the script with its undo, so it is set again first.
        if (key.equals("_nightmode")) nightModeScript = NIGHT_SCRIPT;
        // InitTask runs again only when the engine list really changed.
        if (key.equals("searchengines") && !prefs.getString(key, "").equals(enginesParsedFrom)) new InitTask(this, this).execute();
        if (key.equals("_numtabcachethreshold")) setTabCacheThreshold(Integer.valueOf(prefs.getString(key, "6")));
        // The current mode is applied again, so the immersive flags follow the setting.
        if (key.equals("_immersivefullscreen")) setFullscreen(useFullscreen);
        // Every tab, live or discarded, gets the changed key.
        for (BrowserTab tab : tabs) tab.applyPreference(key);
        if (key.equals("_useragent")) updateStatus();
    }

    // Both settings screens: a Yes on a clear entry clears that data. It works through the
    // screen's own context, since the screen can come back without the browser.
    public static void setupPrefsActivity(PreferenceActivity screen) {
        // The application context outlives the screen, so the listener can still use it after the
        // screen closes.
        final Context context = screen.getApplicationContext();
        SharedPreferences screenPrefs = screen.getPreferenceManager().getSharedPreferences();
        // The listener from an earlier screen is removed, so only one runs.
        if (clearDataListener != null) screenPrefs.unregisterOnSharedPreferenceChangeListener(clearDataListener);
        clearDataListener = (p, key) -> {
            // Only keys that start with "clear" and were just set to true act.
            if (key == null || !key.startsWith("clear") || !p.getBoolean(key, false)) return;
            // No callback is needed when removing all cookies.
            if (key.equals("clearcookies")) CookieManager.getInstance().removeAllCookies(null);
            else if (key.equals("clearhistory")) {
                // A separate History on the application context, closed once cleared.
                History history = new History(context);
                history.clear();
                history.close();
                // The open tabs' own lists go too; a discarded tab's saved state holds the same list.
                if (tabs != null) for (BrowserTab tab : tabs) tab.tabHistory.clear();
            }
            else if (key.equals("clearcache")) {
                pictureDir = context.getCacheDir();
                // The cache directories are looked up again before CacheCleaner runs.
                appCachePath = context.getDir("appcache", MODE_PRIVATE).getPath();
                CacheCleaner.clean();
            }
        };
        // Registered on the screen's own preferences, so the screen's changes reach it.
        screenPrefs.registerOnSharedPreferenceChangeListener(clearDataListener);
    }
}
