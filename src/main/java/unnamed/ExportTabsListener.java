/*
 * Writes every open tab to a text file, one serialized RuleRecord per line, with all tabs under
 * one shared group title.
 */
package unnamed;

import android.view.View;

import com.syvofen.nakedbrowserprolts.NakedBrowserProActivity;

import java.text.SimpleDateFormat;
import java.util.Date;

public class ExportTabsListener implements View.OnClickListener {
    final NakedBrowserProActivity activity;

    public ExportTabsListener(NakedBrowserProActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        // One Date feeds both the file name and the group title, so their timestamps always match;
        // kk gives hours 1 to 24.
        Date now = new Date();
        String fileName = "tabs_" + new SimpleDateFormat("y.MM.dd_kk.mm.ss").format(now) + ".txt";
        String groupTitle = "tabs " + new SimpleDateFormat("y/MM/dd kk:mm:ss").format(now);
        StringBuilder exportContent = new StringBuilder();
        for (BrowserTab tab : NakedBrowserProActivity.tabs) {
            exportContent.append(new RuleRecord(groupTitle, tab.url, tab.title).toString()).append("\n");
        }
        // With no open tabs, exportFile receives an empty string.
        activity.exportFile(fileName, exportContent.toString());
    }
}
