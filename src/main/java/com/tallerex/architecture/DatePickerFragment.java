/*
 * Shows a DatePickerDialog opened on a preset date and reports the chosen date to the listener
 * given to newInstance. setDateStr or setDateT must run before the dialog is created, because
 * onCreateDialog reads the date from cc.
 */
package com.tallerex.architecture;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;

import java.util.Calendar;
import java.util.GregorianCalendar;

public class DatePickerFragment extends DialogFragment {

    private DatePickerDialog.OnDateSetListener listener;
    Calendar cc;

    public static DatePickerFragment newInstance(DatePickerDialog.OnDateSetListener listener) {
        DatePickerFragment frg = new DatePickerFragment();
        frg.setListener(listener);
        return frg;
    }

    public void setListener(DatePickerDialog.OnDateSetListener listener) {
        this.listener = listener;
    }

    /**
     * Expects day/month/year separated by slashes, with spaces allowed. The month is lowered by
     * one because Calendar months start at 0, so month 3 becomes index 2. An empty string selects
     * the current date.
     */
    public void setDateStr(String fecha) {
        if(!fecha.equals("")){
            String[] parts = fecha.replace(" ","").split("/");;
            int day = Integer.parseInt(parts[0]);
            int month = Integer.parseInt(parts[1])-1;
            int year = Integer.parseInt(parts[2]);
            cc = new GregorianCalendar(year,month,day);

        }else{
            cc = Calendar.getInstance();

        }

    }
    public void setDateT(Calendar fecha) {
        if(fecha != null){
            // The time is copied into a new Calendar, so later changes to the caller's object do
            // not move the preset date.
            cc = GregorianCalendar.getInstance();
            cc.setTimeInMillis(fecha.getTimeInMillis());
        }else{
            cc = Calendar.getInstance();
        }

    }
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Retaining the instance keeps listener and cc across configuration changes. A fragment
        // recreated by the framework would have neither of them.
        setRetainInstance(true);
        int year;
        int month;
        int day;
        final Calendar c = cc;
        year = c.get(Calendar.YEAR);
        month = c.get(Calendar.MONTH);
        day = c.get(Calendar.DAY_OF_MONTH);
        return new DatePickerDialog(getActivity(), listener, year, month, day);
    }

}
