/*
 * Drives bookmarking, tab export and browsing history through the activity as a user would, and
 * checks what survives a restart. Bookmarks outlive restart(), so a test saves something, rebuilds
 * the activity and reads it back through the bookmark list. History is read through the static
 * suggestion lookup. Two tests set pendingUrl and send handler message 1222 by hand to check how
 * the scroll position is restored.
 */
package com.syvofen.nakedbrowserprolts;

import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Test;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import unnamed.BrowserTab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class BookmarksHistoryTest extends BrowserTestBase {

    /**
     * Opens the bookmark panel with its button. The list it returns holds a group heading TextView
     * first, then one Button per bookmark.
     */
    private ViewGroup bookmarkList() {
        click(R.id.btBookmarks);
        return activity.findViewById(R.id.bookmarksList);
    }

    @Test
    public void aBookmarkSurvivesARestartAndLoadsWhenPicked() {
        start();
        visit("https://kept.example/", "Kept");
        // Whatever action 408 does, the checks after the restart need it to have stored the
        // current page under its title.
        activity.onContextMenuAction(408);
        // The new activity has to read the bookmark back, because the instance that saved it is
        // destroyed.
        restart();
        ViewGroup list = bookmarkList();
        assertEquals("bookmarks", ((TextView) list.getChildAt(0)).getText().toString());
        Button entry = (Button) list.getChildAt(1);
        assertEquals("Kept", entry.getText().toString());
        entry.performClick();
        assertEquals("https://kept.example/", loaded());
        assertEquals(View.GONE, activity.findViewById(R.id.bookmarksView).getVisibility());
    }

    @Test
    public void aTitleWithATabAndANewlineRoundTrips() {
        start();
        // The title holds a real tab, a literal backslash-n and a real newline, which a line-based
        // store could confuse. All three must come back unchanged.
        visit("https://tabbed.example/", "a\tb\\n\nc");
        activity.onContextMenuAction(408);
        restart();
        assertEquals("a\tb\\n\nc", ((Button) bookmarkList().getChildAt(1)).getText().toString());
    }

    @Test
    public void saveTabsToBookmarksMakesOneGroupWithEveryTab() {
        start();
        visit("https://one.example/", "One");
        click(R.id.btNewTab);
        visit("https://two.example/", "Two");
        click(R.id.btSaveTabsToBookmarks);
        ViewGroup list = bookmarkList();
        // One heading plus two entries means both tabs landed in a single group.
        assertEquals(3, list.getChildCount());
        assertTrue(((TextView) list.getChildAt(0)).getText().toString().startsWith("tabs "));
        assertEquals("One", ((Button) list.getChildAt(1)).getText().toString());
        assertEquals("Two", ((Button) list.getChildAt(2)).getText().toString());
    }

    @Test
    public void exportWritesOneLinePerTab() throws Exception {
        start();
        visit("https://one.example/", "One");
        click(R.id.btNewTab);
        visit("https://two.example/", "Two");
        click(R.id.btExportTabs);
        // Only names shaped tabs_*.txt in the app's external files folder count, and exactly one
        // such file must exist.
        File[] files = activity.getExternalFilesDir(null).listFiles((dir, name) -> name.startsWith("tabs_") && name.endsWith(".txt"));
        assertEquals(1, files.length);
        List<String> lines = Files.readAllLines(files[0].toPath());
        assertEquals(2, lines.size());
        // Each line ends with tab, URL, tab, title. Whatever comes before the first tab is not
        // checked.
        assertTrue(lines.get(0).endsWith("\thttps://one.example/\tOne"));
        assertTrue(lines.get(1).endsWith("\thttps://two.example/\tTwo"));
    }

    @Test
    public void aFinishedPageIsInHistoryAndItsMenuRemovesIt() {
        start();
        visit("https://seen.example/", "Seen");
        // Finishing the page records it, so a search on part of its host returns it first.
        assertEquals("https://seen.example/", NakedBrowserProActivity.getSuggestions("seen").get(0));
        // The halt-history button's context menu lists history entries. Picking the item with id 0
        // deletes that entry from the suggestions.
        Menu menu = menuOf(activity.findViewById(R.id.btHaltHistory));
        assertEquals("https://seen.example/", menu.getItem(0).getTitle().toString());
        pick(menu, 0);
        assertTrue(NakedBrowserProActivity.getSuggestions("seen").isEmpty());
    }

    @Test
    public void haltedHistoryRecordsNothing() {
        start();
        // A plain click toggles the halt, and the button's activated state shows that it is on.
        click(R.id.btHaltHistory);
        assertTrue(activity.findViewById(R.id.btHaltHistory).isActivated());
        visit("https://private.example/", "Private");
        assertTrue(NakedBrowserProActivity.getSuggestions("private").isEmpty());
    }

    @Test
    public void message1222ScrollsToTheSavedPositionAndIgnoresJunk() {
        start();
        BrowserTab tab = tab();
        // The handler takes its target from pendingUrl. With s:500 the page ends at scroll 2000
        // here, and the non-numeric s:x then leaves it at 0 rather than at 2000.
        NakedBrowserProActivity.pendingUrl = "s:500";
        NakedBrowserProActivity.handler.sendEmptyMessage(1222);
        idle();
        assertEquals(2000, tab.webView.getScrollY());
        NakedBrowserProActivity.pendingUrl = "s:x";
        NakedBrowserProActivity.handler.sendEmptyMessage(1222);
        idle();
        assertEquals(0, tab.webView.getScrollY());
    }

    @Test
    public void aRestartPutsTheCurrentPageBackAtItsScrollPosition() {
        start();
        visit("https://long.example/", "Long");
        tab().webView.setScrollY(1000);
        restart();
        // The position is restored after a delay, so 600 ms of looper time pass before the check.
        later(600);
        assertEquals(1000, tab().webView.getScrollY());
        // Restoring the position consumes pendingUrl.
        assertEquals(null, NakedBrowserProActivity.pendingUrl);
        // Once the page reports full progress, the wake lock must no longer be held.
        assertFalse(NakedBrowserProActivity.getWakeLock().isHeld() && tab().progress == 100);
    }
}
