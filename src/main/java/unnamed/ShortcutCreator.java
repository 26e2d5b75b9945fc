/*
 * Creates a home-screen shortcut to the current tab's URL when the dialog button is pressed. The
 * label comes from the text field, or from the URL if the field is empty. The icon is the page
 * favicon or a drawn letter tile. Below Android O it broadcasts the legacy install-shortcut
 * intent; from O on it asks ShortcutManager to pin a shortcut.
 */
package unnamed;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Icon;
import android.net.Uri;
import android.os.Build;
import android.widget.EditText;

import com.syvofen.nakedbrowserprolts.NakedBrowserProActivity;
import com.syvofen.nakedbrowserprolts.R;

public class ShortcutCreator implements DialogInterface.OnClickListener {
    final NakedBrowserProActivity activity;
	private final EditText titleInput;
	private final Activity context;

	public ShortcutCreator(NakedBrowserProActivity activity, EditText titleInput, Activity context) {
		this.activity = activity;
		this.titleInput = titleInput;
		this.context = context;
	}

	@Override
	public void onClick(DialogInterface d, int which) {
		activity.hideMenus();
		String title = titleInput.getText().toString();
		Bitmap icon = NakedBrowserProActivity.currentTab.webView.getFavicon(); 
		// A recycled favicon can no longer be drawn, so it is handled like a missing one.
		if(icon == null || icon.isRecycled()) {
			// no favicon: draw the first letter of the title on a black square
			String letter = title.length() > 0? title.charAt(0)+"" : "*";
			// The tile is 96 by 96 pixels, and the text size of 64 keeps one glyph well inside it.
			icon = Bitmap.createBitmap(96, 96, Bitmap.Config.ARGB_4444);
			Canvas canvas = new Canvas(icon);

			Paint iconPaint = new Paint();
			iconPaint.setColor(Color.BLACK);
			iconPaint.setStyle(Paint.Style.FILL);
			canvas.drawPaint(iconPaint);
			iconPaint.setColor(activity.getResources().getColor(R.color.mainwhite));
			iconPaint.setAntiAlias(true);
			iconPaint.setTextSize(64);
			android.graphics.Rect bounds = new android.graphics.Rect();
			iconPaint.getTextBounds(letter, 0, 1, bounds);
			// This centers the glyph's box. Example: width 40 and left 2 give x = (96-40)/2-2 =
			// 26. bounds.top is negative above the baseline, so subtracting it moves the baseline
			// down until the glyph is centered vertically.
			canvas.drawText(letter, ((96-bounds.width())/2)-bounds.left, ((96-bounds.height())/2)-bounds.top, iconPaint);
		}
		
		// A launcher refuses a shortcut without a name, so an empty title takes the address.
		if (title.length() == 0) title = NakedBrowserProActivity.currentTab.url;

		// Below O, the launcher receives the view intent, name and bitmap as extras of the
		// install-shortcut broadcast.
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.O){
			Intent shortcutIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(NakedBrowserProActivity.currentTab.url));
			Intent intent = new Intent();
		    intent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
		    intent.putExtra(Intent.EXTRA_SHORTCUT_NAME, title);
		    intent.putExtra(Intent.EXTRA_SHORTCUT_ICON, icon);
			    intent.setAction("com.android.launcher.action.INSTALL_SHORTCUT");
				activity.sendBroadcast(intent);
		} else {
		try{
		    ShortcutManager shortcutManager = activity.getSystemService(ShortcutManager.class);
		    if(shortcutManager.isRequestPinShortcutSupported()) {
		        // The current time in milliseconds is the shortcut id, so each press requests a
		        // separate shortcut rather than updating an existing one.
		        ShortcutInfo pinShortcutInfo = new ShortcutInfo.Builder(context, "" + System.currentTimeMillis()).
	                setShortLabel(title).
	                setLongLabel(title).
		            setIcon(Icon.createWithBitmap(icon)).
	                setIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(NakedBrowserProActivity.currentTab.url))).
		            build();
		        shortcutManager.requestPinShortcut(pinShortcutInfo, null);
	        }else{activity.showMessage("Shortcuts not supported by your home launcher.");}
		}catch(Exception ex){}
		}
		
		// The bitmap is recycled on every path, including when it is the favicon returned by the
		// WebView.
		icon.recycle();
	}
}
