/*
 * Shows how long the CPU has spent at each frequency, as a list of rows and a pie chart built from
 * the same CpuInfo.readFrequencies result. populate rebuilds both views from scratch, and every
 * selection change, menu refresh or timer reset reaches it through refresh. selectedIndex is the
 * shared state: a row tap sets it directly, a pie tap steps it forward, and populate uses it to
 * highlight a row and to pass the chosen slice to the chart. freqCount records how many rows the
 * last populate built, so the pie click can wrap around.
 */
package com.welnelin.systemmonitor.fragments;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.welnelin.systemmonitor.FrequenciesPieChart;
import com.welnelin.systemmonitor.FrequenciesPieChart.Slice;
import com.welnelin.systemmonitor.resources.R;
import com.welnelin.systemmonitor.util.CpuInfo;
import com.welnelin.systemmonitor.util.CpuInfo.FreqEntry;
import com.welnelin.systemmonitor.util.FormatUtils;

import java.io.IOException;
import java.util.LinkedList;
import java.util.List;

public class CpuFreqFragment extends Fragment implements View.OnClickListener {
    private FrequenciesPieChart pieChart;
    /**
     * Index of the highlighted row and pie slice; set back to 0 each time the view is created.
     */
    private int selectedIndex;
    private View rootView;
    /**
     * Row count from the last populate, used as the modulus when a pie tap cycles the selection.
     */
    private int freqCount;
    private Context context;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Needed for the replay and reset entries from onCreateOptionsMenu to show.
        setHasOptionsMenu(true);
        rootView = inflater.inflate(R.layout.cpu_freq_state_layout, container, false);
        selectedIndex = 0;
        this.context = getActivity();
        // populate reads rootView and context, so it can only run after both are set above.
        populate(inflater);
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.cpu_freqs_menu, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        // Rereads the frequency table and rebuilds the views while keeping the current selection.
        if (item.getItemId() == R.id.replay) {
            refresh();
            result = true;
        } else if (item.getItemId() == R.id.resetFrequencies) {
            AlertDialog dialog = new AlertDialog.Builder(context).setTitle(R.string.reset_timers)
                    .setMessage(R.string.are_you_sure_message)
                    .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            try {
                                // After the reset the table is reread so the list and chart show
                                // the new times; if resetTimes throws IOException, the trace is
                                // printed and the views stay as they were.
                                CpuInfo.resetTimes(context);
                                refresh();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    }).setNegativeButton(R.string.No, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    }).create();
            dialog.show();
            result = true;
        } else {
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    private void refresh() {
        // Takes the inflater from the activity, because refresh is called outside onCreateView
        // where none is passed in.
        populate(LayoutInflater.from(getActivity()));
    }

    private void populate(LayoutInflater inflater) {
        try {
            // The container is found by the resource name "cpu0" at run time and then emptied, so
            // repeated populates replace the rows instead of appending to them.
            ViewGroup placeholder = ((ViewGroup) rootView.findViewById(getResources().getIdentifier(
                    "cpu0", "id", getActivity().getPackageName())));
            placeholder.removeAllViews();
            List<FreqEntry> freqs = CpuInfo.readFrequencies(context);
            int i = 0;
            for (FreqEntry entry : freqs) {
                View row = inflater.inflate(R.layout.cpu_freq_state_item, null);
                TextView freq = (TextView) row.findViewById(R.id.tvFreq);
                TextView time = (TextView) row.findViewById(R.id.tvFreqTime);
                TextView percentage = (TextView) row.findViewById(R.id.tvFreqPercentage);
                freq.setText(entry.label);
                time.setText(FormatUtils.formatDuration(entry.time));
                percentage.setText(FormatUtils.formatPercent(entry.percent));

                // Each entry is a pair: index 0 is the background of the selected row, index 1 the
                // text color of unselected rows; with 5 pairs, row 7 uses pair 2.
                int[][] colors = FrequenciesPieChart.sliceColors;

                if (i == selectedIndex) {
                    row.setBackgroundColor(colors[i % colors.length][0]);
                }
                // The selected row gets white text over its colored background; the other rows
                // keep the plain background and use their pair's text color.
                int color = i == selectedIndex? Color.WHITE : colors[i % colors.length][1];

                freq.setTextColor(color);
                time.setTextColor(color);
                percentage.setTextColor(color);

                row.setOnClickListener(this);
                // The view id equals the row's index, which onClick reads back as the new
                // selection.
                row.setId(i);
                placeholder.addView(row);
                i++;
            }
            freqCount = i;

            pieChart = ((FrequenciesPieChart) rootView.findViewById(R.id.pie));
            List<Slice> data = new LinkedList<Slice>();
            for (FreqEntry entry : freqs) {
                Slice item = new Slice();
                // Entries with a frequency of zero or below are named "Deep sleep" in the chart
                // instead of a formatted frequency.
                if (entry.frequency <= 0) {
                    item.name = "Deep sleep";
                } else {
                    item.name = FormatUtils.formatFrequency(entry.frequency);
                }
                item.description = FormatUtils.formatDuration(entry.time);
                item.percent = entry.percent;
                item.value = entry.time;
                data.add(item);
            }
            pieChart.setSlices(data, selectedIndex, true);
            pieChart.setClickable(true);
            pieChart.setOnClickListener(pieClickListener);

        } catch (Exception e) {
            // Any exception while reading or building shows the not-found message; rows added
            // before the failure stay in place.
            rootView.findViewById(R.id.freqsFileNotFound).setVisibility(View.VISIBLE);
        }
    }

    private View.OnClickListener pieClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // Moves the selection to the next frequency and wraps around, e.g. with 4 frequencies
            // index 3 goes to 0.
            selectedIndex = (selectedIndex + 1) % freqCount;
            refresh();
        }
    };

    @Override
    public void onClick(View v) {
        // populate set each row's id to its list index, so this selects the tapped row.
        selectedIndex = v.getId();
        refresh();
    }
}
