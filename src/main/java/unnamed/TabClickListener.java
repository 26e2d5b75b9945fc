package unnamed;

import android.view.View;

import com.syvofen.nakedbrowserprolts.NakedBrowserProActivity;

class TabClickListener implements View.OnClickListener {
    final BrowserTab tab;

    TabClickListener(BrowserTab tab) {
        this.tab = tab;
    }

    public void onClick(View v) {
        // The right quarter of the button is its close area.
        if (TabTouchListener.downX > v.getWidth() * 0.75f) NakedBrowserProActivity.closeTab(tab);
        else tab.activate(true);
    }
}
