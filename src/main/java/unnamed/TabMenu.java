/*
 * Fills the tab button's context menu with six fixed entries, from undo close tab to making a
 * launcher shortcut. The activity's menu click handler tells the entries apart only by the item
 * ids set here. Ids run from 406 to 419 but are not contiguous, and menu order does not follow id
 * order.
 */
package unnamed;

import android.view.ContextMenu;
import android.view.View;

import com.syvofen.nakedbrowserprolts.NakedBrowserProActivity;

class TabMenu
implements View.OnCreateContextMenuListener {
	TabMenu(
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
		menu.add(0, 407  , 0, "Undo close tab")
		.setOnMenuItemClickListener(activity );
		menu.add(0, 419  , 0, "Duplicate tab")
		.setOnMenuItemClickListener(activity ); 
		menu.add(0, 416  , 0, "See open tabs list & more")
		.setOnMenuItemClickListener(activity ); 	
		menu.add(0, 412  , 0, "Tab history")
		.setOnMenuItemClickListener(activity );
		menu.add(0, 408  , 0, "New bookmark")
		.setOnMenuItemClickListener(activity ); 
		menu.add(0, 406   , 0, "Make launcher shortcut")
		.setOnMenuItemClickListener(activity ); 
	}

}
