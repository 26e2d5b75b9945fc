/*
 * A WebView subclass that binds one browser tab to the shared activity. Before each load it
 * applies per-site rules and user agents, and it routes file, FTP and mail links to other apps.
 * onTouchEvent follows each touch from ACTION_DOWN through ACTION_MOVE to ACTION_UP in instance
 * fields. It maps swipes, double-tap drags, edge pulls, two-finger swipes and corner hotspots to
 * numeric action ids read from preferences, and handleGesture carries those actions out. Hidden
 * WebView internals for zooming, find, pause/resume and zoom buttons are looked up by reflection
 * and cached, with plain public calls used when a lookup fails. Static fields such as activity,
 * zoomMode and timersResumed are shared by every instance, so the last view constructed sets the
 * activity that the static URL handlers use.
 */
package com.syvofen.nakedbrowserprolts;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.webkit.WebBackForwardList;
import android.webkit.WebHistoryItem;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ZoomButtonsController;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;

import unnamed.BrowserTab;
import unnamed.LongClickListener;
import unnamed.RuleUtils;
import unnamed.SiteRule;
import unnamed.ZoomListener;

@SuppressWarnings({"deprecation","unused"})
public final class MyWebView extends WebView {
    // Selects how setZoomScale applies a scale: -1 means not yet probed, 0 the viewport-script
    // fallback, 1 WebView's own setNewZoomScale, and 2 or 3 a ZoomManager's setZoomScale reached
    // from the view or from its provider.
    public static int zoomMode = -1;
    // Shared by every view and read only by pauseTimers and resumeTimers. It starts false, so
    // pauseTimers does nothing until resumeTimers has run once, and each override calls through
    // only when the flag is in the state it expects.
    private static boolean timersResumed;

    // Minimum milliseconds between a double tap's second press and a horizontal swipe before that
    // swipe may act. The static block sets 99, or -1 above API 18, where any elapsed time, even 0,
    // passes the test.
    private static int zoomThreshold;
    // Static, so each constructor replaces it; the static URL handlers and every view use the
    // activity passed to the most recently built view.
    private static NakedBrowserProActivity activity;
    private BrowserTab tab;
    // Name of the user agent last applied by setUserAgent. It starts empty, so the first call
    // always writes the settings, and later calls with the same name skip the write.
    protected String currentUserAgent = "";
    // Default agent string, computed on the first call that needs it and then reused by every
    // view.
    private static String defaultUserAgentString;

    // frameLoaderCleared is set only when a scan finds no matching field, which stops later
    // constructors from scanning again. frameLoaderFieldName holds the matched name once
    // scanFrameLoaderFields finds one of its two exact names.
    private static boolean frameLoaderCleared;
    private static String frameLoaderFieldName;

    // Filled once by the static initializer; onPauseWebView and onResumeWebView do nothing while
    // these are null.
    private static Method onPauseMethod;
    private static Method onResumeMethod;
    private static Field zoomButtonsField;

    // Starts at 0 (untried). applyUserScalableMode moves it to 2 after setForceUserScalable
    // succeeds or to -1 after it fails, and -1 stops further attempts in all views.
    private static int userScalableMode;

    // Per view, unlike zoomMode: a view created after the probe starts with null here, which mode
    // 1 handles by looking the method up again.
    private Method setZoomScaleMethod;

    // Looked up on first use by setFindDialogUp; both must resolve or find calls are skipped.
    private static Method setFindIsUpMethod;
    private static Method findDismissedMethod;

    //post 4.4 link manipulation
    private static float maxRawX, minRawX;
    // Raw screen bounds of the current touch, tracked only above API 20: reset at ACTION_DOWN and
    // widened on each move. ACTION_UP treats a touch whose spread stays under swipeDistance on
    // both axes as a tap that may hit a link.
    private static float maxRawY, minRawY;

    //gesture
    protected long previousTapTime;
    // lastSideTime and lastTopTime are stamped when a side or top pull qualifies and are copied
    // into the previous fields at every ACTION_UP. In mode "2" a menu therefore opens only when
    // two qualifying pulls come less than 900 ms apart.
    private long previousSideTime, lastSideTime;
    private long previousTopTime, lastTopTime;
    public long lastTouchTime;
    // These fields hold two coordinate systems. One-finger handling fills them from
    // getRawX/getRawY (screen), two-finger handling from getX/getY of pointers 0 and 1
    // (view-relative), and the fields ending in 2 belong to the second finger only.
    private float startX, startY, startX2, startY2;
    private float previousX, previousY;
    private float currentX, currentY, currentX2, currentY2;
    private float minX, minY, minX2, minY2;
    private float maxX, maxY, maxX2, maxY2;
    // Raw positions of the previous press and lift, compared against tapSlop to detect double
    // taps. Before any touch they hold -100, a point outside the screen.
    private float downX=-100, downY=-100, upX=-100, upY=-100;
    // Double-tap state: 0 none, 1 second press of a double tap, 2 after a horizontal double-tap
    // swipe acted, 4 after a vertical one acted, -1 after the lift that ends such a gesture. This
    // class does not assign 3, but while 3 holds, a long horizontal drag deactivates the last tab.
    public int gestureState;
    // Action of the event being handled, read before the MOVE/DOWN/UP branches. Multi-pointer
    // actions such as ACTION_POINTER_DOWN match none of those branches and go straight to super.
    private int touchAction;
    // gestureInProgress marks a repeating zoom (ids 1 and 2) that keeps acting during the touch.
    // gestureHandled marks a one-shot action, after which handleGesture ignores further ids.
    // ACTION_DOWN clears both.
    private boolean gestureInProgress, gestureHandled;
    // Deferred actions set by ids 14, 13 and 17. ACTION_UP sends at most one of them as a handler
    // message and clears it, and hotspot taps clear them right after queuing.
    private boolean pendingTabList, pendingHideToolbars, pendingShowToolbars;
    // True when ACTION_DOWN lands near the top, left or bottom edge; only then do edge pulls,
    // bottom swipes and hotspots run.
    private boolean inEdgeZone;
    // sideMenuGestureActive and topMenuGestureActive hold while a menu opened by this touch can
    // still be closed by reversing the drag. pendingTopMenuReset holds after ids 13, 14, 17 or 21
    // until the finger travels menuCloseDistance downward from its highest point.
    private boolean sideMenuGestureActive, topMenuGestureActive, pendingTopMenuReset;
    // multiTouchActive turns on at the first move with two or more pointers and off at the next
    // press or lift. The two Done flags lock two-finger swipes to one axis, and once both are set
    // the moves pass to WebView.
    private boolean multiTouchActive, horizontalSwipeDone, verticalSwipeDone;
    // Set by a hotspot press held over 650 ms to switch hotspots off; the next lift in the edge
    // zone clears it without running an action.
    private boolean hotspotDisabled;
    // Guards sendSyntheticTouch against re-entry, and lets the ACTION_DOWN and ACTION_UP branches
    // pass events straight to WebView while it runs.
    private boolean inSyntheticTouch;

    // zoomControls is kept only on old APIs, where setZoomControls(false) finds WebView's built-in
    // controls; onTouchEvent then hides that view on every event while zoomControlsShown is true.
    private boolean zoomControlsShown;
    private View zoomControls;

    //1:webview-only method
    //2:manager method
    //3:provider method
    private int zoomStrategy=-1;
    // Handles for zoomWithReflection, filled by the first successful probe. zoomStrategy uses -1
    // for not yet probed and 0 for none found, which falls back to zoomIn/zoomOut. zoomCenterX and
    // zoomCenterY are the point the next animated zoom centers on.
    private Field zoomCenterXField;
    private Field zoomCenterYField;
    private float zoomCenterX;
    private float zoomCenterY;
    private Method setZoomCenterMethod;
    private Method zoomAnimationMethod;
    // Holds the ZoomManager instance. Both the zoom-animation probes and the zoom-scale probes
    // write it, so the last successful lookup of either kind decides which object later calls are
    // invoked on.
    private Object zoomManager;
    private Field inZoomOverviewField;

    // Each tab gets its own view. The constructor overwrites the shared activity and applies
    // per-view setup before any page loads.
    public MyWebView(NakedBrowserProActivity theActivity, BrowserTab theTab) {
        super(theActivity);

        // The hardware layer and disabled overscroll apply above API 20, and the long-click
        // listener above API 15.
        if(Build.VERSION.SDK_INT>Build.VERSION_CODES.KITKAT_WATCH)setLayerType(View.LAYER_TYPE_HARDWARE,null);

        //save activity & tab
        activity = theActivity;
        tab = theTab;

        //setup view
        setFocusable(true);
        setFocusableInTouchMode(true);
        setClickable(true);
        setHapticFeedbackEnabled(true);
        setLongClickable(true);

        if(Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
            //long click listener
            setOnLongClickListener(new LongClickListener(this));

            //overscroll removal
            if(Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT_WATCH) setOverScrollMode(OVER_SCROLL_NEVER);
        }

        // Both run for each new view. The forced user-scalable setting belongs to this view's own
        // settings, and the frame-loader clearing stops after a scan finds no field to clear.
        applyUserScalableMode();
        clearFrameLoaderField();
    }

    // Static accessor for a view's tab, which is private and fixed at construction.
    public static BrowserTab tabOf(MyWebView w) {
        return w.tab;
    }

    // A missing history entry yields "x", so goBack and goForward at either end of the history
    // still pass a non-null string to loadUrlWithSettings.
    private String urlOf(WebHistoryItem item) {
        return item==null ? "x" : item.getUrl();
    }

    // Runs the action whose numeric id came from a preference or a hotspot; id 0 and any unlisted
    // id do nothing. One-shot actions set gestureHandled, so every later call in the same touch
    // returns at once until ACTION_DOWN clears it. Zoom ids set gestureInProgress instead, so
    // repeated swipe steps keep zooming. Ids 11, 12, 15 and 20 set neither flag and can repeat.
    private void handleGesture(int gestureId, boolean javascriptMethods) {
        if(gestureHandled) return;
        switch (gestureId) {
            case 1: //zoom in
                // With javascriptMethods, the reflective zoom centers on the stored zoomCenter,
                // which was set at the double-tap press. The center then moves to startX/startY
                // for the next step. Otherwise plain zoomIn/zoomOut is used.
                if(javascriptMethods) {
                    zoomWithReflection(true);
                    zoomCenterX=startX;
                    zoomCenterY=startY;
                } else zoomByDirection(true);
                gestureInProgress=true;
                break;
            case 2: //zoom out
                if(javascriptMethods) {
                    zoomWithReflection(false);
                    zoomCenterX=startX;
                    zoomCenterY=startY;
                } else zoomByDirection(false);
                gestureInProgress=true;
                break;
            case 3: //page up
                // Above API 18 a synthetic two-finger tap is sent before the action. Cases 3, 4,
                // 5, 7 to 10, 13, 14, 17, 18 and 21 do this, while the other ids skip it.
                if(Build.VERSION.SDK_INT>Build.VERSION_CODES.JELLY_BEAN_MR2)sendSyntheticTouch();
                pageUp(true);
                gestureHandled=true;
                // A page-up swipe that began within longSwipeDistance of the view top also opens
                // the top menu.
                if(downY-NakedBrowserProActivity.viewTop<NakedBrowserProActivity.longSwipeDistance) activity.showTopMenu(false);
                break;
            case 4: //page down
                if(Build.VERSION.SDK_INT>Build.VERSION_CODES.JELLY_BEAN_MR2)sendSyntheticTouch();
                pageDown(true);
                gestureHandled=true;
                break;
            case 5:
                if(Build.VERSION.SDK_INT>Build.VERSION_CODES.JELLY_BEAN_MR2)sendSyntheticTouch();
                activity.runQuickGesture();
                gestureHandled=true;
                break;
            case 11: //page up short
                pageUp(false);
                break;
            case 12: //page down short
                pageDown(false);
                break;
            case 6: //tab close
                activity.showMessage("Tab closed by gesture.");
                activity.closeTab(NakedBrowserProActivity.currentTab);
                NakedBrowserProActivity.scheduleRefresh(0);
                gestureHandled=true;
                break;
            case 7:
                runFullscreenAction(true);
                break;
            case 8:
                runFullscreenAction(false);
                break;
            case 9:
                if(Build.VERSION.SDK_INT>Build.VERSION_CODES.JELLY_BEAN_MR2)sendSyntheticTouch();
                activity.showMessage("Navigate back by gesture.");
                activity.navigateBack();
                gestureHandled=true;
                break;
            case 10:
                if(Build.VERSION.SDK_INT>Build.VERSION_CODES.JELLY_BEAN_MR2)sendSyntheticTouch();
                activity.showMessage("Navigate forward by gesture.");
                activity.navigateForward();
                gestureHandled=true;
                break;
            case 13:
                if(Build.VERSION.SDK_INT>Build.VERSION_CODES.JELLY_BEAN_MR2)sendSyntheticTouch();
                activity.showMenus();
                // Hiding the toolbars, the tab list (14) and showing the toolbars (17) are only
                // queued here and sent when the finger lifts; until then pendingTopMenuReset holds
                // further movement.
                pendingHideToolbars=true;
                gestureHandled=true;
                pendingTopMenuReset=true;
                break;
            case 14:
                if(Build.VERSION.SDK_INT>Build.VERSION_CODES.JELLY_BEAN_MR2)sendSyntheticTouch();
                activity.showTopMenu(false);
                pendingTabList=true;
                gestureHandled=true;
                pendingTopMenuReset=true;
                break;
            case 17:
                if(Build.VERSION.SDK_INT>Build.VERSION_CODES.JELLY_BEAN_MR2)sendSyntheticTouch();
                pendingShowToolbars=true;
                gestureHandled=true;
                pendingTopMenuReset=true;
                break;
            // Reapplies the current scale through setZoomScale to force a relayout. Any exception
            // is dropped, and gestureHandled stays false.
            case 15:
                try {
                    setZoomScale(getScale(), true);
                } catch (Exception e) {}
                break;
            case 16:
                gestureHandled=true;
                activity.sharePage(tab.url, tab.title);
                break;
            case 18:
                if(Build.VERSION.SDK_INT>Build.VERSION_CODES.JELLY_BEAN_MR2)sendSyntheticTouch();
                activity.stopOrReload();
                activity.showMessage("Stop/reload by gesture.");
                gestureHandled=true;
                break;
            case 20:
                activity.onContextMenuAction(407);
                activity.showMessage("Tab close undo by gesture.");
                break;
            case 21:
                if(Build.VERSION.SDK_INT>Build.VERSION_CODES.JELLY_BEAN_MR2)sendSyntheticTouch();
                activity.showSideMenu(true);
                activity.openSideMenuPage(0);
                gestureHandled=true;
                pendingTopMenuReset=true;
                break;
            case 30:
                activity.runExtraGesture();
                gestureHandled=true;
                break;
        }
    }

    // Sets a hidden WebSettings property through the method found by resolveSetPropertyMethod.
    // Without a prior successful resolve it does nothing, and invoke failures are ignored.
    public static void setWebSetting(WebSettings s, String propertyName, String value) {
        if(setPropertyMethod!=null) try {
            setPropertyMethod.invoke(s, propertyName, value);
        } catch (Exception e) {}
    }

    // Returns true when a swipe of the given signed distance should not yet trigger its action.
    // Ids 5, 6, 11 and 12 need at least longSwipeDistance, and any id needs at least half of
    // cornerSize before the first action of the touch. Example: with cornerSize 100, a first swipe
    // of 40 px is ignored and one of 60 px passes.
    private boolean shouldIgnoreSwipe(int gesture, float direction) {
        float d=Math.abs(direction);
        if(
                (
                        gesture==5
                                ||gesture==6
                                ||gesture==11
                                ||gesture==12
                )
                        &&
                        d<NakedBrowserProActivity.longSwipeDistance) return true;
        if(!gestureInProgress&&!gestureHandled
                &&d<NakedBrowserProActivity.cornerSize/2)
            return true;
        return false;
    }

    // Opens mailto links with ACTION_SENDTO. tL is the lower-cased form used only for the prefix
    // test, while t keeps its case for the Uri. Returns true only when an app accepted the intent;
    // otherwise loadUrl loads the link itself.
    public static boolean handleMailto(String t, String tL) {
        if(tL.startsWith("mailto:")) {
            Intent mEmail = new Intent(Intent.ACTION_SENDTO, Uri.parse(t));
            // Clearing the component leaves the choice of receiver to intent resolution.
            mEmail.setComponent(null);
            try {
                activity.startActivity(mEmail);
                return true;
            } catch(ActivityNotFoundException ex) {
                activity.showMessage("No email app found.");
            }
        }
        return false;
    }

    // shift is relative to the current entry: -1 for back, 1 for forward. An index outside
    // 0..size-1 gives null; for example, at index 0 a shift of -1 gives -1 and returns null.
    private WebHistoryItem getHistoryItem(int shift) {
        final WebBackForwardList h = this.copyBackForwardList();
        final int i = h.getCurrentIndex()+shift;
        return (i>-1&&i<h.getSize()) ? h.getItemAtIndex(i) : null;
    }

    public static boolean handleFileUrl(String t, String tL) {
        if(tL.startsWith("file:///")) {
            if(Build.VERSION.SDK_INT<=Build.VERSION_CODES.LOLLIPOP_MR1||activity.checkSelfPermission("android.permission.READ_EXTERNAL_STORAGE")
                    == PackageManager.PERMISSION_GRANTED)
                if(new File(t.substring(7)).isDirectory()) {
                    Intent browseIntent = new Intent(Intent.ACTION_GET_CONTENT);
                    browseIntent.setData(Uri.parse(t));
                    browseIntent.setType("file/*");
                    browseIntent.setComponent(null);
                    try {
                        activity.startActivity(browseIntent);
                        return true;
                    } catch (ActivityNotFoundException ex) {
                        activity.showMessage("No file manager app found.");
                    } catch (Exception ex) {
                        activity.showMessage("No file access?");
                    }
                }
        }
        return false;
    }

    private static Method setPropertyMethod;
    // Finds the hidden setProperty method: on WebSettings for API 11 to 15, on WebSettingsClassic
    // from API 16, and not at all below API 11, where a previously stored method is left in place.
    // Returns whether a method is now stored, which decides whether setWebSetting has any effect.
    protected static boolean resolveSetPropertyMethod() {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                    setPropertyMethod = WebSettings.class.getMethod("setProperty", String.class, String.class);
                } else {
                    setPropertyMethod = MyWebView.class.getClassLoader().loadClass("android.webkit.WebSettingsClassic")
                                    .getMethod("setProperty", String.class, String.class);
                }
            }
        } catch (Exception ex) {
            setPropertyMethod = null;
        }
        return setPropertyMethod != null;
    }

    public static boolean handleFtpUrl(String t, String tL) {
        if(tL.startsWith("ftp://")) {
            Intent ftpIntent = new Intent();
            ftpIntent.setData(Uri.parse(t));
            ftpIntent.addCategory(Intent.CATEGORY_BROWSABLE);
            ftpIntent.setComponent(null);
            try {
                activity.startActivity(ftpIntent);
                return true;
            } catch (ActivityNotFoundException ex) {
                activity.showMessage("No FTP app found.");
            }
        }
        return false;
    }

    // Shared by ids 7 and 8 to enter or leave fullscreen. It also hides the top menu, schedules a
    // refresh and marks the touch handled.
    private void runFullscreenAction(boolean enter) {
        if(Build.VERSION.SDK_INT>Build.VERSION_CODES.JELLY_BEAN_MR2)sendSyntheticTouch();
        NakedBrowserProActivity.setFullscreen(enter);
        activity.showTopMenu(false);
        NakedBrowserProActivity.scheduleRefresh(0);
        gestureHandled=true;
    }

    // Plain fallback through this class's zoomIn/zoomOut overrides, which also call relayoutPage.
    private void zoomByDirection(boolean zoomIn) {
        if (zoomIn) zoomIn();
        else zoomOut();
    }

    // Zooms by a fixed factor around zoomCenterX/zoomCenterY using hidden WebView or ZoomManager
    // methods, probing on the first call to see which set exists. If the chosen path throws, that
    // call falls back to zoomIn/zoomOut, but zoomStrategy is kept, so the next call tries the
    // reflective path again.
    private void zoomWithReflection(boolean zoomIn) {
        // The target scale is the current scale times this factor. At scale 2.0, zoom in asks for
        // 2.5 and zoom out for 1.6; one step in and one step out return to the start because 1.25
        // × 0.8 = 1.
        float zoomScale = zoomIn?1.25f:0.8f;
        // Strategy 1 writes the center straight into WebView's fields and clears its overview flag
        // before animating.
        if(zoomStrategy==1) try {
            //webview method
            inZoomOverviewField.setBoolean(this, false);
            zoomCenterXField.setFloat(this, zoomCenterX);
            zoomCenterYField.setFloat(this, zoomCenterY);
            zoomAnimationMethod.invoke(this, zoomScale*getScale(), false);
        } catch (Exception e) {
            zoomByDirection(zoomIn);
        }
        else if(zoomStrategy>1) try {
            //zoom manager method
            inZoomOverviewField.setBoolean(zoomManager, false);
            // Strategies 2 and 3 differ only in how zoomManager was found, so both use the same
            // calls here.
            setZoomCenterMethod.invoke(zoomManager,zoomCenterX,zoomCenterY);
            zoomAnimationMethod.invoke(zoomManager, zoomScale*getScale(), false);
        } catch (Exception e) {
            zoomByDirection(zoomIn);
        }
        else if(zoomStrategy==0) {
            zoomByDirection(zoomIn);
        } else {
            // Probe order: WebView's own fields, then a ZoomManager on the view, then one on its
            // provider. The first probe that leaves zoomAnimationMethod non-null decides the
            // strategy, and 0 records that none did.
            initZoomFields();
            if(zoomAnimationMethod==null) {
                initZoomManagerFields();
                if(zoomAnimationMethod==null) {
                    initZoomProviderFields();
                    if(zoomAnimationMethod==null){
                        zoomStrategy=0;
                    } else zoomStrategy=3;
                } else zoomStrategy=2;
            } else zoomStrategy=1;
            // zoomStrategy is now 0 to 3, so this recursive call takes one of the branches above
            // and does not probe again.
            zoomWithReflection(zoomIn);
        }
    }

    // Both overrides relayout after a zoom, and report false instead of throwing when WebView
    // raises a NullPointerException.
    @Override
    public boolean zoomIn() {
        try {
            boolean o = super.zoomIn();
            relayoutPage();
            return o;
        } catch(NullPointerException ex) {
            return false;
        }
    }

    @Override
    public boolean zoomOut() {
        try {
            boolean o = super.zoomOut();
            relayoutPage();
            return o;
        } catch(NullPointerException ex) {
            return false;
        }
    }

    //CONSTRUCTOR//
    static {
        // Runs once per class load: looks up the pause/resume and zoom-button handles, then sets
        // the double-tap swipe delay.
        initPauseResumeMethods();
        zoomThreshold=99;
        // Above API 18, the threshold -1 makes the elapsed-time test in the horizontal double-tap
        // branch always true.
        if(Build.VERSION.SDK_INT>Build.VERSION_CODES.JELLY_BEAN_MR2)zoomThreshold=-1;
    }

    // Shows or hides zoom buttons. Above API 10 this goes through setDisplayZoomControls. On older
    // APIs, hiding fetches WebView's controller by reflection and keeps its controls view so
    // onTouchEvent can hide it, while showing only clears zoomControlsShown. When the hidden
    // controller field exists, it is then replaced by a new controller whose controls get the
    // requested visibility and a ZoomListener.
    private void setZoomControls(boolean show) {
        //display controls (if needed)
        if(show) {
            if(Build.VERSION.SDK_INT>Build.VERSION_CODES.GINGERBREAD_MR1) {
                getSettings().setDisplayZoomControls(true);
            } else zoomControlsShown=false;
        } else if(Build.VERSION.SDK_INT>Build.VERSION_CODES.GINGERBREAD_MR1) {
            getSettings().setDisplayZoomControls(false);
        } else {
            try {
                ZoomButtonsController zoomButtonsController = (ZoomButtonsController) Class.forName("android.webkit.WebView")
                        .getMethod("getZoomButtonsController")
                                .invoke(this, (Object[]) null);
                if (zoomButtonsController != null) {
                    zoomControls=zoomButtonsController.getZoomControls();
                    if(zoomControls!=null) {
                        zoomControlsShown=true;
                    } else zoomControlsShown=false;
                } else zoomControlsShown=false;
            } catch (Exception e) {
                zoomControlsShown=false;
            }
        }
        if(zoomButtonsField != null) {
            int visibility=(show)?View.VISIBLE:View.GONE;
            try {
                ZoomButtonsController zoomController = new ZoomButtonsController(this);
                zoomController.getZoomControls().setVisibility(visibility);
                zoomController.setOnZoomListener(new ZoomListener(this));
                zoomButtonsField.set(this, zoomController);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    // Both hotspots are squares of 1.3 × cornerSize at the bottom corners, tested against the
    // touch's extremes so the whole touch must stay inside. Example: with cornerSize 100 and
    // viewBottom 1800, a touch qualifies for the left spot only if its maxX is under 130 and its
    // minY above 1670.
    private boolean inBottomLeftHotspot() {
        return maxX<NakedBrowserProActivity.cornerSize*1.3
                &&minY>NakedBrowserProActivity.viewBottom-NakedBrowserProActivity.cornerSize*1.3;
    }

    private boolean inBottomRightHotspot() {
        return minX>NakedBrowserProActivity.viewRight-NakedBrowserProActivity.cornerSize*1.3
                &&minY>NakedBrowserProActivity.viewBottom-NakedBrowserProActivity.cornerSize*1.3;
    }

    // Looks up WebView's own zoom center, overview flag and zoomWithPreview method. Any failure
    // leaves zoomAnimationMethod null, which tells zoomWithReflection to try the next source even
    // if some fields were already found.
    private void initZoomFields() {
        try {
            zoomCenterXField = WebView.class.getDeclaredField("mZoomCenterX");
            zoomCenterXField.setAccessible(true);
            zoomCenterYField = WebView.class.getDeclaredField("mZoomCenterY");
            zoomCenterYField.setAccessible(true);
            zoomAnimationMethod=WebView.class.getDeclaredMethod("zoomWithPreview",Float.TYPE, Boolean.TYPE);
            zoomAnimationMethod.setAccessible(true);
            inZoomOverviewField = WebView.class.getDeclaredField("mInZoomOverview");
            inZoomOverviewField.setAccessible(true);
        } catch (Exception e) {
            zoomAnimationMethod=null;
        }
    }

    // Reads the ZoomManager held directly by this WebView, along with its setZoomCenter,
    // startZoomAnimation and overview flag.
    private void initZoomManagerFields() {
        try {
            Field zoomManagerField = WebView.class.getDeclaredField("mZoomManager");
            zoomManagerField.setAccessible(true);
            zoomManager=zoomManagerField.get(this);
            Class<?> zoomManagerClass = Class.forName("android.webkit.ZoomManager");
            setZoomCenterMethod=zoomManagerClass.getDeclaredMethod("setZoomCenter", Float.TYPE,Float.TYPE);
            setZoomCenterMethod.setAccessible(true);
            zoomAnimationMethod=zoomManagerClass.getDeclaredMethod("startZoomAnimation", Float.TYPE, Boolean.TYPE);
            zoomAnimationMethod.setAccessible(true);
            inZoomOverviewField=zoomManagerClass.getDeclaredField("mInZoomOverview");
            inZoomOverviewField.setAccessible(true);
        } catch(Exception e) {
            zoomAnimationMethod=null;
        }

    }

    // Same lookup as initZoomManagerFields, but the ZoomManager is taken from the object in
    // WebView's provider field, with the field looked up on the provider's runtime class.
    private void initZoomProviderFields() {
        try {
            Field providerField;
            providerField = WebView.class.getDeclaredField("mProvider");
            providerField.setAccessible(true);
            Object provider = providerField.get(this);
            Field zoomManagerField = provider.getClass().getDeclaredField("mZoomManager");
            zoomManagerField.setAccessible(true);
            zoomManager=zoomManagerField.get(provider);
            Class<?> zoomManagerClass = Class.forName("android.webkit.ZoomManager");
            setZoomCenterMethod=zoomManagerClass.getDeclaredMethod("setZoomCenter", Float.TYPE,Float.TYPE);
            setZoomCenterMethod.setAccessible(true);
            zoomAnimationMethod=zoomManagerClass.getDeclaredMethod("startZoomAnimation", Float.TYPE, Boolean.TYPE);
            zoomAnimationMethod.setAccessible(true);
            inZoomOverviewField=zoomManagerClass.getDeclaredField("mInZoomOverview");
            inZoomOverviewField.setAccessible(true);
        } catch(Exception e) {
            zoomAnimationMethod=null;
        }
    }

    // Uses getMethod, so only public onPause/onResume are found; the zoom-button field is looked
    // up as a declared field and made accessible. Each pair is nulled together on failure.
    private static void initPauseResumeMethods(){
        try {
            onPauseMethod=WebView.class.getMethod("onPause");
            onResumeMethod=WebView.class.getMethod("onResume");
        } catch(Exception e) {
            onPauseMethod=null;
            onResumeMethod=null;
        }
        try {
            zoomButtonsField=WebView.class.getDeclaredField("mZoomButtonsController");
            zoomButtonsField.setAccessible(true);
        } catch (Exception e) {
            zoomButtonsField=null;
        }
    }

    // Called from setFindDialogUp while setFindIsUpMethod is null. A failure nulls both methods,
    // so the lookup is retried on each later call.
    private static void initFindMethods() {
        try {
            setFindIsUpMethod=WebView.class.getMethod("setFindIsUp",Boolean.TYPE);
            findDismissedMethod=WebView.class.getMethod("notifyFindDialogDismissed");
        } catch (Exception e) {
            setFindIsUpMethod=null;
            findDismissedMethod=null;
        }
    }

    // Three ways to reach a setZoomScale-like method, tried in this order by setZoomScale. Each
    // one nulls setZoomScaleMethod on any failure so that the next can be tried.
    private void initZoomScaleMethod() {
        try {
            setZoomScaleMethod=WebView.class.getDeclaredMethod("setNewZoomScale",Float.TYPE,Boolean.TYPE,Boolean.TYPE);
            setZoomScaleMethod.setAccessible(true);
        } catch (Exception ex) {
            setZoomScaleMethod=null;
        }
    }

    // Also overwrites zoomManager, which strategies 2 and 3 of zoomWithReflection read as well.
    private void initZoomManagerScaleMethod() {
        try {
            Field zoomManagerField = WebView.class.getDeclaredField("mZoomManager");
            zoomManagerField.setAccessible(true);
            zoomManager=zoomManagerField.get(this);
            Class<?> zoomManagerClass = Class.forName("android.webkit.ZoomManager");
            setZoomScaleMethod=zoomManagerClass.getDeclaredMethod("setZoomScale",Float.TYPE, Boolean.TYPE, Boolean.TYPE);
            setZoomScaleMethod.setAccessible(true);
        } catch(Exception ex) {
            setZoomScaleMethod=null;
        }
    }

    private void initZoomProviderScaleMethod() {
        try {
            Field providerField;
            providerField = WebView.class.getDeclaredField("mProvider");
            providerField.setAccessible(true);
            Object provider = providerField.get(this);
            Field zoomManagerField = provider.getClass().getDeclaredField("mZoomManager");
            zoomManagerField.setAccessible(true);
            zoomManager=zoomManagerField.get(provider);
            Class<?> zoomManagerClass = Class.forName("android.webkit.ZoomManager");
            setZoomScaleMethod=zoomManagerClass.getDeclaredMethod("setZoomScale",Float.TYPE, Boolean.TYPE, Boolean.TYPE);
            setZoomScaleMethod.setAccessible(true);
        } catch(Exception e) {
            setZoomScaleMethod=null;
        }
    }

    // Mode 2 reapplies setForceUserScalable to each new view's settings, mode 0 tries once and
    // records the outcome, and mode -1 skips.
    private void applyUserScalableMode() {
        if(userScalableMode!=-1)
            if(userScalableMode==2){
                enableForceUserScalable();
            } else {
                if(enableForceUserScalable())userScalableMode=2;
                else userScalableMode=-1;
            }
    }

    // setForceUserScalable is looked up on the runtime class of this view's settings, so a method
    // declared on a subclass is found by name. Any lookup or invoke failure returns false.
    private boolean enableForceUserScalable() {
        try {
            WebSettings s = getSettings();
            s.getClass().getMethod("setForceUserScalable",Boolean.TYPE).invoke(s,true);
            return true;
        } catch (Exception ex) {}
        return false;
    }

    // Once a scan has stored an exact field name, later constructors null that field by name
    // instead of scanning; once frameLoaderCleared is set, nothing runs. Exceptions are ignored.
    private void clearFrameLoaderField() {
        if(!frameLoaderCleared)
            if(frameLoaderFieldName==null) {
                scanFrameLoaderFields();
            } else try {
                Field of = Class.forName("android.webkit.FrameLoader").getDeclaredField(frameLoaderFieldName);
                of.setAccessible(true);
                of.set(this,null);
            } catch (Exception e) {}
    }

    // Collects FrameLoader fields whose lower-cased name contains "uaprof". An exact match on one
    // of the two listed names is stored and cleared through clearFrameLoaderField, which ends the
    // scan. Otherwise every collected field is nulled, and an empty collection sets
    // frameLoaderCleared.
    private void scanFrameLoaderFields() {
        try {
            ArrayList<String> s = new ArrayList<>();
            Class loaderClass = Class.forName("android.webkit.FrameLoader");
            Field[] frameLoaderFields = loaderClass.getDeclaredFields();
            for(Field f:frameLoaderFields) {
                String fn=f.getName();
                String fnl=fn.toLowerCase();
                if(fnl.contains("uaprof")) {
                    if(fn.equals("sUAProf") || fn.equals("mUaprofHeader")) {
                        frameLoaderFieldName=fn;
                        // frameLoaderFieldName is now non-null, so this call takes the by-name
                        // branch rather than scanning again.
                        clearFrameLoaderField();
                        return;
                    } else s.add(fn);
                }
            }
            if(s.size()<1) frameLoaderCleared=true;
            for(String fn:s) {
                Field f = loaderClass.getDeclaredField(fn);
                f.setAccessible(true);
                f.set(this,null);
            }
        } catch (Exception e) {}
    }
    //CONSTRUCTOR//

    //WEBVIEW SPECIFIC//

    protected void redrawScroll() {
        // Re-sends the current scroll position to onScrollChanged with old and new values equal,
        // so the scroll handlers run without the page moving.
        int sx=getScrollX();
        int sy=getScrollY();
        try {
            super.onScrollChanged(sx,sy,sx,sy);
        } catch(Exception ex) {}
    }

    // zoomMode is static and shared by all views, but setZoomScaleMethod and zoomManager belong to
    // this view and are looked up only while zoomMode is -1. In modes 2 and 3 a failed invoke
    // resets zoomMode to -1 so the next call looks them up again. Mode 1's method is WebView's own,
    // so a view without it looks it up; mode 1 swallows failures and keeps the mode. Callers in
    // this class pass getScale().
    public void setZoomScale(float scaleInPercents, boolean invalidate) {
        // This lookup covers a view whose own setZoomScaleMethod is null while the shared mode is
        // already 1. If the lookup still fails, invoke throws and the exception is swallowed.
        if (zoomMode == 1) {
            if (setZoomScaleMethod == null) initZoomScaleMethod();
            try {
                WebSettings s = getSettings();
                // The layout algorithm is switched to NORMAL just for the call and then set to
                // NARROW_COLUMNS, whatever it was before.
                s.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
                setZoomScaleMethod.invoke(this, scaleInPercents, invalidate, true);
                s.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
            } catch (Exception ex) {}
        } else if(zoomMode > 1) {
            try {
                WebSettings s = getSettings();
                // Wide viewport is turned off for the call, then restored from the "_wideviewport"
                // preference (default true) rather than from its earlier value.
                s.setUseWideViewPort(false);
                setZoomScaleMethod.invoke(zoomManager, scaleInPercents, invalidate, true);
                s.setUseWideViewPort(NakedBrowserProActivity.prefs.getBoolean("_wideviewport", true));
            } catch (Exception ex) {
                zoomMode=-1;
            }
        } else if (zoomMode == 0){
            // Mode 0 can only relayout, so nothing happens unless invalidate is true. JavaScript
            // is turned on briefly so the viewport script can run, then turned off again if it was
            // off.
            if (invalidate) {
                WebSettings s = getSettings();
                boolean javaScriptEnabled = s.getJavaScriptEnabled();
                if (javaScriptEnabled == false) {
                    s.setJavaScriptEnabled(true);
                }
                // The viewport width passed is the container width divided by the scale,
                // truncated: a 1080 px container at scale 1.5 gives "720".
                loadUrlSafely(NakedBrowserProActivity.viewportScript("" + (int) (NakedBrowserProActivity.webViewContainer.getWidth() / scaleInPercents)));
                if (javaScriptEnabled == false) {
                    s.setJavaScriptEnabled(false);
                }
            }
        } else {
            // First call in any view: probe in order, store the mode, then call again to apply the
            // scale. That second call cannot probe again because zoomMode is no longer -1.
            initZoomScaleMethod();
            if(setZoomScaleMethod==null) {
                initZoomManagerScaleMethod();
                if(setZoomScaleMethod==null) {
                    initZoomProviderScaleMethod();
                    if(setZoomScaleMethod==null) {
                        zoomMode=0;
                    } else zoomMode = 3;
                } else zoomMode = 2;
            }else zoomMode=1;
            setZoomScale(scaleInPercents, invalidate);
        }
    }

    public void requestFocusSafely(int direction) {
        try {
            requestFocus(direction);
        } catch (Exception e) {}
    }

    // Calls WebView's loadUrl directly, skipping this class's override along with its rule and
    // scheme handling. A NullPointerException from WebView is dropped.
    public void loadUrlSafely(String u) {
        try {
            super.loadUrl(u);
        } catch(NullPointerException ex){}
    }

    // Prepares settings for loading u. It enables JavaScript for URLs that need it, watches the
    // origin so that JavaScript is dropped once the origin changes, and applies the site rule's
    // user agent, JavaScript and image settings. loadRules controls only the user-agent step.
    public void loadUrlWithSettings(String u, boolean loadRules) {
        final WebSettings s = this.getSettings();
        //turn on js where the url requires it
        if(NakedBrowserProActivity.requiresJavaScript(u)) {
            try {
                s.setJavaScriptEnabled(true);
                tab.javaScriptEnabled = true;
                tab.trackOrigin = true;
                tab.trackedOrigin = null;
            } catch (NullPointerException e) {}
        }

        //turn off js on origin change
        if(tab.trackOrigin) {
            // Example: after a URL that requires JavaScript on one origin, a later load on another
            // origin restores JavaScript from the "_javascript" preference, resets the tab's
            // overrides and image policy, and stops tracking.
            String cOrigin=RuleUtils.getOrigin(u);
            if(tab.trackedOrigin==null) {
                tab.trackedOrigin=cOrigin;
            } else if(!cOrigin.equals(tab.trackedOrigin)){
                try {
                    s.setJavaScriptEnabled(NakedBrowserProActivity.prefs.getBoolean("_javascript", true));
                    tab.resetOverrides();
                    tab.applyImagePolicy();
                    tab.trackOrigin = false;
                    tab.javaScriptEnabled = false;
                    tab.imagesEnabled = false;
                    tab.pluginsEnabled = false;
                    tab.deferredLoad=false;
                    tab.trackedOrigin=null;
                } catch (NullPointerException e) {}
            }
        }

        //Apply rules
        tab.siteRule = RuleUtils.findRule(u);
        // The rule lookup runs for every load. With no rule, the tab's default agent, the
        // JavaScript preference and the image policy apply; with a rule, its own values win where
        // set.
        try {
            if (tab.siteRule == null) {
                if(loadRules) this.setUserAgent(BrowserTab.userAgent);
                if(tab.javaScriptEnabled == false) s.setJavaScriptEnabled(NakedBrowserProActivity.prefs.getBoolean("_javascript", true));
                tab.applyImagePolicy();
            } else {
                // A rule marked autoApply is applied to the URL before its agent and switches are
                // read.
                if(tab.siteRule.autoApply) RuleUtils.applyRule(tab.siteRule, u,true);
                if(loadRules) {
                    if (tab.siteRule.userAgent == null) this.setUserAgent(BrowserTab.userAgent);
                    else this.setUserAgent(tab.siteRule.userAgent);
                }
                // A rule without javaScript does not force it off: JavaScript then comes from the
                // preference, unless the tab already has it on.
                if (tab.siteRule.javaScript) s.setJavaScriptEnabled(true);
                else if(tab.javaScriptEnabled == false) s.setJavaScriptEnabled(NakedBrowserProActivity.prefs.getBoolean("_javascript", true));
                if(tab.siteRule.loadImages) s.setLoadsImagesAutomatically(true);
                else if(tab.imagesEnabled == false) tab.applyImagePolicy();
            }
        } catch(NullPointerException ex){}
    }

    //COMPAT//
    public void setNetworkAvailableSafely(boolean n) {
        try {
            this.setNetworkAvailable(n);
        } catch (Exception e) {}
    }

    // Always reports private browsing as off.
    @Override
    public boolean isPrivateBrowsingEnabled() {
        return false;
    }

    // Below API 19, a child whose class name contains "flash" is cast to SurfaceView and taken off
    // the top of the Z order before it is added.
    @Override
    public void addView(View c, int i) {
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) if(c.getClass().getName().contains("flash")) ((SurfaceView) c).setZOrderOnTop(false);
        super.addView(c, i);
    }
    //COMPAT//
    //WEBVIEW SPECIFIC//


    //OVERRIDE//
    public void finishLoadingState() {
        // Called before each normal load and for empty URLs. It brings back the top menu when the
        // tab asks for it and marks the tab as not loaded.
        if(tab.restoreTopMenu) activity.showTopMenu(true);
        tab.loaded=false;
    }

    // Both find methods must resolve before the flag is set, although only setFindIsUp is called
    // here.
    public void setFindDialogUp(boolean b) {
        if(setFindIsUpMethod==null) initFindMethods();
        if(setFindIsUpMethod==null||findDismissedMethod==null) return;
        try {
            setFindIsUpMethod.invoke(this, b);
        } catch (Exception e) {}
    }

    // Enters text selection, first marking the tab for refresh and hiding menus. Before API 16 it
    // tries WebView's selectText, then emulateShiftHeld, then a synthetic Shift key press. From
    // API 16 only a programmatic request (byUser false) acts, by sending an Enter key press and
    // telling the user to long-press.
    public void selectTextMode(boolean byUser) {
        tab.pendingRefresh = true;
        activity.hideMenus();
        activity.beginTextSelection();
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            activity.showMessage("Select text to copy.");
            try {
                WebView.class.getMethod("selectText").invoke(this);
            } catch (Exception e) {
                try {
                    WebView.class.getMethod("emulateShiftHeld").invoke(this);
                } catch (Exception ex) {
                    KeyEvent x=new KeyEvent(0,0,KeyEvent.ACTION_DOWN,KeyEvent.KEYCODE_SHIFT_LEFT,0,0);
                    x.dispatch(this);
                }
            }
        } else {
            if(!byUser) {
            activity.showMessage("Long press to select text.");
            KeyEvent x = new KeyEvent(0,0,KeyEvent.ACTION_DOWN,KeyEvent.KEYCODE_ENTER,0,0);
            x.dispatch(this);
        }
        }

    }

    // Without the "forcerelayout" preference, relayout happens only above API 18 with JavaScript
    // on, by loading a script that replaces console.log with an empty function. With the
    // preference set, the current scale is reapplied through setZoomScale.
    public void relayoutPage() {
        if(!NakedBrowserProActivity.prefs.getBoolean("forcerelayout",false)) {
            if (!(Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR2 && getSettings().getJavaScriptEnabled() == true)) return;
            loadUrlSafely("javascript:(function(){console.log=function(){};})()");
        } else {
            try {
                setZoomScale(getScale(),true);
            } catch (Exception ex) {}
        }
    }

    // Sends a two-finger press and release as four events 100 ms apart, the first at uptime + 100.
    // The re-entry guard matters because dispatchTouchEvent reaches onTouchEvent. There, the
    // pointer actions match none of the MOVE, DOWN or UP branches and go to WebView.
    public void sendSyntheticTouch(){
        if(inSyntheticTouch) return;
        inSyntheticTouch=true;
        long now=SystemClock.uptimeMillis();
        long eventTime=now;
        MotionEvent.PointerProperties pointers[]=new MotionEvent.PointerProperties[]{
                new MotionEvent.PointerProperties(),
                new MotionEvent.PointerProperties()};
        pointers[0].id=0;pointers[0].toolType=MotionEvent.TOOL_TYPE_FINGER;
        pointers[1].id=1;pointers[1].toolType=MotionEvent.TOOL_TYPE_FINGER;
        MotionEvent.PointerCoords[] coords=new MotionEvent.PointerCoords[]{
                new MotionEvent.PointerCoords(),
                new MotionEvent.PointerCoords()};
        // Example: with cornerSize 50 and scrollY 300, the fingers sit at x 70 and 169, with y
        // -400.
        coords[0].x=0+NakedBrowserProActivity.cornerSize*1.4f;
        coords[1].x=coords[0].x+99;
        coords[0].y=coords[1].y=-100-getScrollY();
        //two-finger tap above the visible page
        dispatchTouchEvent(MotionEvent.obtain(now,eventTime+=100,MotionEvent.ACTION_POINTER_DOWN,1,pointers,coords,
                0,0,1f,1f,0,0,0,0));
        dispatchTouchEvent(MotionEvent.obtain(now,eventTime+=100,MotionEvent.ACTION_POINTER_DOWN|1<<MotionEvent.ACTION_POINTER_INDEX_SHIFT,2,pointers,coords,
                0,0,1f,1f,0,0,0,0));
        dispatchTouchEvent(MotionEvent.obtain(now,eventTime+=100,MotionEvent.ACTION_POINTER_UP|1<<MotionEvent.ACTION_POINTER_INDEX_SHIFT,2,pointers,coords,
                0,0,1f,1f,0,0,0,0));
        dispatchTouchEvent(MotionEvent.obtain(now,eventTime+=100,MotionEvent.ACTION_POINTER_UP,1,pointers,coords,
                0,0,1f,1f,0,0,0,0));
        inSyntheticTouch=false;
    }

    // Calls the public onPause/onResume found at class load. Nothing happens when they were not
    // found, and invoke errors are ignored.
    public void onPauseWebView() {
        if (onPauseMethod != null) {
            try {
                onPauseMethod.invoke(this);
            } catch (Exception e) {}
        }
    }

    public void onResumeWebView() {
        try {
        if (onResumeMethod != null) onResumeMethod.invoke(this);
        } catch (Exception e) {}
    }

    @Override
    public void pauseTimers() {
        // Only a pause that follows a resume reaches WebView; a second pause in a row is skipped.
        if (timersResumed != false) {
            if(timersResumed == true) timersResumed = false;
            try {
                super.pauseTimers();
            } catch (Exception ex) {}
        }
    }

    @Override
    public void resumeTimers() {
        // Resumes only from the paused or initial state, so repeated resumes reach WebView once.
        if (timersResumed == false) {
            timersResumed = true;
            super.resumeTimers();
        }
    }

    // Returns null instead of throwing when WebView fails to save its state.
    @Override
    public WebBackForwardList saveState(Bundle outState) {
        WebBackForwardList l = null;
        try {
            l = super.saveState(outState);
        } catch (Exception e) {}
        return l;
    }

    // Applies a user agent by display name, and a URL field ending in ".gifv" forces the first
    // name. Names missing from userAgentNames, and the first name itself, select the default
    // string, computed once and trimmed. Other names take the string at the same index in
    // userAgentStrings. currentUserAgent stores the name actually applied, so repeated calls with
    // that name skip the settings write.
    public void setUserAgent(String userAgentName) {
        if (NakedBrowserProActivity.urlField.getText().toString().toLowerCase().endsWith(".gifv")) {
            userAgentName = NakedBrowserProActivity.userAgentNames.get(0);
        }
        if (!userAgentName.equals(currentUserAgent)) {
            int index = NakedBrowserProActivity.userAgentNames.indexOf(userAgentName);
            String userAgentString;
            if (index < 1) {
                String defaultName = NakedBrowserProActivity.userAgentNames.get(0);
                if (defaultUserAgentString == null) {
                    // Above API 17 the static default agent is used; otherwise the string in this
                    // view's settings at the first call.
                    defaultUserAgentString = Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN ? WebSettings.getDefaultUserAgent(activity)
                            : getSettings().getUserAgentString();
                    if (defaultUserAgentString != null) {
                        //strip the device details from the default user agent
                        int androidIndex = defaultUserAgentString.indexOf("Android");
                        if (androidIndex > 0) {
                            int semicolonIndex = defaultUserAgentString.indexOf(';', androidIndex);
                            int webKitIndex = defaultUserAgentString.indexOf(") AppleWebKit/", androidIndex);
                            if (webKitIndex > 0 && webKitIndex > semicolonIndex) {
                                int nextSemicolonIndex = defaultUserAgentString.indexOf(';', semicolonIndex + 1);
                                // The cut keeps everything before the first semicolon after
                                // "Android". The exception is a following segment of exactly six
                                // characters with '-' at offset 4 from that semicolon, such as ";
                                // ab-cd;", which is kept up to its closing semicolon.
                                int cutIndex = nextSemicolonIndex - semicolonIndex != 7
                                        || defaultUserAgentString.charAt(semicolonIndex + 4) != '-'
                                        ? semicolonIndex : nextSemicolonIndex;
                                // The result is the kept prefix, then "; wv" if the original held
                                // " wv)" or " wv;", then everything from ") AppleWebKit/".
                                // Example: "X/5.0 (Linux; Android 9; Phone1 Build/X1; wv)
                                // AppleWebKit/537.36" becomes "X/5.0 (Linux; Android 9; wv)
                                // AppleWebKit/537.36".
                                defaultUserAgentString = defaultUserAgentString.substring(0, cutIndex)
                                        + (defaultUserAgentString.indexOf(" wv)") <= 0 && defaultUserAgentString.indexOf(" wv;") <= 0
                                        ? "" : "; wv")
                                        + defaultUserAgentString.substring(webKitIndex);
                            }
                        }
                    }
                }
                userAgentString = defaultUserAgentString;
                userAgentName = defaultName;
            } else {
                userAgentString = NakedBrowserProActivity.userAgentStrings.get(index);
            }
            getSettings().setUserAgentString(userAgentString);
            currentUserAgent = userAgentName;
        }
    }

    public void setZoomControlVisibility(boolean z) {
        try {
            setZoomControls(z);
        } catch (Exception e) {}
    }

    // After WebView stops, the tab is marked loaded at full progress; a failure anywhere skips
    // both updates.
    @Override
    public void stopLoading() {
        try {
            super.stopLoading();
            tab.loaded = true;
            tab.setProgress(100);
        } catch (Exception ex) {}
    }

    // Applies the rules of the previous entry's URL before WebView navigates, then resets the
    // tab's progress and title. With refreshAfterNavigation set, a delayed handler message
    // follows.
    @Override
    public void goBack() {
        this.loadUrlWithSettings(urlOf(getHistoryItem(-1)), true);
        tab.loaded = false;
        tab.setProgress(0);
        try {
            tab.setTitle("...");
        } catch (Exception ex) {}
        super.goBack();
        if (NakedBrowserProActivity.refreshAfterNavigation) NakedBrowserProActivity.handler.sendEmptyMessageDelayed(115, 1399);
    }

    @Override
    public void goForward() {
        // Forward counterpart of goBack, using the next history entry.
        this.loadUrlWithSettings(urlOf(getHistoryItem(1)), true);
        tab.loaded = false;
        tab.setProgress(0);
        tab.setTitle("...");
        super.goForward();
        if (NakedBrowserProActivity.refreshAfterNavigation) NakedBrowserProActivity.handler.sendEmptyMessageDelayed(115, 1399);
    }

    // Depends on setFindDialogUp having resolved the find methods; it does nothing before that.
    public void onFindDialogDismissed() {
        if(findDismissedMethod==null) return;
        try{
        findDismissedMethod.invoke(this);
        } catch (Exception e) {}
    }

    // Every load, including javascript: URLs, first goes through loadUrlWithSettings. An empty URL
    // only resets tab state and never reaches WebView. Other non-javascript URLs are offered to
    // the file, FTP and mail handlers in that order, and the first that starts an app ends the
    // load. Otherwise the tab's progress and URL are reset before WebView loads it.
    @Override
    public void loadUrl(String u) {
        this.loadUrlWithSettings(u, true);
        if (u.length() == 0) {
            finishLoadingState();
            tab.onEmptyUrl();
        } else {
            String uL=u.toLowerCase();
            if (!(uL.startsWith("javascript:"))) {
                if(handleFileUrl(u, uL))return;
                if(handleFtpUrl(u, uL))return;
                if(handleMailto(u, uL))return;
                finishLoadingState();
                if(Build.VERSION.SDK_INT<Build.VERSION_CODES.KITKAT)tab.setTitle("...");
                tab.setProgress(0);
                tab.setUrl(u);
            }
            loadUrlSafely(u);
        }
    }
    //OVERRIDE//


    //GESTURE RELATED//
    @Override
    public boolean onGenericMotionEvent(MotionEvent event) {
        // A scroll from a pointer device such as a mouse wheel hides the menus unless the
        // suggestion list has entries. The event still goes to WebView.
        if ((event.getSource() & InputDevice.SOURCE_CLASS_POINTER) !=0) {
            if (event.getAction() == MotionEvent.ACTION_SCROLL) {
                    if(NakedBrowserProActivity.suggestionAdapter.getCount()==0)activity.hideMenus();
            }
        }
        return super.onGenericMotionEvent(event);
    }

    @Override
    protected void onSizeChanged(int w, int h, int ow, int oh) {
        // Each size change is followed by a handler message to the activity; a
        // NullPointerException from WebView skips it.
        try {
            super.onSizeChanged(w,h,ow,oh);
            NakedBrowserProActivity.handler.sendEmptyMessage(123);
        } catch(NullPointerException ex) {}
    }

    // Splits each touch by action. MOVE handles, in order: two-finger swipes, double-tap drags,
    // menu-reset holds, top-menu pulls, bottom-edge swipes and side-menu pulls, returning true
    // wherever an event is consumed. DOWN resets per-touch state and detects double taps and the
    // edge zone. UP runs deferred, double-tap and hotspot actions. Unhandled events, and any other
    // action, go to WebView.
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Legacy zoom controls kept by setZoomControls are hidden on every event.
        if(zoomControlsShown) zoomControls.setVisibility(View.GONE);
        touchAction = event.getAction();
        //MovingEvent on every version
        if (touchAction == MotionEvent.ACTION_MOVE) {
            if(Build.VERSION.SDK_INT>Build.VERSION_CODES.KITKAT_WATCH) {
                float touch=event.getRawX();
                maxRawX=Math.max(maxRawX,touch);
                minRawX=Math.min(minRawX,touch);
                touch=event.getRawY();
                maxRawY=Math.max(maxRawY,touch);
                minRawY=Math.min(minRawY,touch);
            }
            final int pointerCount=event.getPointerCount();
            // multiTouchActive was set on an earlier move, so this move compares both fingers
            // against the start points recorded then.
            if(multiTouchActive) {
                //two finger gesture
                if(NakedBrowserProActivity.twoFingerGestures && !(verticalSwipeDone&&horizontalSwipeDone)) {
                    currentX = event.getX(0);
                    currentY = event.getY(0);
                    currentX2 = event.getX(1);
                    currentY2 = event.getY(1);
                    //set values
                    minX=Math.min(minX,currentX);
                    minY=Math.min(minY,currentY);
                    minX2=Math.min(minX2,currentX2);
                    minY2=Math.min(minY2,currentY2);
                    maxX=Math.max(maxX,currentX);
                    maxY=Math.max(maxY,currentY);
                    maxX2=Math.max(maxX2,currentX2);
                    maxY2=Math.max(maxY2,currentY2);

                    // Before any gesture, the fingers must travel edgeSize; once a zoom step has
                    // run, cornerSize per step. After a one-shot action has run, moves are
                    // swallowed.
                    final int twoFingerGestureShortStartTreshold;
                    if (gestureInProgress) {
                        twoFingerGestureShortStartTreshold=NakedBrowserProActivity.cornerSize;
                    } else if(gestureHandled) {
                        return true;
                    } else {
                        twoFingerGestureShortStartTreshold=NakedBrowserProActivity.edgeSize;
                        // A spread beyond cornerSize on one axis locks out swipes on the other. An
                        // x spread marks horizontal done, which blocks the vertical checks below,
                        // and a y spread does the reverse. This happens only before the first
                        // action.
                        if (maxX-minX>NakedBrowserProActivity.cornerSize||maxX2-minX2>NakedBrowserProActivity.cornerSize)
                            horizontalSwipeDone=true;
                        if (maxY-minY>NakedBrowserProActivity.cornerSize||maxY2-minY2>NakedBrowserProActivity.cornerSize)
                            verticalSwipeDone=true;
                    }

                    // With both axes locked, the touch is left to WebView as a pinch or pan.
                    if(verticalSwipeDone&&horizontalSwipeDone) return super.onTouchEvent(event);
                    //HORIZONTAL
                    if(!verticalSwipeDone) {
                        //two finger swipe right
                        if (currentX - startX > twoFingerGestureShortStartTreshold
                                &&currentX2 - startX2>twoFingerGestureShortStartTreshold) { //move right
                            // Both fingers must pass the threshold in the same direction. The
                            // start points then move to the current points, so a continuing drag
                            // can fire again after another threshold's travel. Each id comes from
                            // a preference whose default "0" means no action.
                            handleGesture(Integer.valueOf(NakedBrowserProActivity.prefs.getString("_twofingerswiperight", "0")),true);
                            startX = currentX;
                            startX2 = currentX2;
                            horizontalSwipeDone=true;
                            return true;
                        }

                        //two finger swipe left
                        if (startX - currentX > twoFingerGestureShortStartTreshold
                                &&startX2 - currentX2>twoFingerGestureShortStartTreshold) {
                            handleGesture(Integer.valueOf(NakedBrowserProActivity.prefs.getString("_twofingerswipeleft", "0")),true);
                            startX = currentX;
                            startX2 = currentX2;
                            horizontalSwipeDone=true;
                            return true;
                        }
                    }

                    //VERTICAL
                    if(!horizontalSwipeDone) {
                        //two finger swipe down
                        if (currentY - startY > twoFingerGestureShortStartTreshold
                                &&currentY2 - startY2>twoFingerGestureShortStartTreshold) {
                            handleGesture(Integer.valueOf(NakedBrowserProActivity.prefs.getString("_twofingerswipedown", "0")),true);
                            startY = currentY;
                            startY2 = currentY2;
                            verticalSwipeDone=true;
                            return true;
                        }

                        //two finger swipe up
                        if (startY - currentY > twoFingerGestureShortStartTreshold
                                &&startY2 - currentY2>twoFingerGestureShortStartTreshold) {
                            handleGesture(Integer.valueOf(NakedBrowserProActivity.prefs.getString("_twofingerswipeup", "0")),true);
                            startY = currentY;
                            startY2 = currentY2;
                            verticalSwipeDone=true;
                            return true;
                        }
                    }
                }
                //Freeze screen when gesture handled
                if(gestureInProgress||gestureHandled) return true;
                return super.onTouchEvent(event);
            } else if(pointerCount>1) {
                // On the first move with two or more pointers, and only when two-finger gestures
                // are on, the start, min and max of both fingers are recorded in view coordinates
                // and both axis locks are cleared.
                multiTouchActive=true;
                if(NakedBrowserProActivity.twoFingerGestures) {
                    horizontalSwipeDone=verticalSwipeDone=false;
                    maxX=minX=startX=event.getX(0);
                    maxY=minY=startY=event.getY(0);
                    maxX2=minX2=startX2=event.getX(1);
                    maxY2=minY2=startY2=event.getY(1);
                }
                // Five or more fingers open the menus.
                if(pointerCount>4) MyWebView.activity.showMenus();
                return super.onTouchEvent(event);
            }

            //one finger gesture
            previousX = currentX;
            // From here on only one finger is down, and coordinates are raw screen values.
            currentX = event.getRawX();

            //double tap gestures
            if (gestureState > 0) {
                // dx is measured from startX, which each acting swipe resets, so every repeated
                // step needs fresh travel.
                final float dx = currentX - startX;
                // In state 3 the drag only waits for longSwipeDistance in either horizontal
                // direction. It then deactivates the last tab in the list, schedules a refresh and
                // leaves state 3; every move in this state is consumed.
                if (gestureState == 3) {
                    if (Math.abs(dx) > NakedBrowserProActivity.longSwipeDistance) {
                        gestureState = 0;
                        NakedBrowserProActivity.tabs.get(NakedBrowserProActivity.tabs.size()-1).deactivate();
                        NakedBrowserProActivity.scheduleRefresh(101);
                    }
                    return true;
                } else if (gestureState == 4||gestureState == 1) {
                    // States 1 and 4 test vertical drags first: down beyond swipeDistance uses
                    // "doubletapdown" and up uses "doubletapup", both defaulting to "0".
                    currentY=event.getRawY();
                    final float dy = currentY - startY;
                    //vertical
                    if (dy > NakedBrowserProActivity.swipeDistance) {
                        int s = Integer.valueOf(NakedBrowserProActivity.prefs.getString("doubletapdown", "0"));
                        if (s > 0) {
                            if(!shouldIgnoreSwipe(s,dy)) {
                                // Up to API 18 the action also needs more than 129 ms since the
                                // second press, or the double tap is dropped (state 0); above API
                                // 18 time is not checked. On success, state 4 locks the touch to
                                // vertical.
                                if(Build.VERSION.SDK_INT>Build.VERSION_CODES.JELLY_BEAN_MR2||System.currentTimeMillis() - previousTapTime > 129) {
                                handleGesture(s, true);
                                startY = currentY;
                                gestureState = 4;
                                } else {
                                    gestureState=0;
                                }
                                return true;
                            } else if(Build.VERSION.SDK_INT>Build.VERSION_CODES.JELLY_BEAN_MR2)return true;
                        } else if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR2) {
                            // Above API 18, when neither vertical direction has an action, a
                            // vertical drag sends a synthetic touch and is consumed.
                            if(NakedBrowserProActivity.prefs.getString("doubletapup", "0").equals("0")) {
                                sendSyntheticTouch();
                                return true;
                            }
                        }
                    } else if (dy < -NakedBrowserProActivity.swipeDistance) {
                        int s = Integer.valueOf(NakedBrowserProActivity.prefs.getString("doubletapup", "0"));
                        if (s > 0) {
                            if (!shouldIgnoreSwipe(s,dy)) {
                                if(Build.VERSION.SDK_INT>Build.VERSION_CODES.JELLY_BEAN_MR2||System.currentTimeMillis() - previousTapTime > 129) {
                                    handleGesture(s, true);
                                    startY = currentY;
                                    gestureState = 4;
                                } else {
                                    gestureState=0;
                                }
                                return true;
                            } else if(Build.VERSION.SDK_INT>Build.VERSION_CODES.JELLY_BEAN_MR2)return true;
                        } else if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR2) {
                            if(NakedBrowserProActivity.prefs.getString("doubletapdown", "0").equals("0")) {
                                sendSyntheticTouch();
                                return true;
                            }
                        }
                    }
                    //don't access horizontal gesture controls while vertical gesture is handled
                    if (gestureState == 4) return true;
                }
                //horizontal
                if (dx > NakedBrowserProActivity.swipeDistance) {
                    // Horizontal double-tap drags default to id 1 (zoom in) to the right and id 2
                    // (zoom out) to the left. Unlike vertical ones, they still pass the event to
                    // WebView.
                    int s = Integer.valueOf(NakedBrowserProActivity.prefs.getString("doubletapright", "1"));
                    if (!shouldIgnoreSwipe(s,dx)) {
                        // zoomThreshold gives the minimum delay since the second press: 99 ms up
                        // to API 18, and any delay above that.
                        if (System.currentTimeMillis() - previousTapTime > zoomThreshold) {
                            handleGesture(s, true);
                            startX = currentX;
                            gestureState = 2;
                        } else {
                            gestureState = 0;
                        }
                        return super.onTouchEvent(event);
                    }
                } else if (dx < -NakedBrowserProActivity.swipeDistance) {
                    int s = Integer.valueOf(NakedBrowserProActivity.prefs.getString("doubletapleft", "2"));
                    if (!shouldIgnoreSwipe(s,dx)) {
                        if (System.currentTimeMillis() - previousTapTime > zoomThreshold) {
                            handleGesture(s, true);
                            startX = currentX;
                            gestureState = 2;
                        } else {
                            gestureState = 0;
                        }
                        return super.onTouchEvent(event);
                    }
                }
                // Above API 18, a double-tap drag that triggered nothing is consumed when either
                // vertical action is set; otherwise WebView receives it.
                return Build.VERSION.SDK_INT>Build.VERSION_CODES.JELLY_BEAN_MR2 &&
                        (Integer.valueOf(NakedBrowserProActivity.prefs.getString("doubletapdown", "0"))>0 ||
                Integer.valueOf(NakedBrowserProActivity.prefs.getString("doubletapup", "0"))>0)?
                        true:
                        super.onTouchEvent(event);
            }

            previousY = currentY;
            currentY = event.getRawY();
            // After ids 13, 14, 17 or 21, moves are swallowed until the finger has come down
            // menuCloseDistance from its highest point, which hides the menus and ends the hold.
            // Example: with highest y 300 and menuCloseDistance 200, the menus hide once y exceeds
            // 500.
            if(pendingTopMenuReset) {
                minY=Math.min(minY,currentY);
                if(currentY - minY > NakedBrowserProActivity.menuCloseDistance) {
                    MyWebView.activity.hideMenus();
                    inEdgeZone = false;
                   pendingTopMenuReset = false;
                } else {
                    return true;
                }
            }
            if(gestureHandled) return super.onTouchEvent(event);
            // A top menu opened in this touch closes when the finger moves back up
            // menuCloseDistance from its lowest point. Inside the edge zone, moves are consumed
            // while the menu stays open.
            if (topMenuGestureActive) {
                if(maxY<currentY)maxY=currentY;
                if (maxY-currentY > NakedBrowserProActivity.menuCloseDistance) {
                    MyWebView.activity.hideMenus();
                    MyWebView.activity.hidePanels();
                    inEdgeZone = false;
                    sideMenuGestureActive = false;
                        topMenuGestureActive = false;
                        pendingTopMenuReset = false;
                } else if(inEdgeZone) return true;
            } else if (this.getScrollY() == 0) {
                if (currentY-previousY>0 && currentY - startY > NakedBrowserProActivity.longSwipeDistance) {
                    // At scroll top, a downward pull longer than longSwipeDistance opens the top
                    // menu according to "topMenuGesture". "0" requires the touch to have begun
                    // within longSwipeDistance of the view top, and "2" requires the previous
                    // qualifying pull to be under 900 ms ago. "4" never opens it, and any other
                    // value (default "3") always does.
                    String t=NakedBrowserProActivity.prefs.getString("topMenuGesture","3");
                    if(t.equals("0")) {
                        if (downY - NakedBrowserProActivity.viewTop < NakedBrowserProActivity.longSwipeDistance) {
                            MyWebView.activity.showTopMenu(false);
                            topMenuGestureActive = true;
                        }
                    } else if(t.equals("2")){
                        lastTopTime = System.currentTimeMillis();
                        if (lastTopTime - previousTopTime < 900) {
                            MyWebView.activity.showTopMenu(false);
                            topMenuGestureActive = true;
                        }
                    } else if(!t.equals("4")) {
                        MyWebView.activity.showTopMenu(false);
                        topMenuGestureActive = true;
                    }
                }
            } else if (!inEdgeZone) {
                // On a scrolled page outside the edge zone, startY follows the finger, so a pull's
                // length counts only from the last move made while the page was scrolled.
                startY = currentY;
            }
            // For edge-zone touches, a pull down from the top band opens all menus in modes "3"
            // and "0". Touches that started in the bottom band may trigger corner or bottom
            // swipes.
            if(inEdgeZone){
                //manage top menu bar appearance
                minY=Math.min(minY,currentY);
                minX=Math.min(minX,currentX);
                maxX=Math.max(maxX,currentX);
                if (downY-NakedBrowserProActivity.viewTop < NakedBrowserProActivity.longSwipeDistance
                        &&currentY - downY > NakedBrowserProActivity.longSwipeDistance&&(
                        NakedBrowserProActivity.prefs.getString("topMenuGesture","3").equals("3")
                                ||NakedBrowserProActivity.prefs.getString("topMenuGesture","3").equals("0"))
                        ) {
                    MyWebView.activity.showMenus();
                    topMenuGestureActive=true;
                } else if (downY>NakedBrowserProActivity.viewBottom - NakedBrowserProActivity.edgeSize) {
                    //1. Manage bottom corner swipes up.
                    if(startY - currentY>NakedBrowserProActivity.longSwipeDistance) {
                        // A swipe up longer than longSwipeDistance counts as a corner swipe when
                        // the touch's x stayed below cornerSize, or stayed within cornerSize of
                        // viewRight; both actions default to 13. startY is reset, so another full
                        // swipe is needed to repeat.
                        if(maxX<NakedBrowserProActivity.cornerSize) {
                            int swipeUp=Integer.valueOf(NakedBrowserProActivity.prefs.getString("bottomleftcornerswipeup", "13"));
                            if(swipeUp>0) {
                                handleGesture(swipeUp, false);
                                startY=currentY;
                                return true;
                            }
                        } else if(minX>NakedBrowserProActivity.viewRight-NakedBrowserProActivity.cornerSize) {
                            int swipeUp=Integer.valueOf(NakedBrowserProActivity.prefs.getString("bottomrightcornerswipeup", "13"));
                            if(swipeUp>0) {
                                handleGesture(swipeUp, false);
                                startY=currentY;
                                return true;
                            }
                        }
                    }
                    //2. Manage bottom corner swipes sideways.
                    if(minY>NakedBrowserProActivity.viewBottom-NakedBrowserProActivity.edgeSize) {
                        // Sideways swipes count only while minY stays below viewBottom - edgeSize,
                        // meaning the touch never left the bottom band.
                        final float dx = currentX-startX;
                        //swipe left
                        if(dx < -NakedBrowserProActivity.swipeDistance) {
                            // A left swipe that began in the right corner uses that corner's
                            // action. One that began in the left corner also takes this path, with
                            // the right corner's id, when the left corner's swipe-right action is
                            // set. Otherwise the plain "bottomswipeleft" id applies, for touches
                            // not starting in the left corner or when that left action is "0".
                            int swipeLeft=Integer.valueOf(NakedBrowserProActivity.prefs.getString("bottomrightcornerswipeleft", "13"));
                            if((swipeLeft>0&&downX>NakedBrowserProActivity.viewRight-NakedBrowserProActivity.cornerSize)
                                    || (downX-NakedBrowserProActivity.viewLeft<NakedBrowserProActivity.cornerSize
                                    && Integer.valueOf(NakedBrowserProActivity.prefs.getString("bottomleftcornerswiperight", "13"))>0)) {
                                if (!shouldIgnoreSwipe(swipeLeft,dx)) {
                                    handleGesture(swipeLeft, false);
                                    startX = currentX;
                                    return true;
                                }
                            } else if(downX-NakedBrowserProActivity.viewLeft>NakedBrowserProActivity.cornerSize
                                    ||NakedBrowserProActivity.prefs.getString("bottomleftcornerswiperight", "13").equals("0")) {
                                //regular bottom swipe
                                swipeLeft=Integer.valueOf(NakedBrowserProActivity.prefs.getString("bottomswipeleft", "0"));
                                if(swipeLeft>0 && !shouldIgnoreSwipe(swipeLeft,dx)) {
                                    handleGesture(swipeLeft, false);
                                    startX = currentX;
                                    return true;
                                }
                            }
                        } else if(dx > NakedBrowserProActivity.swipeDistance) { //move right
                            // Mirror of the left-swipe rules for a swipe to the right.
                            int swipeRight=Integer.valueOf(NakedBrowserProActivity.prefs.getString("bottomleftcornerswiperight", "13"));
                            if((swipeRight>0&&downX-NakedBrowserProActivity.viewLeft<NakedBrowserProActivity.cornerSize) ||
                                    (downX>NakedBrowserProActivity.viewRight-NakedBrowserProActivity.cornerSize
                                            && Integer.valueOf(NakedBrowserProActivity.prefs.getString("bottomrightcornerswipeleft", "13"))>0)) {
                                if (!shouldIgnoreSwipe(swipeRight,dx)) {
                                    handleGesture(swipeRight, false);
                                    startX = currentX;
                                    return true;
                                }
                            } else if(downX < NakedBrowserProActivity.viewRight-NakedBrowserProActivity.cornerSize
                                    || NakedBrowserProActivity.prefs.getString("bottomrightcornerswipeleft", "13").equals("0")) {
                                //regular bottom swipe
                                swipeRight=Integer.valueOf(NakedBrowserProActivity.prefs.getString("bottomswiperight", "0"));
                                if(swipeRight>0 && !shouldIgnoreSwipe(swipeRight,dx)) {
                                    handleGesture(swipeRight,false);
                                    startX=currentX;
                                    return true;
                                }
                            }
                        }
                    }
                }
            }
            // While a zoom gesture runs, menu pulls are skipped and WebView gets the move.
            if (gestureInProgress) {
                //zoom gesture in progress
                //ignore side/top menu gestures
                return super.onTouchEvent(event);
            }
            //side menu gesture
            if (sideMenuGestureActive) {
                // A side menu opened in this touch closes when the finger moves back left
                // menuCloseDistance from its rightmost point.
                if(maxX<currentX)maxX=currentX;
                if (maxX-currentX > NakedBrowserProActivity.menuCloseDistance) {
                    MyWebView.activity.hideMenus();
                    MyWebView.activity.hidePanels();
                    inEdgeZone = false;
                    sideMenuGestureActive = false;
                        topMenuGestureActive = false;
                        pendingTopMenuReset = false;
                } else if(inEdgeZone) return true;
            } else if (this.getScrollX() == 0) {
                //Open side menu
                if (minY > currentY) minY = currentY;
                else if (maxY < currentY) maxY = currentY;
                // At horizontal scroll 0, a rightward drag that stayed within cornerSize
                // vertically and moved more than edgeSize opens the side menu according to
                // "sideMenuGesture" (default "0"). "0" requires a start within cornerSize of the
                // left edge, and "2" requires a previous qualifying drag under 900 ms earlier. "4"
                // never opens it, and other values always do.
                if (currentX-previousX>0&&maxY - minY < NakedBrowserProActivity.cornerSize && currentX - startX > NakedBrowserProActivity.edgeSize) {
                    String t=NakedBrowserProActivity.prefs.getString("sideMenuGesture","0");
                    if(t.equals("0")) {
                        if (downX - NakedBrowserProActivity.viewLeft < NakedBrowserProActivity.cornerSize) {
                            MyWebView.activity.showSideMenu(false);
                            sideMenuGestureActive = true;
                        }
                    } else if(t.equals("2")) {
                        lastSideTime = System.currentTimeMillis();
                        if (lastSideTime - previousSideTime < 900) {
                            MyWebView.activity.showSideMenu(false);
                            sideMenuGestureActive = true;
                        }
                    } else if(!t.equals("4")){
                        MyWebView.activity.showSideMenu(false);
                        sideMenuGestureActive = true;
                    }
                }
            } else if(inEdgeZone) {
                //manage side menu bar appearance
                if (downX - NakedBrowserProActivity.viewLeft < NakedBrowserProActivity.cornerSize && currentX - downX > NakedBrowserProActivity.longSwipeDistance
                        &&(NakedBrowserProActivity.prefs.getString("sideMenuGesture","0").equals("0")
                        ||NakedBrowserProActivity.prefs.getString("sideMenuGesture","0").equals("3"))) {
                    MyWebView.activity.showSideMenu(false);
                        sideMenuGestureActive = true;
                }
            } else {
                //keep edge gesture on
                startX = currentX;
            }
        } else if (touchAction == MotionEvent.ACTION_DOWN) {
                // While sendSyntheticTouch is dispatching, a press goes straight to WebView
                // without changing gesture state.
                if(inSyntheticTouch) return super.onTouchEvent(event);
                // Above API 20, the raw bounds restart at the press point.
                if(Build.VERSION.SDK_INT>Build.VERSION_CODES.KITKAT_WATCH)maxRawX=minRawX=event.getRawX();if(Build.VERSION.SDK_INT>Build.VERSION_CODES.KITKAT_WATCH)maxRawY=minRawY=event.getRawY();
                gestureState = 0;
                multiTouchActive=false;
                tab.hasPicture = false;
                // Per-touch flags reset here, but the deferred actions do not, so they survive
                // until a lift sends them.
                gestureHandled=gestureInProgress=false;
                tab.recentTouch = NakedBrowserProActivity.touchFlag;

                if (!(this.hasFocus())) {
                    requestFocusSafely(View.FOCUS_DOWN);
                }
                MyWebView.activity.hideMenus();
                MyWebView.activity.hidePanels();
                maxX=minX=currentX=startX=event.getRawX();
                maxY=minY=currentY=startY=event.getRawY();

                // A press counts as the second of a double tap when it comes under 501 ms after
                // the previous press (and, up to API 18, over 101 ms) and within tapSlop of it. If
                // the previous lift was also within tapSlop, state 1 starts and the zoom center
                // moves here; otherwise, as with an ordinary press, onTap is reported when
                // notifyTaps is set. Example: with tapSlop 20 and a previous press at (100,100), a
                // press at (110,95) 300 ms later qualifies.
                lastTouchTime = System.currentTimeMillis();
                //here starts doubletap
            if(lastTouchTime - previousTapTime < 501
                            &&(Build.VERSION.SDK_INT>Build.VERSION_CODES.JELLY_BEAN_MR2||lastTouchTime - previousTapTime > 101)
                    && Math.abs(downX - startX) <= NakedBrowserProActivity.tapSlop
                    && Math.abs(downY - startY) <= NakedBrowserProActivity.tapSlop) {

                if(Math.abs(upX - startX) <= NakedBrowserProActivity.tapSlop && Math.abs(upY - startY) <= NakedBrowserProActivity.tapSlop) {
                    gestureState = 1;
                    zoomCenterX=startX;
                    zoomCenterY=startY;
                    gestureInProgress=false;
                } else if (NakedBrowserProActivity.notifyTaps) MyWebView.activity.onTap(true);
            } else if (NakedBrowserProActivity.notifyTaps) MyWebView.activity.onTap(true);
                // Saved after the test so that the next press compares against this one.
                previousTapTime = lastTouchTime;
                downX=startX;
                downY=startY;

                //set edge zone
                if (startY - NakedBrowserProActivity.viewTop < NakedBrowserProActivity.edgeSize
                        || startX - NakedBrowserProActivity.viewLeft < NakedBrowserProActivity.edgeSize * 1.8
                        || startY > NakedBrowserProActivity.viewBottom - NakedBrowserProActivity.edgeSize * 1.8) {
                    // The edge zone is a band of edgeSize at the top and 1.8 × edgeSize at the
                    // left and bottom. Example: edgeSize 40 gives 40 px at the top and 72 px at
                    // the left and bottom.
                    inEdgeZone = true;
                } else {
                    inEdgeZone = false;
                }
                //reset
                sideMenuGestureActive = topMenuGestureActive = pendingTopMenuReset = false;

            // Before API 19, the second press of a double tap is withheld from WebView when
            // double-tap zoom is turned off.
            if (Build.VERSION.SDK_INT<Build.VERSION_CODES.KITKAT&&gestureState == 1
                        && !(NakedBrowserProActivity.prefs.getBoolean("doubletapactionzoom", true))) return true;
                // A press on an enabled bottom hotspot is consumed so WebView never sees it; the
                // action runs on lift.
                if (inEdgeZone && hotspotDisabled==false
                        && ((!NakedBrowserProActivity.prefs.getString("bottomrighthotspot", "0").equals("0") && inBottomRightHotspot()) ||
                        (!NakedBrowserProActivity.prefs.getString("bottomlefthotspot", "0").equals("0") && inBottomLeftHotspot())))
                    return true;
            //end of ACTION_DOWN
         } else if (touchAction == MotionEvent.ACTION_UP) {
            if(inSyntheticTouch) return super.onTouchEvent(event);
            // Above API 18, when no one-shot action ran and the state is not 3, a synthetic touch
            // is sent. With double-tap zoom on, this happens only after a double-tap swipe acted
            // (state 2 or 4); with it off, after any double tap.
            if(Build.VERSION.SDK_INT>Build.VERSION_CODES.JELLY_BEAN_MR2&&!gestureHandled&&gestureState!=3) {
                if(NakedBrowserProActivity.prefs.getBoolean("doubletapactionzoom", true)){
                    if(gestureState>1) sendSyntheticTouch();
                }
                else if(gestureState>0) sendSyntheticTouch();
            }
                if (!(this.hasFocus())) {
                    requestFocusSafely(View.FOCUS_UP);
                }
                // The lift point is kept for the next press's double-tap test.
                upX = event.getRawX();
                upY = event.getRawY();

                // A pending context menu opens here. When a long-press link action is configured
                // and neither a recent touch nor a shown link menu is flagged, a command naming
                // this tab is queued instead.
                if (NakedBrowserProActivity.contextMenuPending) {
                    if (!NakedBrowserProActivity.prefs.getString("linklongpressaction", "0").equals("0")&&!tab.recentTouch&&!NakedBrowserProActivity.linkMenuShown) {
                        NakedBrowserProActivity.pendingCommand = "nbcc:" + tab.getTabId();
                    } else {
                        MyWebView.activity.openContextMenu(this);
                    }
                }
                // For a touch that stayed within swipeDistance on both axes (API 21+), a link
                // under it gets its rule's user agent on lift, and JavaScript when the rule
                // turns it on.
                if(Build.VERSION.SDK_INT>Build.VERSION_CODES.KITKAT_WATCH&&maxRawX-minRawX<NakedBrowserProActivity.swipeDistance&&maxRawY-minRawY<NakedBrowserProActivity.swipeDistance) {
                    // A link with no matching rule restores the tab's default agent. Rules marked
                    // autoApply switch JavaScript on, just as rules with javaScript set do.
                    HitTestResult hit = getHitTestResult();
                    if(hit!=null)
                        switch(hit.getType()) {
                            //ANCHOR
                            case HitTestResult.SRC_ANCHOR_TYPE:
                                //ANCHOR+IMAGE
                            case HitTestResult.SRC_IMAGE_ANCHOR_TYPE:
                                SiteRule rule = RuleUtils.findRule(hit.getExtra());
                                try {
                                    if (rule == null) setUserAgent(BrowserTab.userAgent);
                                    else {
                                        if (rule.userAgent == null) setUserAgent(BrowserTab.userAgent);
                                        else setUserAgent(rule.userAgent);
                                        //js
                                        if (rule.javaScript == true || rule.autoApply) this.getSettings().setJavaScriptEnabled(true);
                                    }
                                } catch(NullPointerException ex){}
                        }
                }
                // A quick tap, staying within tapSlop and under 501 ms from press to lift, clears
                // the refresh flag that selectTextMode set.
                if (tab.pendingRefresh == true && Math.abs(upX - downX) <= NakedBrowserProActivity.tapSlop
                        && Math.abs(upY - downY) <= NakedBrowserProActivity.tapSlop
                        && System.currentTimeMillis() - previousTapTime < 501) {
                    tab.pendingRefresh = false;
                }
                if (gestureState > 0) {
                    //some kind of double touch was active
                    if (gestureState == 2||gestureState == 4) {
                        //active zoom/scroll gesture
                        gestureState = -1;
                        // A double-tap swipe has ended: a zoom gesture relayouts the page, and
                        // before API 19 the lift is consumed.
                        if(gestureInProgress)    relayoutPage();
                        if (Build.VERSION.SDK_INT<Build.VERSION_CODES.KITKAT)return true;
                    }
                    //skip double tap actions on active hotspots
                    if (gestureState == 1
                            && (!inEdgeZone
                            || (Integer.valueOf(NakedBrowserProActivity.prefs.getString("bottomrighthotspot", "0"))<=0
                                    || !inBottomRightHotspot())
                            && (Integer.valueOf(NakedBrowserProActivity.prefs.getString("bottomlefthotspot", "0"))<=0
                                    || !inBottomLeftHotspot())
                            || hotspotDisabled)
                            && System.currentTimeMillis() - previousTapTime < 501) {
                        // A plain double tap (state 1, under 501 ms) runs each enabled double-tap
                        // preference. The exception is a tap on an active hotspot in the edge zone
                        // while hotspots are enabled.
                        if (NakedBrowserProActivity.prefs.getBoolean("doubletapactionrelayout",false)) {
                            try {
                                setZoomScale(getScale(), true);
                            } catch (Exception e) {}
                        }
                        if (NakedBrowserProActivity.prefs.getBoolean("doubletapactionfullscreen",false))
                            NakedBrowserProActivity.toggleFullscreen();
                        if (NakedBrowserProActivity.prefs.getBoolean("doubletapactiontopmenu",false))
                            MyWebView.activity.showTopMenu(false);
                        if (NakedBrowserProActivity.prefs.getBoolean("doubletapactionbottommenu",false)) {
                            if (NakedBrowserProActivity.combinedMenus) MyWebView.activity.showMenus();
                            else MyWebView.activity.showBottomMenu();
                        }
                    }
                    // Any double-tap state ends with the lift.
                    gestureState = -1;
                } else if(multiTouchActive) {
                    // After a two-finger touch, a one-shot action's deferred message, if any, is
                    // sent now and WebView gets the lift; without an action the page is relaid
                    // out.
                    multiTouchActive=false;
                    if(gestureHandled) {
                        if (pendingTabList) {
                            NakedBrowserProActivity.handler.sendEmptyMessageDelayed(108, 100);
                            pendingTabList = false;
                        } else if (pendingHideToolbars) {
                            NakedBrowserProActivity.handler.sendEmptyMessage(126);
                            pendingHideToolbars = false;
                        } else if (pendingShowToolbars) {
                            NakedBrowserProActivity.handler.sendEmptyMessage(127);
                            pendingShowToolbars = false;
                        }
                        return super.onTouchEvent(event);
                    } else relayoutPage();
                } else if (inEdgeZone) {
                    // On an edge-zone lift, a disabled hotspot set is re-enabled by this lift and
                    // nothing else runs.
                    if (hotspotDisabled) hotspotDisabled = false;
                    else {
                        int hotspot = Integer.valueOf(NakedBrowserProActivity.prefs.getString("bottomrighthotspot", "0"));
                        int leftHotspot = Integer.valueOf(NakedBrowserProActivity.prefs.getString("bottomlefthotspot", "0"));
                            if (hotspot > 0 && inBottomRightHotspot()) {
                            // A hotspot press held over 650 ms disables hotspots, and a shorter
                            // one runs the hotspot's action. For ids 14, 13 and 17, the deferred
                            // flag that handleGesture just set is cleared. Ids 14 and 17 instead
                            // act at once, through showTopMenuNow and handleHotspotCommand.
                            if (System.currentTimeMillis() - previousTapTime > 650) {
                                hotspotDisabled = true;
                                MyWebView.activity.showMessage("Temporarily disabled hotspots");
                            }
                            else {
                                hotspotDisabled = false;
                                handleGesture(hotspot, false);
                                if (hotspot == 14) {
                                    MyWebView.activity.showTopMenuNow();
                                    pendingTabList = false;
                                } else if (hotspot == 13) {
                                    pendingHideToolbars = false;
                                } else if (hotspot == 17) {
                                    MyWebView.activity.handleHotspotCommand();
                                    pendingShowToolbars = false;
                                }
                            }
                            // Hotspot lifts are consumed either way.
                            return true;
                        } else if (leftHotspot > 0 && inBottomLeftHotspot()) {
                            if (System.currentTimeMillis() - previousTapTime > 650) {
                                MyWebView.activity.showMessage("Temporarily disabled hotspots");
                                hotspotDisabled = true;
                            }
                            else {
                                hotspotDisabled = false;
                                handleGesture(leftHotspot, false);
                                if (leftHotspot == 14) {
                                    MyWebView.activity.showTopMenuNow();
                                    pendingTabList = false;
                                } else if (leftHotspot == 13) {
                                    pendingHideToolbars = false;
                                } else if (leftHotspot == 17) {
                                    MyWebView.activity.handleHotspotCommand();
                                    pendingShowToolbars = false;
                                }
                            }
                            return true;
                        }
                    }
                }
                // At most one deferred action is sent per lift, checked in the order tab list,
                // hide toolbars, show toolbars.
                if (pendingTabList == true) {
                    NakedBrowserProActivity.handler.sendEmptyMessageDelayed(108, 100);
                    pendingTabList = false;
                } else if (pendingHideToolbars == true) {
                    NakedBrowserProActivity.handler.sendEmptyMessage(126);
                    pendingHideToolbars = false;
                } else if (pendingShowToolbars == true) {
                    NakedBrowserProActivity.handler.sendEmptyMessage(127);
                    pendingShowToolbars = false;
                }
                // This touch's menu-pull timestamps become the previous ones for the 900 ms test
                // on the next touch.
                previousSideTime=lastSideTime;
                previousTopTime=lastTopTime;
            }

         return super.onTouchEvent(event);
    }
    //GESTURE RELATED//

    //COMPAT//
    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        // A NullPointerException from WebView during a focus change is dropped.
        try {
            super.onWindowFocusChanged(hasWindowFocus);
        } catch(NullPointerException ex){}
    }

    //*REMOVE PREVIEWS*//
    @Override
    public boolean pageDown(boolean bottom) {
        // Any paging clears the tab's hasPicture flag before WebView scrolls.
        tab.hasPicture = false;
        return super.pageDown(bottom);
    }

    @Override
    public boolean pageUp(boolean top) {
        tab.hasPicture = false;
        return super.pageUp(top);
    }
    //*REMOVE PREVIEWS*//

}
