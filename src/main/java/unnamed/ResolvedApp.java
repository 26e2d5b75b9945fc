package unnamed;

import android.content.ComponentName;
import android.graphics.drawable.Drawable;

/**
 * An app that can open a URL, as listed in the "Open in alternate app" dialog.
 */
public final class ResolvedApp {
    public final String label;
    public final Drawable icon;
    public final ComponentName component;

    public ResolvedApp(String label, Drawable icon, ComponentName component) {
        this.label = label;
        this.icon = icon;
        this.component = component;
    }

    @Override
    public String toString() {
        // ArrayAdapter shows this text in the list row.
        return label;
    }
}
