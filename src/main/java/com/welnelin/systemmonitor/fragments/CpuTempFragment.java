/*
 * Plots values from a LoadSampler on a fixed-scale MonitorView and shows the current, minimum,
 * maximum and average as text. A new sampler is created in onResume and shut down in onPause. Each
 * sample calls onSample, which adds the value to the graph and posts the text update through a
 * Handler. The graph history is kept in a static list, so it survives when the view is re-created.
 */
package com.welnelin.systemmonitor.fragments;

import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.welnelin.systemmonitor.MonitorView;
import com.welnelin.systemmonitor.TabbedActivity;
import com.welnelin.systemmonitor.resources.R;
import com.welnelin.systemmonitor.sampler.LoadSampler;
import com.welnelin.systemmonitor.sampler.PeriodicSampler.Listener;
import com.welnelin.systemmonitor.util.FormatUtils;

import java.util.List;

public class CpuTempFragment extends Fragment implements Listener {
    /**
     * Shared by all instances: it holds the graph values from the last destroyed view, so the next
     * view starts with them.
     */
    private static List<Float> savedHistory;
    private MonitorView monitorView;
    private LoadSampler monitor;
    private TextView currentView;
    private TextView minView;
    private TextView maxView;
    private TextView avgView;
    private Handler handler;
    /**
     * Sampling period in milliseconds; the preference is in seconds, so the default of 1 gives
     * 1000. onResume reads it when it builds the sampler.
     */
    public static int updateInterval;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Created on the thread that builds the view, so posted text updates run there.
        handler = new Handler();
        updateInterval = PreferenceManager.getDefaultSharedPreferences(getActivity())
                .getInt(getString(R.string.settings_app_cpu_updatefreq_key), 1) * 1000;
        View view = inflater.inflate(R.layout.cpu_temp_fragment_layout, null);
        monitorView = (MonitorView) view.findViewById(R.id.monitorview);
        // With fixedScale set, the graph scale is held at 1000.
        monitorView.scale = 1000;
        monitorView.fixedScale = true;
        if (savedHistory != null) {
            monitorView.values.addAll(savedHistory);
        }
        monitorView.setDrawBorders(true);
        currentView = (TextView) view.findViewById(R.id.cpuTempCurrentValue);
        minView = (TextView) view.findViewById(R.id.cpuTempMinValue);
        maxView = (TextView) view.findViewById(R.id.cpuTempMaxValue);
        avgView = (TextView) view.findViewById(R.id.cpuTempAvgValue);
        setHasOptionsMenu(true);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // A leftover sampler is shut down before a new one is made, so only one sampler reports to
        // this fragment.
        if (monitor != null) {
            stopMonitor();
        }
        monitor = new LoadSampler(updateInterval, this, getActivity());
    }

    @Override public void onPause() {
        super.onPause();
        stopMonitor();
    }

    @Override
    public void onDestroyView() {
        // Stores the live list, not a copy; onCreateView copies its contents into the next view
        // with addAll.
        savedHistory = monitorView.values;
        super.onDestroyView();
    }

    private void stopMonitor() {
        if (monitor != null) {
            monitor.shutdown();
            monitor = null;
        }
    }

    @Override
    public void onSample() {
        // Every sample goes to the graph; the text views change only while
        // TabbedActivity.isVisible is true.
        monitorView.addValue(monitor.current, TabbedActivity.isVisible);
        if (TabbedActivity.isVisible) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The post can run after the fragment has left its activity, and then nothing
                    // is updated.
                    if (getActivity() == null || isDetached()) {
                        return;
                    }
                    try {
                        currentView.setText(FormatUtils.formatValue(monitor.current, monitor.appContext));
                        minView.setText(FormatUtils.formatValue(monitor.min, monitor.appContext));
                        maxView.setText(FormatUtils.formatValue(monitor.max, monitor.appContext));
                        avgView.setText(FormatUtils.formatValue(monitor.average, monitor.appContext));
                    } catch (NullPointerException e) {
                        return;
                    }
                }
            });
        }
    }

}
