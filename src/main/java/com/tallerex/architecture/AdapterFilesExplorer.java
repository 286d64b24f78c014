/*
 * Supplies rows for a file browser from a caller-owned list of File objects, one grid_explorer
 * view per entry. Each row shows the name, a last-modified label from getDaysDifference, and then
 * either a folder icon with its entry count or a type icon with a size string from
 * convertToStringBytes and format. isFolder and isExcel let the caller decide what a tap on a
 * position should do. The constructor keeps the given list reference rather than copying it, so
 * the caller must call notifyDataSetChanged after changing that list.
 */
package com.tallerex.architecture;

import android.content.Context;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.tallerex.architecture.sync.functionSync;

import java.io.File;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class AdapterFilesExplorer extends BaseAdapter {
    /**
     * The constructor replaces this empty list with its argument. Every element must be a File,
     * because the raw List parameter is not checked.
     */
    private List<File> FileExplorer = new ArrayList<File>();
    private Context context;
    public AdapterFilesExplorer(Context context, List FileExpl) {
        this.context = context;
        this.FileExplorer = FileExpl;
    }

    @Override
    public int getCount() {
        return FileExplorer.size();
    }

    @Override
    public File getItem(int i) {
        return FileExplorer.get(i);
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup viewGroup) {
        // A recycled row is reused when the AdapterView offers one, and grid_explorer is inflated
        // only otherwise. Passing false for attachToRoot leaves adding the view to the
        // AdapterView.
        View v = convertView;
        if (v == null) {
            LayoutInflater vi =(LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = vi.inflate(R.layout.grid_explorer, viewGroup, false);
        }

        TextView nombre = (TextView) v.findViewById(R.id.nombre_grid);
        TextView fecha = (TextView) v.findViewById(R.id.fecha_crea_grid);
        TextView peso = (TextView) v.findViewById(R.id.tamanoarchivo);
        ImageView imageFile = (ImageView) v.findViewById(R.id.imagen_file);

        // The absolute form is used only for display and for the directory and size checks.
        // isFolder and isExcel read the list entry as it was stored.
        File arch = FileExplorer.get(position).getAbsoluteFile();

        if (arch.isDirectory()){
            File[] files = arch.listFiles();
            // Picks the icon and label for 0, 1 or more entries. The count includes every entry
            // listFiles returns, both files and subfolders; a folder that cannot be read has none.
            if (files == null) files = new File[0];
            if(files.length == 0){
                imageFile.setImageResource(R.drawable.ic_folder_00);
                peso.setText("0 Elementos");
            }else if (files.length == 1){
                imageFile.setImageResource(R.drawable.ic_folder_01);
                peso.setText("1 Elemento");
            }else if (files.length > 1){
                imageFile.setImageResource(R.drawable.ic_folder_02);
                peso.setText(files.length+" Elementos");

            }
        }else{
            // Plain files get an icon that functionSync picks from the file, plus a size label. A
            // zero-byte file gets null from convertToStringBytes.
            imageFile.setImageResource(functionSync.getIconofExt(arch));
            peso.setText(convertToStringBytes(arch.length()));
        }
        // Every ".xlsx" occurrence is removed, so "obra.xlsx" shows as "obra", while other
        // extensions stay visible.
        String nombrearch = arch.getName().replace(".xlsx","");

        String diffday = getDaysDifference(new Date(arch.lastModified()));

        nombre.setText(nombrearch);
        fecha.setText(diffday);

        return v;
    }

    public boolean isFolder(int posicion){
        File arch = FileExplorer.get(posicion);
        return arch.isDirectory();
    }

    public boolean isExcel(int posicion){
        File arch = FileExplorer.get(posicion);
        return arch.getName().endsWith(".xlsx");
    }

    /**
     * Builds the label in one of four forms. The same calendar day gives "Hoy" plus the time, and
     * the previous day of the same year gives "Ayer" plus the time. Any other day this year gives
     * the weekday and date, and other years give the date only. For example, a file modified on
     * day 40 of the year, viewed on day 41, reads "Ayer" followed by its h:mm time and AM/PM
     * marker.
     */
    private String getDaysDifference(Date fecCreado){
        String ValorDate = null;
        Calendar date = Calendar.getInstance();
        date.setTimeInMillis(fecCreado.getTime());
        Calendar today = Calendar.getInstance();
        boolean sameYear = today.get(Calendar.YEAR) == date.get(Calendar.YEAR);

        if(sameYear && today.get(Calendar.DAY_OF_YEAR) == date.get(Calendar.DAY_OF_YEAR)){
            ValorDate = "Hoy "+DateFormat.format("h:mm aa", date);
        }else if(sameYear && today.get(Calendar.DAY_OF_YEAR) - date.get(Calendar.DAY_OF_YEAR) == 1 ){
            ValorDate = "Ayer "+DateFormat.format("h:mm aa", date);
        }else{
            if(today.get(Calendar.YEAR) == date.get(Calendar.YEAR)){
                ValorDate = (DateFormat.format("E, dd/MMM/yyyy", date)).toString();
                // Only the first character is upper-cased and the rest lower-cased, so the weekday
                // and month abbreviations come out in sentence case.
                ValorDate = ValorDate.substring(0,1).toUpperCase() + ValorDate.substring(1).toLowerCase();
            }else{
                ValorDate = (DateFormat.format("dd/MMM/yyyy",date)).toString();
            }

        }

        return ValorDate;
    }

    /**
     * Picks the largest unit the size reaches, scanning from TB down to B. For example, 1536 bytes
     * is below TB, GB and MB, reaches KB, and becomes 1.5 printed as "1.50 KB". Any size below 1
     * returns null.
     */
    private static String convertToStringBytes(long size) {
        long Tb = 1024L * 1024L * 1024L * 1024L;
        long Gb = 1024L * 1024L * 1024L;
        long Mb = 1024L * 1024L;
        long Kb = 1024L;
        long[] dividers = new long[] { Tb, Gb, Mb, Kb, 1 };
        String[] units = new String[] { "TB", "GB", "MB", "KB", "B" };
        if(size < 1)
            return null;
        String result = null;
        for(int i = 0; i < dividers.length; i++){
            long divider = dividers[i];
            if(size >= divider){
                result = format(size, divider, units[i]);
                break;
            }
        }
        return result;
    }

    /**
     * Prints two decimals with grouping, using the default locale's symbols. At divider 1 the byte
     * count is printed unchanged, so 512 gives "512.00 B".
     */
    private static String format(long size, long divider, String unit){
        double result = divider > 1 ? (double) size / (double) divider : (double) size;
        return new DecimalFormat("#,##0.00").format(result) +" "+ unit;
    }
}
