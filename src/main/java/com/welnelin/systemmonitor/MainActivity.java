/*
 * Supplies TabbedActivity with the concrete fragment class for each monitor tab and opens the
 * Settings activity when settings are requested. onCreate only forwards to the base class.
 */
package com.welnelin.systemmonitor;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.welnelin.systemmonitor.fragments.CpuTempFragment;
import com.welnelin.systemmonitor.fragments.CpuFreqFragment;
import com.welnelin.systemmonitor.fragments.GpuFragment;
import com.welnelin.systemmonitor.fragments.IoFragment;
import com.welnelin.systemmonitor.fragments.NetworkFragment;
import com.welnelin.systemmonitor.fragments.RamFragment;
import com.welnelin.systemmonitor.fragments.TopAppsFragment;
import com.welnelin.systemmonitor.settings.Settings;


public class MainActivity extends TabbedActivity {
    @SuppressLint("NewApi")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected final void openSettings() {
        // Settings opens as a separate activity with this activity as the context.
        Intent settings = new Intent(this, Settings.class);
        startActivity(settings);
    }

    @Override
    protected final Class<? extends Fragment> getNetworkFragmentClass() {
        return NetworkFragment.class;
    }

    @Override
    protected final Class<? extends Fragment> getIoFragmentClass() {
        return IoFragment.class;
    }

    @Override
    protected final Class<? extends Fragment> getRamFragmentClass() {
        return RamFragment.class;
    }

    @Override
    protected final Class<? extends Fragment> getCpuFreqFragmentClass() {
        return CpuFreqFragment.class;
    }

    @Override
    protected final Class<? extends Fragment> getTopAppsFragmentClass() {
        return TopAppsFragment.class;
    }

    @Override
    protected final Class<? extends Fragment> getCpuTempFragmentClass() {
        return CpuTempFragment.class;
    }

    @Override
    protected final Class<? extends Fragment> getGpuFragmentClass() {
        return GpuFragment.class;
    }
}
