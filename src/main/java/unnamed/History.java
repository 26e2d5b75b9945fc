package unnamed;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;

/**
 * Visited pages, one row per URL with its latest title and visit time. Values always go in as
 * bind arguments or ContentValues, never spliced into the SQL.
 */
public final class History extends SQLiteOpenHelper {
    public History(Context context) {
        super(context, "history.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE history(url TEXT PRIMARY KEY, title TEXT, time INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Only version 1 exists so far.
    }

    // Called on the InitTask worker, so creating the database never blocks the UI thread.
    public void open() {
        getWritableDatabase();
    }

    public void add(String url, String title) {
        if (url == null || url.length() == 0) return;
        ContentValues values = new ContentValues();
        values.put("url", url);
        values.put("title", title);
        values.put("time", System.currentTimeMillis());
        // A revisit replaces the row, so the URL moves to the top with its newest title.
        getWritableDatabase().insertWithOnConflict("history", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public ArrayList<String> find(String text) {
        if (text == null) return new ArrayList<>();
        // Backslash escapes itself, % and _, so the text matches literally inside the pattern.
        String pattern = "%" + text.replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_") + "%";
        return urls(getReadableDatabase().query("history", new String[]{"url"},
                "url LIKE ? ESCAPE '\\' OR title LIKE ? ESCAPE '\\'", new String[]{pattern, pattern},
                null, null, "time DESC", "20"));
    }

    public ArrayList<String> recent(int count) {
        return urls(getReadableDatabase().query("history", new String[]{"url"}, null, null,
                null, null, "time DESC", String.valueOf(Math.max(0, count))));
    }

    public void remove(String url) {
        if (url == null) return;
        getWritableDatabase().delete("history", "url = ?", new String[]{url});
    }

    public void clear() {
        getWritableDatabase().delete("history", null, null);
    }

    private static ArrayList<String> urls(Cursor c) {
        ArrayList<String> urls = new ArrayList<>();
        try {
            while (c.moveToNext()) urls.add(c.getString(0));
        } finally {
            c.close();
        }
        return urls;
    }
}
