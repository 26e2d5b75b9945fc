/*
 * Dialog button listener whose onClick has an empty body, so pressing its button runs no code of
 * its own.
 */
package unnamed;

import android.content.DialogInterface;

import com.syvofen.nakedbrowserprolts.NakedBrowserProActivity;

public class NoOpDialogListener implements DialogInterface.OnClickListener {
    final NakedBrowserProActivity activity;

	public NoOpDialogListener(NakedBrowserProActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(DialogInterface d, int which) {}
}
