/*
 * Click listener that closes the activity's menus on every tap, whichever view it is attached to.
 */
package unnamed;

import android.view.View;

import com.syvofen.nakedbrowserprolts.NakedBrowserProActivity;

public class ButtonClickListener implements View.OnClickListener {
 final NakedBrowserProActivity activity;

public ButtonClickListener(NakedBrowserProActivity activity) {
	 this.activity = activity;
}

 @Override
public void onClick(View v) {
	 activity.hideMenus();
}
}
