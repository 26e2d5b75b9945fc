/*
 * Builds a one-item context menu with a checkable "Immersive, if supported" entry. The entry's
 * check mirrors the _immersivefullscreen preference, and the activity handles the tap through item
 * id 425.
 */
package unnamed;

import android.view.ContextMenu;
import android.view.View;

import com.syvofen.nakedbrowserprolts.NakedBrowserProActivity;

class ImmersiveMenu
implements View.OnCreateContextMenuListener {
	ImmersiveMenu(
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
		// The check defaults to off when _immersivefullscreen has never been stored.
		menu
		.add(
				0,
				425 ,
				0,
				"Immersive, if supported"
				)
		.setOnMenuItemClickListener(activity )
		.setCheckable(true)
		.setChecked(
				activity.prefs .getBoolean(
						"_immersivefullscreen",
						false) );
	}

}
