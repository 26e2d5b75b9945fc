package unnamed;

import android.view.MenuItem;
import android.view.View;

import com.syvofen.nakedbrowserprolts.NakedBrowserProActivity;

class DelayedMessageClick
implements MenuItem .OnMenuItemClickListener {
	DelayedMessageClick(
			final TabActions tabActions ,
			final String target ,
			final View v
			) {
		parent =   tabActions ;
		url =   target ;
		view =   v ;
		
	}
	final   TabActions parent ;
	private final String url ;
	private final View view ;
	
	public boolean onMenuItemClick(
			final MenuItem item ) {
		// The URL leaves the history first. Message 117 carries the view and is posted 1 ms later,
		// so it runs on a later handler pass instead of inside this callback.
		CacheCleaner.removeFromHistory(url );
		NakedBrowserProActivity.handler.sendMessageDelayed(
				NakedBrowserProActivity.handler.obtainMessage(
						117 , view ), 1);
				
		return true ;
	}
}
