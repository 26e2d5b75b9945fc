/*
 * Runs prepareOverlay on a worker thread. Then, on the UI thread, it clears the shared selected
 * text and removes the view tagged "overlay" from the window's decor view.
 */
package unnamed;

import android.os.AsyncTask;
import android.view.View;
import android.view.ViewGroup;

import com.syvofen.nakedbrowserprolts.NakedBrowserProActivity;

public class OverlayTask extends AsyncTask<Void, Void, Void> {
    final NakedBrowserProActivity activity;


    public OverlayTask(NakedBrowserProActivity activity) {
        this.activity = activity;
    }

    @Override
    protected Void doInBackground(Void... params) {
        NakedBrowserProActivity.prepareOverlay(activity);
        return null;
    }

    protected void onPostExecute(Void unused) {
        NakedBrowserProActivity.selectedText = null;
        ViewGroup root = (ViewGroup) activity.getWindow().getDecorView();
        // Only the first view found with this tag is removed.
        View view = root.findViewWithTag("overlay");
        root.removeView(view);
    }
}
