package unnamed;

import android.view.ContextMenu;
import android.view.View;

import com.syvofen.nakedbrowserprolts.NakedBrowserProActivity;

import java.util.ArrayList;

/** Context menu of the toolbar's halt-history button: pick recent URLs to remove from history. */
class TabActions implements View.OnCreateContextMenuListener {
    final InitTask owner;

    TabActions(InitTask initTask) {
        owner = initTask;
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        menu.setHeaderTitle("Remove from history");
        History history = NakedBrowserProActivity.history;
        ArrayList<String> urls = history == null ? new ArrayList<>() : history.recent(10);
        // Each item carries its URL in its own listener, which cleans it and re-opens this menu on
        // v, so entries can be removed one after another. The ids only keep the items apart.
        for (int i = 0; i < urls.size(); i++) {
            String url = urls.get(i);
            menu.add(0, i, 0, url).setOnMenuItemClickListener(new DelayedMessageClick(this, url, v));
        }
        if (urls.isEmpty()) menu.add(0, 0, 0, "History is empty").setEnabled(false);
    }
}
