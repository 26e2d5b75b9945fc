/*
 * Tests the first launch: one tab on the start page, the homepage preference, VIEW intents,
 * buttons finished off on the main thread after worker-thread work, the image buttons' pictures,
 * and what enter does with an address, with words and with blanks.
 */
package com.syvofen.nakedbrowserprolts;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.View;
import android.widget.ImageButton;

import org.junit.Test;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

public class StartTest extends BrowserTestBase {

    @Test
    public void startShowsOneTabOnTheStartPage() {
        start();
        assertEquals(1, NakedBrowserProActivity.tabs.size());
        assertTrue(NakedBrowserProActivity.startPageUrl.endsWith("/start.html"));
        assertEquals(NakedBrowserProActivity.startPageUrl, loaded());
        assertTrue(NakedBrowserProActivity.urlField.hasFocus());
    }

    @Test
    public void startOnAWorkerThreadLeavesTheButtonsToTheMainThread() throws InterruptedException {
        ArrayList<Runnable> tasks = new ArrayList<>();
        // Collects AsyncTask work instead of running it, so the test decides when the work runs
        // and on which thread.
        ShadowPausedAsyncTask.overrideExecutor(tasks::add);
        start();
        // Runs the collected work on a separate thread and waits for it to end.
        Thread worker = new Thread(() -> tasks.forEach(Runnable::run));
        worker.start();
        worker.join();
        View forward = activity.findViewById(R.id.btForward);
        // Right after the worker ends, the forward button is not yet long-clickable; it becomes so
        // only after idle(), so that step happens on the main thread.
        assertFalse(forward.isLongClickable());
        idle();
        assertTrue(forward.isLongClickable());
    }

    @Test
    public void theImageButtonsShowTheirPicturesAndHaltedHistoryItsOwn() {
        start();
        // Each listed button must show a bitmap; getCurrent() unwraps state or level drawables to
        // the one currently shown.
        for (int id : new int[]{R.id.btNewTab, R.id.btForward, R.id.btHaltHistory, R.id.btShowKeyboard, R.id.btShowDownloads,
                R.id.btFindOnPage, R.id.btToggleFullScreenPortrait})
            assertTrue(((ImageButton) activity.findViewById(id)).getDrawable().getCurrent() instanceof BitmapDrawable);
        ImageButton halt = activity.findViewById(R.id.btHaltHistory);
        Drawable recording = halt.getDrawable().getCurrent();
        click(R.id.btHaltHistory);
        // The click must swap the halt-history picture for a different drawable.
        assertNotSame(recording, halt.getDrawable().getCurrent());
    }

    @Test
    public void startLoadsTheHomepageSetting() {
        prefs().edit().putString("homepage", "https://home.example/").commit();
        start();
        assertEquals("https://home.example/", loaded());
    }

    @Test
    public void viewIntentOpensItsUrl() {
        start(new Intent(Intent.ACTION_VIEW, Uri.parse("https://example.org/page")));
        assertEquals(1, NakedBrowserProActivity.tabs.size());
        assertEquals("https://example.org/page", loaded());
    }

    @Test
    public void enterLoadsATypedAddress() {
        start();
        type("example.org/a");
        enter();
        assertEquals("http://example.org/a", loaded());
        assertEquals("http://example.org/a", tab().url);
    }

    @Test
    public void enterSearchesWordsWithTheFirstEngine() {
        start();
        type("naked browser");
        enter();
        // Words go to the first engine with the space encoded as %20.
        assertEquals("https://www.google.com/search?btnI=1&q=naked%20browser", loaded());
    }

    @Test
    public void enterOnAnEmptyFieldLoadsNothing() {
        start();
        String before = loaded();
        // Whitespace alone counts as empty, so nothing new loads.
        type("   ");
        enter();
        assertEquals(before, loaded());
    }
}
