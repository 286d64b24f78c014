package com.tallerex.architecture;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * Page 0 of MainActivity. It nests Fragment_anadir in root_frame through the child fragment
 * manager, so Fragment_anadir can replace itself with the concepts of a partida and atras can pop
 * that child back stack.
 */
public class Fragment_rootAnadir extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_root_main, container, false);

        // A restored child manager already holds "anadir" (and maybe "anadirr").
        if (getChildFragmentManager().findFragmentByTag("anadir") == null) {
            FragmentTransaction ft = getChildFragmentManager().beginTransaction();
            ft.replace(R.id.root_frame, new Fragment_anadir(), "anadir");
            ft.commit();
        }

        return view;
    }

    /**
     * Returns true after popping one child entry, or false when the child back stack is empty.
     */
    public boolean atras() {
        if (getChildFragmentManager().getBackStackEntryCount() == 0) {
            return false;
        } else {
            getChildFragmentManager().popBackStack();
            return true;
        }
    }

    /**
     * Builds the partida list again (after a rename or delete from the drawer).
     */
    public void recargaPartidas() {
        Fragment anadir = getChildFragmentManager().findFragmentByTag("anadir");
        if (anadir != null && anadir.isAdded()) {
            getChildFragmentManager().beginTransaction().detach(anadir).attach(anadir).commit();
        }
    }
}
