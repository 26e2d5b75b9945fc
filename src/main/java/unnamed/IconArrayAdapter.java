/*
 * List adapter that shows app entries with an icon beside each label. The base ArrayAdapter builds
 * each row's text from the activities array. getView then sets the drawable at the same position
 * in the icons array on the left of that row's text1 label.
 */
package unnamed;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.syvofen.nakedbrowserprolts.NakedBrowserProActivity;

public class IconArrayAdapter extends ArrayAdapter {
    final NakedBrowserProActivity activity;
	private final ResolvedApp[] icons;

	public IconArrayAdapter(NakedBrowserProActivity activity,
			Context context, int resourceId, int textviewId,
			ResolvedApp[] activities, ResolvedApp[] icons) {
		super(context, resourceId, textviewId, activities);
		this.activity = activity;
		this.icons = icons;
	}

	public View getView(int position, View convertView, 
			ViewGroup parent) {
 
		View v = super.getView(position, convertView, parent);
		TextView lbl = v.findViewById(android.R.id.text1);
		// icons must be at least as long as the list. Its drawables need bounds already set,
		// because setCompoundDrawables does not set them.
		lbl.setCompoundDrawables(icons[position].icon,null,null,null);
		// This is a 5 dp gap converted to pixels: at density 3.0 it gives 15 px.
		lbl.setCompoundDrawablePadding((int)(5*activity.getResources().getDisplayMetrics().density));
			 
		return v;
	}   
}
