package unnamed;

import android.view.ContextMenu;
import android.view.View;

import com.syvofen.nakedbrowserprolts.NakedBrowserProActivity;

class LocationRuleMenu
implements View.OnCreateContextMenuListener {
	LocationRuleMenu(
			final InitTask initTask ,
			final NakedBrowserProActivity a  ) {
		owner =   initTask ;
		$a  =   a  ;
	}
	final   InitTask owner ;
	private final   NakedBrowserProActivity $a ;
	
	public void onCreateContextMenu(
			final ContextMenu menu ,
			final View v  ,
			final ContextMenu.ContextMenuInfo menuInfo  ) {
		// The host is kept on the activity, which is also the click listener for every item below.
		$a.locationRuleHost = RuleUtils.hostOf($a.currentTab.url );
		menu.setHeaderTitle(  "Location rule "+$a.locationRuleHost )  ;
		menu.add(0, 422 , 0, "no rule")
		.setOnMenuItemClickListener($a);
		menu.add(0, 423, 0, "Allow & remember")
		.setOnMenuItemClickListener($a);
		menu.add(0, 424, 0, "Deny & remember")
		.setOnMenuItemClickListener($a);
		// An exclusive checkable group, so only one item shows as checked.
		menu.setGroupCheckable(0, true, true);
		// Item indices follow add order. A missing rule checks "no rule", "y" checks Allow, and
		// any other value checks Deny.
		if($a.currentTab.siteRule==null||$a.currentTab.siteRule.locationRule==null){menu.getItem(0).setChecked(true);return;}
		if($a.currentTab.siteRule.locationRule.equals("y")){
			menu.getItem(1).setChecked(true);
		}else{
			menu.getItem(2).setChecked(true);
		}
		
	}

}
