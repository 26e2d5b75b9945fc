package unnamed;

import android.os.Build;
import android.view.ContextMenu;
import android.view.View;

import com.syvofen.nakedbrowserprolts.NakedBrowserProActivity;

class PageOptionsMenu
implements View.OnCreateContextMenuListener {
	PageOptionsMenu(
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
		  // The target is cleared each time this menu opens.
		  $a.contextMenuTarget="";
		// n1 counts things to run, n2 counts things to show
		int n1 =0, n2 =0;
		if (!$a.prefs .getBoolean("_javascript", true)) {
			menu.add(0, 415 , 0, "Run JavaScript")
			.setOnMenuItemClickListener($a );
			n1 ++;
		}
		String imp = $a.prefs
				.getString("_imagepolicy", "0");
		if (imp.equals("1") || imp.equals("2")) {
			menu.add(0, 414  , 0, "Show images")
			.setOnMenuItemClickListener($a );
			n2 ++;
		}
		// The plugins item appears only below SDK 19 when the plugins pref is not "ON". The empty
		// branch adds nothing.
		if (Build.VERSION.SDK_INT >= 19 || $a.
				prefs .getString  ("_plugins", "ON_DEMAND")
				.equals("ON") ) {
		}else{
			menu
			.add(
					0,
					411 ,
					0,
					"Run all plugins on page")
			.setOnMenuItemClickListener($a );
			n1 ++;
		}
		if (NakedBrowserProActivity.hasBlockedContent ) {
			menu
			.add(
					0,
					418 ,
					0,
					"Allow blocked content")
			.setOnMenuItemClickListener($a );
			n2 ++;
		}	
		// n1=1 and n2=1 gives "RUN & SHOW ALL". n1=2 and n2=0 gives "RUN ALL". A lone item, or
		// show items only, gives no combined entry.
		String s = "";
		if (n1 > 0&&n2 > 0) {s = "RUN & SHOW ALL";}
		else if (n1 > 1) {s = "RUN ALL";}
		if (s.length( ) > 0) {menu.add(
				0, 420 , 0, s)
		.setOnMenuItemClickListener($a ); }

		// Shown only when the pref is set and not "0".
		if (!$a.prefs
				.getString("linklongpressaction", "0")
				.equals("0")) {
			menu.add(
					0,
					421 ,
					0,
					"Use link long press menu")
			.setOnMenuItemClickListener($a );
		}
	}
}
