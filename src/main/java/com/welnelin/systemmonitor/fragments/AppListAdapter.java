/*
 * Adapter for a list of AppEntry rows. The list view reads the public items list by position
 * through getCount and getView, so items should change only on the UI thread, and each change
 * should be followed by a change notification.
 */
package com.welnelin.systemmonitor.fragments;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.welnelin.systemmonitor.resources.R;
import com.welnelin.systemmonitor.util.FormatUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * One row per app: its label, then its CPU, memory and network figures.
 */
public class AppListAdapter extends BaseAdapter {
    public List<AppEntry> items = new ArrayList<>();
    private final Context context;
    private final int rowLayout;

    public AppListAdapter(Context context, int rowLayout) {
        this.context = context;
        this.rowLayout = rowLayout;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public AppEntry getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so they change whenever the list is re-sorted.
        return position;
    }

    @Override
    public View getView(int position, View row, ViewGroup parent) {
        if (row == null) {
            // A row is inflated only when the list has no recycled view to pass in. A recycled row
            // has all four texts overwritten below, so no old text survives.
            row = LayoutInflater.from(context).inflate(rowLayout, parent, false);
        }
        AppEntry entry = items.get(position);
        ((TextView) row.findViewById(R.id.appName)).setText(entry.processName == null
                ? entry.label : entry.label + " (" + entry.processName + ")");
        ((TextView) row.findViewById(R.id.appCpu)).setText(FormatUtils.formatPercent(entry.cpu));
        ((TextView) row.findViewById(R.id.appRam)).setText(FormatUtils.formatValue(entry.memory, context));
        ((TextView) row.findViewById(R.id.appNet)).setText(FormatUtils.formatValue(entry.bytes, context));
        return row;
    }
}
