/*
 * Builds the page options context menu from current preferences and page state. It counts run-type
 * entries (JavaScript, plugins) and show-type entries (images, blocked content) so it can add one
 * combined entry. The activity handles every tap by item id.
 */
package unnamed;

import android.os.Build;
import android.view.ContextMenu;
import android.view.View;

import com.syvofen.nakedbrowserprolts.NakedBrowserProActivity;

class PageOptionsMenu
implements View.OnCreateContextMenuListener {
	PageOptionsMenu(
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
		  activity.contextMenuTarget="";
		int toRun =0, toShow =0;
		// The JavaScript entry appears only when _javascript is off; it defaults to on.
		if (!activity.prefs .getBoolean("_javascript", true)) {
			menu.add(0, 415 , 0, "Run JavaScript")
			.setOnMenuItemClickListener(activity );
			toRun ++;
		}
		String imagePolicy = activity.prefs
				.getString("_imagepolicy", "0");
		// The default policy "0", like any value other than "1" or "2", adds no images entry.
		if (imagePolicy.equals("1") || imagePolicy.equals("2")) {
			menu.add(0, 414  , 0, "Show images")
			.setOnMenuItemClickListener(activity );
			toShow ++;
		}
		// The empty branch means the plugins entry is added only below KitKat, and only when
		// _plugins is not "ON", for example the default ON_DEMAND.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT || activity.
				prefs .getString  ("_plugins", "ON_DEMAND")
				.equals("ON") ) {
		}else{
			menu
			.add(
					0,
					411 ,
					0,
					"Run all plugins on page")
			.setOnMenuItemClickListener(activity );
			toRun ++;
		}
		// This reads a static flag on the activity class, not a value held by this menu.
		if (NakedBrowserProActivity.hasBlockedContent ) {
			menu
			.add(
					0,
					418 ,
					0,
					"Allow blocked content")
			.setOnMenuItemClickListener(activity );
			toShow ++;
		}	
		// toRun=1 and toShow=1 gives "RUN & SHOW ALL". toRun=2 and toShow=0 gives "RUN ALL". A lone
		// item, or show items only, gives no combined entry.
		String s = "";
		if (toRun > 0&&toShow > 0) {s = "RUN & SHOW ALL";}
		else if (toRun > 1) {s = "RUN ALL";}
		if (s.length( ) > 0) {menu.add(
				0, 420 , 0, s)
		.setOnMenuItemClickListener(activity ); }

		// The entry appears whenever linklongpressaction differs from its default "0".
		if (!activity.prefs
				.getString("linklongpressaction", "0")
				.equals("0")) {
			menu.add(
					0,
					421 ,
					0,
					"Use link long press menu")
			.setOnMenuItemClickListener(activity );
		}
	}
}
