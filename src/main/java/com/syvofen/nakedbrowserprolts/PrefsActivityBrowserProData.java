/*
 * Shows the browser data settings from R.xml.prefs_browser_data, removing entries the running API
 * level does not support. Below API 21 the third-party cookie option is removed. Above API 25 the
 * saved form data option is removed. Both come out of category_allow. The activity then goes to
 * NakedBrowserProActivity.setupPrefsActivity, and leaving it runs no transition.
 */
package com.syvofen.nakedbrowserprolts;

import android.os.Build;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;

public final class PrefsActivityBrowserProData extends PreferenceActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.prefs_browser_data);

        // Remove unsupported preferences
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            Preference p = findPreference("_allow3rdpartycookies");
            if (p != null) {
                final PreferenceCategory cg = (PreferenceCategory)findPreference("category_allow");
                cg.removePreference(p);
            }
        } else {
            // N_MR1 is API 25, so only API 26 and later lose the form data entry; API 21 to 25
            // keep both.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1) {
                Preference p = findPreference("_saveformdata");
                if (p != null) {
                    final PreferenceCategory cg = (PreferenceCategory)findPreference("category_allow");
                    cg.removePreference(p);
                }
            }
        }

        NakedBrowserProActivity.setupPrefsActivity(this);
    }

    @Override
    protected void onPause() {
        super.onPause();

        // No transition animation
        overridePendingTransition(0, 0);
    }
}
