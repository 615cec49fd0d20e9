/*
 * Shows device RAM usage as a scrolling graph plus text figures for usage percent and free, total
 * and used megabytes. A MemorySampler created in onResume calls onSample about every
 * refreshInterval milliseconds. onSample pushes the usage percent into the MonitorView and, while
 * the tabbed activity is visible, posts text updates through the handler created on the UI thread
 * in onCreateView. The graph's value list is kept in a static field in onDestroyView and restored
 * into the next view, so the history survives view recreation. onPause shuts the sampler down.
 */
package com.welnelin.systemmonitor.fragments;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.welnelin.systemmonitor.App;
import com.welnelin.systemmonitor.MonitorView;
import com.welnelin.systemmonitor.TabbedActivity;
import com.welnelin.systemmonitor.resources.R;
import com.welnelin.systemmonitor.util.FormatUtils;
import com.welnelin.systemmonitor.sampler.MemorySampler;
import com.welnelin.systemmonitor.sampler.PeriodicSampler;

import java.util.List;
import java.util.Locale;

public class RamFragment extends Fragment implements PeriodicSampler.Listener {

    private MonitorView monitorView;
    private TextView usageAvgView, totalRamView, usedRamView, freeRamView;
    private Handler handler;
    private MemorySampler ramMonitor;
    /**
     * Holds the graph's value list between the end of one view and the creation of the next, and
     * outlives any single fragment instance.
     */
    private static List<Float> savedHistory;
    private Context context;
    /**
     * Milliseconds between samples, set from the stored setting each time the view is created.
     */
    public static int refreshInterval;

    @Override
    public View onCreateView(final LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        handler = new Handler();
        context = getActivity();
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // The preference is stored in seconds, so a stored 2 gives 2000 ms and an unset value
        // gives 1000 ms.
        refreshInterval = sharedPref.getInt(App.context.getString(
                R.string.settings_app_ram_updatefreq_key), 1) * 1000;


        View rootView = inflater.inflate(R.layout.ram_fragment_layout,
                null);

        this.monitorView = (MonitorView) rootView.findViewById(R.id.monitorview);
        if (savedHistory != null) {
            // Restores the old points before the first new sample, so the graph continues its
            // earlier trace.
            monitorView.values.addAll(savedHistory);
        }
        monitorView.setDrawBorders(false);
        usageAvgView = (TextView) rootView.findViewById(R.id.usageAvg);
        freeRamView = (TextView) rootView.findViewById(R.id.freeRamValue);
        totalRamView = (TextView) rootView.findViewById(R.id.totalRamValue);
        usedRamView = (TextView) rootView.findViewById(R.id.usedRamValue);

        setHasOptionsMenu(true);
        return rootView;
    }

    @Override
    public void onDestroyView() {
        // Keeps the same list object, not a copy, so values added before the view is gone are kept
        // too.
        savedHistory = monitorView.values;
        super.onDestroyView();
    }

    @Override
    public final void onSample() {
        // The graph always receives the value. The text views are updated only while
        // TabbedActivity.isVisible is true.
        monitorView.addValue(ramMonitor.usagePercent, TabbedActivity.isVisible);
        if (TabbedActivity.isVisible) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // The posted runnable can run after the fragment has left its activity, so the
                    // text views are only touched while it is still attached.
                    if (getActivity() != null && !isDetached()) {
                        try {
                            usageAvgView.setText(String.format(Locale.getDefault(), "%.0f%%",
                                    ramMonitor.usagePercent));
                            freeRamView.setText(FormatUtils.formatMb(ramMonitor
                                    .freeMb));
                            totalRamView.setText(FormatUtils.formatMb(ramMonitor.totalMb));
                            usedRamView.setText(FormatUtils.formatMb(ramMonitor
                                    .usedMb));
                        } catch (NullPointerException e) {
                        }
                    }
                }
            });
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Replaces any running sampler so only one sampler feeds this fragment at a time.
        if (ramMonitor != null) stopMonitor();
        // Uses the refreshInterval read in onCreateView, so a changed setting takes effect once
        // the view is recreated.
        this.ramMonitor = new MemorySampler(refreshInterval, this, context);
    }

    @Override
    public void onPause() {
        super.onPause();
        stopMonitor();
    }

    private void stopMonitor() {
        // The null check lets stopMonitor be called again without effect, for example from
        // onResume after onPause has already stopped the sampler.
        if (ramMonitor != null) {
            ramMonitor.shutdown();
            ramMonitor = null;
        }
    }



}
