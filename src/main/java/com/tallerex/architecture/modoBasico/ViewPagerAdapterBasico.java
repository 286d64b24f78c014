/*
 * Supplies the two pages of the basic mode's pager. Position 0 is a Fragment_root and position 1 a
 * Fragment_favoritos, with titles taken from the first two entries of the tabBasicos string array.
 */
package com.tallerex.architecture.modoBasico;

import android.content.res.Resources;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.ViewGroup;

import com.tallerex.architecture.R;

public class ViewPagerAdapterBasico extends FragmentPagerAdapter {
    /**
     * Kept so that titles are read from resources each time the pager asks for them.
     */
    private final Resources resources;


    public ViewPagerAdapterBasico(final FragmentManager fm, Resources resources){
        super(fm);


        this.resources = resources;
    }

    /**
     * FragmentPagerAdapter calls this only when the manager holds no fragment for the position
     * yet. Positions outside 0 and 1 return null, and getCount keeps the pager from asking for
     * them.
     */
    @Override
    public Fragment getItem(int position) {
        Fragment fragment = null;
        switch (position) {

            case 0:
                fragment = new Fragment_root();
                break;
            case 1:
                fragment = new Fragment_favoritos();
                break;
        }
        return fragment;
    }


    @Override
    public Object instantiateItem(final ViewGroup container, final int position) {

        // Returns the fragment the superclass created or reattached, which is the live instance
        // for that page.
        final Fragment fragment = (Fragment) super.instantiateItem(container, position);

        return fragment;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        switch (position) {

            case 0:
                return resources.getStringArray(R.array.tabBasicos)[0];
            case 1:
                return resources.getStringArray(R.array.tabBasicos)[1];

        }
        return null;
    }

    @Override
    public void destroyItem(final ViewGroup container, final int position, final Object object) {

        super.destroyItem(container, position, object);
    }

    @Override
    public int getCount() {
        // Must match the cases in getItem and getPageTitle.
        return 2;
    }


}
