/*
 * Tells the activity that the user typed in the URL field, but only for changes that leave the
 * field non-empty and different from the current tab's URL.
 */
package unnamed;

import android.text.Editable;
import android.text.TextWatcher;

import com.syvofen.nakedbrowserprolts.NakedBrowserProActivity;

class UrlTextWatcher implements TextWatcher {
    final StartupTask task;

    UrlTextWatcher(StartupTask task) {
        this.task = task;
    }

    public void beforeTextChanged(CharSequence s, int start, int before, int count) {
    }

    public void onTextChanged(CharSequence s, int start, int before, int count) {
        String currentText = NakedBrowserProActivity.urlField.getText().toString();
        // Setting the field to the tab's own URL therefore never triggers onUrlTyped.
        if (currentText.length() <= 0 || currentText.equals(NakedBrowserProActivity.currentTab.url)) return;
        task.activity.onUrlTyped();
    }

    public void afterTextChanged(Editable s) {
    }
}
