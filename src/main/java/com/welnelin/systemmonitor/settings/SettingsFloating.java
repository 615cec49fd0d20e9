/*
 * Floating-window settings screen: its fragment loads the floating preferences XML through
 * getPreferencesResource.
 */
package com.welnelin.systemmonitor.settings;

import com.welnelin.systemmonitor.lite.R;

public class SettingsFloating extends SettingsActivity {

    public static final class FloatingFragment extends SettingsFragment {

        @Override
        protected final int getPreferencesResource() {
            return R.xml.settings_float_prefs;
        }
    }

    @Override
    protected final SettingsFragment createSettingsFragment() {
        return new FloatingFragment();
    }
}
