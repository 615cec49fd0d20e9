/*
 * Screen for background history. updateSchedules rebuilds the "scheduled" category from files in
 * the app's "schedules" directory, deletes expired ones, and gives each row a confirm-to-delete
 * action that also cancels the schedule in HistoryBgService. Turning the status switch off stops
 * the service and rebuilds the saved-history category from the "history" directory. File names in
 * both directories use one format: a leading character, the title, a quote, the start time, a dash
 * and the end time, in epoch milliseconds.
 */
package com.welnelin.systemmonitor.settings;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.TwoStatePreference;

import com.welnelin.systemmonitor.App;
import com.welnelin.systemmonitor.historybg.HistoryBgService;
import com.welnelin.systemmonitor.lite.R;

import java.io.File;
import java.text.DateFormat;
import java.util.Date;

public class SettingsBgHistory extends SettingsActivity {

    public static final class BgHistoryFragment extends SettingsFragment {

        /**
         * Rebuilds the schedule list and accepts any change by returning true.
         */
        private Preference.OnPreferenceChangeListener scheduleChangeListener = new Preference.OnPreferenceChangeListener() {
            public final boolean onPreferenceChange(Preference p, Object o) {
                updateSchedules();
                return true;
            }
        };

        @Override
        public final void onResume() {
            super.onResume();
            // Gives the schedule title, once, the tail of the full notifications title, starting
            // one character before '['. That string must contain '[' at index 1 or later.
            Preference p = findPreference("schedule_key");
            CharSequence title = getString(R.string.history_bg_schedule);
            String titleSpecial = App.context.getString(R.string.settings_notifications_title_full);
            // Example: for "Alerts [x]", '[' sits at index 7, so the substring from 6 is " [x]".
            titleSpecial = titleSpecial.substring(titleSpecial.indexOf('[') - 1);
            p.setTitle(title + titleSpecial);
            updateSchedules();
        }

        private void updateSchedules() {
            final DateFormat dateFormat = android.text.format.DateFormat.getDateFormat(App.context);
            final DateFormat timeFormat = android.text.format.DateFormat.getTimeFormat(App.context);

            // The category is created with order 2 only if it is missing, then emptied, so each
            // call rebuilds the rows from the files on disk.
            PreferenceCategory category = (PreferenceCategory) findPreference(App.context.getString(R.string.history_bg_scheduled_key));
            if (category == null) {
                category = new PreferenceCategory(getActivity());
                category.setTitle(R.string.history_bg_scheduled);
                category.setKey(App.context.getString(R.string.history_bg_scheduled_key));
                category.setOrder(2);
                getPreferenceScreen().addPreference(category);
            }
            category.removeAll();

            File dir = App.context.getDir("schedules", 0);
            File[] files = dir.listFiles();
            if (files == null || files.length == 0) {
                getPreferenceScreen().removePreference(category);
            }
            for (final File file : files) {
                String name = file.getName();
                // Example: a file named "Night"1000-5000 gives title Night, start 1000 and end
                // 5000; the start runs from the last quote to the first dash.
                String title = file.getName().substring(1, file.getName().lastIndexOf('"'));
                final Long startTime = Long.parseLong(name.substring(file.getName().lastIndexOf('"') + 1, name.indexOf('-')));
                Date startDate = new Date(startTime);

                final Long endTime = Long.parseLong(name.substring(name.indexOf('-') + 1));
                Date endDate = new Date(endTime);
                // Schedules that have already ended are deleted from disk and get no row.
                if (endDate.before(new Date())) {
                    file.delete();
                    continue;
                }

                final Preference p = new Preference(getActivity());
                p.setTitle(title);
                p.setSummary(dateFormat.format(startDate) + ", " + timeFormat.format(startDate) + " - "
                        + dateFormat.format(endDate) + ", " + timeFormat.format(endDate) + "\n" + "Click to delete");
                category.addPreference(p);
                // A final copy is needed so the anonymous click listener can capture the category.
                final PreferenceCategory scheduleCategory = category;
                p.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        new AlertDialog.Builder(getActivity())
                                .setTitle(R.string.delete)
                                .setMessage(App.context.getString(R.string.are_you_sure_delete))
                                .setPositiveButton(App.context.getString(R.string.yes), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Deleting removes the file and the row, drops the
                                        // category once it is empty, and cancels the schedule with
                                        // the same start and end times.
                                        file.delete();
                                        scheduleCategory.removePreference(p);
                                        if (scheduleCategory.getPreferenceCount() == 0)
                                            getPreferenceScreen().removePreference(scheduleCategory);
                                        HistoryBgService.cancelSchedule(startTime, endTime, App.context);
                                    }

                                }).setNegativeButton(App.context.getString(R.string.No), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // nothing to do
                            }

                        }).create().show();
                        return true;
                    }
                });
            }
            // The directory is listed again because expired files were just deleted; if none
            // remain, the category is removed.
            files = dir.listFiles();
            if (files == null || files.length == 0) {
                getPreferenceScreen().removePreference(category);
            }
        }

        @Override
        protected final int getPreferencesResource() {
            return R.xml.settings_bg_history_prefs;
        }

        @SuppressLint("NewApi")
		@Override
        public final void onSharedPreferenceChanged(final SharedPreferences prefs, final String key) {
            super.onSharedPreferenceChanged(prefs, key);
            if (key.equals(App.context.getString(R.string.history_bg_status_key))) {
                boolean checked = prefs.getBoolean(key, false);
                // The row is synced with the stored value; the two-state type exists only from API
                // 14 on, so older devices cast to CheckBoxPreference.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH)
                    ((CheckBoxPreference) findPreference(key)).setChecked(checked);
                else
                    ((TwoStatePreference) findPreference(key)).setChecked(checked);
                if (checked)
                    startService(HistoryBgService.class);
                else {
                    // After the service stops, both lists are rebuilt: schedules first, then the
                    // saved reports.
                    stopService(HistoryBgService.class);
                    updateSchedules();
                    PreferenceCategory category = (PreferenceCategory) findPreference(App.context.getString(R.string.saved_history_key));
                    category.removeAll();
                    for (File file : App.context.getDir("history", 0).listFiles()) {
                        String name = file.getName();
                        String title = file.getName().substring(1, file.getName().lastIndexOf('"'));
                        Long startTime = Long.parseLong(name.substring(file.getName().lastIndexOf('"') + 1, name.indexOf('-')));
                        Date startDate = (new Date(startTime));

                        Long endTime = Long.parseLong(name.substring(name.indexOf('-') + 1));
                        Date endDate = new Date(endTime);

                        Preference p = new Preference(getActivity());
                        p.setTitle(title);
                        // The title is also the row's key, so two files with the same title share
                        // a key.
                        p.setKey(title);
                        DateFormat dateFormat = android.text.format.DateFormat.getDateFormat(App.context);
                        DateFormat timeFormat = android.text.format.DateFormat.getTimeFormat(App.context);
                        p.setSummary(dateFormat.format(startDate) + ", " + timeFormat.format(startDate) + " - "
                                + dateFormat.format(endDate) + ", " + timeFormat.format(endDate) + "\n"
                                + App.context.getString(R.string.history_bg_history_click));
                        // Here this is the fragment, which HistoryItemClickListener uses to build
                        // its dialog and start the report activity.
                        p.setOnPreferenceClickListener(new HistoryItemClickListener(this, file, category, p));
                        category.addPreference(p);
                    }
                }
            }
        }

    }

    @Override
    protected final SettingsFragment createSettingsFragment() {
        return new BgHistoryFragment();
    }
}
