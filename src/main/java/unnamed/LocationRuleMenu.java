/*
 * Builds the location-permission rule menu for the current tab's host. The activity handles all
 * three entries through ids 422 to 424, and the entry matching the tab's current site rule starts
 * checked.
 */
package unnamed;

import android.view.ContextMenu;
import android.view.View;

import com.syvofen.nakedbrowserprolts.NakedBrowserProActivity;

class LocationRuleMenu
implements View.OnCreateContextMenuListener {
	LocationRuleMenu(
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
		// The host is stored on the activity before the menu shows, so a later tap applies to the
		// host named in the header.
		activity.locationRuleHost = RuleUtils.hostOf(activity.currentTab.url );
		menu.setHeaderTitle(  "Location rule "+activity.locationRuleHost )  ;
		menu.add(0, 422 , 0, "no rule")
		.setOnMenuItemClickListener(activity);
		menu.add(0, 423, 0, "Allow & remember")
		.setOnMenuItemClickListener(activity);
		menu.add(0, 424, 0, "Deny & remember")
		.setOnMenuItemClickListener(activity);
		// Group 0 is exclusive. Items sit at indices 0, 1 and 2 in the order they were added,
		// which the getItem calls below rely on.
		menu.setGroupCheckable(0, true, true);
		if(activity.currentTab.siteRule==null||activity.currentTab.siteRule.locationRule==null){menu.getItem(0).setChecked(true);return;}
		// Any stored value other than "y" checks "Deny & remember".
		if(activity.currentTab.siteRule.locationRule.equals("y")){
			menu.getItem(1).setChecked(true);
		}else{
			menu.getItem(2).setChecked(true);
		}
		
	}

}
