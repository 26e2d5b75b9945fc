package unnamed;

import android.view.View;

class TabSwitchClickListener implements View.OnClickListener {
    final BrowserTab tab;

    TabSwitchClickListener(BrowserTab tab) {
        this.tab = tab;
    }

    public void onClick(View v) {
        // An already active tab is reselected instead (activate -> requestSwitch).
        tab.activate(true);
    }
}
