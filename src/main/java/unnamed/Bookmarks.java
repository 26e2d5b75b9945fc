package unnamed;

import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.syvofen.nakedbrowserprolts.NakedBrowserProActivity;
import com.syvofen.nakedbrowserprolts.R;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * The bookmarks store. bookmarks.txt holds one RuleRecord line per bookmark (group, url, title);
 * in memory the same records keep group in key, url in mode and title in value.
 */
public final class Bookmarks {
    private final NakedBrowserProActivity activity;
    private final ArrayList<RuleRecord> entries = new ArrayList<>();
    // Set once the file has been read, so a sync() or add() that runs before init() reads first
    // instead of writing an empty list over the stored bookmarks.
    private boolean loaded;

    public Bookmarks(NakedBrowserProActivity activity) {
        this.activity = activity;
    }

    // Resolved on use rather than in the constructor, so the store can be built before the
    // activity has its context.
    private File file() {
        return new File(activity.getFilesDir(), "bookmarks.txt");
    }

    public synchronized void init() {
        entries.clear();
        loaded = true;
        File f = file();
        if (!f.exists()) return;
        try (BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(f), "UTF-8"))) {
            String line;
            while ((line = in.readLine()) != null) {
                RuleRecord r = parse(line);
                if (r != null) entries.add(r);
            }
        } catch (IOException e) {
            // Whatever was read before the error stays; the rest of the file is unreadable anyway.
        }
    }

    public synchronized void sync() {
        if (!loaded) init();
        try (Writer out = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file()), "UTF-8"))) {
            for (RuleRecord r : entries) out.write(r.toString() + "\n");
        } catch (IOException e) {
            // The bookmarks stay in memory for this run.
        }
    }

    public void add(String line) {
        if (line == null) return;
        synchronized (this) {
            if (!loaded) init();
            for (String l : line.split("\r?\n")) {
                RuleRecord r = parse(l);
                if (r != null) entries.add(r);
            }
            // Saved at once so the bookmark survives a restart.
            sync();
        }
        refresh();
    }

    public void refresh() {
        // Called from the InitTask worker too: the list is copied under the lock, and the views
        // are only touched on the UI thread.
        final ArrayList<RuleRecord> snapshot;
        synchronized (this) {
            snapshot = new ArrayList<>(entries);
        }
        activity.runOnUiThread(() -> show(snapshot));
    }

    private void show(ArrayList<RuleRecord> list) {
        View panel = NakedBrowserProActivity.getBookmarksView();
        if (panel == null) return;
        LinearLayout box = panel.findViewById(R.id.bookmarksList);
        if (box == null) return;
        box.removeAllViews();
        // Groups appear in the order they are first seen, each followed by its entries.
        LinkedHashMap<String, ArrayList<RuleRecord>> groups = new LinkedHashMap<>();
        for (RuleRecord r : list) {
            ArrayList<RuleRecord> group = groups.get(r.key);
            if (group == null) {
                group = new ArrayList<>();
                groups.put(r.key, group);
            }
            group.add(r);
        }
        for (Map.Entry<String, ArrayList<RuleRecord>> e : groups.entrySet()) {
            TextView header = new TextView(activity);
            header.setText(e.getKey());
            box.addView(header);
            for (RuleRecord r : e.getValue()) {
                final String url = r.mode;
                Button button = new Button(activity);
                // A bookmark saved without a title shows its URL instead.
                button.setText(r.value.length() > 0 ? r.value : url);
                button.setSingleLine(true);
                button.setEllipsize(TextUtils.TruncateAt.END);
                button.setOnClickListener(v -> {
                    NakedBrowserProActivity.loadUrl(url);
                    activity.hidePanels();
                });
                box.addView(button);
            }
        }
    }

    public synchronized ArrayList<String> find(String text) {
        ArrayList<String> urls = new ArrayList<>();
        if (text == null) return urls;
        String t = text.toLowerCase(Locale.ROOT);
        for (RuleRecord r : entries) {
            // The same URL bookmarked in several groups is suggested once.
            if ((r.mode.toLowerCase(Locale.ROOT).contains(t) || r.value.toLowerCase(Locale.ROOT).contains(t))
                    && !urls.contains(r.mode)) urls.add(r.mode);
        }
        return urls;
    }

    // Returns null for a malformed line (not three tab-separated fields, or undecodable), which
    // callers skip.
    private static RuleRecord parse(String line) {
        String[] f = line.split("\t", -1);
        if (f.length != 3) return null;
        try {
            return new RuleRecord(field(f[0]), field(f[1]), field(f[2]));
        } catch (RuntimeException e) {
            return null;
        }
    }

    // Fields are never null in memory, so the view and find() need no null checks.
    private static String field(String encoded) {
        String s = NumberParser.decode(encoded);
        return s == null ? "" : s;
    }
}
