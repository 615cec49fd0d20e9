/*
 * Graphs total network throughput from a TrafficSampler on a rate-labeled MonitorView and shows
 * total, received and sent figures as text. The sampler runs from onResume to onPause. Each sample
 * calls onSample, which raises the graph scale to cover the new value, adds it and posts the text
 * update through a Handler. Both the graph values and its scale are saved in static fields, so a
 * re-created view starts from the last one's state.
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

import com.welnelin.systemmonitor.App;
import com.welnelin.systemmonitor.MonitorView;
import com.welnelin.systemmonitor.MonitorView.LabelType;
import com.welnelin.systemmonitor.TabbedActivity;
import com.welnelin.systemmonitor.resources.R;
import com.welnelin.systemmonitor.sampler.PeriodicSampler.Listener;
import com.welnelin.systemmonitor.sampler.TrafficSampler;
import com.welnelin.systemmonitor.util.FormatUtils;

import java.util.List;

public class NetworkFragment extends Fragment implements Listener {

    private static List<Float> savedHistory;
    /**
     * The starting scale is 102400 (1024 × 100); after a view is destroyed it holds that view's
     * final scale instead.
     */
    private static double defaultScale = 1024.0 * 100;
    private MonitorView monitorView;
    private TextView throughputView;
    private TextView readView;
    private TextView writeView;
    private TrafficSampler monitor;
    private Handler handler;
    public static int updateInterval;
    @Override
    public View onCreateView(LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState) {
        handler = new Handler();
        updateInterval = PreferenceManager.getDefaultSharedPreferences(getActivity())
                .getInt(App.context.getString(
                        R.string.settings_app_net_updatefreq_key), 1) * 1000;
        View view = inflater.inflate(R.layout.network_fragment_layout, null);
        monitorView = (MonitorView) view.findViewById(R.id.monitorview);
        monitorView.setLabelType(LabelType.RATE);
        if (savedHistory != null) {
            monitorView.values.addAll(savedHistory);
        }
        monitorView.setDrawBorders(false);
        // A value of -1 leaves the view's own scale in place.
        if (defaultScale != -1) {
            monitorView.scale = defaultScale;
        }
        throughputView = (TextView) view.findViewById(R.id.throughputValue);
        readView = (TextView) view.findViewById(R.id.readSpeedValue);
        writeView = (TextView) view.findViewById(R.id.writeSpeedValue);
        setHasOptionsMenu(true);
        return view;
    }

    @Override
    public void onDestroyView() {
        savedHistory = monitorView.values;
        // Saving the scale along with the values keeps the restored history in scale when it is
        // drawn in the next view, instead of falling back to the smaller default.
        defaultScale = monitorView.scale;
        super.onDestroyView();
    }

    @Override
    public void onSample() {
        // The scale can only grow here: with a scale of 102400 and a sample of 150000, the scale
        // becomes 150000 before the value is added.
        monitorView.scale = Math.max(monitorView.scale, monitor.totalBytes);
        // Every sample goes to the graph; the text changes only while TabbedActivity.isVisible is
        // true.
        monitorView.addValue(monitor.totalBytes, TabbedActivity.isVisible);
        if (TabbedActivity.isVisible) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Skips the update if the fragment has left its activity before the post runs.
                    if (getActivity() == null || isDetached()) {
                        return;
                    }
                    try {
                        throughputView.setText(FormatUtils.formatValue(monitor.totalBytes, monitor.context));
                        readView.setText(FormatUtils.formatValue(monitor.totalRx, monitor.context));
                        writeView.setText(FormatUtils.formatValue(monitor.totalTx, monitor.context));
                    } catch (NullPointerException e) {
                        // If onPause has already set monitor to null, the field reads throw and
                        // this update is dropped.
                        return;
                    }
                }
            });
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Shuts down any old sampler first, so only the new one reports here.
        if (monitor != null) {
            stopMonitor();
        }
        monitor = new TrafficSampler(updateInterval, this);
    }

    @Override public void onPause() {
        super.onPause();
        stopMonitor();
    }

    private void stopMonitor() {
        if (monitor != null) {
            monitor.shutdown();
            monitor = null;
        }
    }
}
