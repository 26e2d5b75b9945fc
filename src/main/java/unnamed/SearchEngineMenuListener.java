/*
 * Fills the search engine button's context menu with one item per engine, under a header showing
 * the URL field text.
 */
package unnamed;

import android.view.ContextMenu;
import android.view.View;

import com.syvofen.nakedbrowserprolts.NakedBrowserProActivity;

class SearchEngineMenuListener implements View.OnCreateContextMenuListener {
    final InitTask task;
    private final NakedBrowserProActivity activity;

    SearchEngineMenuListener(InitTask task, NakedBrowserProActivity activity) {
        this.task = task;
        this.activity = activity;
    }

    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        menu.setHeaderTitle(NakedBrowserProActivity.urlField.getText());
        for (int i = 0; i < NakedBrowserProActivity.getSearchEngines(task.activity).size(); i++) {
            // The item id is 500 plus the engine's index, so the third engine gets 502, and the
            // host activity receives the click. With the parser's cap of 100 engines, the ids stay
            // within 500 to 599.
            menu.add(0, i + 500, 0, NakedBrowserProActivity.getSearchEngines(task.activity).get(i)[0]).setOnMenuItemClickListener(activity);
        }
    }
}
