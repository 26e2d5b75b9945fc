/*
 * Handles a choice in a page menu dialog. Position 0 opens dialog 304, option 7 sends the current
 * page to the system print service, and every other option starts a SaveTask that calls savePage
 * off the UI thread.
 */
package unnamed;

import android.content.Context;
import android.content.DialogInterface;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintManager;

import com.syvofen.nakedbrowserprolts.NakedBrowserProActivity;

public class MenuActionListener implements DialogInterface.OnClickListener {
    final NakedBrowserProActivity activity;
    private final int mode;

    public MenuActionListener(NakedBrowserProActivity activity, int mode) {
        this.activity = activity;
        this.mode = mode;
    }

    public void onClick(DialogInterface dialog, int which) {
        // In mode 5, positions above 2 are shifted by three, so position 3 maps to option 6 and
        // position 4 to option 7, the print case; positions 0 to 2 stay unchanged.
        if (mode == 5 && which > 2) which += 3;
        switch (which) {
            case 0:
                activity.openDialog(304);
                break;
            case 7:
                PrintDocumentAdapter printAdapter = NakedBrowserProActivity.currentTab.webView.createPrintDocumentAdapter();
                PrintManager printManager = (PrintManager) (activity.getSystemService(Context.PRINT_SERVICE));
                String jobName = "Naked Browser Pro PDF";
                printManager.print(jobName, printAdapter, (new PrintAttributes.Builder()).build());
                break;
            // Every other position, after the shift, becomes the option passed to savePage.
            default:
                activity.showMessage("Saving...");
                activity.hideMenus();
                new SaveTask(this, which).execute();
                break;
        }
    }
}
