/*
 * Supplies the device screen's three tabs to a view pager: the title array's length sets the tab
 * count, and getItem builds a new fragment for a position, keeps it in a public field and, for the
 * first tab, records it as the activity's current fragment.
 */
package com.melmelin.magnummobile.device;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import app.device.sync.DeviceFilesFragment;
import app.device.sync.DeviceSettingsFragment;
import app.device.sync.DeviceSyncFragment;

//The tabs of the device activity. Every fragment represents a tab
public class DevicePagerAdapter extends FragmentPagerAdapter {

    private final DeviceActivity activity;

    private final String[] tabTitles = new String[]{"ГЛАВНАЯ", "СИНХ-ЦИЯ", "ФАЙЛЫ"};

    public DeviceSettingsFragment generalTab;
    public DeviceSyncFragment graphTab;
    public DeviceFilesFragment logTab;

    DevicePagerAdapter(FragmentManager fragmentManager, DeviceActivity activity) {
        super(fragmentManager);

        this.activity = activity;
    }

    @Override
    public int getCount() {
        return tabTitles.length;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return tabTitles[position];
    }

    @Override
    public Fragment getItem(int position) {

        // Position 0 and any position other than 1 or 2 fall to default, so each such call
        // replaces generalTab and resets activity.currentFragment; the other two tabs never change
        // currentFragment.
        switch (position) {
            default: {
                generalTab = new DeviceSettingsFragment();
                activity.currentFragment = generalTab;
                return generalTab;
            }
            case 1: {
                graphTab = new DeviceSyncFragment();
                return graphTab;
            }
            case 2: {
                logTab = new DeviceFilesFragment();
                return logTab;
            }
        }
    }
}
