package unnamed;

import android.os.AsyncTask;

import com.syvofen.nakedbrowserprolts.NakedBrowserProActivity;

/**
 * Calls savePage off the UI thread with the menu position chosen in MenuActionListener.
 */
class SaveTask extends AsyncTask<Void, Void, Void> {
    private final int option;
    final MenuActionListener owner;

    SaveTask(MenuActionListener owner, int option) {
        this.owner = owner;
        this.option = option;
    }

    @Override
    protected Void doInBackground(Void... params) {
        NakedBrowserProActivity.savePage(owner.activity, option);
        return null;
    }
}
