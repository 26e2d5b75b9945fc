/*
 * Dialog button listener that runs the activity's secondaryAction when pressed; it ignores the
 * dialog and the button index.
 */
package unnamed;

import android.content.DialogInterface;

import com.syvofen.nakedbrowserprolts.NakedBrowserProActivity;

public class DialogDismissListener implements DialogInterface.OnClickListener {
    final NakedBrowserProActivity activity;

public DialogDismissListener(NakedBrowserProActivity activity) {
    this.activity = activity;
}

@Override
public void onClick(DialogInterface d, int which) {
    activity.secondaryAction();
}
}
