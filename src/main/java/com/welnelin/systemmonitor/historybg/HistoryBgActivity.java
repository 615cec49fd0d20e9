/*
 * Opens the background recording screen. A SEE_ONLY extra loads that file into a static holder for
 * the fragment to read. All the extras are passed on unchanged as the fragment's arguments.
 */
package com.welnelin.systemmonitor.historybg;

import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;

import com.welnelin.systemmonitor.battery.BatteryService;
import com.welnelin.systemmonitor.lite.R;

import java.util.List;

/**
 * Shows a background recording: the one in progress, or with SEE_ONLY (a file name in the
 * "history" directory) that saved one, read-only.
 */
public class HistoryBgActivity extends ActionBarActivity {

    public static final class HistoryActivityData {
        /** The saved recording that a read-only view shows. */
        public static List<HistoryRecord> history;
    }

    @SuppressWarnings("unchecked")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_frame);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        // A launch without extras still gives the fragment an empty, non-null arguments bundle.
        Bundle arguments = getIntent().getExtras() == null ? new Bundle() : getIntent().getExtras();
        String file = arguments.getString("SEE_ONLY");
        if (file != null) {
            HistoryActivityData.history =
                    (List<HistoryRecord>) BatteryService.loadObjectFromDir(this, "history", file);
        }
        // After a rotation the fragment manager restores the fragment itself, so adding it again
        // would stack a second copy.
        if (savedInstanceState == null) {
            HistoryBgFragment fragment = new HistoryBgFragment();
            fragment.setArguments(arguments);
            getSupportFragmentManager().beginTransaction().add(R.id.contentFrame, fragment).commit();
        }
    }
}
