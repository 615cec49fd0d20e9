/*
 * Builds the About screen. onCreate wires the feedback row to an email intent and fills the
 * version row with the app's label, version name and, on API 11 and later, its icon, all read from
 * PackageManager. A promotional summary is set on the Facebook row only while the current time is
 * before a fixed cut-off.
 */
package com.welnelin.systemmonitor.settings;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.preference.Preference;

import com.welnelin.systemmonitor.App;
import com.welnelin.systemmonitor.lite.R;

import java.util.Calendar;
import java.util.GregorianCalendar;

public class SettingsAbout extends SettingsActivity {

    public static final class AboutFragment extends SettingsFragment {

        @Override
        public final void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            findPreference(App.context.getString(R.string.email_key)).setOnPreferenceClickListener(emailClickListener);
            try {
                // Flag 0 requests only basic package data, which is enough for the label, icon and
                // versionName.
                PackageInfo packageInfo = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);

                Preference pref = findPreference("versionKey");
                pref.setTitle(packageInfo.applicationInfo.loadLabel(getActivity().getPackageManager()));
                pref.setSummary(packageInfo.versionName);
                // Preference.setIcon exists only from Honeycomb on, so older devices keep the row
                // without an icon.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                    pref.setIcon(packageInfo.applicationInfo.loadIcon(getActivity().getPackageManager()));
            } catch (PackageManager.NameNotFoundException ex) {
                // If the lookup fails, the version row keeps whatever the XML defines.
                ex.printStackTrace();
            }

            // facebook link
            Preference pref = findPreference("facebookKey");
            // The row may be absent from the XML, in which case this step is skipped.
            if (pref != null) {
                Calendar currentDate = GregorianCalendar.getInstance();
                Calendar endDate = GregorianCalendar.getInstance();
                endDate.set(2013, 4, 5, 20, 0);
                // After the cut-off, the summary from the XML is left unchanged.
                if (currentDate.before(endDate))
                    pref.setSummary("Open contest for you to win 50$ with System Monitor! Visit the Facebook page for more details.");
            }
        }

        private Preference.OnPreferenceClickListener emailClickListener = new Preference.OnPreferenceClickListener() {
            public final boolean onPreferenceClick(Preference pref) {
                final Intent intent = new Intent(Intent.ACTION_SEND);

                // The message/rfc822 type limits the chooser to apps that handle email, and the
                // subject is the app name.
                intent.setType("message/rfc822");
                intent.putExtra(Intent.EXTRA_EMAIL, new String[]{"feedback@mail.example"});
                intent.putExtra(Intent.EXTRA_SUBJECT, App.context.getString(R.string.app_name));

                startActivity(intent);
                return true;
            }
        };

        @Override
        protected final int getPreferencesResource() {
            return R.xml.settings_about;
        }
    }

    @Override
    protected final SettingsFragment createSettingsFragment() {
        return new AboutFragment();
    }
}
