/*
 * Acts on the choice made in the report dialog. Item 0 opens HistoryBgActivity with the file name
 * as the SEE_ONLY extra, and any other item deletes the file and removes its preference row.
 */
package com.welnelin.systemmonitor.settings;

import android.content.DialogInterface;
import android.content.Intent;

import com.welnelin.systemmonitor.App;
import com.welnelin.systemmonitor.historybg.HistoryBgActivity;

final class HistoryActionListener implements DialogInterface.OnClickListener {
    final HistoryItemClickListener clickListener;

    HistoryActionListener(HistoryItemClickListener historyItemClickListener) {
        clickListener = historyItemClickListener;
    }

    public final void onClick(DialogInterface dialog, int which) {
        // Index 0 matches the first item, "see report", in the list that HistoryItemClickListener
        // builds.
        if (which == 0) {
            Intent i = new Intent(App.context, HistoryBgActivity.class);
            i.putExtra("SEE_ONLY", clickListener.file.getName());
            clickListener.fragment.startActivity(i);
        } else {
            clickListener.file.delete();
            clickListener.category.removePreference(clickListener.preference);
        }
    }
}
