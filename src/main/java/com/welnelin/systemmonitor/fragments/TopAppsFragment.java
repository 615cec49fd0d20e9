/*
 * Lists running apps in a ListFragment whose AppListAdapter is filled by a StatsCollector, with
 * four header buttons that pick the sort order. onResume builds a fresh collector, sorts by CPU,
 * underlines the CPU button and loads the "showAllProcesses" preference before starting the
 * collector; onPause clears its running flag. A button tap swaps the collector's comparator,
 * re-sorts the adapter's items while holding a lock on that list, and refreshes the list. The menu
 * checkbox flips showAllProcesses on the live collector and stores it, so the next onResume picks
 * it up.
 */
package com.welnelin.systemmonitor.fragments;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.ListFragment;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.welnelin.systemmonitor.App;
import com.welnelin.systemmonitor.resources.R;

import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

@SuppressLint("UseSparseArrays")
public class TopAppsFragment extends ListFragment implements View.OnClickListener {
    private AppListAdapter adapter;
    private StatsCollector updater;
    private View progressBar;
    /**
     * Maps each header button's view id to its comparator; onClick looks it up by the tapped
     * view's id.
     */
    private HashMap<Integer, Comparator<AppEntry>> comparators;
    /**
     * The header button currently marked as the sort key by underlined text.
     */
    private TextView selectedButton;
    private View rootView;
    private Context context;
    private Handler handler;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created once per fragment and handed to every StatsCollector built in onResume.
        handler = new Handler();
        // Built in onCreate rather than per view, so each new collector fills the same adapter.
        adapter = new AppListAdapter(getActivity(), R.layout.apps_top_entry);
        setListAdapter(adapter);
        setHasOptionsMenu(true);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // The checkbox reflects the stored "showAllProcesses" flag, which holds the same value as
        // updater.showAllProcesses.
        menu.findItem(R.id.menu_show_all_processes)
                .setChecked(PreferenceManager.getDefaultSharedPreferences(App.context)
                        .getBoolean("showAllProcesses", false));
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.topapps_fragment_menu, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        if (item.getItemId() == R.id.menu_show_all_processes) {
            // Flips updater.showAllProcesses and stores that value under "showAllProcesses", which
            // onResume reads back.
            updater.showAllProcesses = !updater.showAllProcesses;
            item.setChecked(updater.showAllProcesses);
            PreferenceManager.getDefaultSharedPreferences(context)
                    .edit()
                    .putBoolean("showAllProcesses", updater.showAllProcesses)
                    .commit();
        } else {
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        context = getActivity();
        rootView = inflater.inflate(R.layout.top_apps_layout, null);

        progressBar = rootView.findViewById(R.id.progressBar);

        rootView.findViewById(R.id.buttonCPU).setOnClickListener(this);
        rootView.findViewById(R.id.buttonRAM).setOnClickListener(this);
        rootView.findViewById(R.id.buttonCPUTIME).setOnClickListener(this);
        rootView.findViewById(R.id.buttonName).setOnClickListener(this);

        // The keys are the same ids that received click listeners above, so every header tap finds
        // a comparator.
        comparators = new HashMap<Integer, Comparator<AppEntry>>();
        comparators.put(R.id.buttonName, new AppEntry.NameComparator());
        comparators.put(R.id.buttonCPU, new AppEntry.CpuComparator());
        comparators.put(R.id.buttonRAM, new AppEntry.MemoryComparator());
        comparators.put(R.id.buttonCPUTIME, new AppEntry.CpuTimeComparator());
        return rootView;
    }

    @Override
    public void onPause() {
        if (updater != null) {
            // Clearing running is all this fragment does to the collector on pause.
            updater.running = false;
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        // The previous collector's flag is cleared before the field is overwritten, because after
        // that this fragment can no longer reach it.
        if (updater != null) {
            updater.running = false;
        }

        updater = new StatsCollector(adapter, getActivity(), handler, progressBar);
        // Every resume starts over with CPU order, whatever button was chosen before the pause.
        updater.comparator = comparators.get(R.id.buttonCPU);

        // A button chosen before the pause goes back to plain text.
        if (selectedButton != null) {
            selectedButton.setTypeface(Typeface.SANS_SERIF, Typeface.NORMAL);
            // Setting the text back from its plain string drops the underline span that
            // Html.fromHtml added.
            selectedButton.setText(selectedButton.getText().toString());
        }
        selectedButton = (TextView) rootView.findViewById(R.id.buttonCPU);
        // The <u> tag is parsed into an underline span; the typeface is left as it is here.
        selectedButton.setText(Html.fromHtml("<u>" + selectedButton.getText() + "</u>"));

        // Set before start so the collector starts with the stored choice.
        updater.showAllProcesses = PreferenceManager.getDefaultSharedPreferences(context)
                .getBoolean("showAllProcesses", false);
        updater.start();

        super.onResume();
    }

    @Override
    public void onClick(View v) {
        // Only a TextView moves the highlight; the comparator and sort below run for any view.
        if (v instanceof TextView) {
            // The old button goes back to normal weight, with its text reset without the
            // underline.
            selectedButton.setTypeface(Typeface.SANS_SERIF, Typeface.NORMAL);
            String text = selectedButton.getText().toString();
            text = text.replaceAll("<u>", "");
            text = text.replaceAll("</u>", "");
            selectedButton.setText(text);

            selectedButton = (TextView) v;
            // The new sort button becomes bold and underlined.
            selectedButton.setTypeface(Typeface.SANS_SERIF, Typeface.BOLD);
            selectedButton.setText(Html.fromHtml("<u>" + selectedButton.getText() + "</u>"));
        }
        updater.comparator = comparators.get(v.getId());
        // The sort runs while holding the lock on adapter.items; an ArrayIndexOutOfBoundsException
        // from the sort is ignored, and the list keeps whatever order it has.
        synchronized (adapter.items) {
            try {
                Collections.sort(adapter.items, updater.comparator);
            } catch (ArrayIndexOutOfBoundsException ignored) {}
        }
        // Called after the lock is released, so the list redraws in the new order.
        adapter.notifyDataSetChanged();
    }
}
