/*
 * Shows the materials tab. Obtenerdatos builds a table on a worker thread on view creation, on
 * each swipe-to-refresh, and when the tab becomes visible while MainActivity reports a pending
 * update. Each load shows the progress bar and hides the table on the UI thread, then hands a new
 * vertical layout to getFile.getMateriales in the background. Back on the UI thread it shows
 * either the new table or the empty-state panel. changeEmpty switches the background and that
 * panel between the two states.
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

public class Fragment_Materiales extends Fragment {
    private RelativeLayout fondo_back;
    /**
     * Created in onViewCreated from the hosting activity, so Obtenerdatos cannot run before that.
     */
    getFile GetFile;
    private LinearLayout sincalculo;
    SwipeRefreshLayout mSwipeRefreshLayout;

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        return inflater.inflate(R.layout.fragment_materiales, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        GetFile = new getFile(getActivity(), false);

        sincalculo = (LinearLayout) getView().findViewById(R.id.sincalculo);
        fondo_back = (RelativeLayout) getView().findViewById(R.id.fondo_back);


        mSwipeRefreshLayout = (SwipeRefreshLayout) getView().findViewById(R.id.activity_main_swipe_refresh_layout_Mat);
        mSwipeRefreshLayout.setColorSchemeResources(R.color.colorPrimaryDark);
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                Obtenerdatos();
                // The swipe spinner stops right away, and the ProgressBar handled by Obtenerdatos
                // tracks the real load.
                mSwipeRefreshLayout.setRefreshing(false);
            }

        });

        Obtenerdatos();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser){
        super.setUserVisibleHint(isVisibleToUser);
        // A pager can call this before the fragment is resumed and its view exists, so the reload
        // waits for isResumed. Without that check, getView inside Obtenerdatos would be null.
        if (isVisibleToUser && isResumed()) {
            try {
                // The cast requires MainActivity as host. Any failure here is only logged and the
                // tab keeps its old content.
                boolean isupdate = ((MainActivity) getActivity()).getActualizaPresupuesto2();
                if (isupdate) {
                    // The flag is cleared as soon as the thread starts, not when loading ends, so
                    // one pending update triggers one reload.
                    Obtenerdatos();
                    ((MainActivity) getActivity()).setActualizaPresupuesto2(false);
                }
            }catch(Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void Obtenerdatos(){
        new Thread(new Runnable(){
            public void run(){
                try {
                    // Looked up before posting, so the runnables can capture them as final locals.
                    // The ScrollView comes from the activity, so its id must be unique across
                    // tabs.
                    final ProgressBar progre = (ProgressBar) getView().findViewById(R.id.progressBarFraf_Mat);
                    final ScrollView scroll = (ScrollView) getActivity().findViewById(R.id.TablaProgressMat);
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


                    // Built detached on the worker thread and attached only in the UI runnable
                    // below.
                    final LinearLayout contentLayout = new LinearLayout(getActivity());
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    contentLayout.setLayoutParams(params);
                    contentLayout.setOrientation(LinearLayout.VERTICAL);
                    contentLayout.setGravity(Gravity.CENTER);

                    // The result is only compared with zero, and zero selects the empty-state
                    // branch.
                    final int materiales =  GetFile.getMateriales(contentLayout);

                    final LinearLayout linearHorizontal=(LinearLayout)getActivity().findViewById(R.id.TablaConceptosMat);

                    getActivity().runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            if (materiales != 0) {
                                // Clearing first keeps a single table in the container across
                                // repeated loads.
                                if(linearHorizontal.getChildCount()>0) {
                                    linearHorizontal.removeAllViews();
                                }
                                linearHorizontal.addView(contentLayout);

                                if (!scroll.isShown()){
                                    scroll.setVisibility(View.VISIBLE);
                                }
                                // changeEmpty runs only when the panel's visibility disagrees with
                                // the result, so each switch happens once.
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

                            // Set in both branches, so the progress bar ends whatever the outcome.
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
