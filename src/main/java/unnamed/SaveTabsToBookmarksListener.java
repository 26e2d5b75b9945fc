/*
 * Adds each open tab to the bookmarks as a serialized RuleRecord, with all tabs sharing one
 * timestamped group title, then shows a confirmation.
 */
package unnamed;

import android.view.View;

import com.syvofen.nakedbrowserprolts.NakedBrowserProActivity;

import java.text.SimpleDateFormat;
import java.util.Date;

public class SaveTabsToBookmarksListener implements View.OnClickListener {
    final NakedBrowserProActivity activity;

    public SaveTabsToBookmarksListener(NakedBrowserProActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        Date tabsTimeStamp = new Date();
        // The title is computed once, before the loop, so every tab from one tap lands in the same
        // group; kk gives hours 1 to 24.
        String groupTitle = "tabs " + new SimpleDateFormat("y/MM/dd kk:mm:ss").format(tabsTimeStamp);
        for (BrowserTab tab : NakedBrowserProActivity.tabs) {
            NakedBrowserProActivity.bookmarks.add(new RuleRecord(groupTitle, tab.url, tab.title).toString());
        }
        activity.showMessage("Saved to new bookmarks group.");
    }
}
