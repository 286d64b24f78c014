/*
 * Hosts the add tab's child fragments in root_frame. Each time the view is created it places a new
 * Fragment_cat tagged "anadir". If the child manager already holds fragments, it puts back the one
 * tagged "anadirr" first, and otherwise the existing "anadir". atras lets the host send Back into
 * the child back stack.
 */
package com.tallerex.architecture.modoBasico;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.tallerex.architecture.R;

public class Fragment_root extends Fragment {


      @Override
      public void onCreate(Bundle savedInstanceState) {
          super.onCreate(savedInstanceState);

          int valor = getFragmentManager().getBackStackEntryCount();
      }

      @Override
      public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

          View view = inflater.inflate(R.layout.fragment_root_anadir, container, false);

          FragmentTransaction ft = getChildFragmentManager().beginTransaction();

          // These lookups find child fragments that the manager kept or restored after the view or
          // activity was recreated.
          Fragment fragment = getChildFragmentManager().findFragmentByTag("anadirr");
          Fragment_cat fragmentAnadir = (Fragment_cat) getChildFragmentManager().findFragmentByTag("anadir");

          if (fragmentAnadir == null) ft.replace(R.id.root_frame, new Fragment_cat(),"anadir");
          else if (fragment != null) ft.replace(R.id.root_frame, fragment,"anadirr");
          else ft.replace(R.id.root_frame, fragmentAnadir,"anadir");

          ft.commit();



          return view;
      }

      @Override
      public void onViewCreated(View view, Bundle savedInstanceState) {

      }


      /**
       * Returns false when the child back stack is empty, so the caller handles Back itself.
       * Otherwise it pops one entry, which happens asynchronously, and returns true.
       */
      public boolean  atras() {

            if (getChildFragmentManager().getBackStackEntryCount()==0) {
                return false;
            }else {
                getChildFragmentManager().popBackStack();
                return  true;
            }

      }

  }
