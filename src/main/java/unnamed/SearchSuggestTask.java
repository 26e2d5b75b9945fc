/*
 * Fetches search suggestions for one query on a worker thread and turns them into buttons on the
 * UI thread. Results that arrive after the search text has changed are dropped. Each button gets a
 * touch listener, a label and a context menu of search engines.
 */
package unnamed;

import android.content.Context;
import android.os.AsyncTask;
import android.text.Html;
import android.view.LayoutInflater;
import android.widget.Button;

import com.syvofen.nakedbrowserprolts.NakedBrowserProActivity;
import com.syvofen.nakedbrowserprolts.R;

import java.util.ArrayList;

public class SearchSuggestTask extends AsyncTask<Object, Object, Object> {
    final NakedBrowserProActivity activity;
    private final String query;
    private final NakedBrowserProActivity host;

    public SearchSuggestTask(NakedBrowserProActivity activity, String query, NakedBrowserProActivity host) {
        this.activity = activity;
        this.query = query;
        this.host = host;
    }

    public ArrayList fetchSuggestions(Void... params) {
        return NakedBrowserProActivity.getSuggestions(query);
    }

    public void showSuggestions(ArrayList suggestions) {
        // Comparing against the current search text stops an older, slower request from adding
        // buttons for text the user has since changed.
        if (!query.equals(NakedBrowserProActivity.getSearchText())) return;
        if (suggestions.size() > 0) {
            LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            for (Object object : suggestions) {
                String suggestion = (String) object;
                // The list is passed as parent only for layout parameters; attachToRoot false
                // leaves the adding to addView below.
                Button button = (Button) inflater.inflate(R.layout.search_suggest_button, NakedBrowserProActivity.getSuggestionList(), false);
                // Html.fromHtml turns markup and entities in the suggestion into plain text, which
                // serves as both the label and the query for the touch listener.
                String suggestionText = Html.fromHtml(suggestion).toString();
                button.setOnTouchListener(new SuggestTouchListener(this, button, suggestionText));
                NakedBrowserProActivity.configureButton(button, suggestionText);
                button.setOnCreateContextMenuListener(new SuggestContextMenuListener(this, host));
                NakedBrowserProActivity.getSuggestionList().addView(button);
            }
        } else {
            // With no suggestions and a query longer than seven characters, loadSearch receives
            // the query's first eight characters.
            if (query.length() > 7) NakedBrowserProActivity.loadSearch(query.substring(0, 8));
        }
    }

    @Override
    public Object doInBackground(Object... params) {
        return fetchSuggestions();
    }

    @Override
    public void onPostExecute(Object result) {
        showSuggestions((ArrayList) result);
    }
}
