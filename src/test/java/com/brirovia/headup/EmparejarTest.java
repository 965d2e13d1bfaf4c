/*
 * Checks the pairing search under Robolectric. SensorSimulado announces devices, the search starts
 * from the main menu or from the settings' emparejar preference, and the chosen sensor is stored
 * in the default SharedPreferences under DireccionMacAConectar. Each test waits on dialog titles
 * with hasta. Two tests then open the General settings to show that a cancelled or failed search
 * leaves later connections working.
 */
package com.brirovia.headup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.widget.ListView;

import com.brirovia.headup.sensor.SensorSimulado;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The 10 s search for CC001A1 sensors started by the main menu when none is stored. */
@RunWith(RobolectricTestRunner.class)
public class EmparejarTest extends Pruebas {

    /**
     * Waits up to the discovery timeout plus 5 s, so a dialog shown when the search ends still
     * falls inside the wait.
     */
    private static final long BUSQUEDA = ComunicacionBT_LE.timeout_descubrimiento + 5000;

    private static void buscarDesdeElMenu() {
        telefonoListo();
        MenuPrincipal menu = Robolectric.buildActivity(MenuPrincipal.class).setup().get();
        // Answers the menu's own permission request, using its request code, as if location had
        // been granted. The search dialog is then expected within 2 s.
        menu.onRequestPermissionsResult(shadowOf(menu).getLastRequestedPermission().requestCode,
                new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, new int[]{PackageManager.PERMISSION_GRANTED});
        hasta(() -> muestra(R.string.descubriendo_dispositivos), 2000);
    }

    private static String almacenado() {
        // Null when no sensor has been stored.
        return PreferenceManager.getDefaultSharedPreferences(app()).getString("DireccionMacAConectar", null);
    }

    @Test
    public void unSensorSeAlmacenaAlMomentoYOtroAlEmparejarDeNuevo() {
        SensorSimulado.anunciar(MAC);
        buscarDesdeElMenu();
        hasta(() -> muestra(R.string.dispositivo_almacenado_solouno_titulo), BUSQUEDA);
        // The stored value is the address's last three octets without colons, just as
        // 00:11:22:DD:EE:FF becomes DDEEFF below.
        assertEquals("AABBCC", almacenado());

        // That sensor is switched off: "Emparejar de nuevo" in the settings with only another one in range
        PreferenceFragment datos = ConfiguracionTest.abrir(Configuracion.DataSyncPreferenceFragment.class);
        // Resetting the announcements leaves only the new sensor in range.
        SensorSimulado.reiniciar();
        SensorSimulado.anunciar("00:11:22:DD:EE:FF");
        ConfiguracionTest.pulsar(datos, "emparejar");
        hasta(() -> muestra(R.string.descubriendo_dispositivos), 2000);
        hasta(() -> muestra(R.string.dispositivo_almacenado_solouno_titulo), BUSQUEDA);
        assertEquals("DDEEFF", almacenado());
    }

    /** The settings' General screen reads the sensor over a new connection. */
    private static void despuesSeLeeLaConfiguracion() {
        SensorSimulado.toleranciaY = "20.0000000";
        ConfiguracionTest.abrir(Configuracion.GeneralPreferenceFragment.class);
        hasta(() -> "20.0000000".equals(ConfiguracionTest.preferencias().getString("tolerancia_y", "")), 8000);
    }

    @Test
    public void cancelarLaBusquedaNoImpideConectarDespues() {
        buscarDesdeElMenu();
        ((ProgressDialog) ultimoDialogo()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        hasta(() -> muestra(R.string.error_seleccion_dispositivo_titulo), 5000);
        despuesSeLeeLaConfiguracion();
    }

    @Test
    public void buscarConBluetoothApagadoNoImpideConectarDespues() {
        PreferenceFragment datos = ConfiguracionTest.abrir(Configuracion.DataSyncPreferenceFragment.class);
        // Bluetooth off, and the phone does not scan while it is off
        shadowOf(adaptador()).setEnabled(false);
        shadowOf(adaptador()).setBleScanAlwaysAvailable(false);
        ConfiguracionTest.pulsar(datos, "emparejar");
        hasta(() -> muestra(R.string.error_seleccion_dispositivo_titulo), BUSQUEDA);
        shadowOf(adaptador()).setEnabled(true);
        despuesSeLeeLaConfiguracion();
    }

    @Test
    public void sinSensorAvisaDelError() {
        // A device with another name is not offered as a sensor, so nothing is stored.
        SensorSimulado.anunciarOtro("00:11:22:33:44:55", "OTRO");
        buscarDesdeElMenu();
        hasta(() -> muestra(R.string.error_seleccion_dispositivo_titulo), BUSQUEDA);
        assertNull(almacenado());
    }

    @Test
    public void variosSensoresSeEligenDeUnaLista() {
        SensorSimulado.anunciar(MAC, "00:11:22:DD:EE:FF");
        SensorSimulado.anunciarOtro("00:11:22:33:44:55", "OTRO");
        buscarDesdeElMenu();
        hasta(() -> ultimoDialogo() instanceof AlertDialog && ultimoDialogo().isShowing(), BUSQUEDA);
        ListView lista = ((AlertDialog) ultimoDialogo()).getListView();
        // Only the two sensors are listed, in the order they were announced, each with the
        // serial-number label before its short form. Picking row 1 stores the second sensor.
        assertEquals(2, lista.getAdapter().getCount());
        assertEquals(app().getString(R.string.numero_serie) + "AABBCC", lista.getAdapter().getItem(0));
        assertEquals(app().getString(R.string.numero_serie) + "DDEEFF", lista.getAdapter().getItem(1));
        shadowOf(lista).performItemClick(1);
        hasta(() -> muestra(R.string.dispositivo_almacenado_seleccion_titulo), 2000);
        assertEquals("DDEEFF", almacenado());
    }
}
