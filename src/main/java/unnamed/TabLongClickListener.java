package unnamed;

import android.view.View;

import com.syvofen.nakedbrowserprolts.NakedBrowserProActivity;

class TabLongClickListener implements View.OnLongClickListener {
    final BrowserTab tab;
    private final NakedBrowserProActivity activity;

    TabLongClickListener(BrowserTab tab, NakedBrowserProActivity activity) {
        this.tab = tab;
        this.activity = activity;
    }

    public boolean onLongClick(View v) {
        // With close buttons ("2") the long press is left alone; otherwise it closes the tab.
        if (NakedBrowserProActivity.prefs.getString("_tabclosemethod", "0").equals("2")) return false;
        activity.closeTab(tab);
        return true;
    }
}
