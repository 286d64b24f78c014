package com.tallerex.architecture;

import android.content.res.Resources;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

/**
 * Two tabs: 0 is Fragment_ReporteGenerar (the reports) and 1 is Fragment_explorerFiles (the
 * generated files). FragmentPagerAdapter tags its pages "android:switcher:<pager id>:<position>",
 * which generarReportes uses to find page 1.
 */
public class ViewPagerAdapterReportes extends FragmentPagerAdapter {
    private final Resources resources;

    public ViewPagerAdapterReportes(final FragmentManager fm, Resources resources) {
        super(fm);
        this.resources = resources;
    }

    @Override
    public Fragment getItem(int position) {
        if (position == 0) {
            return new Fragment_ReporteGenerar();
        }
        return new Fragment_explorerFiles();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        if (position == 0) {
            return resources.getString(R.string.tabReportes);
        }
        return resources.getString(R.string.tabArchivos);
    }

    @Override
    public int getCount() {
        return 2;
    }
}
