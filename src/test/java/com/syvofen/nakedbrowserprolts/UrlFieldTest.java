/*
 * Robolectric tests drive the browser's address field, its suggestion list, its menus and the find
 * bar, then check the results through the activity's static fields and the helpers inherited from
 * BrowserTestBase. Each test first calls start(), then visits pages or types text, and asserts on
 * loaded(), the field text and focus, the clipboard, the latest dialog or counters on web(). The
 * field, the suggestion list and the mode are all read from static members of
 * NakedBrowserProActivity, so start() has to run before any of them is touched.
 */
package com.syvofen.nakedbrowserprolts;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class UrlFieldTest extends BrowserTestBase {

    /**
     * Reads the static urlField each time it is called rather than caching it, so every test sees
     * the field that belongs to the activity its own start() set up.
     */
    private static MyEditText field() {
        return NakedBrowserProActivity.urlField;
    }

    private static ViewGroup suggestions() {
        return NakedBrowserProActivity.getSuggestionList();
    }

    @Test
    public void focusThenBackRestoresThePageUrl() {
        start();
        visit("https://one.example/", "One");
        type("something else");
        assertEquals("url edit mode", NakedBrowserProActivity.currentMode);
        // Back is sent through onKeyPreIme, not onKeyDown, because the field has to handle it
        // before the keyboard does; the asserts expect the typed text to be dropped, focus lost
        // and the mode back to null.
        field().onKeyPreIme(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals("https://one.example/", field().getText().toString());
        assertFalse(field().hasFocus());
        assertEquals(null, NakedBrowserProActivity.currentMode);
    }

    @Test
    public void escapeLeavesEditingTooAfterAnArrowKey() {
        start();
        visit("https://one.example/", "One");
        type("typed");
        // An arrow key comes first so the test proves that Escape still leaves editing after the
        // caret has moved.
        field().onKeyDown(KeyEvent.KEYCODE_DPAD_LEFT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT));
        field().onKeyDown(KeyEvent.KEYCODE_ESCAPE, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ESCAPE));
        assertFalse(field().hasFocus());
        assertEquals("https://one.example/", field().getText().toString());
        assertEquals(null, NakedBrowserProActivity.currentMode);
        // Once editing has ended, a page that finishes loading must write its address into the
        // field again, so the field cannot keep stale text.
        finish(tab(), "https://four.example/linked", "Four");
        assertEquals("https://four.example/linked", field().getText().toString());
    }

    @Test
    public void aTapSelectsTheAddressSoTypingReplacesIt() {
        start();
        visit("https://two.example/other?q=1", "Two");
        // Tapping the middle of the field, with the down at 0 ms and the up at 50 ms, is a plain
        // tap. Committing text afterwards must replace the whole selected address, so loading the
        // result gives exactly the typed URL.
        float x = field().getWidth() / 2f, y = field().getHeight() / 2f;
        field().dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        field().dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, x, y, 0));
        field().onCreateInputConnection(new EditorInfo()).commitText("https://typed.example/", 1);
        enter();
        assertEquals("https://typed.example/", loaded());
    }

    @Test
    public void aVisitedPageIsSuggestedAndATapLoadsIt() {
        start();
        visit("https://pages.example/visited", "Visited");
        visit("https://other.example/", "Other");
        type("visit");
        // idle() lets queued work run before the test counts the suggestion buttons.
        idle();
        assertEquals(1, suggestions().getChildCount());
        Button suggestion = (Button) suggestions().getChildAt(0);
        assertEquals("https://pages.example/visited", suggestion.getText().toString());
        suggestion.performClick();
        assertEquals("https://pages.example/visited", loaded());
    }

    @Test
    public void withNoSuggestionTheFirstEightCharactersAreLookedUp() {
        start();
        visit("https://pages.example/visited", "Visited");
        type("https://nothing.like.it");
        idle();
        assertEquals(1, suggestions().getChildCount());
        assertEquals("https://pages.example/visited", ((Button) suggestions().getChildAt(0)).getText().toString());
    }

    @Test
    public void aDragOffASuggestionPutsItInTheField() {
        start();
        visit("https://news.example/today", "News");
        visit("https://one.example/", "One");
        type("news.example/");
        idle();
        Button suggestion = (Button) suggestions().getChildAt(0);
        assertEquals("https://news.example/today", suggestion.getText().toString());
        // The touch goes down at (10,10) and comes up at (10,900), well outside the button. That
        // counts as a drag, so the URL lands in the field, which is left without focus, and
        // nothing is loaded.
        suggestion.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        suggestion.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10, 900, 0));
        idle();
        assertEquals("https://news.example/today", field().getText().toString());
        assertFalse(field().hasFocus());
    }

    @Test
    public void aSearchEngineItemSearchesTheFieldText() {
        start();
        type("blue whale");
        Menu menu = menuOf(NakedBrowserProActivity.getSearchEngineButton());
        assertEquals("wikipedia", menu.findItem(505).getTitle().toString());
        pick(menu, 505);
        // The space in "blue whale" is encoded as %20 inside the search path.
        assertEquals("https://en.wikipedia.org/wiki/Special:Search/blue%20whale", loaded());
    }

    @Test
    public void aLongPressedSuggestionIsSearchedWithTheChosenEngine() {
        start();
        visit("https://pages.example/visited", "Visited");
        type("visit");
        idle();
        pick(menuOf(suggestions().getChildAt(0)), 601);
        // The suggestion text is sent as a query parameter, so ":" becomes %3A and "/" becomes
        // %2F. After the pick, the selected text is null and no view tagged "overlay" is left.
        assertEquals("https://www.google.com/search?q=https%3A%2F%2Fpages.example%2Fvisited", loaded());
        assertEquals(null, NakedBrowserProActivity.selectedText);
        assertEquals(null, activity.getWindow().getDecorView().findViewWithTag("overlay"));
    }

    @Test
    public void theFindInPageEngineFindsInsteadOfLoading() {
        start();
        String before = loaded();
        type("needle");
        // With n engines the id is 500 + n - 1, which picks whichever engine is last in the list.
        // The asserts expect it to run a find for the text and leave the loaded page unchanged.
        pick(menuOf(NakedBrowserProActivity.getSearchEngineButton()), 500 + NakedBrowserProActivity.getSearchEngines(activity).size() - 1);
        assertEquals(before, loaded());
        assertEquals("needle", web().lastFind);
    }

    @Test
    public void clearPasteAndGoLoadsTheClipboardUrl() {
        start();
        ((ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE)).setPrimaryClip(ClipData.newPlainText("", "https://clip.example/"));
        type("old text");
        pick(menuOf(field()), 306);
        assertEquals("https://clip.example/", loaded());
    }

    @Test
    public void clearPasteAndGoWithAnEmptyClipboardLoadsNothing() {
        start();
        String before = loaded();
        type("old text");
        // The clipboard was never set here, so both the loaded page and the field text must stay
        // as they were.
        pick(menuOf(field()), 306);
        assertEquals(before, loaded());
        assertEquals("old text", field().getText().toString());
    }

    @Test
    public void copyAllPutsTheFieldTextOnTheClipboard() {
        start();
        type("https://copied.example/");
        pick(menuOf(field()), 303);
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("https://copied.example/", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void openInAlternateAppListsTheOtherAppsThatTakeTheAddress() {
        start();
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse("https://shared.example/"));
        ResolveInfo other = new ResolveInfo();
        other.activityInfo = new ActivityInfo();
        other.activityInfo.packageName = "org.other.viewer";
        other.activityInfo.name = "org.other.viewer.Main";
        other.activityInfo.applicationInfo = new ApplicationInfo();
        other.nonLocalizedLabel = "Other viewer";
        // A second activity is registered with Robolectric's package manager for this VIEW intent,
        // so the chooser has one other app to list at index 0.
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(view, other);
        type("https://shared.example/");
        pick(menuOf(field()), 308);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Other viewer", dialog.getListView().getAdapter().getItem(0).toString());
        // Clicking row 0 must start an explicit intent that names that app's class and carries the
        // typed address as its data.
        dialog.getListView().performItemClick(null, 0, 0);
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals("org.other.viewer.Main", opened.getComponent().getClassName());
        assertEquals("https://shared.example/", opened.getDataString());
    }

    @Test
    public void theDownloadItemShowsTheAddressInTheDownloadDialog() {
        start();
        type("https://files.example/a.zip");
        pick(menuOf(field()), 304);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The dialog's custom view is an EditText, which is expected to be filled with the field
        // text.
        assertEquals("https://files.example/a.zip", ((EditText) shadowOf(dialog).getView()).getText().toString());
    }

    @Test
    public void typingInTheFindBarFindsInTheCurrentPage() {
        start();
        click(R.id.btFindOnPage);
        View bar = activity.findViewById(R.id.findBar);
        assertEquals(View.VISIBLE, bar.getVisibility());
        // Setting the text alone runs a find. The IME search action then steps forward once, and a
        // long click on the find button steps back once. Closing hides the bar and clears the
        // input.
        NakedBrowserProActivity.getFindInput().setText("word");
        assertEquals("word", web().lastFind);
        NakedBrowserProActivity.getFindInput().onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        assertEquals(1, web().findNextForward);
        activity.findViewById(R.id.btFindOnPage).performLongClick();
        assertEquals(1, web().findNextBack);
        click(R.id.btCloseFind);
        assertEquals(View.GONE, bar.getVisibility());
        assertTrue(NakedBrowserProActivity.getFindInput().getText().length() == 0);
    }
}
