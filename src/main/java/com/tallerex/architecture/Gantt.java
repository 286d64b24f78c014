/*
 * Draws a Gantt chart inside a LinearLayout: a list of rows on one side and, in a scroll area kept
 * in step with it, one bar per row under a header of week columns. Each bar is placed by its day
 * offset from a Monday start date. Callers first set the working weekdays with diasNoLaborables,
 * the holidays with diaNoLabolabres, and the start and end with firtFecha and finalFecha, because
 * the header and every bar read diasNLab and firtFecha. Rows live in callsList and bars in
 * content_barras at the same index, so each add appends to both and each edit updates the pair at
 * one position. Editing a concept row then recomputes the span of the partida row above it on a
 * worker thread and resizes that bar on the UI thread. The chart can also be written out as a PNG
 * built from two views, followed by a notification.
 */
package com.tallerex.architecture;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.app.NotificationCompat;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.tallerex.architecture.sync.NotificationUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class Gantt extends LinearLayout {

    /**
     * Seven flags, Monday at index 0 through Sunday at index 6. Every counting loop treats a true
     * entry as a working day; false days are painted red in the header and skipped when a start
     * day is chosen. The array stays null until diasNoLaborables(boolean[]) is called.
     */
    private boolean diasNLab[];
    /**
     * Width in pixels of one day column, taken from a dimension resource. Bar margins and widths
     * are whole multiples of it.
     */
    private int dayDpi;
    private LinearLayout header_fecha;
    private LinearLayout content_barras;

    /**
     * firtFecha is the chart origin, always moved back to a Monday; every bar's left margin counts
     * days from it. finalFecha is only used to work out how many week columns the header needs.
     */
    private Calendar firtFecha, finalFecha;

    /**
     * The two scroll views mirror each other's position through the listeners set in
     * iniciarRecliclerView, so the date header and the bar area scroll together.
     */
    private ObservableScrollView oScrollViewOne;
    private ObservableScrollView oScrollViewTwo;

    /**
     * True until the first tap on the width handle; that first tap sizes the SeekBar and the list
     * column once, and later taps only reopen the panel.
     */
    private boolean primeravezLinea = true;

    /**
     * Holds gant_call and gant_call_Part rows. Index i here matches child i of content_barras, and
     * the edit and partida-refresh code depends on that pairing.
     */
    private List<Object> callsList = new ArrayList();
    private gant_call_adapter_Part callsAdapter;
    private RecyclerView recyclerView;
    private LinearLayoutManager linearLayoutManager;
    /**
     * Receives the row clicks forwarded from the adapter. It must be set with setonClickListener
     * before the user taps a row, since the forwarding callbacks call it without a null check.
     */
    private onClickRecyclerListener listener;
    private RelativeLayout dialogg;
    /**
     * Tracks whether the width panel is shown, so atras() can close it on back.
     */
    private boolean dialogVisible;
    private List<Calendar> diasNoLaborables = new ArrayList();
    private List<Boolean> todosaños = new ArrayList();
    /**
     * The two views that exportPng draws side by side into one image.
     */
    private LinearLayout exportarPng;
    private LinearLayout exportarPng2;

    /**
     * Both constructors run the same inflate-and-wire sequence, so the view behaves the same
     * whether it is declared in XML or built in code.
     */
    public Gantt(Context context, AttributeSet attrs) {
        super(context, attrs);
        inicializar();
    }

    public Gantt(Context context) {
        super(context);
        inicializar();
    }

    /**
     * Order matters here: the scroll views must be found before iniciarRecliclerView, which
     * attaches the mirroring listeners to them, and dayDpi must be read before any bar is placed.
     */
    private void inicializar() {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.gantt_control, this, true);

        header_fecha = (LinearLayout) findViewById(R.id.Ganttheader_fecha);
        content_barras = (LinearLayout) findViewById(R.id.Ganttheader_barra);

        /*agregar control de slidr*/
        oScrollViewOne = (ObservableScrollView) findViewById(R.id.scrollfechas);
        oScrollViewTwo = (ObservableScrollView) findViewById(R.id.scrollRecycler);
/*agregar control de slidr*/
        dayDpi = getResources().getDimensionPixelSize(R.dimen.gantt_F);

        // Sets up the row list and the adapter over callsList, then the width SeekBar and panel.
        iniciarRecliclerView();
        IniciaScrollH();

        // Gives both holiday lists a fresh, empty start.
        diasNoLaborables = new ArrayList();
        todosaños = new ArrayList();

        exportarPng2 = (LinearLayout) findViewById(R.id.exportPng2);
        exportarPng = (LinearLayout) findViewById(R.id.exportPng);
    }

    /*la fecha inicial se recorre hasta el lunes anterior*/
    public void firtFecha(Calendar fecha) {
        firtFecha = GregorianCalendar.getInstance();
        firtFecha.setTimeInMillis(fecha.getTimeInMillis());
        // Cut to midnight, so daysBetween from it to any date of the chart counts whole days.
        firtFecha.set(Calendar.HOUR_OF_DAY, 0);
        firtFecha.set(Calendar.MINUTE, 0);
        firtFecha.set(Calendar.SECOND, 0);
        firtFecha.set(Calendar.MILLISECOND, 0);
        // Steps back one day at a time until Monday; the loop allows at most six steps because a
        // Monday breaks out. Example: a Thursday start moves back three days to the Monday of that
        // week, and a Monday start does not move.
        for (int i = 0; i < 7; i++) {
            if (firtFecha.get(Calendar.DAY_OF_WEEK) != Calendar.MONDAY)
                firtFecha.add(Calendar.DAY_OF_MONTH, -1);
            else
                break;
        }
    }

    /**
     * Takes a 1-based month. Only year, month and day are set, so the time of day stays whatever
     * getInstance returned, unlike the Calendar overload. The date is then moved back to Monday
     * the same way.
     */
    public void firtFecha(int dia, int mes, int year) {
        firtFecha = GregorianCalendar.getInstance();
        firtFecha.set(year, mes - 1, dia);
        for (int i = 0; i < 7; i++) {
            if (firtFecha.get(Calendar.DAY_OF_WEEK) != Calendar.MONDAY)
                firtFecha.add(Calendar.DAY_OF_MONTH, -1);
            else
                break;
        }
    }

    /**
     * Copies the instant, so later changes to the caller's Calendar do not move the chart end.
     */
    public void finalFecha(Calendar fecha) {
        finalFecha = GregorianCalendar.getInstance();
        finalFecha.setTimeInMillis(fecha.getTimeInMillis());
    }

    /**
     * Takes a 1-based month, like the other int date methods here.
     */
    public void finalFecha(int dia, int mes, int year) {
        finalFecha = GregorianCalendar.getInstance();
        finalFecha.set(year, mes - 1, dia);
    }


    /*obtener fechas inciial y final para agregalas a vista*/
    public void addSemanasView() {
        // Builds the whole header on a worker thread and hands only the final attach to the UI
        // thread. getContext() must be an Activity because of the runOnUiThread cast below.
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Works on a copy so stepping week by week leaves firtFecha, the origin of all
                // bars, unchanged.
                Calendar firtFecha2 = GregorianCalendar.getInstance();
                firtFecha2.setTimeInMillis(firtFecha.getTimeInMillis());

                SimpleDateFormat zFormatterE = new SimpleDateFormat("dd MMM yyyy");

                final LinearLayout weekLayout = new LinearLayout(getContext());
                weekLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                weekLayout.setOrientation(LinearLayout.HORIZONTAL);

                // One column per started week, plus one. Example: an origin on a Monday and an end
                // 19 days later give 19 / 7 = 2, so 3 week columns; an end 6 days later gives 0 +
                // 1 = 1.
                int semanas = (int) daysBetween(firtFecha, finalFecha);
                semanas = (semanas / 7) + 1;
                for (int z = 0; z < semanas; z++) {
                    LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
                    // One header view per week, labelled with its Monday. Every weekday whose
                    // diasNLab flag is false is painted red in every week. Holidays below are
                    // painted only in the week that contains them.
                    final View fechaView = inflater.inflate(R.layout.gantt_header_fechas, null);
                    ((TextView) fechaView.findViewById(R.id.gantt_fechaI)).setText(zFormatterE.format(firtFecha2.getTime()));

                    /*dias no laborales*/
                    if (!diasNLab[0])
                        ((TextView) fechaView.findViewById(R.id.diaLunes)).setTextColor(Color.parseColor("#ff0000"));
                    if (!diasNLab[1])
                        ((TextView) fechaView.findViewById(R.id.diaMartes)).setTextColor(Color.parseColor("#ff0000"));
                    if (!diasNLab[2])
                        ((TextView) fechaView.findViewById(R.id.diaMiercoles)).setTextColor(Color.parseColor("#ff0000"));
                    if (!diasNLab[3])
                        ((TextView) fechaView.findViewById(R.id.diaJueves)).setTextColor(Color.parseColor("#ff0000"));
                    if (!diasNLab[4])
                        ((TextView) fechaView.findViewById(R.id.diaViernes)).setTextColor(Color.parseColor("#ff0000"));
                    if (!diasNLab[5])
                        ((TextView) fechaView.findViewById(R.id.diaSabado)).setTextColor(Color.parseColor("#ff0000"));
                    if (!diasNLab[6])
                        ((TextView) fechaView.findViewById(R.id.diaDomingo)).setTextColor(Color.parseColor("#ff0000"));

                    // For each holiday, walks the seven days of this week and paints the matching
                    // weekday red.
                    if (diasNoLaborables.size() > 0) {
                        for (int i = 0; i < diasNoLaborables.size(); i++) {
                            // A repeating holiday matches on month and day only, so it is marked
                            // in every year the chart spans.
                            if (todosaños.get(i)) {
                                Calendar fechaQ = GregorianCalendar.getInstance();
                                fechaQ.setTimeInMillis(firtFecha2.getTimeInMillis());
                                for (int a = 0; a < 7; a++) {

                                    if (fechaQ.get(Calendar.MONTH) == diasNoLaborables.get(i).get(Calendar.MONTH) && fechaQ.get(Calendar.DAY_OF_MONTH) == diasNoLaborables.get(i).get(Calendar.DAY_OF_MONTH)) {
                                        switch (fechaQ.get(Calendar.DAY_OF_WEEK)) {
                                            case Calendar.MONDAY:
                                                ((TextView) fechaView.findViewById(R.id.diaLunes)).setTextColor(Color.parseColor("#ff0000"));
                                                break;
                                            case Calendar.TUESDAY:
                                                ((TextView) fechaView.findViewById(R.id.diaMartes)).setTextColor(Color.parseColor("#ff0000"));
                                                break;
                                            case Calendar.WEDNESDAY:
                                                ((TextView) fechaView.findViewById(R.id.diaMiercoles)).setTextColor(Color.parseColor("#ff0000"));
                                                break;
                                            case Calendar.THURSDAY:
                                                ((TextView) fechaView.findViewById(R.id.diaJueves)).setTextColor(Color.parseColor("#ff0000"));
                                                break;
                                            case Calendar.FRIDAY:
                                                ((TextView) fechaView.findViewById(R.id.diaViernes)).setTextColor(Color.parseColor("#ff0000"));
                                                break;
                                            case Calendar.SATURDAY:
                                                ((TextView) fechaView.findViewById(R.id.diaSabado)).setTextColor(Color.parseColor("#ff0000"));
                                                break;
                                            case Calendar.SUNDAY:
                                                ((TextView) fechaView.findViewById(R.id.diaDomingo)).setTextColor(Color.parseColor("#ff0000"));
                                                break;
                                        }
                                    }
                                    fechaQ.add(Calendar.DAY_OF_MONTH, 1);
                                }
                            } else {
                                // A one-off holiday must also match the year.
                                Calendar fechaQ = GregorianCalendar.getInstance();
                                fechaQ.setTimeInMillis(firtFecha2.getTimeInMillis());
                                for (int a = 0; a < 7; a++) {
                                    if (fechaQ.get(Calendar.YEAR) == diasNoLaborables.get(i).get(Calendar.YEAR) && fechaQ.get(Calendar.MONTH) == diasNoLaborables.get(i).get(Calendar.MONTH) && fechaQ.get(Calendar.DAY_OF_MONTH) == diasNoLaborables.get(i).get(Calendar.DAY_OF_MONTH)) {
                                        switch (fechaQ.get(Calendar.DAY_OF_WEEK)) {
                                            case Calendar.MONDAY:
                                                ((TextView) fechaView.findViewById(R.id.diaLunes)).setTextColor(Color.parseColor("#ff0000"));
                                                break;
                                            case Calendar.TUESDAY:
                                                ((TextView) fechaView.findViewById(R.id.diaMartes)).setTextColor(Color.parseColor("#ff0000"));
                                                break;
                                            case Calendar.WEDNESDAY:
                                                ((TextView) fechaView.findViewById(R.id.diaMiercoles)).setTextColor(Color.parseColor("#ff0000"));
                                                break;
                                            case Calendar.THURSDAY:
                                                ((TextView) fechaView.findViewById(R.id.diaJueves)).setTextColor(Color.parseColor("#ff0000"));
                                                break;
                                            case Calendar.FRIDAY:
                                                ((TextView) fechaView.findViewById(R.id.diaViernes)).setTextColor(Color.parseColor("#ff0000"));
                                                break;
                                            case Calendar.SATURDAY:
                                                ((TextView) fechaView.findViewById(R.id.diaSabado)).setTextColor(Color.parseColor("#ff0000"));
                                                break;
                                            case Calendar.SUNDAY:
                                                ((TextView) fechaView.findViewById(R.id.diaDomingo)).setTextColor(Color.parseColor("#ff0000"));
                                                break;
                                        }
                                    }
                                    fechaQ.add(Calendar.DAY_OF_MONTH, 1);
                                }
                            }

                        }
                    }

                    /*dias no laborales*/
                    weekLayout.addView(fechaView);
                    // Moves the copy to the next Monday for the next column.
                    firtFecha2.add(Calendar.DAY_OF_MONTH, 7);
                }
                ((Activity) getContext()).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Runs on the UI thread. An old header is removed first, so calling
                        // addSemanasView again replaces the weeks instead of stacking a second
                        // row.
                        if (header_fecha.getChildCount() > 0)
                            header_fecha.removeAllViews();
                        header_fecha.addView(weekLayout);
                    }
                });

            }
        }).start();
    }
/*obtener fechas inciial y final para agregalas a vista*/


    /*exporttar png*/
    public boolean exportPng(String name) {
        // Returns true only when the PNG was written; the notification is posted only in that
        // case.
        File archivo = saveBitMap(getContext(), name, exportarPng, exportarPng2);
        if (archivo != null) {
            notificacion(archivo.getAbsolutePath());
            return true;
        }
        return false;
    }

    private void notificacion(String ruta) {
        try {
            // Hands the title, the message and the saved file to NotificationUtils. Any exception
            // is printed and swallowed, so a failed notification does not undo a successful
            // export.
            new NotificationUtils(getContext()).setNotification(getContext().getString(R.string.titleImagen), getContext().getString(R.string.msgImagen),new File(ruta));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void notificacion2(String ruta) {
        try {
            // Builds a notification on the "Ruta_Critica" channel id that cancels itself when
            // tapped.
            NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(getContext(), "Ruta_Critica").setSmallIcon(R.drawable.notification)
                    .setColor(Color.parseColor("#977900"))
                    .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.mipmap.launcher))
                    .setContentTitle(getContext().getString(R.string.titleImagen))
                    .setContentText(getContext().getString(R.string.msgImagen))
                    .setTicker(getContext().getString(R.string.titleImagen))
                    .setAutoCancel(true);

            Intent thisIntent = new Intent();
            thisIntent.setAction(android.content.Intent.ACTION_VIEW);
            // Tapping opens the saved file with any app that views images, through ACTION_VIEW on
            // a file Uri.
            thisIntent.setDataAndType(Uri.fromFile(new File(ruta)), "image/*");
            PendingIntent pending = PendingIntent.getActivity(getContext(), 0, thisIntent, PendingIntent.FLAG_UPDATE_CURRENT);

            mBuilder.setContentIntent(pending);

            // Gives an id from 1001 to 10000 so a new notification does not replace an earlier
            // one, except when two ids happen to collide. Example: a random value of 0.5 gives
            // 10000 − 4499.5 = 5500.5, floored to 5500.
            double randNum = Math.random() * (-8999) + 10000;
            int notificationId = (int) Math.floor(randNum);

            NotificationManager mNotifyMgr = (NotificationManager) getContext().getSystemService(Context.NOTIFICATION_SERVICE);
            mNotifyMgr.notify(notificationId, mBuilder.build());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes both views side by side into one PNG under Pictures/"Ruta crítica". Returns null when
     * the folder cannot be created or the PNG cannot be written.
     */
    private File saveBitMap(Context context, String nombre, View presupuestoPart, View presupuestoP) {
        // The folder is created on first use; if mkdirs fails, null is returned before any
        // drawing.
        File pictureFileDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Ruta crítica");
        File file = null;

        if (!pictureFileDir.exists()) {
            boolean isDirectoryCreated = pictureFileDir.mkdirs();
            if (!isDirectoryCreated)
                return file;
        }

        String filename = pictureFileDir.getPath() + File.separator + nombre + ".png";

        file = new File(filename);

        // Picks the first free name: name.png, then "name (2).png", "name (3).png" and so on. The
        // search stops after "(1000)", and that last candidate is used as it stands.
        int numero = 2;
        while (file.exists() && numero <= 1000) {
            filename = pictureFileDir.getPath() + File.separator + nombre +" (" + numero +  ").png";
            file = new File(filename);
            numero++;
        }

        Bitmap bitmapPart = getBitmapFromView(presupuestoPart);
        Bitmap bitmapP = getBitmapFromView(presupuestoP);

        // The two captures go side by side with a 2-pixel gap, at the height of the first view.
        // Example: widths 300 and 500 give an 802-pixel-wide image.
        Bitmap totalBitMap = Bitmap.createBitmap(bitmapPart.getWidth() + bitmapP.getWidth() + 2, bitmapPart.getHeight(), bitmapPart.getConfig());
        Canvas canvas = new Canvas(totalBitMap);
        // The fill shows only in the gap and where the second view is shorter than the first.
        canvas.drawColor(Color.rgb(139, 195, 74));
        canvas.drawBitmap(bitmapPart, 0, 0, null);
        canvas.drawBitmap(bitmapP, bitmapPart.getWidth() + 2, 0, null); 

        try {
            // The FileOutputStream writes the file whether or not createNewFile created it. Any
            // IOException turns the whole export into a null result.
            file.createNewFile();
            FileOutputStream fileOutputStream = new FileOutputStream(file);
            totalBitMap.compress(Bitmap.CompressFormat.PNG, 100, fileOutputStream);
            fileOutputStream.flush();
            fileOutputStream.close();
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }

        // Registers the new file with the media scanner so it shows up in gallery apps; the
        // completion callback does nothing.
        scanGallery(context, file.getAbsolutePath());

        return file;
    }

    private Bitmap getBitmapFromView(View view) {
        // The view must already be laid out, because Bitmap.createBitmap rejects a width or height
        // of zero.
        Bitmap returnedBitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(returnedBitmap);
        // The background is drawn first, or white when there is none, so transparent parts of the
        // view are not transparent in the PNG.
        Drawable bgDrawable = view.getBackground();
        if (bgDrawable != null)
            bgDrawable.draw(canvas);
        else
            canvas.drawColor(Color.WHITE);
        view.draw(canvas);
        return returnedBitmap;
    }

    private void scanGallery(Context cntx, String path) {
        try {
            MediaScannerConnection.scanFile(cntx, new String[]{path}, null, new MediaScannerConnection.OnScanCompletedListener() {
                public void onScanCompleted(String path, Uri uri) {
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /*exporttar png*/

    /*agregar/editar Partida */
    private void addBarra_Part(int dia, int Mes, int Año, int duration) {
        // Appends a partida bar using the gantt_barra2 layout. The month is 1-based here, and
        // duration is the bar width in calendar days.
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        final View barra = inflater.inflate(R.layout.gantt_barra2, null);

        LinearLayout barraDias = (LinearLayout) barra.findViewById(R.id.barra_dias);

        //calcula margen izquierdo
        Calendar fechaQ = GregorianCalendar.getInstance();
        fechaQ.set(Año, Mes - 1, dia);

        // Days from the chart origin set the left margin. Example: dayDpi 20 and a date 10 days
        // after firtFecha give a 200-pixel margin, and duration 1 gives a 20-pixel width.
        int MargenL = (int) daysBetween(firtFecha, fechaQ);

        ((LinearLayout.LayoutParams) barraDias.getLayoutParams()).setMargins(dayDpi * MargenL, 0, 0, 0);
        barraDias.getLayoutParams().width = dayDpi * duration;
        barraDias.requestLayout();

        content_barras.addView(barra);
    }

    /**
     * Truncates to whole days, so two instants 2 days and 14 hours apart count as 2, and a
     * negative gap of less than a day counts as 0.
     */
    private static long daysBetween(Calendar startDate, Calendar endDate) {
        long end = endDate.getTimeInMillis();
        long start = startDate.getTimeInMillis();
        // Adds each date's daylight-saving offset, so a span that crosses a clock change still
        // counts whole days. Without it, 23 real hours across a spring change would count as 0
        // days.
        end += endDate.get(Calendar.DST_OFFSET);
        start += startDate.get(Calendar.DST_OFFSET);
        return TimeUnit.MILLISECONDS.toDays(end - start);
    }

    private void editBarra_Part(int pos, long fecha1, long fecha2) {
        // Called from cambiaBarraPartida. The row at pos must be a gant_call_Part, and child pos
        // of content_barras must be its bar.
        gant_call_Part call = (gant_call_Part) callsList.get(pos);
        int dias;
        View barra = content_barras.getChildAt(pos);
        LinearLayout barraDias = (LinearLayout) barra.findViewById(R.id.barra_dias);

        Calendar fecha3 = GregorianCalendar.getInstance();
        fecha3.setTimeInMillis(fecha1);

        Calendar fecha4 = GregorianCalendar.getInstance();
        fecha4.setTimeInMillis(fecha2);

        // Both ends are cut to midnight so the day counts below are not shortened by the time of
        // day the caller's millis carried.
        fecha3.set(Calendar.HOUR_OF_DAY, 0);
        fecha3.set(Calendar.MINUTE, 0);
        fecha3.set(Calendar.SECOND, 0);
        fecha3.set(Calendar.MILLISECOND, 0);

        fecha4.set(Calendar.HOUR_OF_DAY, 0);
        fecha4.set(Calendar.MINUTE, 0);
        fecha4.set(Calendar.SECOND, 0);
        fecha4.set(Calendar.MILLISECOND, 0);

        // Updates the partida row's dates and working-day count before the bar is resized.
        editPartida(pos, call.getDescripcion(), fecha3, fecha4);

        //calculo de dias
        dias = (int) daysBetween(fecha3, fecha4);

        int MargenL = (int) daysBetween(firtFecha, fecha3);

        ((LinearLayout.LayoutParams) barraDias.getLayoutParams()).setMargins(dayDpi * MargenL, 0, 0, 0);
        // The width includes both end days. Example: a start on day 3 and an end on day 7 give 4
        // days between, so 5 columns.
        barraDias.getLayoutParams().width = dayDpi * (dias + 1);
        barraDias.requestLayout();
    }

    /**
     * Moves the given date (1-based month) forward to the first day that is both a working weekday
     * and not a holiday, and returns its millis. At least one diasNLab entry must be true, or the
     * loop never ends. Example: with Saturday and Sunday off, a Saturday start becomes the
     * following Monday.
     */
    private long VerificaPrimerDia(int dia, int mes, int año) {
        boolean p = true;
        Calendar fecha = GregorianCalendar.getInstance();
        fecha.set(año, mes - 1, dia);
        // Each pass either advances one day or ends the loop, so it stops on the first day that
        // passes both checks.
        while (p) {
            switch (fecha.get(Calendar.DAY_OF_WEEK)) {
                case Calendar.MONDAY:
                    if (!diasNLab[0])
                        fecha.add(Calendar.DAY_OF_MONTH, 1);
                    else if (VerifDíaFest(fecha))
                        fecha.add(Calendar.DAY_OF_MONTH, 1);
                    else
                        p = false;
                    break;
                case Calendar.TUESDAY:
                    if (!diasNLab[1])
                        fecha.add(Calendar.DAY_OF_MONTH, 1);
                    else if (VerifDíaFest(fecha))
                        fecha.add(Calendar.DAY_OF_MONTH, 1);
                    else
                        p = false;
                    break;
                case Calendar.WEDNESDAY:
                    if (!diasNLab[2])
                        fecha.add(Calendar.DAY_OF_MONTH, 1);
                    else if (VerifDíaFest(fecha))
                        fecha.add(Calendar.DAY_OF_MONTH, 1);
                    else
                        p = false;
                    break;
                case Calendar.THURSDAY:
                    if (!diasNLab[3])
                        fecha.add(Calendar.DAY_OF_MONTH, 1);
                    else if (VerifDíaFest(fecha))
                        fecha.add(Calendar.DAY_OF_MONTH, 1);
                    else
                        p = false;
                    break;
                case Calendar.FRIDAY:
                    if (!diasNLab[4])
                        fecha.add(Calendar.DAY_OF_MONTH, 1);
                    else if (VerifDíaFest(fecha))
                        fecha.add(Calendar.DAY_OF_MONTH, 1);
                    else
                        p = false;
                    break;
                case Calendar.SATURDAY:
                    if (!diasNLab[5])
                        fecha.add(Calendar.DAY_OF_MONTH, 1);
                    else if (VerifDíaFest(fecha))
                        fecha.add(Calendar.DAY_OF_MONTH, 1);
                    else
                        p = false;
                    break;
                case Calendar.SUNDAY:
                    if (!diasNLab[6])
                        fecha.add(Calendar.DAY_OF_MONTH, 1);
                    else if (VerifDíaFest(fecha))
                        fecha.add(Calendar.DAY_OF_MONTH, 1);
                    else
                        p = false;
                    break;
            }
        }

        return fecha.getTimeInMillis();
    }

    /**
     * Linear scan over the holiday list with the same yearly-or-exact rule as the header painting.
     * It returns false when no holiday has been added.
     */
    private boolean VerifDíaFest(Calendar fecha) {
        if (diasNoLaborables.size() > 0) {
            for (int i = 0; i < diasNoLaborables.size(); i++) {
                if (todosaños.get(i)) {
                    if (fecha.get(Calendar.MONTH) == diasNoLaborables.get(i).get(Calendar.MONTH) && fecha.get(Calendar.DAY_OF_MONTH) == diasNoLaborables.get(i).get(Calendar.DAY_OF_MONTH))
                        return true;
                } else {
                    if (fecha.get(Calendar.YEAR) == diasNoLaborables.get(i).get(Calendar.YEAR) && fecha.get(Calendar.MONTH) == diasNoLaborables.get(i).get(Calendar.MONTH) && fecha.get(Calendar.DAY_OF_MONTH) == diasNoLaborables.get(i).get(Calendar.DAY_OF_MONTH))
                        return true;
                }
            }

            return false;
        } else
            return false;
    }

    /**
     * Updates a concept row from "dd/MM/yyyy" start and end strings, then recomputes the partida
     * bar above it so that bar still covers all its concepts.
     */
    public void editConceptoXFecha(int item, String Descripcion, String fecinicio, String fecFinal, double cantidad, String extra1, String extra2, String extra3) {
        editBarraxFecha(item, Descripcion, fecinicio, fecFinal, cantidad, extra1, extra2, extra3);
        cambiaBarraPartida(item);
    }

    /**
     * pos must name an existing concept row whose bar came from gantt_barra, since the percentage
     * views are looked up in it. Start and end are day/month/year strings separated by "/".
     */
    private void editBarraxFecha(int pos, String Descripcion, String fecinicio, String fecFinal, double cantidad, String extra1, String extra2, String extra3) {
        String[] fechainicial = fecinicio.split("/");
        int ftodia = Integer.parseInt(fechainicial[0]);
        // The month is turned into 0-based here because Calendar.set expects that.
        int ftomes = Integer.parseInt(fechainicial[1]) - 1;
        int ftoaño = Integer.parseInt(fechainicial[2]);

        String[] fecha = fecFinal.split("/");
        int todia = Integer.parseInt(fecha[0]);
        int tomes = Integer.parseInt(fecha[1]) - 1;
        int toaño = Integer.parseInt(fecha[2]);

        // The bar at pos matches callsList at pos, which lets the same index update both.
        View barra = content_barras.getChildAt(pos);

        TextView txtBarra = (TextView) barra.findViewById(R.id.barra_porcText);
        View barraDias = barra.findViewById(R.id.barra_dias);
        View barraPorcentaje = barra.findViewById(R.id.barra_porcentaje);

        // The progress text and the fill are hidden, so only the span of days is shown.
        txtBarra.setVisibility(GONE);
        barraPorcentaje.setVisibility(GONE);

        Calendar fechaD = GregorianCalendar.getInstance();
        fechaD.set(ftoaño, ftomes, ftodia);

        Calendar fechaH = GregorianCalendar.getInstance();
        fechaH.set(toaño, tomes, todia);

        Calendar fechaQ = GregorianCalendar.getInstance();
        fechaQ.set(ftoaño, ftomes, ftodia);

        int nodias = 0;
        int dias = 0;

        fechaD.set(Calendar.HOUR_OF_DAY, 0);
        fechaD.set(Calendar.MINUTE, 0);
        fechaD.set(Calendar.SECOND, 0);
        fechaD.set(Calendar.MILLISECOND, 0);

        fechaQ.set(Calendar.HOUR_OF_DAY, 0);
        fechaQ.set(Calendar.MINUTE, 0);
        fechaQ.set(Calendar.SECOND, 0);
        fechaQ.set(Calendar.MILLISECOND, 0);

        fechaH.set(Calendar.HOUR_OF_DAY, 0);
        fechaH.set(Calendar.MINUTE, 0);
        fechaH.set(Calendar.SECOND, 0);
        fechaH.set(Calendar.MILLISECOND, 0);

        // Midnight on both ends makes this an exact count of calendar days. fecFinal must not be
        // before fecinicio: the loop below stops only when this count reaches zero.
        nodias = (int) daysBetween(fechaD, fechaH);

        // Visits every day from start to end inclusive, nodias + 1 days in all, and counts
        // working, non-holiday days into dias. Example: Monday to Sunday with Saturday and Sunday
        // off visits 7 days and counts 5.
        while (true) {

            switch (fechaQ.get(Calendar.DAY_OF_WEEK)) {
                case Calendar.MONDAY:
                    if (diasNLab[0]) {
                        if (!VerifDíaFest(fechaQ))
                            dias++;
                    }
                    break;
                case Calendar.TUESDAY:
                    if (diasNLab[1]) {
                        if (!VerifDíaFest(fechaQ))
                            dias++;
                    }
                    break;
                case Calendar.WEDNESDAY:
                    if (diasNLab[2]) {
                        if (!VerifDíaFest(fechaQ))
                            dias++;
                    }
                    break;
                case Calendar.THURSDAY:
                    if (diasNLab[3]) {
                        if (!VerifDíaFest(fechaQ))
                            dias++;
                    }
                    break;
                case Calendar.FRIDAY:
                    if (diasNLab[4]) {
                        if (!VerifDíaFest(fechaQ))
                            dias++;
                    }
                    break;
                case Calendar.SATURDAY:
                    if (diasNLab[5]) {
                        if (!VerifDíaFest(fechaQ))
                            dias++;
                    }
                    break;
                case Calendar.SUNDAY:
                    if (diasNLab[6]) {
                        if (!VerifDíaFest(fechaQ))
                            dias++;
                    }
                    break;
            }

            if (nodias == 0)
                break;

            fechaQ.add(Calendar.DAY_OF_MONTH, 1);
            nodias--;
        }

        //calcula margen izquierdo
        int MargenL = (int) daysBetween(firtFecha, fechaD);

        ((LinearLayout.LayoutParams) barraDias.getLayoutParams()).setMargins(dayDpi * MargenL, 0, 0, 0);
        // The bar spans every calendar day, including non-working ones; only the stored duration
        // counts working days.
        barraDias.getLayoutParams().width = dayDpi * ((int) daysBetween(fechaD, fechaH) + 1);
        barraDias.requestLayout();

        SimpleDateFormat zFormatterE = new SimpleDateFormat("dd/MM/yyyy");

        String fechaObjIni = zFormatterE.format(fechaD.getTime());
        // fechaQ stopped on the end day, so this writes the end date back in the same "dd/MM/yyyy"
        // form.
        String fechaObjFin = zFormatterE.format(fechaQ.getTime());

        // The row is replaced rather than changed in place; the stored duration is the working-day
        // count, not the calendar span.
        callsList.set(pos, new gant_call(Descripcion, fechaObjIni, fechaObjFin, dias, cantidad, extra1, extra2, extra3));
        callsAdapter.notifyDataSetChanged();
    }

    /**
     * Parses the "dd/MM/yyyy" start and passes a 0-based month to editBarra. It returns the millis
     * of the day on which the duration ends, after refreshing the partida bar.
     */
    public long editConceptoXDuracion(int item, String Descripcion, String fecInicio, int duracion, double cantidad, String extra1, String extra2, String extra3) {
        String[] fecha = fecInicio.split("/");

        long fin = editBarra(item, Integer.parseInt(fecha[0]), Integer.parseInt(fecha[1]) - 1, Integer.parseInt(fecha[2]), duracion, Descripcion, cantidad, extra1, extra2, extra3);
        cambiaBarraPartida(item);
        return fin;
    }

    /**
     * The month here is 0-based. Counts forward from the start until duracion working days have
     * been seen; the start itself is not moved to a working day. duracion must be at least 1, or
     * the count never equals it.
     */
    private long editBarra(int pos, int dia, int mes, int año, int duracion, String Descripcion, double cantidad, String extra1, String extra2, String extra3) {
        View barra = content_barras.getChildAt(pos);

        TextView txtBarra = (TextView) barra.findViewById(R.id.barra_porcText);
        View barraDias = barra.findViewById(R.id.barra_dias);
        View barraPorcentaje = barra.findViewById(R.id.barra_porcentaje);

        txtBarra.setVisibility(GONE);
        barraPorcentaje.setVisibility(GONE);

        int nodias = 0;
        int dia2 = 0;

        Calendar fecha = GregorianCalendar.getInstance();
        fecha.set(año, mes, dia);

        Calendar fechaD = GregorianCalendar.getInstance();
        fechaD.set(año, mes, dia);

        // dia2 counts calendar days and nodias working days. Example: a Thursday start, duration
        // 3, weekends off: Thursday and Friday count, Saturday and Sunday do not, Monday makes 3,
        // so dia2 is 5.
        while (true) {
            dia2++;

            switch (fechaD.get(Calendar.DAY_OF_WEEK)) {
                case Calendar.MONDAY:
                    if (diasNLab[0]) {
                        if (!VerifDíaFest(fechaD))
                            nodias++;
                    }
                    break;
                case Calendar.TUESDAY:
                    if (diasNLab[1]) {
                        if (!VerifDíaFest(fechaD))
                            nodias++;
                    }
                    break;
                case Calendar.WEDNESDAY:
                    if (diasNLab[2]) {
                        if (!VerifDíaFest(fechaD))
                            nodias++;
                    }
                    break;
                case Calendar.THURSDAY:
                    if (diasNLab[3]) {
                        if (!VerifDíaFest(fechaD))
                            nodias++;
                    }
                    break;
                case Calendar.FRIDAY:
                    if (diasNLab[4]) {
                        if (!VerifDíaFest(fechaD))
                            nodias++;
                    }
                    break;
                case Calendar.SATURDAY:
                    if (diasNLab[5]) {
                        if (!VerifDíaFest(fechaD))
                            nodias++;
                    }
                    break;
                case Calendar.SUNDAY:
                    if (diasNLab[6]) {
                        if (!VerifDíaFest(fechaD))
                            nodias++;
                    }
                    break;
            }

            // The check comes after counting, so the day that reaches the duration is the end day,
            // and the loop does not advance past it.
            if (nodias == duracion)
                break;

            fechaD.add(Calendar.DAY_OF_MONTH, 1);
        }

        //calcula margen izquierdo
        int MargenL = (int) daysBetween(firtFecha, fecha);

        ((LinearLayout.LayoutParams) barraDias.getLayoutParams()).setMargins(dayDpi * MargenL, 0, 0, 0);
        // The width covers every calendar day walked, weekends and holidays included.
        barraDias.getLayoutParams().width = dayDpi * (dia2);
        barraDias.requestLayout();

        SimpleDateFormat zFormatterE = new SimpleDateFormat("dd/MM/yyyy");

        String fechaObjIni = zFormatterE.format(fecha.getTime());
        String fechaObjFin = zFormatterE.format(fechaD.getTime());

        callsList.set(pos, new gant_call(Descripcion, fechaObjIni, fechaObjFin, duracion, cantidad, extra1, extra2, extra3));
        callsAdapter.notifyDataSetChanged();

        // The end instant is returned so callers can show or chain the computed finish.
        return fechaD.getTimeInMillis();
    }

    /**
     * Adds a concept row from a start and end given as millis.
     */
    public void addConceptoXFecha(String Descripcion, long fecInicio, long fecFinal, double cantidad, String extra1, String extra2, String extra3) {
        addBarraXFecha(fecInicio, fecFinal, Descripcion, cantidad, extra1, extra2, extra3);
    }

    /**
     * Appends a concept row and its bar together, with the bar from gantt_barra. The millis are
     * used as given, with no cut to midnight.
     */
    private void addBarraXFecha(long finicial, long ffinal, String Descripcion, double presupuesto, String extra1, String extra2, String extra3) {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        final View barra = inflater.inflate(R.layout.gantt_barra, null);

        TextView txtBarra = (TextView) barra.findViewById(R.id.barra_porcText);
        View barraDias = barra.findViewById(R.id.barra_dias);
        View barraPorcentaje = barra.findViewById(R.id.barra_porcentaje);

        txtBarra.setVisibility(GONE);
        barraPorcentaje.setVisibility(GONE);

        Calendar fechaD = GregorianCalendar.getInstance();
        // fechaD and fechaH are fixed ends; fechaQ walks from start to end to count working days.
        fechaD.setTimeInMillis(finicial);

        Calendar fechaH = GregorianCalendar.getInstance();
        fechaH.setTimeInMillis(ffinal);

        Calendar fechaQ = GregorianCalendar.getInstance();
        fechaQ.setTimeInMillis(finicial);

        int nodias = 0;
        int dias = 0;

        // With uncut times the count truncates. Example: 18:00 on one day to 09:00 three days
        // later is 2 days 15 hours, so 2. ffinal must not be before finicial, for the same
        // countdown reason as in editBarraxFecha.
        nodias = (int) daysBetween(fechaD, fechaH);

        while (true) {

            switch (fechaQ.get(Calendar.DAY_OF_WEEK)) {
                case Calendar.MONDAY:
                    if (diasNLab[0]) {
                        if (!VerifDíaFest(fechaQ))
                            dias++;
                    }
                    break;
                case Calendar.TUESDAY:
                    if (diasNLab[1]) {
                        if (!VerifDíaFest(fechaQ))
                            dias++;
                    }
                    break;
                case Calendar.WEDNESDAY:
                    if (diasNLab[2]) {
                        if (!VerifDíaFest(fechaQ))
                            dias++;
                    }
                    break;
                case Calendar.THURSDAY:
                    if (diasNLab[3]) {
                        if (!VerifDíaFest(fechaQ))
                            dias++;
                    }
                    break;
                case Calendar.FRIDAY:
                    if (diasNLab[4]) {
                        if (!VerifDíaFest(fechaQ))
                            dias++;
                    }
                    break;
                case Calendar.SATURDAY:
                    if (diasNLab[5]) {
                        if (!VerifDíaFest(fechaQ))
                            dias++;
                    }
                    break;
                case Calendar.SUNDAY:
                    if (diasNLab[6]) {
                        if (!VerifDíaFest(fechaQ))
                            dias++;
                    }
                    break;
            }

            if (nodias == 0)
                break;

            fechaQ.add(Calendar.DAY_OF_MONTH, 1);
            nodias--;
        }

        //calcula margen izquierdo
        int MargenL = (int) daysBetween(firtFecha, fechaD);

        ((LinearLayout.LayoutParams) barraDias.getLayoutParams()).setMargins(dayDpi * MargenL, 0, 0, 0);
        // Inclusive width, like the edit paths: days between plus one column.
        barraDias.getLayoutParams().width = dayDpi * ((int) daysBetween(fechaD, fechaH) + 1);
        barraDias.requestLayout();

        SimpleDateFormat zFormatterE = new SimpleDateFormat("dd/MM/yyyy");

        String fechaObjIni = zFormatterE.format(fechaD.getTime());
        // The row's end date is the day the walk stopped on, which matches the end day of fechaH.
        String fechaObjFin = zFormatterE.format(fechaQ.getTime());

        // Row then bar, both appended, keeps callsList and content_barras at matching indexes.
        callsList.add(new gant_call(Descripcion, fechaObjIni, fechaObjFin, dias, presupuesto, extra1, extra2, extra3));
        callsAdapter.notifyDataSetChanged();
        content_barras.addView(barra);
    }

    /**
     * Adds a concept by start date and working-day duration, with a 1-based month.
     */
    public void addConceptoXDuracion(int dia, int mes, int año, int duracion, String Descripcion, double presupuesto, String extra1, String extra2, String extra3) {

        Calendar fecha = GregorianCalendar.getInstance();
        // The start is first moved to a working, non-holiday day, so the bar never begins on a day
        // off.
        fecha.setTimeInMillis(VerificaPrimerDia(dia, mes, año));

        // Calendar.MONTH is already 0-based, which is what addBarra expects.
        addBarra(fecha.get(Calendar.DAY_OF_MONTH), fecha.get(Calendar.MONTH), fecha.get(Calendar.YEAR), duracion, Descripcion, presupuesto, extra1, extra2, extra3);
    }

    /**
     * Adds a partida header row with a one-day bar at the given date, using a 1-based month. Its
     * span is widened later by cambiaBarraPartida.
     */
    public void addPartida(String Descripcion, int dia, int mes, int año) {
        addBarra_Part(dia, mes, año, 1);

        DecimalFormat d = new DecimalFormat("00");
        // Two-digit day and month give the same "dd/MM/yyyy" form the parsers expect. Example: day
        // 5 and month 3 give "05/03/" followed by the year.
        String fecinicio = d.format(dia) + "/" + d.format(mes) + "/" + año;

        callsList.add(new gant_call_Part(Descripcion, fecinicio, fecinicio, 1, ""));
    }

    /**
     * Replaces the partida row at pos with the given dates and the number of working, non-holiday
     * days between them, both ends included.
     */
    public void editPartida(int pos, String Descripcion, Calendar fecInicio, Calendar fecFinal) {
        int dias1 = 0;
        int dias2 = 0;
        int contador = 0;

        SimpleDateFormat zFormatterE = new SimpleDateFormat("dd/MM/yyyy");

        String fechaObjIni = zFormatterE.format(fecInicio.getTime());
        String fechaObjFin = zFormatterE.format(fecFinal.getTime());

        Calendar fechaQ = GregorianCalendar.getInstance();
        fechaQ.setTimeInMillis(fecInicio.getTimeInMillis());

        // contador runs from 0 to dias1, so dias1 + 1 days are visited; an end before the start
        // makes dias1 negative, and then the loop never ends.
        dias1 = (int) daysBetween(fecInicio, fecFinal);

        while (true) {

            switch (fechaQ.get(Calendar.DAY_OF_WEEK)) {
                case Calendar.MONDAY:
                    if (diasNLab[0]) {
                        if (!VerifDíaFest(fechaQ))
                            dias2++;
                    }
                    break;
                case Calendar.TUESDAY:
                    if (diasNLab[1]) {
                        if (!VerifDíaFest(fechaQ))
                            dias2++;
                    }
                    break;
                case Calendar.WEDNESDAY:
                    if (diasNLab[2]) {
                        if (!VerifDíaFest(fechaQ))
                            dias2++;
                    }
                    break;
                case Calendar.THURSDAY:
                    if (diasNLab[3]) {
                        if (!VerifDíaFest(fechaQ))
                            dias2++;
                    }
                    break;
                case Calendar.FRIDAY:
                    if (diasNLab[4]) {
                        if (!VerifDíaFest(fechaQ))
                            dias2++;
                    }
                    break;
                case Calendar.SATURDAY:
                    if (diasNLab[5]) {
                        if (!VerifDíaFest(fechaQ))
                            dias2++;
                    }
                    break;
                case Calendar.SUNDAY:
                    if (diasNLab[6]) {
                        if (!VerifDíaFest(fechaQ))
                            dias2++;
                    }
                    break;
            }

            if (contador == dias1)
                break;

            fechaQ.add(Calendar.DAY_OF_MONTH, 1);
            contador++;
        }

        // The partida row gets the working-day count while its bar, sized in editBarra_Part, spans
        // calendar days.
        callsList.set(pos, new gant_call_Part(Descripcion, fechaObjIni, fechaObjFin, dias2, ""));
        callsAdapter.notifyDataSetChanged();
    }

    /**
     * The month is 0-based here. Builds a concept bar covering the calendar days needed to reach
     * duration working days from the start. duration must be at least 1, or the count never
     * matches it.
     */
    private void addBarra(int dia, int Mes, int Año, int duration, String Descripcion, double presupuesto, String extra1, String extra2, String extra3) {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        final View barra = inflater.inflate(R.layout.gantt_barra, null);

        //ocultar porcentaje
        TextView txtBarra = (TextView) barra.findViewById(R.id.barra_porcText);
        View barraDias = barra.findViewById(R.id.barra_dias);
        View barraPorcentaje = barra.findViewById(R.id.barra_porcentaje);
        txtBarra.setVisibility(GONE);
        barraPorcentaje.setVisibility(GONE);

        //calculo de dias
        Calendar fecha = GregorianCalendar.getInstance();
        // fecha keeps the start for the margin and the stored start date; fechaQ walks forward to
        // the end.
        fecha.set(Año, Mes, dia);

        Calendar fechaQ = GregorianCalendar.getInstance();
        fechaQ.set(Año, Mes, dia);
        int dias = 0;
        int dia2 = 0;

        // dia2 counts every day visited, dias only the working, non-holiday ones.
        while (true) {
            dia2++;

            switch (fechaQ.get(Calendar.DAY_OF_WEEK)) {
                case Calendar.MONDAY:
                    if (diasNLab[0]) {
                        if (!VerifDíaFest(fechaQ))
                            dias++;
                    }
                    break;
                case Calendar.TUESDAY:
                    if (diasNLab[1]) {
                        if (!VerifDíaFest(fechaQ))
                            dias++;
                    }
                    break;
                case Calendar.WEDNESDAY:
                    if (diasNLab[2]) {
                        if (!VerifDíaFest(fechaQ))
                            dias++;
                    }
                    break;
                case Calendar.THURSDAY:
                    if (diasNLab[3]) {
                        if (!VerifDíaFest(fechaQ))
                            dias++;
                    }
                    break;
                case Calendar.FRIDAY:
                    if (diasNLab[4]) {
                        if (!VerifDíaFest(fechaQ))
                            dias++;
                    }
                    break;
                case Calendar.SATURDAY:
                    if (diasNLab[5]) {
                        if (!VerifDíaFest(fechaQ))
                            dias++;
                    }
                    break;
                case Calendar.SUNDAY:
                    if (diasNLab[6]) {
                        if (!VerifDíaFest(fechaQ))
                            dias++;
                    }
                    break;
            }

            // Stops on the day that brings the count to duration, so fechaQ is the last working
            // day of the task.
            if (dias == duration)
                break;

            fechaQ.add(Calendar.DAY_OF_MONTH, 1);
        }

        //calcula margen izquierdo
        int MargenL = (int) daysBetween(firtFecha, fecha);

        ((LinearLayout.LayoutParams) barraDias.getLayoutParams()).setMargins(dayDpi * MargenL, 0, 0, 0);
        // Example: a start on a Friday, duration 2, weekends off: Friday, Saturday, Sunday, Monday
        // give dia2 = 4 columns.
        barraDias.getLayoutParams().width = dayDpi * (dia2);
        barraDias.requestLayout();

        content_barras.addView(barra);

        SimpleDateFormat zFormatterE = new SimpleDateFormat("dd/MM/yyyy");


        String fechaObjIni = zFormatterE.format(fecha.getTime());
        String fechaObjFin = zFormatterE.format(fechaQ.getTime());


        // Stores the amount per working day. Example: presupuesto 1000 over duration 4 gives 250.
        double result = (presupuesto / (double) duration);

        callsList.add(new gant_call(Descripcion, fechaObjIni, fechaObjFin, duration, result, extra1, extra2, extra3));
        callsAdapter.notifyDataSetChanged();


    }
/*agregar/editar Partida */

/*adaptator*/
    public void setonClickListener(onClickRecyclerListener listener) {
        // Must be called before any row click, because the adapter callbacks forward to this
        // field.
        this.listener = listener;
    }

    /**
     * The adapter reads callsList through setFilas; every change to callsList here is followed by
     * notifyDataSetChanged.
     */
    private void iniciarRecliclerView() {
        recyclerView = (RecyclerView) findViewById(R.id.Recyclerlistpartidas);

        linearLayoutManager = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(linearLayoutManager);
        recyclerView.setHasFixedSize(true);

        // Each adapter callback passes the row's position and values straight through to the outer
        // listener.
        callsAdapter = new gant_call_adapter_Part(getContext(), new onClickRecyclerListener() {
            @Override
            public void onClickDescripcion(int pos, String des, String fechaInicial, String fechaTermino, int duracion, double rendimiento, String extra1, String extra2, String extra3) {
                listener.onClickDescripcion(pos, des, fechaInicial, fechaTermino, duracion, rendimiento, extra1, extra2, extra3);
            }

            @Override
            public void onClickFInicio(int pos, String des, String fechaInicial, String fechaTermino, int duracion, double rendimiento, String extra1, String extra2, String extra3) {
                listener.onClickFInicio(pos, des, fechaInicial, fechaTermino, duracion, rendimiento, extra1, extra2, extra3);
            }

            @Override
            public void onClickFTermino(int pos, String des, String fechaInicial, String fechaTermino, int duracion, double rendimiento, String extra1, String extra2, String extra3) {
                listener.onClickFTermino(pos, des, fechaInicial, fechaTermino, duracion, rendimiento, extra1, extra2, extra3);
            }

            @Override
            public void onClickFDuracion(int pos, String des, String fechaInicial, String fechaTermino, int duracion, double rendimiento, String extra1, String extra2, String extra3) {
                listener.onClickFDuracion(pos, des, fechaInicial, fechaTermino, duracion, rendimiento, extra1, extra2, extra3);
            }

            @Override
            public void onClickFRendimiento(int pos, String des, String fechaInicial, String fechaTermino, int duracion, double rendimiento, String extra1, String extra2, String extra3) {
                listener.onClickFRendimiento(pos, des, fechaInicial, fechaTermino, duracion, rendimiento, extra1, extra2, extra3);
            }
        });

        recyclerView.setAdapter(callsAdapter);
        recyclerView.addItemDecoration(new DividerItemDecoration(getContext(), DividerItemDecoration.VERTICAL));
        // Nested scrolling is turned off so the list scrolls with the surrounding scroll view,
        // which is kept in step with the bar area.
        callsAdapter.setFilas(callsList);
        recyclerView.setNestedScrollingEnabled(false);

        // Each scroll view copies the other's position. The echo stops because scrolling to the
        // position a view already has raises no further change.
        oScrollViewOne.setScrollViewListener(new IScrollListener() {
            @Override
            public void onScrollChanged(int l, int t, int oldl, int oldt) {
                oScrollViewTwo.scrollTo(l, t);
            }
        });

        oScrollViewTwo.setScrollViewListener(new IScrollListener() {
            @Override
            public void onScrollChanged(int l, int t, int oldl, int oldt) {
                oScrollViewOne.scrollTo(l, t);
            }
        });
    }
/*adaptator*/

    /*Barra de widh*/
    private void IniciaScrollH() {
        // Wires the draggable line that opens a panel with a SeekBar; the SeekBar sets the pixel
        // width of the list column.
        final View linea = findViewById(R.id.lineaWidth);
        dialogg = (RelativeLayout) findViewById(R.id.barraDialog);
        final LinearLayout lineaWidthL = (LinearLayout) findViewById(R.id.lineaWidthL);
        final LinearLayout widthLinear = (LinearLayout) findViewById(R.id.widthLinear);
        final HorizontalScrollView scrollWidth = (HorizontalScrollView) findViewById(R.id.scrollWidt);
        final SeekBar seekBar = (SeekBar) findViewById(R.id.seekBarStr);

        lineaWidthL.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sizing waits for the first tap, when widthLinear has been laid out and getWidth
                // returns a real value.
                if (primeravezLinea) {
                    int div = getResources().getDimensionPixelSize(R.dimen.divi);
                    int maxscr = getResources().getDimensionPixelSize(R.dimen.maxGanttT1);
                    int ancho = widthLinear.getWidth() ;

                    // The SeekBar range is the container width, capped by the maxGanttT1
                    // dimension.
                    if (maxscr < ancho)
                        ancho = maxscr;

                    seekBar.setMax(ancho);

                    // The starting width is 30% of the range less the divider. Example: width 1000
                    // and divider 40 give (1000 − 40) × 0.3 = 288 pixels.
                    double widthl = (double) (ancho - div);
                    int wi = (int) (widthl * 0.3);
                    seekBar.setProgress(wi);

                    LinearLayout.LayoutParams posicionamiento = new LinearLayout.LayoutParams(wi, LayoutParams.MATCH_PARENT);
                    scrollWidth.setLayoutParams(posicionamiento);

                    primeravezLinea = false;
                }

                // The line is highlighted while the panel is open; tapping the panel restores its
                // color and closes it.
                linea.setBackgroundColor(Color.parseColor("#2fb0f1"));
                dialogSetVisible(true);
            }
        });

        dialogg.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                linea.setBackgroundColor(Color.parseColor("#8BC34A"));
                dialogSetVisible(false);

            }
        });

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                try {
                    // Progress is used directly as the column width in pixels.
                    scrollWidth.getLayoutParams().width = progress;
                    scrollWidth.requestLayout();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
    }

    /**
     * On show, the view is made visible before the alpha animation so the fade can be seen. On
     * hide, it goes GONE only when the animation ends. dialogVisible changes at once, so atras() sees
     * the new state even while the animation runs.
     */
    private void dialogSetVisible(boolean set) {
        if (set) {
            dialogg.setVisibility(VISIBLE);
            dialogg.animate().alpha(1).setDuration(250).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    dialogg.setVisibility(VISIBLE);
                }
            });
        } else {
            dialogg.animate().alpha(0).setDuration(400).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    dialogg.setVisibility(GONE);
                }
            });
        }
        dialogVisible = set;
    }

    /**
     * For back-button handling: returns true when it closed the width panel and so used up the
     * press, false otherwise.
     */
    public boolean atras() {
        if (dialogVisible) {
            dialogSetVisible(false);
            return true;
        }

        return false;
    }
    /*Barra de widh*/


    /*verificacion*/
    public void diasNoLaborables(boolean diasNL[]) {
        // Copies the first seven entries, Monday through Sunday, so later changes to the caller's
        // array have no effect; the array must hold at least seven values. A true entry is a
        // working day in every counting loop here.
        diasNLab = new boolean[7];
        diasNLab[0] = diasNL[0];//lunes
        diasNLab[1] = diasNL[1];//martes
        diasNLab[2] = diasNL[2];//miercoles
        diasNLab[3] = diasNL[3];//jueves
        diasNLab[4] = diasNL[4];//viernes
        diasNLab[5] = diasNL[5];//sabado
        diasNLab[6] = diasNL[6];//domingo
    }

    /**
     * Adds one holiday with a 1-based month. repetirCadaAño makes it match the same month and day
     * in any year, and both lists grow together so their indexes stay paired.
     */
    public void diaNoLabolabres(int dia, int Mes, int Año, boolean repetirCadaAño) {
        Calendar calendar = GregorianCalendar.getInstance();
        calendar.set(Año, Mes - 1, dia);

        diasNoLaborables.add(calendar);
        todosaños.add(repetirCadaAño);
    }

    /**
     * Each entry must be an Integer position of a concept row. Every call starts its own
     * background recomputation of the partida bar above that row.
     */
    public void actualizaBarraPartida(List positions) {
        for (int i = 0; i < positions.size(); i++) {
            cambiaBarraPartida((Integer) positions.get(i));
        }
    }

    /**
     * Runs off the UI thread. It finds the partida row (view type 1) above posicion and the
     * concept rows from there up to the next partida or the end of the list. It takes the earliest
     * start and latest end among them, then resizes the partida bar on the UI thread. Every row in
     * that range must be a gant_call with "dd/MM/yyyy" dates, and the range must hold at least one
     * row, since inicios.get(0) is read.
     */
    private void cambiaBarraPartida(final int posicion) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                List<Long> inicios = new ArrayList();
                List<Long> finales = new ArrayList();
                // Example: rows partida 0, concept 1, concept 2, partida 3, concept 4. For
                // posicion 2, primera stops at 1 and ultima at 2, so the partida at 0 is resized
                // to cover rows 1 and 2.
                int primera = posicion;
                int ultima = posicion;
                boolean p = true;
                //Obtener nodo partiada
                while (p) {
                    // Walks upward until the row above is a partida or the top is passed; primera
                    // then points at the first row below the partida.
                    primera--;
                    if (callsAdapter.getItemViewType(primera) == gant_call_adapter_Part.TYPE_PARTIDA) {
                        p = false;
                        primera++;
                    }

                    if (primera < 0) {
                        p = false;
                        primera++;
                    }

                }
                //Obtener siguiente partida
                p = true;
                // Walks downward; ultima ends on the last row before the next partida, or on the last
                // row of the list.
                while (p) {
                    ultima++;
                    if (ultima < callsList.size()) {
                        if (callsAdapter.getItemViewType(ultima) == gant_call_adapter_Part.TYPE_PARTIDA) {
                            p = false;
                            ultima--;
                        }
                    } else {
                        p = false;
                        ultima = callsList.size() - 1;
                    }
                }


                // The partida sits just above the first concept of the range.
                final int posPartida = primera - 1;
                //obtenemos fechas menores y mayores de la partiada
                while (primera <= ultima) {
                    gant_call call = (gant_call) callsList.get(primera);
                    String[] fechainicial = call.getFechaInicio().split("/");
                    int ftodia = Integer.parseInt(fechainicial[0]);
                    int ftomes = Integer.parseInt(fechainicial[1]) - 1;
                    int ftoaño = Integer.parseInt(fechainicial[2]);

                    // Only year, month and day are set, so each value keeps the current time of
                    // day. editBarra_Part later cuts both ends to midnight.
                    Calendar fechaMe = GregorianCalendar.getInstance();
                    fechaMe.set(ftoaño, ftomes, ftodia);

                    inicios.add(fechaMe.getTimeInMillis());

                    String[] fecha1 = call.getFechaFinal().split("/");
                    int todia = Integer.parseInt(fecha1[0]);
                    int tomes = Integer.parseInt(fecha1[1]) - 1;
                    int toaño = Integer.parseInt(fecha1[2]);

                    fechaMe.set(toaño, tomes, todia);
                    finales.add(fechaMe.getTimeInMillis());


                    primera++;
                }

                // After sorting, the first start is the earliest and the last end is the latest,
                // so the partida bar covers every concept under it.
                Collections.sort(inicios);
                Collections.sort(finales);

                // Captured in final locals for the UI-thread Runnable, because editBarra_Part
                // changes views and callsList.
                final long fmenor = inicios.get(0);
                final long fmayor = finales.get(finales.size() - 1);
                ((Activity) getContext()).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        editBarra_Part(posPartida, fmenor, fmayor);
                    }
                });


            }
        }).start();

    }

    /**
     * Removes every bar, row and holiday. diasNLab, firtFecha, finalFecha and the week header are
     * kept, so a new set of rows can be added on the same chart.
     */
    public void limpia() {
        content_barras.removeAllViews();
        callsList.clear();
        callsAdapter.notifyDataSetChanged();

        diasNoLaborables.clear();
        todosaños.clear();
    }
/*verificacion*/


}
