/*
 * Exercises what a long press on the page leads to: the context menu for links, images and mail
 * addresses, and its items. It also covers downloads, sharing, web-archive saving, shortcuts and
 * NFC. Hit-test results are set on the shadow WebView so that the activity's menu code sees a
 * chosen link or image, and menu items are picked by id. Downloads are checked through the
 * DownloadManager shadow and, with the system downloader off, through a local HTTP server the
 * browser fetches from. The clipboard, toasts, started intents and pinned shortcuts are read back
 * from Robolectric's shadows.
 */
package com.syvofen.nakedbrowserprolts;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ShortcutManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.SystemClock;
import android.view.Menu;
import android.view.MotionEvent;
import android.webkit.WebView;
import android.widget.EditText;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowNfcAdapter;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.HashMap;

import unnamed.BrowserTab;
import unnamed.MenuActionListener;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class LinkMenuTest extends BrowserTestBase {

    /** Long-presses a link or image in the page; the engine reports what was under the finger. */
    private Menu longPress(int type, String extra) {
        // The menu code reads the hit test to learn what was pressed.
        shadowOf(tab().webView).setHitTestResult(ShadowWebView.createHitTestResult(type, extra));
        return menuOf(tab().webView);
    }

    private static DownloadManager.Request lastRequest(DownloadManager manager) {
        DownloadManager.Request last = null;
        // Scans request ids 0 to 99 and keeps the highest id that has a request, so only ids below
        // 100 are seen.
        for (long id = 0; id < 100; id++) if (shadowOf(manager).getRequest(id) != null) last = shadowOf(manager).getRequest(id);
        return last;
    }

    private String clipboard() {
        // Returns the text of the first item of the primary clip.
        return ((ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip().getItemAt(0).getText().toString();
    }

    @Test
    public void aLongPressAsksForTheMenuAndTheLiftOpensIt() {
        start();
        WebView view = tab().webView;
        shadowOf(view).setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.SRC_ANCHOR_TYPE, "https://held.example/"));
        long now = SystemClock.uptimeMillis();
        // The down records where the finger is before the long press fires.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 150, 300, 0));
        longPressPage();
        // The long press only flags the menu as pending. The link has not been read yet.
        assertTrue(NakedBrowserProActivity.contextMenuPending);
        assertEquals(null, NakedBrowserProActivity.contextExtra);
        // Lifting 900 ms later opens the menu, which now takes the link from the hit test.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 900, MotionEvent.ACTION_UP, 150, 300, 0));
        assertEquals("https://held.example/", NakedBrowserProActivity.contextExtra);
    }

    @Test
    public void aLongPressOffLinksSelectsTextWhenThatIsSet() {
        prefs().edit().putBoolean("longpresstextselect", true).commit();
        start();
        shadowOf(tab().webView).setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.UNKNOWN_TYPE, null));
        // An unknown hit type means no link or image is under the finger, so with the setting on,
        // text selection starts and no menu waits.
        longPressPage();
        assertEquals("text selection mode", NakedBrowserProActivity.currentMode);
        assertFalse(NakedBrowserProActivity.contextMenuPending);
    }

    @Test
    public void openInBackgroundTabKeepsTheCurrentTab() {
        start();
        BrowserTab current = tab();
        // Item 1 on a link opens it in a second tab, while the first tab stays current.
        pick(longPress(WebView.HitTestResult.SRC_ANCHOR_TYPE, "https://link.example/"), 1);
        assertEquals(2, NakedBrowserProActivity.tabs.size());
        assertSame(current, tab());
        assertEquals("https://link.example/", loaded(NakedBrowserProActivity.tabs.get(1)));
    }

    @Test
    public void copyLinkPutsItOnTheClipboard() {
        start();
        pick(longPress(WebView.HitTestResult.SRC_ANCHOR_TYPE, "https://link.example/"), 3);
        assertEquals("https://link.example/", clipboard());
        // Item 3 copied the link as it is. For an e-mail hit, item 224 copies the address with
        // mailto: in front.
        pick(longPress(WebView.HitTestResult.EMAIL_TYPE, "me@mail.example"), 224);
        assertEquals("mailto:me@mail.example", clipboard());
    }

    @Test
    public void anImageLinksItemsActOnTheHrefMessage100Delivers() {
        start();
        Menu menu = longPress(WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE, "https://img.example/a.png");
        // Item 103 on an image link needs the href from the page. The message built below carries
        // it as message 100 with arg1 103, the webview in a map and the URL in its data bundle.
        pick(menu, 103);
        HashMap<String, Object> target = new HashMap<>();
        target.put("webview", tab().webView);
        android.os.Message reply = NakedBrowserProActivity.handler.obtainMessage(100, 103, 0, target);
        Bundle data = new Bundle();
        data.putString("url", "https://href.example/");
        reply.setData(data);
        reply.sendToTarget();
        idle();
        assertEquals("https://href.example/", clipboard());
        // Item 3 on the same kind of hit copies the image address itself.
        pick(longPress(WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE, "https://img.example/a.png"), 3);
        assertEquals("https://img.example/a.png", clipboard());
    }

    @Test
    public void theLinkLongPressSettingOpensANewTabAtOnceUnlessForced() {
        prefs().edit().putString("linklongpressaction", "2").commit();
        start();
        // With this setting, a long press on a link builds an empty menu and opens the link in a
        // new tab once the looper runs.
        assertEquals(0, longPress(WebView.HitTestResult.SRC_ANCHOR_TYPE, "https://link.example/").size());
        idle();
        assertEquals(2, NakedBrowserProActivity.tabs.size());
        assertEquals("https://link.example/", loaded());
        NakedBrowserProActivity.forceContextMenu = true;
        // forceContextMenu gets the full six-item menu once. The next long press gets the empty
        // menu again, so the flag is used up.
        assertEquals(6, longPress(WebView.HitTestResult.SRC_ANCHOR_TYPE, "https://link.example/").size());
        assertEquals(0, longPress(WebView.HitTestResult.SRC_ANCHOR_TYPE, "https://link.example/").size());
    }

    @Test
    public void aDownloadWithoutTheSystemDownloaderWritesTheServedFile() throws Exception {
        prefs().edit().putBoolean("systemdownloader", false).commit();
        // Port 0 lets the system pick a free port, which is read back with getAddress().
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/file.txt", exchange -> {
            byte[] body = "served content".getBytes();
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            start();
            // The content length of 14 matches the byte count of the served text.
            activity.onDownloadStart("http://localhost:" + server.getAddress().getPort() + "/file.txt", "", null, "text/plain", 14);
            File file = new File(activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "file.txt");
            // Polls every 50 ms for at most 100 rounds, about 5 s, until all 14 bytes are written.
            for (int i = 0; i < 100 && file.length() < 14; i++) Thread.sleep(50);
            assertEquals("served content", new String(Files.readAllBytes(file.toPath())));
        } finally {
            // Stops the server even when an assert fails, so the port is freed.
            server.stop(0);
        }
    }

    @Test
    public void withTheSystemDownloaderTheDownloadManagerGetsTheRequest() {
        start();
        // With systemdownloader left unset, the request goes to DownloadManager.
        activity.onDownloadStart("https://files.example/a.zip", "", null, "application/zip", 10);
        DownloadManager manager = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
        assertEquals(1, shadowOf(manager).getRequestCount());
        assertEquals("https://files.example/a.zip", shadowOf(lastRequest(manager)).getUri().toString());
        // Item 413 on the downloads button's menu turns the system downloader setting off.
        pick(menuOf(activity.findViewById(R.id.btShowDownloads)), 413);
        assertFalse(prefs().getBoolean("systemdownloader", true));
    }

    @Test
    public void theDownloadDialogDownloadsItsAddressOnOkAndRefusesAnEmptyOne() {
        start();
        // The dialog starts with the typed address as its text, as the second OK shows.
        type("https://files.example/b.zip");
        activity.openDialog(304);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText("");
        // OK with the text emptied gives a toast that starts with Download failed.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Download failed"));
        activity.openDialog(304);
        // Reopened and confirmed without edits, the dialog downloads the address taken from the
        // URL field.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        DownloadManager manager = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
        assertEquals("https://files.example/b.zip", shadowOf(lastRequest(manager)).getUri().toString());
    }

    @Test
    public void shareSendsThePageUrl() {
        start();
        visit("https://shared.example/", "Shared");
        click(R.id.btSideSharePage);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        // The share goes through a chooser, and the ACTION_SEND intent is its EXTRA_INTENT.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("https://shared.example/", send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void saveAsWebArchiveAsksTheWebViewToSaveToTheChosenFile() {
        start();
        // Built with 5 and clicked with which=1, the listener is expected to save the page as an
        // .mht file in the downloads folder.
        new MenuActionListener(activity, 5).onClick(null, 1);
        idle();
        assertTrue(web().lastArchive.endsWith(".mht"));
        assertTrue(web().lastArchive.startsWith(activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS).getPath()));
    }

    @Test
    public void theShortcutDialogsOkWithAnEmptyTitleStillMakesAShortcut() {
        start();
        visit("https://short.example/", "Short");
        activity.onContextMenuAction(406);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText("");
        // OK with an empty title must still pin one shortcut, and its intent must point at the
        // page.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        ShortcutManager shortcuts = activity.getSystemService(ShortcutManager.class);
        assertEquals(1, shortcuts.getPinnedShortcuts().size());
        assertEquals("https://short.example/", shortcuts.getPinnedShortcuts().get(0).getIntent().getDataString());
    }

    @Test
    public void theShowKeyboardLongPressInjectsARightClick() {
        start();
        // A long click on the show-keyboard button loads a javascript: URL that fires a
        // contextmenu event, and JavaScript is switched on for it.
        activity.findViewById(R.id.btShowKeyboard).performLongClick();
        assertTrue(loaded().startsWith("javascript:") && loaded().contains("contextmenu"));
        assertTrue(tab().webView.getSettings().getJavaScriptEnabled());
    }

    @Test
    public void nfcPushOffersThePageWhileAllowed() {
        // NFC must look present to both the adapter shadow and the package manager before the
        // activity starts.
        ShadowNfcAdapter.setNfcHardwareExists(true);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        prefs().edit().putBoolean("_nfcpushallowed", true).commit();
        start();
        visit("https://nfc.example/", "Nfc");
        android.nfc.NfcAdapter adapter = android.nfc.NfcAdapter.getDefaultAdapter(activity);
        assertNotNull(shadowOf(adapter).getNdefPushMessageCallback());
        // Pausing withdraws the push callback.
        controller.pause();
        assertEquals(null, shadowOf(adapter).getNdefPushMessageCallback());
    }
}
