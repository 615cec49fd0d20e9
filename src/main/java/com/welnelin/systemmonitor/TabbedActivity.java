/*
 * Base activity of the main screen. It picks the theme from preferences before any view exists,
 * then builds a pager whose pages are fragment classes supplied by the subclass. Fragments are
 * created by class name only when the pager first needs a position, so each page class needs a
 * public no-argument constructor. onResume and onPause keep the static isVisible flag in step with
 * the screen. Both the settings menu item and the relaunch extra lead to openSettings, which the
 * subclass implements.
 */
package com.welnelin.systemmonitor;

import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;

import com.welnelin.systemmonitor.lite.R;

import java.util.Arrays;
import java.util.List;

/**
 * Main screen: one swiped page per fragment class that the subclass names, titled from
 * R.array.page_titles in the same order, and a Settings menu item.
 */
public abstract class TabbedActivity extends ActionBarActivity {
    /**
     * True while the main screen is in front; the pages skip text updates otherwise.
     */
    public static boolean isVisible;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The stored theme index, as in SettingsActivity: 1 is dark, 0 and 2 are light.
        setTheme(PreferenceManager.getDefaultSharedPreferences(this).getInt("theme", 0) == 1
                ? R.style.AppThemeDark : R.style.AppTheme);
        // setTheme has to run before super.onCreate and setContentView; otherwise the views are
        // inflated with the theme from the manifest.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tabbed);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));

        // This is the page order, and the titles array must follow it. Any title array shorter
        // than these seven entries makes getPageTitle throw for the last pages.
        final List<Class<? extends Fragment>> pages = Arrays.asList(getNetworkFragmentClass(),
                getIoFragmentClass(), getRamFragmentClass(), getCpuFreqFragmentClass(),
                getTopAppsFragmentClass(), getCpuTempFragmentClass(), getGpuFragmentClass());
        final String[] titles = getResources().getStringArray(R.array.page_titles);
        ViewPager pager = (ViewPager) findViewById(R.id.pager);
        pager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                // FragmentPagerAdapter calls this only when it holds no fragment for that
                // position; after a restore, the fragment manager recreates the fragments itself.
                return Fragment.instantiate(TabbedActivity.this, pages.get(position).getName());
            }

            @Override
            public int getCount() {
                return pages.size();
            }

            @Override
            public CharSequence getPageTitle(int position) {
                return titles[position];
            }
        });
        // A theme change relaunches the app with this extra, to go back to the settings.
        if (savedInstanceState == null && getIntent().getBooleanExtra("settings", false)) {
            // The null state check keeps a rotation or a restore of this screen from opening the
            // settings a second time.
            openSettings();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        isVisible = true;
    }

    @Override
    protected void onPause() {
        // The flag is set false first, so anything reading it during the pause already sees the
        // screen as hidden.
        isVisible = false;
        super.onPause();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_settings) {
            openSettings();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Each subclass decides which settings screen opens, both from the menu and after a theme
     * relaunch.
     */
    protected abstract void openSettings();

    protected abstract Class<? extends Fragment> getNetworkFragmentClass();

    protected abstract Class<? extends Fragment> getIoFragmentClass();

    protected abstract Class<? extends Fragment> getRamFragmentClass();

    protected abstract Class<? extends Fragment> getCpuFreqFragmentClass();

    protected abstract Class<? extends Fragment> getTopAppsFragmentClass();

    protected abstract Class<? extends Fragment> getCpuTempFragmentClass();

    protected abstract Class<? extends Fragment> getGpuFragmentClass();
}
