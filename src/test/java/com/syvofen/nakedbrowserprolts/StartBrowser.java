/*
 * Launches the main activity under Robolectric with AsyncTask work run inline. If the url system
 * property is set, it launches with a VIEW intent for that URL. It then runs the main looper and
 * prints the window's view tree, one view per line, indented two spaces per level.
 */
package com.syvofen.nakedbrowserprolts;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.util.concurrent.InlineExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the browser under Robolectric, the host this machine has, and prints what its window
 * shows. Not a test: run it with mvn -q test -Dtest=StartBrowser [-Durl=https://…].
 */
@RunWith(RobolectricTestRunner.class)
public class StartBrowser {

    @Test
    public void start() {
        // AsyncTasks run on the calling thread, so their results are in place before the looper is
        // idled.
        ShadowPausedAsyncTask.overrideExecutor(new InlineExecutorService());
        String url = System.getProperty("url", "");
        // An empty or absent url property starts the browser as the launcher would.
        Intent intent = url.isEmpty() ? new Intent(Intent.ACTION_MAIN) : new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        NakedBrowserProActivity activity = Robolectric.buildActivity(NakedBrowserProActivity.class, intent).setup().get();
        shadowOf(activity.getMainLooper()).idle();
        print(activity.getWindow().getDecorView(), "");
    }

    private static void print(View view, String indent) {
        StringBuilder line = new StringBuilder(indent).append(view.getClass().getSimpleName());
        // A view with an id prints its resource name, or the raw number when the id has no
        // resource entry.
        if (view.getId() != View.NO_ID) {
            try {
                line.append(" #").append(view.getResources().getResourceEntryName(view.getId()));
            } catch (RuntimeException e) {
                line.append(" #").append(view.getId());
            }
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            line.append(" \"").append(((TextView) view).getText()).append('"');
        // Visible views get no marker; others are marked gone or invisible.
        line.append(view.getVisibility() == View.VISIBLE ? "" : view.getVisibility() == View.GONE ? " (gone)" : " (invisible)");
        // WebViews also print the last URL loaded into them, read from the shadow.
        if (view instanceof WebView) line.append(" loaded=").append(shadowOf((WebView) view).getLastLoadedUrl());
        System.out.println(line);
        // WebView is a ViewGroup, but its children are left out.
        if (view instanceof ViewGroup && !(view instanceof WebView))
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i), indent + "  ");
    }
}
