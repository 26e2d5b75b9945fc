/*
 * Runs browser UI work on the handler's thread, chosen by the integer code in each Message: link
 * actions, stopping loads, tab bar scrolling, URL field updates, user agent changes, page-ready
 * checks, repeated scroll steps and saving the current page as an archive or an image. Many cases
 * read and write static state on the activity class, such as the current tab, the tab list, the
 * pending URL and the shared handler. Some cases post new messages to that shared handler. Code
 * 114 queues a follow-up check to confirm a page has finished. Code 125 queues its own next step
 * for as long as a scroll mode stays active.
 */
package unnamed;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.webkit.WebView;

import com.syvofen.nakedbrowserprolts.MyWebView;
import com.syvofen.nakedbrowserprolts.NakedBrowserProActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Keeps the activity passed in at construction and calls its instance methods. Codes with no case,
 * such as 110 and 115, fall to the default and do nothing here.
 */
public class MessageHandler extends Handler {

    final NakedBrowserProActivity activity;

    public MessageHandler(NakedBrowserProActivity activity) {
        this.activity = activity;
    }

    @Override
    public void handleMessage(Message message) {
        switch (message.what) {
            // Code 100 carries the link URL in the data bundle under "url" and the source WebView
            // in a HashMap in obj under "webview". A missing or empty URL is dropped.
            case 100: {
                String url = (String) message.getData().get("url");
                if (url != null && url.length() != 0) {
                    WebView view = (WebView) ((HashMap) message.obj).get("webview");
                    // arg1 is 100 plus the link action, so 103 calls handleLinkAction(3); values
                    // from 106 up are ignored.
                    int action = message.arg1;
                    // only act on links coming from the current tab
                    if (action < 106 && NakedBrowserProActivity.currentTab.webView == view) {
                        // The URL is left in the static pendingUrl rather than passed to
                        // handleLinkAction.
                        NakedBrowserProActivity.pendingUrl = url;
                        activity.handleLinkAction(action - 100);
                    }
                }
                break;
            }
            case 101:
                // Acts only while the activity's wake lock is held. It then stops loading in every
                // tab that has a WebView, skipping null slots, and calls onLoadingStopped once
                // after the loop.
                if (NakedBrowserProActivity.getWakeLock().isHeld()) {
                    for (BrowserTab tab : NakedBrowserProActivity.tabs) {
                        if (tab != null && tab.webView != null) {
                            tab.webView.stopLoading();
                        }
                    }
                    NakedBrowserProActivity.onLoadingStopped();
                }
                break;
            case 102:
                // Moves the tab bar so the current tab's button sits at its left edge, whereas
                // code 103 jumps to the far right end.
                NakedBrowserProActivity.getTabScroller().scrollTo(NakedBrowserProActivity.currentTab.tabButton.getLeft(), 0);
                break;
            case 103:
                NakedBrowserProActivity.getTabScroller().fullScroll(View.FOCUS_RIGHT);
            break;
            case 104:
                activity.updateControls();
            break;
            case 105: {
                // The string form of obj becomes the URL field text, and the cursor is put at its
                // end.
                final String url = message.obj.toString();
                // Focus goes first, since leaving the field puts the page URL back in it.
                activity.clearUrlFocus();
                NakedBrowserProActivity.setUrlText(url, true);
                NakedBrowserProActivity.urlField.setSelection(url.length());
                activity.updateControls();
                break;
            }
            case 106:{
                // The "newtabkeyboard" preference defaults to true, so when it is unset the URL
                // bar is shown and focused.
                if (NakedBrowserProActivity.prefs.getBoolean("newtabkeyboard", true)) {
                    activity.showUrlBar(false);
                    NakedBrowserProActivity.urlField.requestFocus(View.FOCUS_DOWN);
                }
            }
            break;
            case 107:
                NakedBrowserProActivity.updateTabBar(activity);
            break;
            case 108:
                activity.refreshTabList();
                break;
            case 109:
                activity.clearUrlFocus();
            break;
            case 111:
                activity.handleLinkAction(2);
            break;
            case 112:
                try {
                // A NullPointerException while reading the tab, its rule or its WebView is caught
                // and the message is dropped.
                BrowserTab t = (BrowserTab)message.obj;
                if (t == null || t.webView == null) { return; }

                // The site rule's user agent, when set, takes precedence over the shared
                // BrowserTab.userAgent.
                if (t.siteRule != null && t.siteRule.userAgent != null) {
                    t.webView.setUserAgent(t.siteRule.userAgent);
                } else {
                    t.webView.setUserAgent(BrowserTab.userAgent);
                }
                } catch (NullPointerException e) {}

            break;
            case 113: {
                final BrowserTab t = (BrowserTab)message.obj;
                if (t != null && t.webView != null) {
                    // Loads the interim URL first. A tab with JavaScript off then loads its own
                    // URL again through loadUrlWithSettings with true.
                    t.webView.loadUrlSafely(NakedBrowserProActivity.interimUrl);
                    if (!t.javaScriptEnabled) {
                        t.webView.loadUrlWithSettings(t.url, true);
                    }
                }
                break;
            }
            case 114:{
                // arg1 selects the check. With 0 and the current tab at 100 percent, a follow-up
                // with arg1 2 is queued: 1399 ms while a 115 message is waiting, 200 ms otherwise.
                // With 2, the page counts as ready only if progress is still 100 when it runs. Any
                // other value counts as ready only when no other 114 is queued, so the last of
                // several queued checks is the one that fires.
                boolean pageReady = false;

                if (message.arg1 == 0) {
                    if (NakedBrowserProActivity.currentTab.progress == 100) {
                        // wait longer while message 115 is still pending
                        if (NakedBrowserProActivity.handler.hasMessages(115)) {
                            NakedBrowserProActivity.handler.sendMessageDelayed(NakedBrowserProActivity.handler.obtainMessage(114, 2, 0), 1399L);
                        } else {
                            NakedBrowserProActivity.handler.sendMessageDelayed(NakedBrowserProActivity.handler.obtainMessage(114, 2, 0), 200L);
                        }
                    }

                } else if (message.arg1 == 2) {
                    if (NakedBrowserProActivity.currentTab.progress == 100) {
                        pageReady = true;
                    }

                } else {
                    pageReady = !NakedBrowserProActivity.handler.hasMessages(114);
                }

                if (pageReady) {
                    NakedBrowserProActivity.onPageReady();
                }

                break;
            }
            case 116:
                activity.updateStatus();
                break;
            case 117:
                ((View)message.obj).showContextMenu();
                break;
            case 118:
                NakedBrowserProActivity.openUrl(activity, (String)message.obj);
                break;
            case 119:
                ((BrowserTab)message.obj).requestSwitch();
            break;
            case 120: {
                // obj is a list holding the pending Message, whose obj is a
                // WebView.WebViewTransport, and the parent tab. A new tab is made from that parent
                // with JavaScript on. Its WebView is handed over through the transport, and the
                // message is sent back to its target so the new window can load.
                ArrayList<Object> list = (ArrayList<Object>)message.obj;
                Message m = (Message)list.get(0);
                BrowserTab tab = (BrowserTab)list.get(1);
                BrowserTab tab2 = activity.createTab("no", true, tab);
                tab2.webView.getSettings().setJavaScriptEnabled(true);
                ((WebView.WebViewTransport)m.obj).setWebView(tab2.webView);
                m.sendToTarget();

                // A pending URL starting with "nbmlet:" is cleared after the window is created.
                if (NakedBrowserProActivity.pendingUrl != null && NakedBrowserProActivity.pendingUrl.startsWith("nbmlet:")) {
                    NakedBrowserProActivity.pendingUrl = null;
                }
                break;
            }
            case 121: {
                final BrowserTab tab = (BrowserTab)message.obj;
                tab.activate(false);
                break;
            }
            case 122:
                try {
                    // Acts only while the current tab is within 5 pixels of the top, so a page
                    // already scrolled away from the top stays where it is. Example: arg1 250,
                    // content height 4000 and scale 1.5 give 0.25*4000*1.5 = 1500.
                    if (NakedBrowserProActivity.currentTab.webView != null
                            && NakedBrowserProActivity.currentTab.webView.getScrollY() < 5) {
                        // arg1 is the scroll position in thousandths of the page height
                        int y = (int) ((message.arg1 / 1000f)
                                * NakedBrowserProActivity.currentTab.webView.getContentHeight()
                                * NakedBrowserProActivity.currentTab.webView.getScale());
                        NakedBrowserProActivity.currentTab.webView.setScrollY(y);
                    }
                } catch (NullPointerException ignore) {}
                break;
            case 123:
                NakedBrowserProActivity.updateToolbar(activity);
                break;
            case 124: {
                BrowserTab tab = (BrowserTab)message.obj;
                if (tab != null) {
                    try {
                        // Only progress from 90 to 99 is forced to 100. A tab below 90 or already
                        // at 100 is left alone.
                        if (tab.progress < 100 && tab.progress > 89) {
                            tab.setProgress(100);
                        }
                    } catch (NullPointerException ignore) {}
                }
                break;
            }
            case 125:
                // Each step repeats for as long as key, touch or auto scrolling is active; once
                // all three flags are off, no new step is queued.
                if (NakedBrowserProActivity.keyScrollActive || NakedBrowserProActivity.touchScrollActive || NakedBrowserProActivity.autoScrollActive) {
                    if (NakedBrowserProActivity.currentTab.webView == null) { return; }
                    try {
                        // arg1 of 1 or -1 steps by one eighth of the display height, so a
                        // 1920-pixel display gives 240 pixels. Any other positive value, and any
                        // value of zero or below other than -1, steps by 90 percent of the content
                        // view height.
                        if (message.arg1 > 0) {
                            NakedBrowserProActivity.currentTab.webView.scrollBy(0, message.arg1 == 1 ?
                                    activity.getResources().getDisplayMetrics().heightPixels / 8 :
                                    (int) (NakedBrowserProActivity.contentView.getHeight() * 0.9));

                            // do not scroll past the end of the content
                            int limit = (int) (NakedBrowserProActivity.currentTab.webView.getContentHeight()
                                    * NakedBrowserProActivity.currentTab.webView.getScale())
                                    - NakedBrowserProActivity.currentTab.webView.getHeight();
                            if (NakedBrowserProActivity.currentTab.webView.getScrollY() > limit ) {
                                NakedBrowserProActivity.currentTab.webView.scrollTo(NakedBrowserProActivity.currentTab.webView.getScrollX(), limit);
                            }
                        } else if (NakedBrowserProActivity.currentTab.webView.getScrollY() > 0) {
                            NakedBrowserProActivity.currentTab.webView.scrollBy(0, message.arg1 == -1 ?
                                    -activity.getResources().getDisplayMetrics().heightPixels / 8
                                    : -(int) (NakedBrowserProActivity.contentView.getHeight() * 0.9));

                            // do not scroll above the top
                            if (NakedBrowserProActivity.currentTab.webView.getScrollY() < 0) {
                                NakedBrowserProActivity.currentTab.webView.scrollTo(NakedBrowserProActivity.currentTab.webView.getScrollX(), 0);
                            }
                        }

                        // schedule the next scroll step; the first repeat waits longer
                        NakedBrowserProActivity.handler.sendMessageDelayed(NakedBrowserProActivity.handler.obtainMessage(125,
                                message.arg1, 1), message.arg2 == 0 ? 250 : 45);
                    } catch (NullPointerException ignore) {}
                }
                break;
            case 126:
                activity.hideToolbars();
            break;
            case 127:
                activity.showToolbars();
                break;
            case 128:
                try {
                    ((MyWebView)message.obj).sendSyntheticTouch();
                } catch (NullPointerException ignore) {}
                break;
            case 129: {
                // Saves the current tab's page as a web archive at the absolute path of the File
                // in obj.
                NakedBrowserProActivity.currentTab.webView.saveWebArchive(((File)message.obj).getAbsolutePath());
                break;
            }
            case 130:
                try {

                    String path = ((File)message.obj).getAbsolutePath();

                    // UNSPECIFIED specs let the WebView pick its own size without a bound from its
                    // parent, and the bitmap is made at that measured size.
                    NakedBrowserProActivity.currentTab.webView.measure(View.MeasureSpec.makeMeasureSpec(0,
                            View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0,
                                    View.MeasureSpec.UNSPECIFIED));
                    Bitmap b = Bitmap.createBitmap(NakedBrowserProActivity.currentTab.webView.getMeasuredWidth(),
                            NakedBrowserProActivity.currentTab.webView.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
                    Canvas c = new Canvas(b);

                    NakedBrowserProActivity.currentTab.webView.draw(c);

                    // arg1 is the compression quality passed to Bitmap.compress, from 0 to 100.
                    final int quality = message.arg1;
                    if (b != null) {
                        try {
                            FileOutputStream out = new FileOutputStream(path);
                            // A path ending in "png" is saved as PNG, where the quality in arg1 is
                            // ignored, and anything else is saved as JPEG.
                            // compress reports a failed write, such as a full storage, as false.
                            boolean written = b.compress(path.endsWith("png") ?
                                        Bitmap.CompressFormat.PNG :
                                        Bitmap.CompressFormat.JPEG,
                                    quality, out);

                            out.close();
                            if (!written) throw new IOException(path);
                        } catch (Exception e) {
                            // After any failure, the file at the path is deleted so no partial
                            // image is left, and the path is shown in the message.
                            new File(path).delete();
                            activity.showMessage("Save failed: " + path);
                        }
                        // Recycling frees the bitmap's pixel memory, and a garbage collection is
                        // then requested. Any exception before the write, such as one while
                        // measuring or creating the bitmap, ends the case without a message.
                        b.recycle();
                    }

                    System.gc();
                } catch (Exception e) {
                }
            break;
            case 1222:
                try {
                    // "s:" followed by the scroll position in thousandths of the page height
                    if (NakedBrowserProActivity.pendingUrl.startsWith("s:")) {
                        // Unlike code 122, the position comes from the pending URL instead of
                        // arg1, and it is applied without the near-top check. NumberParser.parse
                        // turns the text after the prefix into the thousandths value. For example,
                        // "s:500" with content height 2000 and scale 1 scrolls to 1000. A null
                        // pending URL ends up in the NullPointerException catch.
                        final String v = NakedBrowserProActivity.pendingUrl.substring(2);
                        final int n = NumberParser.parse(v);
                        NakedBrowserProActivity.currentTab.webView.
                                setScrollY((int)((n / 1000f)
                                        * NakedBrowserProActivity.currentTab.webView.getContentHeight()
                                        * NakedBrowserProActivity.currentTab.webView.getScale()));
                    }
                } catch (NullPointerException ignore) {}
            break;
            default:
                break;
        }

    }
}
