/*
 * Shows the machinery tab. On view creation and on each swipe-to-refresh, Obtenerdatos builds a
 * table on a worker thread and swaps it in. On the UI thread it first shows the progress bar and
 * hides the table. In the background it passes a new vertical layout to getFile.getMaquinaria.
 * Back on the UI thread it shows either that table or the empty-state panel. changeEmpty switches
 * the background and the panel between the two states.
 */
package com.tallerex.architecture;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

public class Fragment_Maquinaria extends Fragment {
    private RelativeLayout fondo_back;
    private LinearLayout sincalculo;
    /**
     * Created in onViewCreated from the hosting activity, so Obtenerdatos cannot run before that.
     */
    getFile GetFile;
    SwipeRefreshLayout mSwipeRefreshLayout;

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        return inflater.inflate(R.layout.fragment_maquinaria, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        GetFile = new getFile(getActivity(), false);

        mSwipeRefreshLayout = getView().findViewById(R.id.activity_main_swipe_refresh_layout_Maquina);
        mSwipeRefreshLayout.setColorSchemeResources(R.color.colorPrimaryDark);
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                Obtenerdatos();
                // The swipe spinner stops immediately, and loading progress is shown only by the
                // ProgressBar that Obtenerdatos controls.
                mSwipeRefreshLayout.setRefreshing(false);
            }

        });

        sincalculo = (LinearLayout) getView().findViewById(R.id.sincalculo);
        fondo_back = (RelativeLayout) getView().findViewById(R.id.fondo_back);

        Obtenerdatos();
    }

    public void Obtenerdatos(){
        new Thread(new Runnable(){
            public void run(){
                // Failures here, including a detached fragment, are only logged, as in the
                // other supply tabs.
                try {

                final ProgressBar progre = (ProgressBar)getView().findViewById(R.id.progressBarFraf_Maquina);
                // Found through the activity rather than the fragment view, so this id must not
                // appear in another tab's layout.
                final ScrollView scroll = (ScrollView) getActivity().findViewById(R.id.TablaProgressMaquina);
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (!progre.isShown()){
                            progre.setVisibility(View.VISIBLE);
                        }
                        if (scroll.isShown()){
                            scroll.setVisibility(View.INVISIBLE);
                        }
                    }
                });



                // Built detached on the worker thread and attached only inside the UI runnable
                // below.
                final LinearLayout contentLayout = new LinearLayout(getActivity());
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                contentLayout.setLayoutParams(params);
                contentLayout.setOrientation(LinearLayout.VERTICAL);
                contentLayout.setGravity(Gravity.CENTER);



                // Only zero versus nonzero matters here, and zero selects the empty-state branch.
                final int maquinaria = GetFile.getMaquinaria(contentLayout);

                final LinearLayout linearHorizontal=(LinearLayout)getActivity().findViewById(R.id.TablaConceptosMaquina);

                getActivity().runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        if (maquinaria != 0) {
                            // Clearing first keeps one table in the container no matter how often
                            // the tab is refreshed.
                            if(linearHorizontal.getChildCount()>0) {
                                linearHorizontal.removeAllViews();
                            }
                            linearHorizontal.addView(contentLayout);
                            if (!scroll.isShown()){
                                scroll.setVisibility(View.VISIBLE);
                            }
                            // changeEmpty is called only when the panel's visibility contradicts
                            // the result, so each state switch happens once.
                            if(sincalculo.isShown()){
                                changeEmpty(true);
                            }

                        }else{
                            if (scroll.isShown()){
                                scroll.setVisibility(View.INVISIBLE);
                            }
                            if(!sincalculo.isShown()){
                                changeEmpty(false);
                            }
                        }

                        // Runs after both branches, so the progress bar always ends once the UI
                        // runnable executes.
                        progre.setVisibility(View.GONE);
                    }
                });
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * true sets the background image and hides the empty panel, and false sets a white background
     * and shows it.
     */
    private void changeEmpty(boolean conceptos){
        if (conceptos)
        {
            fondo_back.setBackgroundResource(R.drawable.inicio);
            sincalculo.setVisibility(View.GONE);
        } else {
            fondo_back.setBackgroundColor(Color.parseColor("#FFFFFF"));
            sincalculo.setVisibility(View.VISIBLE);
        }
    }
}
