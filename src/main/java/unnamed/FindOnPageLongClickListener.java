package unnamed;

import android.view.View;

import com.syvofen.nakedbrowserprolts.NakedBrowserProActivity;

class FindOnPageLongClickListener implements View.OnLongClickListener {
    final InitTask task;

    FindOnPageLongClickListener(InitTask task) {
        this.task = task;
    }

    public boolean onLongClick(View v) {
        // The click steps forward through the input's action; the long press steps back.
        NakedBrowserProActivity.currentTab.webView.findNext(false);
        return true;
    }
}
