/*
 * A base settings screen that hosts one preference fragment under a toolbar. Before the layout is
 * inflated, the activity picks a theme from the stored "theme" integer. Subclasses supply the
 * fragment and, through it, the preferences XML. The fragment points its preference manager at the
 * package's default preferences file in multi-process mode on Honeycomb and later. From
 * onViewCreated until onDestroyView it rebuilds list and seek bar summaries on every stored
 * change. Static helpers let subclasses start and stop a service class.
 */
package com.welnelin.systemmonitor.settings;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;

import com.welnelin.systemmonitor.App;
import com.welnelin.systemmonitor.base.R;

import java.util.Map;

/**
 * Activity used to display App Settings
 */
@SuppressWarnings("deprecation")
public abstract class SettingsActivity extends ActionBarActivity {

    @SuppressWarnings("ConstantConditions")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme has to be set before super.onCreate and setContentView to affect the views;
        // the fallback is 1 below Honeycomb and 0 otherwise, and a stored value outside 0 to 2
        // leaves the manifest theme.
        switch (PreferenceManager.getDefaultSharedPreferences(this).getInt("theme",
                Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB ? 1 : 0)) {
            case 0:
                setTheme(R.style.AppThemeSettings);
                break;
            case 1:
                setTheme(R.style.AppThemeDarkSettings);
                break;
            case 2:
                setTheme(R.style.AppThemeSettings);
                break;
        }

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_frame);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // After recreation the fragment manager restores the existing fragment, so adding another
        // would stack a duplicate.
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction().add(R.id.contentFrame,
                    createSettingsFragment()).commit();
        }
    }

    /**
     * Create a Settings Fragment to use in the Activity
     */
    protected abstract SettingsFragment createSettingsFragment();

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Any menu item, including the home-as-up arrow, closes the activity.
        finish();
        return true;
    }

    public abstract static class SettingsFragment extends PreferenceFragment
            implements SharedPreferences.OnSharedPreferenceChangeListener {

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                PreferenceManager pm = getPreferenceManager();
                // This name matches the file used by getDefaultSharedPreferences, so the
                // activity's theme lookup and the fragment read the same file.
                pm.setSharedPreferencesName(getActivity().getPackageName() + "_preferences");
                pm.setSharedPreferencesMode(Context.MODE_MULTI_PROCESS);
            }
            addPreferencesFromResource(getPreferencesResource());
            // Summaries are filled once here because the change listener is only registered later,
            // in onViewCreated.
            updateSummaries();
        }

        @Override
        public void onViewCreated(View view, Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);
            // Registration is paired with removal in onDestroyView, so changes are only observed
            // while the fragment's view exists.
            getPreferenceScreen().getSharedPreferences()
                    .registerOnSharedPreferenceChangeListener(this);
        }

        @Override
        public void onDestroyView() {
            super.onDestroyView();
            getPreferenceScreen().getSharedPreferences()
                    .unregisterOnSharedPreferenceChangeListener(this);
        }

        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            // The key is ignored; every summary is rebuilt on each change.
            updateSummaries();
        }

        private void updateSummaries() {
            String string;

            SharedPreferences sharedPreferences = getPreferenceScreen().getSharedPreferences();

            // Only keys that have a stored entry are visited, so a preference with nothing stored
            // keeps its XML summary; a key without a matching preference fails both type checks
            // and is skipped.
            Map<String, ?> entries = sharedPreferences.getAll();

            Preference pref;
            for (String key : entries.keySet()) {
                string = entries.get(key).toString();

                pref = findPreference(key);

                if (pref instanceof ListPreference) {
                    ListPreference listPref = (ListPreference) pref;
                    // The stored string is matched against the list's entry values; for example,
                    // if "1" is the second value, the summary becomes the second entry label, and
                    // an unmatched value clears the summary.
                    int index = listPref.findIndexOfValue(string);

                    pref.setSummary(index >= 0
                            ? listPref.getEntries()[index] : null);
                } else if (pref instanceof SeekBarPreference) {
                    SeekBarPreference seekPref = (SeekBarPreference) pref;
                    // Uses the preference's own value field rather than the stored entry; a value
                    // of 30 with suffix "%" gives the summary "30%".
                    pref.setSummary(seekPref.suffix == null
                            ? String.valueOf(seekPref.value) : seekPref.value + seekPref.suffix);
                }
            }
        }

        /**
         * Start a service
         *
         * @param clazz Class to start
         */
        protected static void startService(Class<?> clazz) {
            // Builds an explicit intent for the given class on App.context, so the call needs no
            // fragment instance.
            Intent intent = new Intent(App.context, clazz);
            App.context.startService(intent);
        }

        /**
         * Stop a service
         *
         * @param clazz Class to stop
         */
        protected static void stopService(Class<?> clazz) {
            App.context.stopService(new Intent(App.context, clazz));
        }

        /**
         * @return Preferences XML Resource ID
         */
        protected abstract int getPreferencesResource();
    }
}
