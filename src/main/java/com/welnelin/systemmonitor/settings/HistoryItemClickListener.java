/*
 * Handles a click on a saved-history row by showing a two-item dialog, "see report" then "delete".
 * The fragment, file, category and row are kept so that HistoryActionListener can open or remove
 * the entry.
 */
package com.welnelin.systemmonitor.settings;

import android.app.AlertDialog;
import android.preference.Preference;
import android.preference.PreferenceCategory;

import com.welnelin.systemmonitor.App;
import com.welnelin.systemmonitor.lite.R;

import java.io.File;

final class HistoryItemClickListener implements Preference.OnPreferenceClickListener {
    final SettingsBgHistory.BgHistoryFragment fragment;
    final File file;
    final PreferenceCategory category;
    final Preference preference;

    HistoryItemClickListener(SettingsBgHistory.BgHistoryFragment bgHistoryFragment, File file, PreferenceCategory category, Preference p) {
        fragment = bgHistoryFragment;
        this.file = file;
        this.category = category;
        preference = p;
    }

    @Override
    public final boolean onPreferenceClick(Preference arg0) {
        // The order of the items sets the indexes that HistoryActionListener checks: 0 views the
        // report, 1 deletes it.
        new AlertDialog.Builder(fragment.getActivity())
                .setTitle(R.string.history_bg_dialog_choose_action)
                .setItems(
                        new String[] { App.context.getString(R.string.history_bg_see_report), App.context.getString(R.string.delete) },
                        new HistoryActionListener(this)).create().show();
        // Returning true marks the click as handled.
        return true;
    }
}
