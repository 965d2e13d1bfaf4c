/*
 * Checks the Historico activity under Robolectric: when it offers to download sessions, which
 * items its menu has, and which activities its buttons and the evolution list start. Dialogs are
 * read through ShadowDialog, and started activities through the shadow's next started intent.
 */
package com.brirovia.headup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.Menu;
import android.widget.ListView;
import android.widget.PopupMenu;

import com.brirovia.headup.sensor.SensorSimulado;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The history screen. */
@RunWith(RobolectricTestRunner.class)
public class HistoricoTest extends Pruebas {

    private static Menu menu(Historico historico) {
        // Fills a standalone popup menu through onCreateOptionsMenu, so its items can be looked up
        // without an action bar.
        Menu menu = new PopupMenu(historico, historico.getWindow().getDecorView()).getMenu();
        historico.onCreateOptionsMenu(menu);
        return menu;
    }

    @Test
    public void sinSesionesOfreceDescargarlasDelSensor() {
        // A paired sensor holds one session and the database is empty, so the screen asks to
        // download. Accepting stores the session under its start in milliseconds.
        sensorEmparejado();
        SensorSimulado.sesiones = "S" + sesion(1700000000, 60, 10, 5, 5);
        Historico historico = Robolectric.buildActivity(Historico.class).setup().get();
        assertNotNull(menu(historico).findItem(R.id.action_descargar));
        hasta(() -> muestra(R.string.preguntar_descargar_titulo2), 1000);
        ((AlertDialog) ultimoDialogo()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        hasta(() -> baseDeDatos().obtenerListaSesiones(false) != null, 10000);
        assertEquals("1700000000000", baseDeDatos().obtenerListaSesiones(false)[0]);
    }

    @Test
    public void sinBluetoothNoHayOfertaNiDescargaEnElMenu() {
        // With no stored sensor, neither the download item nor any dialog appears.
        Historico historico = Robolectric.buildActivity(Historico.class).setup().get();
        assertNull(menu(historico).findItem(R.id.action_descargar));
        assertEquals(0, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void conSesionesAbreElCalendarioYCadaEvolucion() {
        baseDeDatos().agregarSesionesABBDD("S" + sesion(1700000000, 60, 10, 5, 5));
        Historico historico = Robolectric.buildActivity(Historico.class).setup().get();
        // With sessions already stored, no download offer is shown.
        assertEquals(0, ShadowDialog.getShownDialogs().size());
        pulsar(historico, R.string.historico_calendario);
        assertEquals(SeleccionSesion.class.getName(), shadowOf(historico).getNextStartedActivity().getComponent().getClassName());

        int[] opciones = {R.string.quemostrar_mensual, R.string.quemostrar_trimestral, R.string.quemostrar_semestral};
        for (int i = 0; i < opciones.length; i++) {
            // The evolution dialog is reopened for each option. Choosing row i starts
            // HistoricoGrafica2 with i as the period extra: 0 monthly, 1 quarterly and 2
            // half-yearly.
            pulsar(historico, R.string.historico_evolucion);
            ListView lista = ((android.support.v7.app.AlertDialog) ultimoDialogo()).getListView();
            assertEquals(3, lista.getAdapter().getCount());
            assertEquals(historico.getString(opciones[i]), lista.getAdapter().getItem(i));
            shadowOf(lista).performItemClick(i);
            Intent evolucion = shadowOf(historico).getNextStartedActivity();
            assertEquals(HistoricoGrafica2.class.getName(), evolucion.getComponent().getClassName());
            assertEquals(i, evolucion.getIntExtra(Historico.KEY_EVOLUCION_QUEDIBUJAR, -1));
        }
        assertFalse(historico.isFinishing());
    }
}
