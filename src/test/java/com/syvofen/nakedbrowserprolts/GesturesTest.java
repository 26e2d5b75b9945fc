/*
 * Feeds raw touch and key events to the current tab's WebView and URL field, and checks the
 * gestures the activity recognises. These include edge and corner swipes, pull-downs, double-tap
 * swipes, two-finger swipes, hotspots and held volume keys. Positions come from the activity's
 * measured page bounds (viewTop, viewBottom, viewRight) and its distance fields, so the tests
 * follow the screen. Several tests switch to fullscreen first, so that the gestures which show the
 * top bar and toolbar can be seen. Gesture settings are committed before start() so the activity
 * reads them.
 */
package com.syvofen.nakedbrowserprolts;

import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Finger moves on the page, in screen pixels, as the WebView receives them. */
public class GesturesTest extends BrowserTestBase {
    /**
     * Shared by every event of one gesture, because MotionEvent needs the same down time from
     * ACTION_DOWN to the last move.
     */
    private long downTime;

    private void touch(int action, float x, float y) {
        // Only a down starts a new gesture time. Moves and ups reuse it.
        if (action == MotionEvent.ACTION_DOWN) downTime = SystemClock.uptimeMillis();
        tab().webView.dispatchTouchEvent(MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, x, y, 0));
        // Runs anything the handlers posted before the next event arrives.
        idle();
    }

    private void tap(float x, float y) {
        touch(MotionEvent.ACTION_DOWN, x, y);
        touch(MotionEvent.ACTION_UP, x, y);
    }

    private void fullscreen() {
        click(R.id.btToggleFullScreenPortrait);
        // Advances 50 ms so that any delayed work from the switch has run.
        later(50);
    }

    private static int visibility(View view) {
        return view.getVisibility();
    }

    @Test
    public void theDistancesFollowTheDensityAndTheBoundsThePageArea() {
        start();
        // Only the ordering is checked, so the actual values may scale with density.
        assertTrue(NakedBrowserProActivity.edgeSize < NakedBrowserProActivity.cornerSize);
        assertTrue(NakedBrowserProActivity.swipeDistance < NakedBrowserProActivity.longSwipeDistance);
        int[] at = new int[2];
        NakedBrowserProActivity.webViewContainer.getLocationOnScreen(at);
        // viewTop and viewBottom are the container's on-screen top and bottom, the frame that
        // every gesture position is tested against.
        assertEquals(at[1], NakedBrowserProActivity.viewTop);
        assertEquals(at[1] + NakedBrowserProActivity.webViewContainer.getHeight(), NakedBrowserProActivity.viewBottom);
        fullscreen();
        // After the fullscreen switch the bounds match the container's new height.
        assertEquals(NakedBrowserProActivity.webViewContainer.getHeight(), NakedBrowserProActivity.viewBottom - NakedBrowserProActivity.viewTop);
    }

    @Test
    public void aPullDownAtTheTopOpensTheTopMenuAndADragBackClosesIt() {
        start();
        fullscreen();
        int y = NakedBrowserProActivity.viewTop + 100;
        touch(MotionEvent.ACTION_DOWN, 160, y);
        // A drag of 75 px down from the start shows the top bar. Moving back up to 40 px below the
        // start hides it again within the same gesture.
        touch(MotionEvent.ACTION_MOVE, 160, y + 75);
        assertEquals(View.VISIBLE, visibility(NakedBrowserProActivity.topBar));
        touch(MotionEvent.ACTION_MOVE, 160, y + 80);
        touch(MotionEvent.ACTION_MOVE, 160, y + 40);
        assertEquals(View.GONE, visibility(NakedBrowserProActivity.topBar));
    }

    @Test
    public void aPullDownDoesNothingWhenItsGestureIsOff() {
        // With this gesture setting at 4, the same pull-down must have no effect.
        prefs().edit().putString("topMenuGesture", "4").commit();
        start();
        fullscreen();
        int y = NakedBrowserProActivity.viewTop + 100;
        touch(MotionEvent.ACTION_DOWN, 160, y);
        touch(MotionEvent.ACTION_MOVE, 160, y + 75);
        assertEquals(View.GONE, visibility(NakedBrowserProActivity.topBar));
    }

    @Test
    public void aDragFromTheLeftEdgeOpensTheSideMenuAtItsFirstPage() {
        start();
        View side = activity.findViewById(R.id.sideMenu);
        int y = NakedBrowserProActivity.viewTop + 100;
        // A down 5 px from the left edge, then 35 px of drag to the right, opens the side menu.
        touch(MotionEvent.ACTION_DOWN, 5, y);
        touch(MotionEvent.ACTION_MOVE, 40, y);
        assertEquals(View.VISIBLE, side.getVisibility());
        // Turns the side menu's page before going back to page 0, whose tabs button must then be
        // shown.
        click(R.id.btSideMore);
        activity.openSideMenuPage(0);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btSideTabs).getVisibility());
        // A tap on the page outside the menu closes it.
        tap(160, y);
        assertEquals(View.GONE, side.getVisibility());
    }

    @Test
    public void aDoubleTapThenSwipeRightZoomsInAndAShortSwipeDoesNothing() {
        start();
        int y = NakedBrowserProActivity.viewTop + 100;
        // The tap makes the next down a double tap, and the swipe that follows steers zoom.
        tap(160, y);
        touch(MotionEvent.ACTION_DOWN, 160, y);
        // At 5 px short of swipeDistance there is no zoom yet. At 20 px past it there is exactly
        // one zoom step, as counted by RecordingWebView.
        touch(MotionEvent.ACTION_MOVE, 160 + NakedBrowserProActivity.swipeDistance - 5, y);
        assertEquals(0, web().zoomIns);
        touch(MotionEvent.ACTION_MOVE, 160 + NakedBrowserProActivity.swipeDistance + 20, y);
        assertEquals(1, web().zoomIns);
    }

    private void twoFingers(float x1, float x2, float y) {
        // PointerProperties default to id 0, so only the second finger needs id 1.
        MotionEvent.PointerProperties[] fingers = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
        fingers[1].id = 1;
        MotionEvent.PointerCoords[] at = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
        at[0].x = x1;
        at[1].x = x2;
        at[0].y = at[1].y = y;
        // Two pointers with x and y precision 1 and no flags. The downTime is the one set by the
        // preceding single-finger down.
        tab().webView.dispatchTouchEvent(MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, 2, fingers, at, 0, 0, 1, 1, 0, 0, 0, 0));
        idle();
    }

    @Test
    public void aTwoFingerSwipeRunsItsAction() {
        // With this setting at 21, the check below expects a two-finger right swipe to leave the
        // side menu shown.
        prefs().edit().putString("_twofingerswiperight", "21").commit();
        start();
        int y = NakedBrowserProActivity.viewTop + 100;
        touch(MotionEvent.ACTION_DOWN, 100, y);
        twoFingers(100, 200, y);
        // Both fingers move 40 px right together.
        twoFingers(140, 240, y);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.sideMenu).getVisibility());
    }

    @Test
    public void aBottomLeftCornerSwipeUpShowsTheMenus() {
        start();
        fullscreen();
        int bottom = NakedBrowserProActivity.viewBottom;
        // Starts 10 px in from the bottom-left of the page area. An 80 px drag upward shows both
        // the top bar and the toolbar.
        touch(MotionEvent.ACTION_DOWN, 10, bottom - 10);
        touch(MotionEvent.ACTION_MOVE, 10, bottom - 90);
        assertEquals(View.VISIBLE, visibility(NakedBrowserProActivity.topBar));
        assertEquals(View.VISIBLE, visibility(NakedBrowserProActivity.getToolbar()));
        touch(MotionEvent.ACTION_UP, 10, bottom - 90);
        // After the gesture ends, a tap on the page hides the toolbar again.
        tap(160, NakedBrowserProActivity.viewTop + 100);
        assertEquals(View.GONE, visibility(NakedBrowserProActivity.getToolbar()));
    }

    @Test
    public void aBottomRightHotspotSetToSixClosesTheTab() {
        // With the bottom-right hotspot at 6, a tap 10 px inside that corner must close one of the
        // two tabs.
        prefs().edit().putString("bottomrighthotspot", "6").commit();
        start();
        click(R.id.btNewTab);
        tap(NakedBrowserProActivity.viewRight - 10, NakedBrowserProActivity.viewBottom - 10);
        assertEquals(1, NakedBrowserProActivity.tabs.size());
    }

    @Test
    public void aHotspotForTheQuickGestureRunsItsCommand() {
        // With the bottom-left hotspot at 5, a tap there is expected to show the tab list.
        prefs().edit().putString("bottomlefthotspot", "5").commit();
        start();
        tap(10, NakedBrowserProActivity.viewBottom - 10);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.tabListView).getVisibility());
    }

    @Test
    public void aHotspotForTheToolbarsKeepsThemShownInFullscreen() {
        // With the hotspot at 17 the toolbars stay shown even after a later tap on the page,
        // unlike after the corner swipe.
        prefs().edit().putString("bottomrighthotspot", "17").commit();
        start();
        fullscreen();
        tap(NakedBrowserProActivity.viewRight - 10, NakedBrowserProActivity.viewBottom - 10);
        tap(160, NakedBrowserProActivity.viewTop + 100);
        assertEquals(View.VISIBLE, visibility(NakedBrowserProActivity.getToolbar()));
    }

    @Test
    public void aSwipeDownTheUrlFieldLeavesEditing() {
        start();
        type("typing");
        MyEditText field = NakedBrowserProActivity.urlField;
        long now = SystemClock.uptimeMillis();
        // Every event carries the same time stamp, so only the vertical travel differs: 60 px,
        // back to 50 px, then 70 px from the down point.
        field.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100, 100, 0));
        field.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 100, 160, 0));
        field.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 100, 150, 0));
        // At 60 px and then 50 px the field keeps its focus. Reaching 70 px below the down point
        // drops it.
        assertTrue(field.hasFocus());
        field.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 100, 170, 0));
        assertFalse(field.hasFocus());
    }

    @Test
    public void aHeldVolumeKeyScrollsAndReleaseStops() {
        start();
        // The key down scrolls one step at once, and while the key is held another step follows.
        activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
        idle();
        int step = tab().webView.getScrollY();
        assertTrue(step > 0);
        later(300);
        // 300 ms later, exactly one more step has been taken.
        assertEquals(2 * step, tab().webView.getScrollY());
        activity.onKeyUp(KeyEvent.KEYCODE_VOLUME_DOWN, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_DOWN));
        later(500);
        // After the release, no further step arrives within 500 ms.
        assertEquals(2 * step, tab().webView.getScrollY());
    }
}
