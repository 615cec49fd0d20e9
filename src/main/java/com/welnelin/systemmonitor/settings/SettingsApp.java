/*
 * Screen for app-wide settings. onCreate attaches confirm dialogs to the two battery reset rows,
 * and onSharedPreferenceChanged turns each changed key into an action: restarting the app for a
 * theme change, setting static refresh intervals on the monitor fragments, or calling into
 * BatteryService. Interval preferences hold seconds and are stored in the static fields as
 * milliseconds.
 */
package com.welnelin.systemmonitor.settings;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;

import com.welnelin.systemmonitor.App;
import com.welnelin.systemmonitor.lite.R;
import com.welnelin.systemmonitor.battery.BatteryService;
import com.welnelin.systemmonitor.fragments.CpuTempFragment;
import com.welnelin.systemmonitor.fragments.IoFragment;
import com.welnelin.systemmonitor.fragments.NetworkFragment;
import com.welnelin.systemmonitor.fragments.RamFragment;
import com.welnelin.systemmonitor.fragments.StatsCollector;

public class SettingsApp extends SettingsActivity {

    public static final class AppFragment extends SettingsFragment {

        /**
         * Asks for confirmation before clearing battery history; "yes" calls
         * BatteryService.requestReset, and "no" only closes the dialog.
         */
        private Preference.OnPreferenceClickListener clearHistoryListener = new Preference.OnPreferenceClickListener() {

            public final boolean onPreferenceClick(Preference pref) {

                final AlertDialog dialog =
                        new AlertDialog.Builder(getActivity()).setTitle(R.string.clear_battery_history)
                                .setMessage(R.string.battery_clear_stats_message)
                                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                                    public final void onClick(DialogInterface dialog, int which) {
                                        BatteryService.requestReset(App.context);
                                    }
                                }).setNegativeButton(R.string.No, new DialogInterface.OnClickListener() {
                                    // Empty on purpose, because the dialog closes itself after any
                                    // button press.
                                    public final void onClick(DialogInterface dialog, int which) {
                                    }
                                }).create();
                dialog.show();
                return true;
            }
        };

        /**
         * Same dialog flow as above, but "yes" resets the battery predictor instead of the
         * history.
         */
        private Preference.OnPreferenceClickListener clearBatteryListener = new Preference.OnPreferenceClickListener() {

            public final boolean onPreferenceClick(Preference pref) {

                final AlertDialog dialog = new AlertDialog.Builder(getActivity())
                        .setTitle(R.string.battery_clear_stats)
                        .setMessage(R.string.battery_clear_stats_message)
                        .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                            public final void onClick(DialogInterface dialog, int which) {
                                BatteryService.resetPredictor(App.context);
                            }
                        }).setNegativeButton(R.string.No, new DialogInterface.OnClickListener() {
                            public final void onClick(DialogInterface dialog, int which) {
                            }
                        }).create();
                dialog.show();
                return true;
            }
        };

        @Override
        public final void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Both keys must exist in the XML, or findPreference returns null and this call fails.
            findPreference(App.context.getString(R.string.battery_clear_stats_key)).setOnPreferenceClickListener(clearBatteryListener);
            findPreference(App.context.getString(R.string.batteryhistoryclearkey)).setOnPreferenceClickListener(clearHistoryListener);
        }

        @Override
        protected final int getPreferencesResource() {
            return R.xml.settings_app_prefs;
        }

        @Override
        public final void onSharedPreferenceChanged(final SharedPreferences prefs, final String key) {
            // The base handling runs first, before any action specific to a key.
            super.onSharedPreferenceChanged(prefs, key);
            if (key.equals(App.context.getString(R.string.settings_theme_choose_key))) {
                // The stored string is turned into its position among the list's entry values;
                // findIndexOfValue gives -1 if the value is not listed.
                final int theme = ((ListPreference) findPreference(key)).findIndexOfValue(prefs.getString(key, ""));
                final SharedPreferences.Editor edit = prefs.edit();
                edit.putInt("theme", theme);
                // commit writes synchronously, so the new index is saved before the app
                // relaunches.
                edit.commit();

                // Relaunches the app's main entry with CLEAR_TOP and the "settings" flag, then
                // finishes this screen, so the theme is applied on a fresh start.
                final Intent i =
                        getActivity().getPackageManager().getLaunchIntentForPackage(getActivity().getPackageName());
                i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                i.putExtra("settings",
                        true);
                startActivity(i);
                getActivity().finish();
            } else if (key.equals(App.context.getString(R.string.settings_app_cpu_updatefreq_key))) {
                // Seconds to milliseconds: a stored 3 becomes 3000, and a missing value defaults
                // to 1000.
                CpuTempFragment.updateInterval = prefs.getInt(key, 1) * 1000;
            } else if (key.equals(App.context.getString(R.string.settings_app_ram_updatefreq_key))) {
                RamFragment.refreshInterval = prefs.getInt(key, 1) * 1000;
            } else if (key.equals(App.context.getString(R.string.settings_app_io_updatefreq_key))) {
                IoFragment.updateInterval = prefs.getInt(key, 1) * 1000;
            } else if (key.equals(App.context.getString(R.string.settings_app_net_updatefreq_key))) {
                NetworkFragment.updateInterval = prefs.getInt(key, 1) * 1000;
            } else if (key.equals(App.context.getString(R.string.settings_app_topapps_updatefreq_key))) {
                StatsCollector.updateInterval = prefs.getInt(key, 1) * 1000;
            } else if (key.equals(App.context.getString(R.string.battery_strategy_key))) {
                final ListPreference listPref = (ListPreference) findPreference(key);
                // The strategy is passed as the position of the current value in the list, not as
                // the value string.
                final int index = listPref.findIndexOfValue(listPref.getValue());
                BatteryService.setStrategy(index, App.context);
            } else if (key.equals(App.context.getString(R.string.battery_history_key))) {
                // Turning battery history on starts BatteryService through the base class helper,
                // and turning it off stops it.
                if (prefs.getBoolean(key, true))
                    startService(BatteryService.class);
                else
                    stopService(BatteryService.class);
            } else if (key.equals(App.context.getString(R.string.battery_history_size_key))) {
                // Falls back to 48 when no size has been stored.
                final int historySize = prefs.getInt(key, 48);
                BatteryService.setHistorySize(App.context, historySize);
            }
        }
    }

    @Override
    protected final SettingsFragment createSettingsFragment() {
        return new AppFragment();
    }
}
