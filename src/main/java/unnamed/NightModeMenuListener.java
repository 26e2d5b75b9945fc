/*
 * Builds a one-item context menu with a checkable night mode entry, id 409, whose tick mirrors the
 * "jsnightmode" preference, which defaults to off. The item does not toggle the preference itself;
 * its clicks go to the host activity's menu item handler.
 */
package unnamed;

import android.view.ContextMenu;
import android.view.View;

import com.syvofen.nakedbrowserprolts.NakedBrowserProActivity;

public class NightModeMenuListener implements View.OnCreateContextMenuListener {
    final NakedBrowserProActivity activity;
    private final NakedBrowserProActivity host;
    public NightModeMenuListener(NakedBrowserProActivity activity, NakedBrowserProActivity host) {
        this.activity = activity;
        this.host = host;
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        menu.add(0, 409, 0, "Use JavaScript night mode").setOnMenuItemClickListener(host)
                .setCheckable(true).setChecked(NakedBrowserProActivity.prefs.getBoolean("jsnightmode", false));
    }
}
