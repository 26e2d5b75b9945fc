/*
 * Builds the user-agent rule menu for a button whose text names the agent in use. Item 700 is "no
 * rule", and each name in the activity's userAgentNames gets id 701 plus its list index, so id
 * minus 701 gives the index.
 */
package unnamed;

import android.view.ContextMenu;
import android.view.View;
import android.widget.Button;

import com.syvofen.nakedbrowserprolts.NakedBrowserProActivity;

class UserAgentMenu
implements View.OnCreateContextMenuListener {
	UserAgentMenu(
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
		String currentName = ((Button)v).getText().toString();
		menu.setHeaderTitle(  "User agent rule" )  ;
		menu.add(0, 700 , 0, "no rule")
		.setOnMenuItemClickListener(activity );
		for (int x =0; x <activity.userAgentNames.size ( );x ++){
			menu.add(0, 700 +1+x, 0, activity .userAgentNames .get (x ))
			.setOnMenuItemClickListener(activity );
			// Matching is by exact text. For example, if the button shows the third name (x=2, id
			// 703), menu index 3 is checked, because index 0 holds "no rule".
			if (activity .userAgentNames .get (x ).equals( currentName )){menu.getItem(x +1).setChecked(true);}
		}
		menu.setGroupCheckable(0, true, true);
		// When the tab has no site rule, or its rule sets no user agent, "no rule" is checked.
		if(activity.currentTab.siteRule==null||activity.currentTab.siteRule.userAgent==null){menu.getItem(0).setChecked(true);}
	}
}
