package unnamed;

import com.syvofen.nakedbrowserprolts.NakedBrowserProActivity;

import java.io.File;

public final class CacheCleaner {
    private CacheCleaner() {
    }

    // One-time clean-up at first start, on the StartupTask worker before the WebViews are set up,
    // so nothing is writing to these folders yet. The folders themselves stay.
    public static void clean() {
        deleteContents(NakedBrowserProActivity.pictureDir);
        String path = NakedBrowserProActivity.appCachePath;
        if (path != null && path.length() > 0) deleteContents(new File(path));
    }

    // The URL picked in the TabActions menu.
    static void removeFromHistory(String url) {
        History history = NakedBrowserProActivity.history;
        if (url != null && history != null) history.remove(url);
    }

    private static void deleteContents(File dir) {
        if (dir == null) return;
        File[] children = dir.listFiles();
        if (children == null) return;
        for (File child : children) {
            deleteContents(child);
            child.delete();
        }
    }
}
