package com.tallerex.architecture;

import android.content.res.Resources;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

/**
 * Pestaña única de gantt_infoActividad: Fragment_gantt_general. gantt_infoActividad busca la
 * página 0 por la etiqueta de FragmentPagerAdapter, así que no debe ser un adaptador de estado.
 */
public class ViewPagerAdapterInfoAct extends FragmentPagerAdapter {
    private final Resources resources;

    public ViewPagerAdapterInfoAct(final FragmentManager fm, Resources resources) {
        super(fm);
        this.resources = resources;
    }

    @Override
    public Fragment getItem(int position) {
        return new Fragment_gantt_general();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return resources.getString(R.string.tabInfoAct);
    }

    @Override
    public int getCount() {
        return 1;
    }
}
