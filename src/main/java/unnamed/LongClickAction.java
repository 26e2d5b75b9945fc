package unnamed;

import android.view.View;

import com.syvofen.nakedbrowserprolts.NakedBrowserProActivity;

class LongClickAction
implements View.OnLongClickListener {
	LongClickAction(
			final InitTask initTask ) {
		owner =   initTask ;
	}
	final   InitTask owner ;
	public boolean onLongClick(
			final View v ) {
		// Only prepareAction gets the activity. performAction takes no arguments and runs after
		// it.
		NakedBrowserProActivity.prepareAction(owner.activity) ;
		NakedBrowserProActivity.performAction( );
		return true ;
	}
}
