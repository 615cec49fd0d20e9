/*
 * Settings screen for the full layout: its fragment loads the full preferences XML through
 * getPreferencesResource.
 */
package com.welnelin.systemmonitor.settings;

import com.welnelin.systemmonitor.lite.R;

public class SettingsFull extends SettingsActivity {

    public static final class FullFragment extends SettingsFragment {

        @Override
        protected final int getPreferencesResource() {
            return R.xml.settings_prefs_full;
        }
    }

    @Override
    protected final SettingsFragment createSettingsFragment() {
        return new FullFragment();
    }
}
