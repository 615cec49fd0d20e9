/*
 * Notification settings screen: createSettingsFragment returns a fragment whose
 * getPreferencesResource names the notification preferences XML.
 */
package com.welnelin.systemmonitor.settings;

import com.welnelin.systemmonitor.lite.R;

public class SettingsNotifications extends SettingsActivity {

    public static final class NotificationsFragment extends SettingsFragment {

        @Override
        protected final int getPreferencesResource() {
            return R.xml.settings_notification_prefs;
        }
    }

    @Override
    protected final SettingsFragment createSettingsFragment() {
        return new NotificationsFragment();
    }
}
