/*
 * Long-press handler that toggles the current tab's site rule and reapplies rules either way. When
 * toggleRule returns true, it also runs activity action 417 after the rules are applied.
 */
package unnamed;

import android.view.View;

import com.syvofen.nakedbrowserprolts.NakedBrowserProActivity;

class LongClickToggle
implements View.OnLongClickListener {
	LongClickToggle(
			final InitTask initTask ) {
		owner =   initTask ;
	}
	final   InitTask owner ;
	public boolean onLongClick(
			final View view ) {
		if (RuleUtils.toggleRule(NakedBrowserProActivity.currentTab)) {
			
			NakedBrowserProActivity.applyRules(NakedBrowserProActivity.currentTab);
			owner.  activity.onContextMenuAction (417);
		}else{

			NakedBrowserProActivity.applyRules(NakedBrowserProActivity.currentTab);
		}
		return true ;
	}

}
