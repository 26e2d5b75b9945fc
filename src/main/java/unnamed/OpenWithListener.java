/*
 * Opens a URI in an app the user picks from a list dialog. The clicked index selects the
 * ResolvedApp whose component the VIEW intent is pinned to, so the dialog must list apps in the
 * same order as resolved.
 */
package unnamed;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import com.syvofen.nakedbrowserprolts.NakedBrowserProActivity;

public class OpenWithListener implements DialogInterface.OnClickListener {
    final NakedBrowserProActivity activity;
	private final ResolvedApp[] resolved;
	private final Uri uri;

	public OpenWithListener(NakedBrowserProActivity activity, Uri uri, ResolvedApp[] resolved) {
	    this.activity = activity;
	    this.uri = uri;
	    this.resolved = resolved;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
	    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
	    // The target activity starts as a new document in its own recents entry.
	    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
	    intent.setComponent(resolved[which].component);
	    activity.startActivity(intent);
	}
}
