/*
 * Runs one-time startup work on a worker thread, then wires the URL field and restores tabs on the
 * UI thread. onPostExecute runs on every execution, so listener setup and tab loading happen even
 * when the background part is skipped.
 */
package unnamed;

import android.os.AsyncTask;
import android.os.Build;
import android.view.View;

import com.syvofen.nakedbrowserprolts.NakedBrowserProActivity;

public class StartupTask extends AsyncTask<Void, Void, Void> {
    final NakedBrowserProActivity activity;
    private final NakedBrowserProActivity host;

    public StartupTask(NakedBrowserProActivity activity, NakedBrowserProActivity host) {
        this.activity = activity;
        this.host = host;
    }

    @Override
    protected Void doInBackground(Void... params) {
        // Once isInitialized reports true, a re-run does not sync bookmarks, clean caches or set
        // up WebViews again.
        if (!NakedBrowserProActivity.isInitialized()) {
            NakedBrowserProActivity.bookmarks.sync();
            CacheCleaner.clean();
            NakedBrowserProActivity.setStarted(true);
            NakedBrowserProActivity.initWebViews(activity);
        }
        return null;
    }

    protected void onPostExecute(Void unused) {
        NakedBrowserProActivity.searchBar.reset();
        NakedBrowserProActivity.urlField.setOnFocusChangeListener(NakedBrowserProActivity.urlField);
        NakedBrowserProActivity.urlField.addTextChangedListener(new UrlTextWatcher(this));
        // On an empty page with the newtabkeyboard preference on (the default), the URL field gets
        // focus. Before API 21, or when a home page is set, focus is cleared first; for example,
        // on API 23 with no home page it is only requested.
        if (NakedBrowserProActivity.isEmptyPage(NakedBrowserProActivity.currentTab.url) && NakedBrowserProActivity.prefs.getBoolean("newtabkeyboard", true)) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP || NakedBrowserProActivity.prefs.getString("homepage", "").length() > 0)
                NakedBrowserProActivity.urlField.clearFocus();
            NakedBrowserProActivity.urlField.requestFocus(View.FOCUS_DOWN);
            // At most one delayed handler message follows: 104 after 100 ms below API 9, otherwise
            // 108 after 99 ms, and only on devices that report the named system feature.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD)
                NakedBrowserProActivity.handler.sendEmptyMessageDelayed(104, 100);
            else if (activity.getPackageManager().hasSystemFeature("org.chromium.arc.device_management"))
                NakedBrowserProActivity.handler.sendEmptyMessageDelayed(108, 99);
        }
        NakedBrowserProActivity.setRestoreDelay(599);
        NakedBrowserProActivity.initTabs(activity);
        NakedBrowserProActivity.loadTabs(activity, host);
    }
}
