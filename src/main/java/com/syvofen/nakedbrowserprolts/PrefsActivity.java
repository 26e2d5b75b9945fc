/*
 * Shows the main settings screen loaded from R.xml.prefs, after removing each entry that does not
 * apply at the running API level. Every removal looks up the key, skips it when absent, and
 * removes it from its parent category, which is cast to the type that parent must have. Some
 * checks are ranges or one exact level, and the two text-size entries are chosen between so that
 * only one remains. The activity is then passed to NakedBrowserProActivity.setupPrefsActivity, and
 * leaving it runs no transition animation.
 */
package com.syvofen.nakedbrowserprolts;

import android.os.Build;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceScreen;

public final class PrefsActivity extends PreferenceActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.prefs);

        // Remove unsupported preferences
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            Preference p = findPreference("longpresstextselect");
            if (p != null) {
                // Unlike the other parents, category_gestures is cast to PreferenceScreen; casting
                // it to PreferenceCategory would throw.
                final PreferenceScreen cg = (PreferenceScreen)findPreference("category_gestures");
                cg.removePreference(p);
            }
        }
        // Below API 14 both the NFC push and forced system menu entries go.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            Preference p = findPreference("_nfcpushallowed");
            if (p != null) {
                final PreferenceCategory cg = (PreferenceCategory)findPreference("category_etc");
                cg.removePreference(p);
            }
            p = findPreference("forcesystemmenu");
            if (p != null) {
                final PreferenceCategory cg = (PreferenceCategory)findPreference("category_etc");
                cg.removePreference(p);
            }
        }
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD) {
            Preference p = findPreference("systemdownloader");
            if (p != null) {
                final PreferenceCategory cg = (PreferenceCategory)findPreference("category_etc");
                cg.removePreference(p);
            }
        }
        // From API 11 the modifier entry stays only when the device reports the
        // org.chromium.arc.device_management feature; at API 10 and below it is always kept.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1 && 
                !getPackageManager().hasSystemFeature("org.chromium.arc.device_management")) { // not on a Chromebook
            Preference p = findPreference("altmodifier");
            if (p != null) {
                final PreferenceCategory cg = (PreferenceCategory)findPreference("category_etc");
                cg.removePreference(p);
            }
        }
        // Kept only when the API level is exactly 16.
        if (Build.VERSION.SDK_INT != Build.VERSION_CODES.JELLY_BEAN) {
            Preference p = findPreference("altmediamethod");
            if (p != null) {
                final PreferenceCategory cg = (PreferenceCategory)findPreference("category_etc");
                cg.removePreference(p);
            }
        }
        // Kept only for API levels 17 to 20; everything outside that range loses it.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1 || Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT_WATCH) { // 17-20
            Preference p = findPreference("forceyoutubeapp");
            if (p != null) {
                final PreferenceCategory cg = (PreferenceCategory)findPreference("category_etc");
                cg.removePreference(p);
            }
        }
        // Above API 18 the older layout algorithm, plugins and zoom level entries are removed, and
        // above API 23 the render priority entry as well. At API 18 and below only the API 19
        // layout entry is removed, so one layout algorithm entry is always left.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR2) {
            Preference p = findPreference("_layoutalgorithm");
            if (p != null) {
                final PreferenceCategory c = (PreferenceCategory)findPreference("category_zoom");
                c.removePreference(p);
            }
            p = findPreference("_plugins");
            if (p != null) {
                final PreferenceCategory c = (PreferenceCategory)findPreference("category_etc");
                c.removePreference(p);
            }
            p = findPreference("_zoomlevel");
            if (p != null) {
                final PreferenceCategory c = (PreferenceCategory)findPreference("category_zoom");
                c.removePreference(p);
            }
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
                p = findPreference("_highrenderpriority");
                if (p != null) {
                    final PreferenceCategory c = (PreferenceCategory)findPreference("category_etc");
                    c.removePreference(p);
                }
            }
        } else {
            Preference p = findPreference("_layoutalgorithm19api");
            if (p != null) {
                final PreferenceCategory c = (PreferenceCategory)findPreference("category_zoom");
                c.removePreference(p);
            }
        }
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            Preference p = findPreference("_imagepolicy");
            if (p != null) {
                // Below API 19 the image setting's summary gets an extra sentence about reloading.
                p.setSummary(p.getSummary() + " May also need to reload page on some sites/devices.");
            }
        }

        // Holds the key to remove. From API 14, _textsize is removed and _textzoom stays; at API
        // 13 and below _textzoom is removed and _textsize stays.
        String textSizePref;
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB_MR2) {
            textSizePref = "_textsize";
        } else { // 13 and earlier
            textSizePref = "_textzoom";
        }

        // Removed on API 21 and below; only API 22 and later keep it.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP_MR1) { // <22
            Preference p = findPreference("enablescreenshots");
            if (p != null) {
                final PreferenceCategory cg = (PreferenceCategory)findPreference("category_etc");
                cg.removePreference(p);
            }
        }

        Preference p = findPreference(textSizePref);
        if (p != null) {
            final PreferenceCategory c = (PreferenceCategory)findPreference("category_zoom");
            c.removePreference(p);
        }

        // Runs after all removals, so it sees the trimmed hierarchy.
        NakedBrowserProActivity.setupPrefsActivity(this);
    }

    @Override
    protected void onPause() {
        super.onPause();

        // No transition animation
        overridePendingTransition(0, 0);
    }

}
