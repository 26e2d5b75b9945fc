/*
 * Builds the long-press menu of a suggestion button. The button's text goes into the shared
 * selectedText and into the header, and each search engine becomes one item.
 */
package unnamed;

import android.view.ContextMenu;
import android.view.View;
import android.widget.Button;

import com.syvofen.nakedbrowserprolts.NakedBrowserProActivity;

class SuggestContextMenuListener implements View.OnCreateContextMenuListener {
    final SearchSuggestTask task;
    private final NakedBrowserProActivity activity;

    SuggestContextMenuListener(SearchSuggestTask task, NakedBrowserProActivity activity) {
        this.task = task;
        this.activity = activity;
    }

    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        NakedBrowserProActivity.selectedText = ((Button) v).getText().toString();
        menu.setHeaderTitle(NakedBrowserProActivity.selectedText);
        // Ids start at 600, so engine index 2 gets 602, which keeps them apart from the 500-based
        // ids of the search engine button's menu; clicks go to the host activity.
        for (int i = 0; i < NakedBrowserProActivity.getSearchEngines(task.activity).size(); i++)
            menu.add(0, i + 600, 0, NakedBrowserProActivity.getSearchEngines(task.activity).get(i)[0]).setOnMenuItemClickListener(activity);
    }
}
