/*
 * Shows a time chart of history records along with their average, minimum, maximum and latest
 * values. In live mode the fragment registers as a HistoryBgService listener in onCreate and
 * unregisters in onDestroy. onCreateView loads the service's shared list under its lock, and each
 * later onHistoryUpdated call appends the newest record. When the SEE_ONLY argument is present, it
 * reads HistoryBgActivity's static list once and never listens. Running totals are kept in fields,
 * and the text is updated through a Handler created in onCreateView.
 */
package com.welnelin.systemmonitor.historybg;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.welnelin.systemmonitor.TimeMonitorView;
import com.welnelin.systemmonitor.util.FormatUtils;
import com.welnelin.systemmonitor.lite.R;
import com.welnelin.systemmonitor.battery.BatteryEntry;

import java.util.List;

public class HistoryBgFragment extends Fragment implements HistoryBgService.HistoryListener {

    private View rootView;
    private TimeMonitorView monitorView;

    private TextView avgText, minText, maxText, lastText;

    private float sum;
    /**
     * Seeded as 100 and 0 in onCreateView, so the first value between 0 and 100 replaces both.
     */
    private float minValue, maxValue;

    private boolean seeOnly;

    private int count;

    private Handler handler;
    private HistoryRecord lastRecord;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Any non-null SEE_ONLY string selects read-only mode, and getArguments() must return a
        // bundle here.
        seeOnly = getArguments().getString("SEE_ONLY") != null;
        if (!seeOnly)
            HistoryBgService.listeners.add(this);
    }

    @Override
    public void onDestroy() {
        if (!seeOnly)
            HistoryBgService.listeners.remove(this);
        super.onDestroy();
    }

    @SuppressLint("UseSparseArrays")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle bundle) {
        handler = new Handler();
        rootView = inflater.inflate(R.layout.ram_fragment_history_layout, null);
        monitorView = (TimeMonitorView) rootView.findViewById(R.id.monitorview);
        monitorView.initialize();
        avgText = (TextView) rootView.findViewById(R.id.usageAvg);
        minText = (TextView) rootView.findViewById(R.id.usageMin);
        maxText = (TextView) rootView.findViewById(R.id.usageMax);
        lastText = (TextView) rootView.findViewById(R.id.usageLast);
        sum = 0;
        minValue = 100;
        maxValue = 0;
        if (seeOnly) {
            loadRecords(HistoryBgActivity.HistoryActivityData.history);
        } else {
            // Holds the shared list's monitor while iterating, so code that locks the same list
            // cannot change it mid-loop.
            synchronized (HistoryBgService.history) {
                loadRecords(HistoryBgService.history);
            }
        }
        return rootView;
    }

    private void loadRecords(List<HistoryRecord> recs) {
        count = recs.size();
        // With no records the method returns before refreshViews, so sum / count is never computed
        // on an empty list.
        if (count == 0) return;
        lastRecord = recs.get(count - 1);
        for (HistoryRecord rec : recs)
            addRecord(rec);
        refreshViews();
    }

    @Override
    public final void onHistoryUpdated(boolean newFile) {
        // Count comes from the list size, but only the newest record is added, so each call must
        // follow exactly one append.
        count = HistoryBgService.history.size();
        lastRecord = HistoryBgService.history.get(count - 1);
        addRecord(lastRecord);
        refreshViews();
    }

    private void addRecord(HistoryRecord rec) {
        // Example: values 30, 50 and 70 give sum 150, min 30 and max 70; with count 3 the views
        // show an average of 50 and a last value of 70.
        sum += rec.value;
        minValue = Math.min(minValue, rec.value);
        maxValue = Math.max(maxValue, rec.value);
        monitorView.addEntry(new BatteryEntry(rec.time, rec.value));
    }

    private void refreshViews() {
        handler.post(new Runnable() {
            public final void run() {
                // The posted task can run after the fragment has left its activity, and this check
                // skips touching views then.
                if (getActivity() == null || isDetached())
                    return;
                avgText.setText(FormatUtils.formatPercent(sum / count));
                maxText.setText(FormatUtils.formatPercent(maxValue));
                minText.setText(FormatUtils.formatPercent(minValue));
                lastText.setText(FormatUtils.formatPercent(lastRecord.value));
                monitorView.invalidate();
            }
        });
    }
}
