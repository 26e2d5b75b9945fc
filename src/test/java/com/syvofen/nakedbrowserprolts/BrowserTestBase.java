/*
 * Base for the Robolectric browser tests. Each test builds the real activity and drives its views,
 * then fires WebView callbacks by hand through the shadow WebView and the RecordingWebView shadow.
 * The activity keeps much of its state in static fields such as currentTab, urlField and handler,
 * so the helpers read those rather than the controller. Work posted to the main thread runs only
 * when the looper is idled, so every helper that triggers work ends with idle() before a test
 * asserts.
 */
package com.syvofen.nakedbrowserprolts;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.webkit.WebView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.InlineExecutorService;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

import unnamed.BrowserTab;

import static org.robolectric.Shadows.shadowOf;

/** Starts the browser as a user does and drives it as a user and the page engine would. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingWebView.class)
public abstract class BrowserTestBase {
    /**
     * Held so that the After hook and restart() can take the lifecycle down. It is null when a
     * test never called start().
     */
    protected ActivityController<NakedBrowserProActivity> controller;
    protected NakedBrowserProActivity activity;

    @Before
    public void runTasksInline() {
        // AsyncTasks then run inline on the calling thread, so their results are in place when the
        // call returns.
        ShadowPausedAsyncTask.overrideExecutor(new InlineExecutorService());
    }

    @After
    public void closeTheBrowser() {
        // Pausing, stopping and destroying releases what the activity holds before the next test
        // starts.
        if (controller != null) controller.pause().stop().destroy();
    }

    protected static SharedPreferences prefs() {
        // Tests commit settings here before start(), and the behaviour the new activity shows
        // follows them.
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    protected NakedBrowserProActivity start() {
        return start(new Intent(Intent.ACTION_MAIN));
    }

    protected NakedBrowserProActivity start(Intent intent) {
        // setup() runs create, start, postCreate and resume, then makes the activity visible, so
        // views have their laid-out sizes.
        controller = Robolectric.buildActivity(NakedBrowserProActivity.class, intent).setup();
        activity = controller.get();
        idle();
        return activity;
    }

    protected NakedBrowserProActivity restart() {
        // Preferences and saved data outlive the destroyed instance, and only the activity is
        // rebuilt.
        controller.pause().stop().destroy();
        return start();
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static void later(long ms) {
        // Advances the paused clock by ms and runs every message due by then, so delayed work can
        // complete.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    protected static BrowserTab tab() {
        return NakedBrowserProActivity.currentTab;
    }

    protected static String loaded() {
        return loaded(tab());
    }

    protected static String loaded(BrowserTab tab) {
        // Returns the URL of the last loadUrl call the shadow saw, not the URL a page finished
        // with.
        return shadowOf(tab.webView).getLastLoadedUrl();
    }

    protected static RecordingWebView web() {
        // Returns the RecordingWebView shadow of the current tab's view, for the calls it records.
        return Shadow.extract(tab().webView);
    }

    protected static void type(String text) {
        // Focuses the field first, as a user tapping it would.
        NakedBrowserProActivity.urlField.requestFocus();
        NakedBrowserProActivity.urlField.setText(text);
    }

    protected static void enter() {
        // Calls the field's onKeyDown itself rather than dispatching the event, so only the
        // field's own Enter handling runs.
        NakedBrowserProActivity.urlField.onKeyDown(KeyEvent.KEYCODE_ENTER, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        idle();
    }

    /** The engine's callbacks for a page that loads completely. */
    protected static void finish(BrowserTab tab, String url, String title) {
        WebView view = tab.webView;
        // The history entry goes in first, so back, forward and getUrl can see the page while the
        // callbacks run.
        shadowOf(view).pushEntryToHistory(url);
        // The callbacks follow the order a real load reports them: start, title, full progress,
        // then finish.
        shadowOf(view).getWebViewClient().onPageStarted(view, url, null);
        shadowOf(view).getWebChromeClient().onReceivedTitle(view, title);
        shadowOf(view).getWebChromeClient().onProgressChanged(view, 100);
        shadowOf(view).getWebViewClient().onPageFinished(view, url);
        idle();
    }

    /** Types the address, presses Enter and lets the page finish. */
    protected static void visit(String url, String title) {
        type(url);
        enter();
        finish(tab(), url, title);
    }

    /** A long press on the page: the engine hands it back to View, which runs the long-click listener. */
    protected static boolean longPressPage() {
        // Reads private View fields. mListenerInfo exists only once some listener has been set, so
        // this expects the activity to have set a long-click listener on the page.
        Object listeners = ReflectionHelpers.getField(tab().webView, "mListenerInfo");
        View.OnLongClickListener listener = ReflectionHelpers.getField(listeners, "mOnLongClickListener");
        return listener.onLongClick(tab().webView);
    }

    protected void click(int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    protected Menu menuOf(View view) {
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        // Builds the menu the view's own context-menu code would fill, without a real long press.
        view.createContextMenu(menu);
        return menu;
    }

    protected static void pick(Menu menu, int id) {
        // Selects the item by its id, not by its position.
        menu.performIdentifierAction(id, 0);
        idle();
    }
}
