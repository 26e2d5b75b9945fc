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
		// Only prepareForwardJump gets the activity. jumpForward takes no arguments and runs after
		// it.
		NakedBrowserProActivity.prepareForwardJump(owner.activity) ;
		NakedBrowserProActivity.jumpForward( );
		return true ;
	}
}
