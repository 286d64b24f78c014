package com.tallerex.architecture;

import android.content.res.Resources;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

/**
 * Pestañas de gantt_infoActividad: 0 es Fragment_gantt_general. gantt_infoActividad busca la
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
        Fragment fragment = null;
        switch (position) {
            case 0:
                fragment = new Fragment_gantt_general();
                break;
        }
        return fragment;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        switch (position) {
            case 0:
                return resources.getStringArray(R.array.tabInfoAct)[0];
        }
        return null;
    }

    @Override
    public int getCount() {
        return 1;
    }
}
