/*
 * Answers the find-on-page input's keyboard action by moving the current tab's page search on to
 * its next match.
 */
package unnamed;

import android.view.KeyEvent;
import android.widget.TextView;

import com.syvofen.nakedbrowserprolts.NakedBrowserProActivity;

class FindEditorActionListener implements TextView.OnEditorActionListener {
    final InitTask task;

    FindEditorActionListener(InitTask task) {
        this.task = task;
    }

    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // The keyboard's action key steps to the next match.
        NakedBrowserProActivity.currentTab.webView.findNext(true);
        // True marks the action as handled, so the keyboard's own default for that action does not
        // run.
        return true;
    }
}
