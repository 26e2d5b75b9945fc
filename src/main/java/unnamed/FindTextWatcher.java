/*
 * Watches the find-on-page input and searches the current tab's page again on each edit, so the
 * highlighted matches follow the text as it is typed.
 */
package unnamed;

import android.text.Editable;
import android.text.TextWatcher;

import com.syvofen.nakedbrowserprolts.NakedBrowserProActivity;

class FindTextWatcher implements TextWatcher {
    final InitTask task;

    FindTextWatcher(InitTask task) {
        this.task = task;
    }

    /**
     * Only the finished change matters here, so the before and after callbacks are left empty.
     */
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Every change searches the current page again; empty text clears the matches.
        NakedBrowserProActivity.currentTab.webView.findAllAsync(s.toString());
    }

    public void afterTextChanged(Editable s) {
    }
}
