/*
 * Graphs the utilization from an IoSampler and shows it as a whole-number percentage, together
 * with read and write speeds. The sampler is created in onResume and shut down in onPause. Its
 * onSample callback posts one Runnable that both adds to the graph and sets the text, so all view
 * work runs on the Handler's thread. The graph values are kept in a static list across view
 * re-creation.
 */
package com.welnelin.systemmonitor.fragments;

import android.content.Context;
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
import com.welnelin.systemmonitor.sampler.IoSampler;
import com.welnelin.systemmonitor.sampler.PeriodicSampler.Listener;
import com.welnelin.systemmonitor.util.FormatUtils;

import java.util.List;
import java.util.Locale;

public class IoFragment extends Fragment implements Listener {
    private static List<Float> savedHistory;
    private MonitorView monitorView;
    private TextView avgView;
    private TextView readSpeedView;
    private TextView writeSpeedView;
    private IoSampler monitor;
    private Context context;
    private Handler handler;
    /**
     * Milliseconds between samples; the stored preference is in seconds, so the default of 1 gives
     * 1000.
     */
    public static int updateInterval;

    @Override
    public View onCreateView(LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState) {
        context = getActivity();
        handler = new Handler();
        // The key string comes from App.context, while the preferences come from this fragment's
        // activity.
        updateInterval = PreferenceManager.getDefaultSharedPreferences(context)
                .getInt(App.context.getString(
                        R.string.settings_app_io_updatefreq_key), 1) * 1000;
        View view = inflater.inflate(R.layout.io_fragment_layout, null);
        monitorView = (MonitorView) view.findViewById(R.id.monitorview);
        if (savedHistory != null) {
            monitorView.values.addAll(savedHistory);
        }
        monitorView.setDrawBorders(false);
        avgView = (TextView) view.findViewById(R.id.usageAvg);
        readSpeedView = (TextView) view.findViewById(R.id.readSpeedValue);
        writeSpeedView = (TextView) view.findViewById(R.id.writeSpeedValue);
        setHasOptionsMenu(true);
        return view;
    }

    @Override
    public void onDestroyView() {
        // Keeps the live list, which the next onCreateView copies into the new view's values.
        savedHistory = monitorView.values;
        super.onDestroyView();
    }

    @Override
    public void onResume() {
        super.onResume();
        // An old sampler is shut down before it is replaced, so two never report to this fragment.
        if (monitor != null) {
            stopMonitor();
        }
        monitor = new IoSampler(updateInterval, this);
    }

    @Override
    public void onPause() {
        super.onPause();
        stopMonitor();
    }

    private void stopMonitor() {
        if (monitor != null) {
            monitor.shutdown();
            monitor = null;
        }
    }

    @Override
    public void onSample() {
        // The graph update and the text update both run inside this post, so neither touches the
        // views straight from the sampler callback.
        handler.post(new Runnable() {

            @Override
            public void run() {
                // By the time the post runs, the fragment may already have left its activity; then
                // nothing is drawn.
                if (getActivity() == null || isDetached()) {
                    return;
                }
                try {
                    // The graph takes every sample, whether or not the activity is visible.
                    monitorView.addValue(monitor.utilization, TabbedActivity.isVisible);

                    // The text is updated only while visible; utilization is shown with no
                    // decimals, so 42.6 shows as "43%".
                    if (TabbedActivity.isVisible) {
                        // update texts data
                        avgView.setText(String.format(Locale.getDefault(),"%.0f%%", monitor.utilization));
                        readSpeedView.setText(FormatUtils.formatValue(monitor.readBytes, monitor.context));
                        writeSpeedView.setText(FormatUtils.formatValue(monitor.writeBytes, monitor.context));
                    }
                } catch (NullPointerException e) {
                    // A null monitor after onPause makes the field reads throw, and this update is
                    // dropped.
                    return;
                }
            }
        });
    }
}
