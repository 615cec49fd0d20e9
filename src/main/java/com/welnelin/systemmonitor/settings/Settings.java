/*
 * Main settings screen: createSettingsFragment supplies a fragment whose getPreferencesResource
 * points at the main preferences XML.
 */
package com.welnelin.systemmonitor.settings;

import com.welnelin.systemmonitor.lite.R;

/**
 * The general settings
 */
public class Settings extends SettingsActivity {

    public static final class MainPrefsFragment extends SettingsFragment {

        @Override
        protected final int getPreferencesResource() {
            return R.xml.settings_prefs_main;
        }
    }

    @Override
    protected final SettingsFragment createSettingsFragment() {
        return new MainPrefsFragment();
    }
}
