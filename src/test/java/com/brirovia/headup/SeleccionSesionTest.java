/*
 * Tests the session calendar. Sessions are written to the database in the sensor's text form, the
 * screen is built, and its calendar is read back through the times-square cell views. The first
 * test checks which days are selectable and highlighted, and that a day without sessions opens
 * nothing. It also checks that a day's sessions are listed in time order with unpadded hours,
 * minutes and seconds, and that choosing one starts HistoricoGrafica1 with the session's start in
 * milliseconds and its label. The second test sets the default zone to Europe/Madrid to check the
 * last session day when that day lasts 25 hours.
 */
package com.brirovia.headup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.squareup.timessquare.CalendarCellView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;

/** The session calendar. */
@RunWith(RobolectricTestRunner.class)
public class SeleccionSesionTest extends Pruebas {

    /**
     * Epoch seconds for a local time in the default time zone. clear() zeroes every field,
     * milliseconds included, so results are whole seconds; mes takes the zero-based Calendar month
     * constants.
     */
    private static long segundos(int mes, int dia, int hora, int minuto, int segundo) {
        Calendar fecha = Calendar.getInstance();
        fecha.clear();
        fecha.set(2026, mes, dia, hora, minuto, segundo);
        return fecha.getTimeInMillis() / 1000;
    }

    /**
     * Collects cells depth-first and does not search inside a cell's own children.
     */
    private static void celdas(View vista, List<CalendarCellView> celdas) {
        if (vista instanceof CalendarCellView) celdas.add((CalendarCellView) vista);
        else if (vista instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) vista).getChildCount(); i++) celdas(((ViewGroup) vista).getChildAt(i), celdas);
    }

    private static int dia(CalendarCellView celda) {
        // Cells are identified only by their day number. Cells of neighbouring months repeat those
        // numbers, which is why callers check isCurrentMonth.
        return Integer.parseInt(celda.getDayOfMonthTextView().getText().toString());
    }

    private static boolean resaltada(CalendarCellView celda) {
        // Highlighting appears only as the times-square highlighted state in the cell's drawable
        // state, so that state array is searched.
        for (int estado : celda.getDrawableState())
            if (estado == com.squareup.timessquare.R.attr.tsquare_state_highlighted) return true;
        return false;
    }

    @Test
    public void soloLosDiasConSesionSeEligenYAbrenSuSesion() {
        long manana = segundos(Calendar.MARCH, 10, 10, 15, 30), tarde = segundos(Calendar.MARCH, 10, 18, 5, 3), otroDia = segundos(Calendar.MARCH, 12, 9, 0, 0);
        // Prefix S followed by three sessions, with the day-12 session written first: two sessions
        // on day 10 and one on day 12.
        baseDeDatos().agregarSesionesABBDD("S" + sesion(otroDia, 60, 10, 5, 5) + sesion(manana, 60, 10, 5, 5) + sesion(tarde, 60, 10, 5, 5));
        SeleccionSesion seleccion = Robolectric.buildActivity(SeleccionSesion.class).setup().get();

        List<CalendarCellView> celdas = new ArrayList<>();
        celdas(seleccion.calendar, celdas);
        Set<Integer> elegibles = new HashSet<>(), resaltados = new HashSet<>();
        CalendarCellView dia10 = null, dia11 = null;
        for (CalendarCellView celda : celdas) {
            // Cells outside the shown month repeat day numbers, so they are skipped.
            if (!celda.isCurrentMonth()) continue;
            if (celda.isSelectable()) elegibles.add(dia(celda));
            if (resaltada(celda)) resaltados.add(dia(celda));
            if (dia(celda) == 10) dia10 = celda;
            if (dia(celda) == 11) dia11 = celda;
        }
        // The calendar runs from the first to the last session day, and only session days are highlighted
        assertEquals(new HashSet<>(Arrays.asList(10, 11, 12)), elegibles);
        assertEquals(new HashSet<>(Arrays.asList(10, 12)), resaltados);
        // A day without sessions can't be chosen
        dia11.performClick();
        // Clicking day 11, which has no session, leaves listaSesionesDelDiaElegido null.
        assertNull(seleccion.listaSesionesDelDiaElegido);

        dia10.performClick();
        ListView lista = ((AlertDialog) ultimoDialogo()).getListView();
        // Day 10 holds two of the three sessions, and both are listed with the morning one first.
        assertEquals(2, lista.getAdapter().getCount());
        String sesion = seleccion.getString(R.string.sesion);
        assertEquals(sesion + "10/3/2026 10:15:30", lista.getAdapter().getItem(0));
        // Hour 18, minute 5 and second 3 are shown as 18:5:3, with no zero padding.
        assertEquals(sesion + "10/3/2026 18:5:3", lista.getAdapter().getItem(1));
        shadowOf(lista).performItemClick(1);
        Intent grafica = shadowOf(seleccion).getNextStartedActivity();
        assertEquals(HistoricoGrafica1.class.getName(), grafica.getComponent().getClassName());
        // The extra carries the start in milliseconds as text; tarde is in seconds, hence the
        // factor 1000.
        assertEquals(String.valueOf(tarde * 1000), grafica.getStringExtra(SeleccionSesion.KEY_SESION_SELECCIONADA_EPOCH));
        assertEquals(sesion + "10/3/2026 18:5:3", grafica.getStringExtra(SeleccionSesion.KEY_SESION_SELECCIONADA_STRING));
    }

    @Test
    public void elUltimoDiaConSesionSeEligeAunqueDure25Horas() {
        TimeZone zona = TimeZone.getDefault();
        // Set before segundos is called, because Calendar.getInstance uses the default zone. In
        // Europe/Madrid the clocks go back one hour on day 25, so that day has 25 hours.
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Madrid"));
        try {
            baseDeDatos().agregarSesionesABBDD("S" + sesion(segundos(Calendar.OCTOBER, 20, 10, 0, 0), 60, 10, 5, 5)
                    + sesion(segundos(Calendar.OCTOBER, 25, 12, 30, 0), 60, 10, 5, 5));
            SeleccionSesion seleccion = Robolectric.buildActivity(SeleccionSesion.class).setup().get();

            List<CalendarCellView> celdas = new ArrayList<>();
            celdas(seleccion.calendar, celdas);
            CalendarCellView celda25 = null;
            for (CalendarCellView celda : celdas)
                if (celda.isCurrentMonth() && dia(celda) == 25) celda25 = celda;
            // Day 25 is the last session day; it must still be highlighted and open its single
            // session.
            assertTrue(resaltada(celda25));
            celda25.performClick();
            ListView lista = ((AlertDialog) ultimoDialogo()).getListView();
            assertEquals(1, lista.getAdapter().getCount());
            assertEquals(seleccion.getString(R.string.sesion) + "25/10/2026 12:30:0", lista.getAdapter().getItem(0));
        } finally {
            // Restored in finally, so later tests in the same JVM keep the original zone even when
            // an assertion fails.
            TimeZone.setDefault(zona);
        }
    }
}
