/*
 * Tests tab handling: opening, switching, closing and undoing, duplicating, the tab list, a tab's
 * history, discarding WebViews beyond a threshold, restoring after a restart, and closing the last
 * tab. Checks read NakedBrowserProActivity's static tabs list, the web view container, whose first
 * child is the current tab's WebView, and the tab bar, along with each BrowserTab's url, active
 * flag, opener and webView.
 */
package com.syvofen.nakedbrowserprolts;

import android.app.AlertDialog;
import android.graphics.Typeface;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.Button;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import unnamed.BrowserTab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

public class TabsTest extends BrowserTestBase {

    @Test
    public void aNewTabBecomesCurrentWithTheUrlFieldFocused() {
        start();
        visit("https://one.example/", "One");
        BrowserTab first = tab();
        click(R.id.btNewTab);
        assertEquals(2, NakedBrowserProActivity.tabs.size());
        // The new tab is appended, and its button takes the matching slot in the tab bar.
        assertSame(NakedBrowserProActivity.tabs.get(1), tab());
        assertFalse(first.active);
        assertSame(tab().webView, NakedBrowserProActivity.webViewContainer.getChildAt(0));
        assertSame(tab().tabButton, NakedBrowserProActivity.tabBar.getChildAt(1));
        assertEquals(NakedBrowserProActivity.startPageUrl, loaded());
        assertTrue(NakedBrowserProActivity.urlField.hasFocus());
    }

    @Test
    public void aClickOnATabButtonSwitchesToIt() {
        start();
        visit("https://one.example/", "One");
        BrowserTab first = tab();
        click(R.id.btNewTab);
        // A switch by tab button needs idle() before the checks.
        first.tabButton.performClick();
        idle();
        assertSame(first, tab());
        assertTrue(first.active);
        assertFalse(NakedBrowserProActivity.tabs.get(1).active);
        assertEquals("https://one.example/", NakedBrowserProActivity.urlField.getText().toString());
        assertSame(first.webView, NakedBrowserProActivity.webViewContainer.getChildAt(0));
    }

    @Test
    public void closeThenUndoBringsTheTabBack() {
        start();
        visit("https://one.example/", "One");
        visit("https://two.example/", "Two");
        click(R.id.btNewTab);
        // The first long press closes the current start-page tab, leaving two.example; the second
        // closes that tab too, and a start-page tab takes its place.
        tab().tabButton.performLongClick();
        idle();
        assertEquals(1, NakedBrowserProActivity.tabs.size());
        assertEquals("https://two.example/", tab().url);
        tab().tabButton.performLongClick();
        idle();
        assertEquals(1, NakedBrowserProActivity.tabs.size());
        assertEquals(NakedBrowserProActivity.startPageUrl, tab().url);
        // Context action 407 brings back the closed tab with its history, where one.example is
        // entry 1.
        activity.onContextMenuAction(407);
        idle();
        assertEquals(2, NakedBrowserProActivity.tabs.size());
        assertEquals("https://two.example/", tab().url);
        assertEquals("https://one.example/", tab().tabHistory.get(1));
    }

    @Test
    public void closingATabShowsItsOpener() {
        start();
        visit("https://one.example/", "One");
        BrowserTab opener = tab();
        click(R.id.btNewTab);
        click(R.id.btNewTab);
        // Action 419 on the third tab makes four tabs. From the first tab it then adds a fifth
        // whose opener is the first tab, so closing the fifth shows the first.
        activity.onContextMenuAction(419);
        assertEquals(4, NakedBrowserProActivity.tabs.size());
        NakedBrowserProActivity.tabs.get(0).tabButton.performClick();
        activity.onContextMenuAction(419);
        activity.closeTab(tab());
        assertSame(opener, tab());
    }

    @Test
    public void theCloseAreaOfATabButtonClosesWithCloseButtons() {
        // Close method 2 gives each tab button a close area at its right end.
        prefs().edit().putString("_tabclosemethod", "2").commit();
        start();
        click(R.id.btNewTab);
        Button button = tab().tabButton;
        long now = SystemClock.uptimeMillis();
        // A touch at x=5 is outside the close area, so the click only selects. The touch two
        // pixels from the right edge makes the same click close the tab.
        button.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
        button.performClick();
        assertEquals(2, NakedBrowserProActivity.tabs.size());
        button.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, button.getWidth() - 2, 5, 0));
        button.performClick();
        idle();
        assertEquals(1, NakedBrowserProActivity.tabs.size());
    }

    @Test
    public void duplicateCopiesTheUrlIntoATabOpenedByThisOne() {
        start();
        visit("https://one.example/", "One");
        BrowserTab original = tab();
        // Action 419 opens a copy of the current page in a new, current tab whose opener is the
        // original.
        activity.onContextMenuAction(419);
        assertEquals(2, NakedBrowserProActivity.tabs.size());
        assertEquals("https://one.example/", loaded());
        assertSame(original, tab().getOpener());
    }

    @Test
    public void theTabListShowsEveryTitleAndPicksOne() {
        start();
        visit("https://one.example/", "One");
        BrowserTab first = tab();
        click(R.id.btNewTab);
        visit("https://two.example/", "Two");
        // Action 416 fills tabList with one button per tab, titled in tab order.
        activity.onContextMenuAction(416);
        ViewGroup list = activity.findViewById(R.id.tabList);
        assertEquals(2, list.getChildCount());
        assertEquals("One", ((Button) list.getChildAt(0)).getText().toString());
        assertEquals("Two", ((Button) list.getChildAt(1)).getText().toString());
        list.getChildAt(0).performClick();
        idle();
        assertSame(first, tab());
        click(R.id.btCloseTabList);
        assertEquals(ViewGroup.GONE, activity.findViewById(R.id.tabListView).getVisibility());
    }

    @Test
    public void aTabHistoryEntryLoads() {
        start();
        visit("https://one.example/", "One");
        visit("https://two.example/", "Two");
        // The dialog lists the tab's history with the current page first; clicking item 1 loads
        // the previous page.
        activity.onContextMenuAction(412);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("https://two.example/", org.robolectric.Shadows.shadowOf(dialog).getItems()[0].toString());
        org.robolectric.Shadows.shadowOf(dialog).clickOnItem(1);
        assertEquals("https://one.example/", loaded());
    }

    @Test
    public void pastTheThresholdTheOldestLoadedTabIsDiscardedAndRevives() {
        // With a threshold of 2, opening the third tab drops the WebView of the oldest loaded tab
        // and turns its button italic.
        prefs().edit().putString("_numtabcachethreshold", "2").commit();
        start();
        visit("https://one.example/", "One");
        BrowserTab oldest = tab();
        click(R.id.btNewTab);
        visit("https://two.example/", "Two");
        click(R.id.btNewTab);
        assertNull(oldest.webView);
        assertEquals(Typeface.ITALIC, oldest.tabButton.getTypeface().getStyle());
        assertNotNull(NakedBrowserProActivity.tabs.get(1).webView);
        // A click on a discarded tab builds a new WebView at its saved url and makes that tab
        // current.
        oldest.tabButton.performClick();
        idle();
        assertSame(oldest, tab());
        assertNotNull(oldest.webView);
        assertEquals("https://one.example/", oldest.url);
        assertSame(oldest.webView, NakedBrowserProActivity.webViewContainer.getChildAt(0));
        // The revived tab counts again: the least recently used loaded tab goes instead.
        assertNull(NakedBrowserProActivity.tabs.get(1).webView);
    }

    @Test
    public void aRestartShowsTheSavedTabsWithTheSameCurrentTab() {
        start();
        visit("https://one.example/", "One");
        click(R.id.btNewTab);
        visit("https://two.example/", "Two");
        // The first tab is made current before the restart, so the test can show the current tab
        // is restored and not simply the last one.
        NakedBrowserProActivity.tabs.get(0).tabButton.performClick();
        idle();
        restart();
        assertEquals(2, NakedBrowserProActivity.tabs.size());
        assertEquals("https://one.example/", NakedBrowserProActivity.tabs.get(0).url);
        assertEquals("https://two.example/", NakedBrowserProActivity.tabs.get(1).url);
        assertSame(NakedBrowserProActivity.tabs.get(0), tab());
        // Titles survive the restart as well.
        assertEquals("One", tab().title);
    }

    @Test
    public void closingTheOnlyTabLeavesAStartPageTab() {
        start();
        visit("https://one.example/", "One");
        // Closing the only tab replaces it with a start-page tab whose button is first in the bar.
        activity.closeTab(tab());
        assertEquals(1, NakedBrowserProActivity.tabs.size());
        assertEquals(NakedBrowserProActivity.startPageUrl, loaded());
        assertSame(tab().tabButton, NakedBrowserProActivity.tabBar.getChildAt(0));
    }
}
