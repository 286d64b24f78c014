package com.tallerex.architecture;

import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;

import com.tallerex.architecture.sync.functions;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Page 1 of generarReportes: the reports generated for the open obra, i.e. the files in
 * Documents/<folderExcel>/<obra name>, the folder Fragment_ReporteGenerar writes to.
 * A tap does what "action_open" ("settup") says: 1 open, 2 share, 3 get URL, 4 (default) details
 * in the right drawer.
 */
public class Fragment_explorerFiles extends Fragment {
    private List<File> archivos = new ArrayList<>();
    private AdapterFilesExplorer adapter;
    private File pathFolder;
    private int action;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_explorerfiles, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        action = functions.getVarInt("action_open", 4, getContext());
        // Same name cleaning as Fragment_ReporteGenerar.getFolder.
        String nombre = new getFile(getActivity(), false).getNameObra().replace("/", "")
                .replace("\\", "")
                .replace(":", "")
                .replace("*", "")
                .replace("?", "")
                .replace("\"", "")
                .replace("<", "")
                .replace(">", "")
                .replace("|", "");
        File documentos = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS);
        pathFolder = new File(new File(documentos, getString(R.string.folderExcel)), nombre);

        GridView grid = view.findViewById(R.id.gridviewReportes);
        adapter = new AdapterFilesExplorer(getContext(), archivos);
        grid.setAdapter(adapter);
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                File file = archivos.get(position);
                generarReportes activity = (generarReportes) getActivity();
                switch (action) {
                    case 1:
                        functions.openFile(file, activity);
                        break;
                    case 2:
                        functions.CompartirFile(file, activity);
                        break;
                    case 3:
                        new UploadFileAsync(activity, file, activity.cerrarLateral()).execute("");
                        break;
                    default:
                        activity.detalles_files_navigation(file);
                        break;
                }
            }
        });
        refresfFiles();
    }

    /** Reloads the list when the page is shown, so reports made on page 0 appear. */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser && adapter != null) {
            refresfFiles();
        }
    }

    public File getPathFolder() {
        return pathFolder;
    }

    public void refresfFiles() {
        archivos.clear();
        File[] files = pathFolder.listFiles();
        if (files != null) {
            Arrays.sort(files);
            for (File f : files) {
                if (f.isFile()) archivos.add(f);
            }
        }
        adapter.notifyDataSetChanged();
    }

    public void setAction(int action) {
        this.action = action;
    }
}
