/*
 * Runs the browser's startup setup on a worker thread and hands view work to the UI thread through
 * two runOnUiThread blocks. It first fills the search engine list from the stored "searchengines"
 * preference, writing a built-in default back when that preference is empty. It then loads the
 * public suffix list, derives gesture thresholds from ViewConfiguration and reads the tab cache
 * threshold. The first UI block gives the search engine button a menu over the parsed list, so the
 * parse comes before it is posted. Some listeners get the task itself and reach the activity
 * through its activity field.
 */
package unnamed;

import android.os.AsyncTask;
import android.os.Build;
import android.os.StrictMode;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ImageButton;

import com.syvofen.nakedbrowserprolts.NakedBrowserProActivity;
import com.syvofen.nakedbrowserprolts.R;

import java.util.ArrayList;
import java.util.StringTokenizer;

/**
 * Background setup. Opens bookmarks and history, parses the search engines and derives touch
 * thresholds from the system slop values. It also attaches long-press and context-menu listeners
 * to toolbar buttons, on the UI thread.
 */
public class InitTask extends AsyncTask<Void, Void, Void> {
    /**
     * This activity is used for UI-thread posting and search engine storage; host is handed to the
     * menus as their item click handler and supplies the ViewConfiguration.
     */
    final NakedBrowserProActivity activity;
    private final NakedBrowserProActivity host;

    public InitTask(NakedBrowserProActivity activity, NakedBrowserProActivity host) {
        this.activity = activity;
        this.host = host;
    }

    @Override
    protected Void doInBackground(Void... params) {
        NakedBrowserProActivity.bookmarks.init();
        NakedBrowserProActivity.history.open();
        String searchEnginesString = NakedBrowserProActivity.prefs.getString("searchengines", "");
        // The built-in list is used only when nothing is stored, and it is then saved, so later
        // launches parse the stored copy instead.
        if (searchEnginesString.length() == 0) {
            searchEnginesString = "KEY=I'm feeling lucky\n" +
                    "VALUE=https://www.google.com/search?btnI=1&q=\n" +
                    "\nKEY=google\n" +
                    "VALUE=https://www.google.com/search?q=\n" +
                    "\nKEY=pix\n" +
                    "VALUE=https://www.google.com/search?tbm=isch&q=\n" +
                    "\nKEY=vid\n" +
                    "VALUE=https://youtube.com/results?search_query=\n" +
                    "\nKEY=dictionary\n" +
                    "VAL=https://www.merriam-webster.com/dictionary/\n" +
                    "\nKEY=wikipedia\n" +
                    "VAL=https://en.wikipedia.org/wiki/Special:Search/\n" +
                    "\nK=news\n" +
                    "VAL=https://news.search.yahoo.com/search/news?p=\n" +
                    "\nK=stock\n" +
                    "#FOR CHART USE:\n" +
                    "#V=https://finance.yahoo.com/chart/NBSEARCH?ltr=1\n" +
                    "V=https://finance.yahoo.com/quote/\n" +
                    "\nK=weather\n" +
                    "V=https://www.wunderground.com/cgi-bin/findweather/getForecast?query=\n" +
                    "\nK=amazon\n" +
                    "V=https://www.amazon.com/s/?field-keywords=\n" +
                    "\nK=yelp\n" +
                    "V=https://www.yelp.com/search?find_desc=\n" +
                    "\nK=IMDb\n" +
                    "V=https://www.imdb.com/find?q=\n" +
                    "\n#k=film review\n" +
                    "v=https://www.rottentomatoes.com/search/?search=\n" +
                    "\n#k=domain\n" +
                    "#v=https://directnic.com/search/?query=\n\n";

            // Devices above API 10 get one extra entry appended to the defaults.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1) searchEnginesString += "k=find in page\n" +
                    "v=NBFINDINPAGE\n\n";

            NakedBrowserProActivity.putPref("searchengines", searchEnginesString);
        }

        // StringTokenizer treats a run of newlines as one separator, so the blank lines between
        // entries produce no tokens.
        StringTokenizer st = new StringTokenizer(searchEnginesString, "\n");
        // Parsing starts from a new empty list.
        NakedBrowserProActivity.resetSearchEngines(activity, new ArrayList());
        int count = 0;
        String key = null;
        while (st.hasMoreTokens()) {
            String val = null;
            String n = st.nextToken();
            // Prefixes are matched on an upper-cased copy, so k=, K= and KEY= all work, while the
            // name and URL are cut from the original line and keep their case.
            String s = n.toUpperCase();

            if (s.startsWith("K=")) {
                key = n.substring(2);
                continue;
            }

            if (s.startsWith("KEY=")) {
                key = n.substring(4);
                continue;
            }

            // A value line counts only after a key line, and a new key line replaces any pending
            // key. Lines starting with # match no prefix and are skipped. For example, "#k=film
            // review" is ignored, so the v= line after it meets a null key and is dropped too.
            if (key == null) continue;

            if (s.startsWith("V=")) val = n.substring(2);
            else if (s.startsWith("VAL=")) val = n.substring(4);
            else if (s.startsWith("VALUE=")) val = n.substring(6);

            // Each key pairs with one value: the key is cleared after use, so a second value line
            // under the same key is ignored. The 100th add makes count 100 and ends the loop, so
            // the list holds at most 100 engines.
            if (val != null) {
                NakedBrowserProActivity.getSearchEngines(activity).add(new String[]{key, val});
                ++count;
                if (count > 99) break;
                key = null;
            }
        }
        activity.runOnUiThread(() -> NakedBrowserProActivity.getSearchEngineButton().setOnCreateContextMenuListener(new SearchEngineMenuListener(this, host)));
        RuleUtils.loadSuffixList(NakedBrowserProActivity.openAsset(activity, "public_suffix_list.dat"));
        if (NakedBrowserProActivity.useFullscreen && (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1))
            NakedBrowserProActivity.initSearchBox();
        // The thresholds scale the system slops. For example, touchSlop 24 and doubleTapSlop 300
        // give doubleTapDistance max(171, 72) = 171, tapSlop 96, scrollSlop 18, halfSlop 12,
        // flingDistance 204 and flingThreshold 184, with each cast truncating toward zero.
        ViewConfiguration configuration = ViewConfiguration.get(host);
        int touchSlop = configuration.getScaledTouchSlop();
        int doubleTapSlop = configuration.getScaledDoubleTapSlop();
        NakedBrowserProActivity.doubleTapDistance = (int) Math.max(0.57 * doubleTapSlop, touchSlop * 3);
        NakedBrowserProActivity.tapSlop = touchSlop * 4;
        NakedBrowserProActivity.scrollSlop = (int) (touchSlop / 1.3);
        NakedBrowserProActivity.halfSlop = touchSlop / 2;
        NakedBrowserProActivity.flingDistance = (int) (touchSlop * 8.5);
        NakedBrowserProActivity.flingThreshold = (int) (touchSlop * 7.7);
        // The listener wiring touches views, so it runs on the UI thread; this block is only
        // queued here and may run after doInBackground has returned.
        activity.runOnUiThread(() -> {
            ImageButton btNewTab = NakedBrowserProActivity.topBar.findViewById(R.id.btNewTab);
            btNewTab.setOnCreateContextMenuListener(new TabMenu(this, host));
            activity.setSwipeGesture(NakedBrowserProActivity.urlField, NakedBrowserProActivity.landscape ? 90 : 270, 1);

            NakedBrowserProActivity.getPageOptionsButton().setOnCreateContextMenuListener(new PageOptionsMenu(this, host));
            NakedBrowserProActivity.getUserAgentButton().setOnCreateContextMenuListener(new UserAgentMenu(this, host));
            NakedBrowserProActivity.bookmarks.refresh();
            View toolbar = NakedBrowserProActivity.getToolbar();
            // The immersive menu is attached only above API 18.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR2) {
                ImageButton buttonFullScreenPortrait = toolbar.findViewById(R.id.btToggleFullScreenPortrait);
                buttonFullScreenPortrait.setOnCreateContextMenuListener(new ImmersiveMenu(this, host));
            }
            ImageButton buttonHaltHistory = toolbar.findViewById(R.id.btHaltHistory);
            buttonHaltHistory.setOnCreateContextMenuListener(new TabActions(this));
            ImageButton buttonForward = toolbar.findViewById(R.id.btForward);
            buttonForward.setOnLongClickListener(new LongClickAction(this));
            ImageButton buttonShowKeyboard = toolbar.findViewById(R.id.btShowKeyboard);
            buttonShowKeyboard.setOnLongClickListener(new RightClickInjector(this));
            ImageButton buttonShowDownloads = toolbar.findViewById(R.id.btShowDownloads);
            buttonShowDownloads.setOnCreateContextMenuListener(new DownloaderMenu(this, host));
            NakedBrowserProActivity.getJavaScriptButton().setOnLongClickListener(new JavaScriptToggleLongClickListener(this));
            NakedBrowserProActivity.getLocationButton().setOnCreateContextMenuListener(new LocationRuleMenu(this, host));
            NakedBrowserProActivity.getResetButton().setOnLongClickListener(new LongClickReset(this));
            NakedBrowserProActivity.getLongClickToggleButton().setOnLongClickListener(new LongClickToggle(this));
            ImageButton buttonFindOnPage = toolbar.findViewById(R.id.btFindOnPage);
            buttonFindOnPage.setOnLongClickListener(new FindOnPageLongClickListener(this));
            NakedBrowserProActivity.getFindInput().addTextChangedListener(new FindTextWatcher(this));
            NakedBrowserProActivity.getFindInput().setOnEditorActionListener(new FindEditorActionListener(this));
            View findViewRoot = NakedBrowserProActivity.getBookmarksView();
            View buttonCloseBookmarks = findViewRoot.findViewById(R.id.btCloseBookmarks);
            activity.setSwipeGesture(buttonCloseBookmarks, 180, 0);
        });
        // The stored threshold is a string; Integer.valueOf throws NumberFormatException if it is
        // not a whole number, and that exception is not caught here.
        NakedBrowserProActivity.setTabCacheThreshold(Integer.valueOf(NakedBrowserProActivity.prefs.getString("_numtabcachethreshold", "6")));
        NakedBrowserProActivity.setVisible(NakedBrowserProActivity.tabDrawer, true);
        // Above API 23 the StrictMode method is looked up by reflection and any exception is
        // swallowed, so a missing method leaves the policy as it was.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) try {
            StrictMode.class.getMethod("disableDeathOnFileUriExposure").invoke(null);
        } catch (Exception ignored) {
        }
        NakedBrowserProActivity.putBoolean("startpagewritten", false);
        return null;
    }
}
