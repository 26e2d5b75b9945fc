/*
 * Long-press handler that clears the current tab's site rule, reapplies rules to that tab, and
 * consumes the press.
 */
package unnamed;

import android.view.View;

import com.syvofen.nakedbrowserprolts.NakedBrowserProActivity;

class LongClickReset
implements View.OnLongClickListener {
LongClickReset(
		final InitTask initTask ) {
owner =   initTask ;
}
final   InitTask owner ;
public boolean onLongClick(
		final View view ) {
	RuleUtils.resetRule(NakedBrowserProActivity.currentTab);
	NakedBrowserProActivity.applyRules(NakedBrowserProActivity.currentTab);
	return true ;
}

}
