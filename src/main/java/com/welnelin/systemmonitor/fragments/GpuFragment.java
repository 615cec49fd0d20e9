/*
 * Graphs the temperature reported by a BatterySampler and shows its temperature, health, level and
 * scale as text. The sampler lives from onResume to onPause. Its onSample callback feeds the graph
 * and posts the text update through a Handler. The graph history survives view re-creation in a
 * static list.
 */
package com.welnelin.systemmonitor.fragments;

import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.welnelin.systemmonitor.MonitorView;
import com.welnelin.systemmonitor.TabbedActivity;
import com.welnelin.systemmonitor.resources.R;
import com.welnelin.systemmonitor.sampler.BatterySampler;
import com.welnelin.systemmonitor.sampler.PeriodicSampler.Listener;
import com.welnelin.systemmonitor.util.FormatUtils;

import java.util.List;

public class GpuFragment extends Fragment implements Listener {
    /**
     * Static, so the values outlive this view and are copied into the next one.
     */
    private static List<Float> savedHistory;
    private MonitorView monitorView;
    private BatterySampler monitor;
    private TextView temperatureView;
    private TextView healthView;
    private TextView levelView;
    private TextView scaleView;
    private Handler handler;
    public static int updateInterval;

    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        handler = new Handler();
        // The period is fixed at one second; no preference is read here.
        updateInterval = 1000;
        View view = inflater.inflate(R.layout.gpu_fragment_layout, null);
        monitorView = (MonitorView) view.findViewById(R.id.monitorview);
        if (savedHistory != null) {
            monitorView.values.addAll(savedHistory);
        }
        monitorView.setDrawBorders(false);
        temperatureView = (TextView) view.findViewById(R.id.statValue0);
        healthView = (TextView) view.findViewById(R.id.statValue1);
        levelView = (TextView) view.findViewById(R.id.statValue2);
        scaleView = (TextView) view.findViewById(R.id.statValue3);
        setHasOptionsMenu(true);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (monitor != null) {
            stopMonitor();
        }
        // Only the interval and this listener are passed in; any earlier sampler has been shut
        // down above, so one sampler at a time reports here.
        monitor = new BatterySampler(updateInterval, this);
    }

    @Override public void onPause() {
        super.onPause();
        stopMonitor();
    }

    @Override
    public void onDestroyView() {
        // Stores the live list, which the next onCreateView copies with addAll.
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
        // Every sample goes to the graph; the text changes only while TabbedActivity.isVisible is
        // true.
        monitorView.addValue(monitor.temperature, TabbedActivity.isVisible);
        if (TabbedActivity.isVisible) {
            handler.post(new Runnable() {

                @Override
                public void run() {
                    // Skips the update if the fragment is no longer attached to an activity when
                    // the post runs.
                    if (getActivity() == null || isDetached()) {
                        return;
                    }
                    try {
                        temperatureView.setText(FormatUtils.formatValue(monitor.temperature));
                        healthView.setText(FormatUtils.formatValue(monitor.health));
                        levelView.setText(FormatUtils.formatValue(monitor.level));
                        scaleView.setText(FormatUtils.formatValue(monitor.scale));
                    } catch (NullPointerException e) {
                        return;
                    }
                }
            });
        }
    }
}
