/*
 * Builds a one-item context menu with a checkable "Use system downloader" entry. The entry's check
 * mirrors the systemdownloader preference, and the activity handles the tap through item id 413.
 */
package unnamed;

import android.view.ContextMenu;
import android.view.View;

import com.syvofen.nakedbrowserprolts.NakedBrowserProActivity;

class DownloaderMenu
implements View.OnCreateContextMenuListener {
	DownloaderMenu(
			final InitTask initTask ,
			final NakedBrowserProActivity activity  ) {
		owner =   initTask ;
		this.activity  =   activity  ;
	}
	final   InitTask owner ;
	private final   NakedBrowserProActivity activity ;
	
	public void onCreateContextMenu(
			final ContextMenu menu ,
			final View v  ,
			final ContextMenu.ContextMenuInfo menuInfo  ) {
		// The check defaults to on when systemdownloader has never been stored, so a fresh install
		// shows the system downloader as chosen.
		menu
		.add(
				0,
				413,
				0, 
				"Use system downloader"
				)
		.setOnMenuItemClickListener(activity )
		.setCheckable(true)
		.setChecked(
				activity.prefs .getBoolean(
						"systemdownloader",
						true) );
	}

}
