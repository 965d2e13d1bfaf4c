/*
 * Opens one preference fragment of Configuracion at a time and checks what passes between it, the
 * default SharedPreferences, the session database and SensorSimulado, whose static fields hold the
 * sensor's values and the writes it receives. The helpers call preference listeners directly
 * instead of touching views. hasta polls a condition up to a timeout because the reads and writes
 * finish asynchronously. The tests cover reading and sending the configuration, reconnection, the
 * low-battery warning, and downloading, deleting and cancelling session transfers.
 */
package com.brirovia.headup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothGatt;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.SwitchPreference;

import com.brirovia.headup.sensor.SensorSimulado;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothGatt;

/** Settings and data sync, against the stand-in sensor. */
@RunWith(RobolectricTestRunner.class)
public class ConfiguracionTest extends Pruebas {

    /**
     * Two sessions, the first with three state columns and the second with two. A full download
     * therefore adds five state rows and two evolution rows, with starts 1700000000 and 1700100000
     * s.
     */
    static final String SESIONES = "S;15.0,15.0,1700000000:10,5,20:1700000035,3,2;10.0,12.0,1700100000:30,15:1700100045,9,6";

    /**
     * Stores a paired sensor first, then starts Configuracion with the fragment's class name and
     * no headers. The activity then shows only that fragment, which is the first in its fragment
     * manager.
     */
    static PreferenceFragment abrir(Class<?> fragmento) {
        sensorEmparejado();
        Intent intent = new Intent(app(), Configuracion.class)
                .putExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT, fragmento.getName())
                .putExtra(PreferenceActivity.EXTRA_NO_HEADERS, true);
        Configuracion configuracion = Robolectric.buildActivity(Configuracion.class, intent).setup().get();
        return (PreferenceFragment) configuracion.getFragmentManager().getFragments().get(0);
    }

    static SharedPreferences preferencias() {
        return PreferenceManager.getDefaultSharedPreferences(app());
    }

    /** What the user's choice does: the change listener, then the stored value. */
    private static void elegir(ListPreference preferencia, String valor) {
        // The value is stored only when the change listener accepts it, as the framework does.
        // Calling setValue alone would not run the listener at all.
        if (preferencia.getOnPreferenceChangeListener().onPreferenceChange(preferencia, valor)) preferencia.setValue(valor);
    }

    static void pulsar(PreferenceFragment fragmento, String clave) {
        Preference preferencia = fragmento.findPreference(clave);
        // Calls the click listener directly, so a preference without one throws
        // NullPointerException.
        preferencia.getOnPreferenceClickListener().onPreferenceClick(preferencia);
    }

    private static int filasSesiones() {
        // Opens the session database by name at version 1, and counts a null result as zero rows.
        String[][] filas = new BaseDeDatos(app(), "BBDDSESIONES", null, 1).obtenerSesiones();
        return filas == null ? 0 : filas.length;
    }

    @Test
    public void generalLeeLaConfiguracionDelSensorYUnCambioLaEnviaEntera() {
        SensorSimulado.inactividad = "00030";
        SensorSimulado.encendidoLeds = "00005";
        SensorSimulado.toleranciaX = "10.0000000";
        SensorSimulado.toleranciaY = "20.0000000";
        PreferenceFragment general = abrir(Configuracion.GeneralPreferenceFragment.class);
        // Only tolerancia_y is waited for, and the other three values are expected to be stored by
        // then. The summaries show the stored codes as minutes, seconds or degrees, for example
        // 00030 as 30 minutes.
        hasta(() -> "20.0000000".equals(preferencias().getString("tolerancia_y", "")), 8000);
        assertEquals("00030", preferencias().getString("tiempo_inactividad", ""));
        assertEquals("00005", preferencias().getString("tiempo_encendido_leds", ""));
        assertEquals("10.0000000", preferencias().getString("tolerancia_x", ""));
        assertEquals("30 minutos", general.findPreference("tiempo_inactividad").getSummary());
        assertEquals("5 segundos", general.findPreference("tiempo_encendido_leds").getSummary());
        assertEquals("10 grados", general.findPreference("tolerancia_x").getSummary());
        assertEquals("20 grados", general.findPreference("tolerancia_y").getSummary());

        SensorSimulado.escrituras.clear();
        elegir((ListPreference) general.findPreference("tolerancia_x"), "25.0000000");
        // One changed tolerance produces five writes. Afterwards the sensor holds the new X with
        // the other three values unchanged, so the whole configuration is sent, not only the key
        // that changed.
        hasta(() -> SensorSimulado.escrituras.size() == 5, 5000);
        assertEquals("25.0000000", SensorSimulado.toleranciaX);
        assertEquals("00030", SensorSimulado.inactividad);
        assertEquals("00005", SensorSimulado.encendidoLeds);
        assertEquals("20.0000000", SensorSimulado.toleranciaY);
        assertEquals("25 grados", general.findPreference("tolerancia_x").getSummary());
    }

    @Test
    public void sinLecturaDelSensorLosValoresPorDefectoTienenSuFormaDeTexto() {
        // With no answer from the sensor, the stored values are the defaults, already in the
        // sensor's text form: five-digit times and degrees with seven decimals.
        SensorSimulado.responde = false;
        PreferenceFragment general = abrir(Configuracion.GeneralPreferenceFragment.class);
        assertEquals("00060", preferencias().getString("tiempo_inactividad", ""));
        assertEquals("00010", preferencias().getString("tiempo_encendido_leds", ""));
        assertEquals("15.0000000", preferencias().getString("tolerancia_y", ""));
        assertEquals("60 minutos", general.findPreference("tiempo_inactividad").getSummary());
        assertEquals("15 grados", general.findPreference("tolerancia_x").getSummary());
    }

    @Test
    public void elInterruptorDeInactividadEnviaCeroOElValorGuardado() {
        SensorSimulado.inactividad = "00015";
        PreferenceFragment general = abrir(Configuracion.GeneralPreferenceFragment.class);
        hasta(() -> "00015".equals(preferencias().getString("tiempo_inactividad", "")), 8000);
        SwitchPreference interruptor = (SwitchPreference) general.findPreference("switch_habilitar_inactividad");

        // The listener is called before setChecked, in the same order as a real toggle.
        interruptor.getOnPreferenceChangeListener().onPreferenceChange(interruptor, false);
        interruptor.setChecked(false);
        // Switching off sends 00000 to the sensor while the stored minutes stay 00015, so
        // switching back on can send them again.
        hasta(() -> "00000".equals(SensorSimulado.inactividad), 5000);
        assertEquals("00015", preferencias().getString("tiempo_inactividad", ""));
        // Another change sends everything again, with the inactivity still off
        elegir((ListPreference) general.findPreference("tiempo_encendido_leds"), "00020");
        hasta(() -> "00020".equals(SensorSimulado.encendidoLeds), 5000);
        assertEquals("00000", SensorSimulado.inactividad);

        interruptor.getOnPreferenceChangeListener().onPreferenceChange(interruptor, true);
        interruptor.setChecked(true);
        hasta(() -> "00015".equals(SensorSimulado.inactividad), 5000);
    }

    @Test
    public void unaConexionCaidaSeRehaceYLaAnteriorSeCierra() {
        // The sensor stays silent at first, so a connection is made but no configuration is read
        // through it.
        SensorSimulado.responde = false;
        SensorSimulado.toleranciaY = "20.0000000";
        abrir(Configuracion.GeneralPreferenceFragment.class);
        hasta(() -> ComunicacionBT_LE.yaConectado, 5000);
        BluetoothGatt anterior = ComunicacionBT_LE.bluetoothGatt;
        SensorSimulado.responde = true;
        // After the drop, the preference is expected to be read over a new connection, and the old
        // BluetoothGatt must have been closed.
        anterior.disconnect(); // the link drops
        hasta(() -> "20.0000000".equals(preferencias().getString("tolerancia_y", "")), 8000);
        assertTrue(((ShadowBluetoothGatt) Shadow.extract(anterior)).isClosed());
    }

    @Test
    public void bateriaBajaAvisaAlLeerLaConfiguracionYContinuarLaDejaAbierta() {
        SensorSimulado.bateria = "1";
        PreferenceFragment general = abrir(Configuracion.GeneralPreferenceFragment.class);
        hasta(() -> muestra(R.string.bateria_titulo), 8000);
        ((AlertDialog) ultimoDialogo()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs the work queued by the click before the dialog and the
        // activity are checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(ultimoDialogo().isShowing());
        assertFalse(general.getActivity().isFinishing());
    }

    @Test
    public void sesionesSeDescarganSinDuplicadosYSeBorranDelSensor() {
        SensorSimulado.sesiones = SESIONES;
        PreferenceFragment datos = abrir(Configuracion.DataSyncPreferenceFragment.class);
        pulsar(datos, "sesiones");
        // The progress dialog is checked right after the click, before the transfer ends, and it
        // runs from 0 to 100.
        assertTrue(muestra(R.string.recibiendo_titulo));
        ProgressDialog progreso = (ProgressDialog) ultimoDialogo();
        assertEquals(100, progreso.getMax());
        hasta(() -> filasSesiones() == 5, 10000);
        assertEquals(100, progreso.getProgress());
        // The sensor's session text ends up empty, so the download also deleted the sessions from
        // the sensor.
        assertEquals("", SensorSimulado.sesiones);
        String[][] evolucion = new BaseDeDatos(app(), "BBDDSESIONES", null, 1).obtenerEvolucion(0, 0);
        assertEquals(2, evolucion.length);
        // Evolution rows come oldest first, each keyed by its start in milliseconds.
        assertEquals("1700000000000", evolucion[0][0]);
        assertEquals("1700100000000", evolucion[1][0]);

        // The same sessions again add no rows
        SensorSimulado.sesiones = SESIONES;
        pulsar(datos, "sesiones");
        hasta(() -> "".equals(SensorSimulado.sesiones), 10000);
        // Both dialogs must have closed before counting, so the second download has finished. Five
        // rows show that the repeated sessions were skipped.
        hasta(() -> !progreso.isShowing() && !ultimoDialogo().isShowing(), 2000);
        assertEquals(5, filasSesiones());
    }

    @Test
    public void borrarPreguntaYBorraLasSesionesDelSensor() {
        SensorSimulado.sesiones = SESIONES;
        PreferenceFragment datos = abrir(Configuracion.DataSyncPreferenceFragment.class);
        pulsar(datos, "borrar");
        assertTrue(muestra(R.string.confirmar_borrar_mensaje));
        // Nothing is deleted from the sensor until the confirmation is accepted.
        assertEquals(SESIONES, SensorSimulado.sesiones);
        ((AlertDialog) ultimoDialogo()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        hasta(() -> "".equals(SensorSimulado.sesiones), 8000);
    }

    @Test
    public void cancelarUnaTransferenciaDaElErrorDeRecepcionYNadaSeLeeDespues() throws InterruptedException {
        SensorSimulado.sesiones = SESIONES;
        SensorSimulado.responde = false;
        PreferenceFragment datos = abrir(Configuracion.DataSyncPreferenceFragment.class);
        pulsar(datos, "sesiones");
        ((ProgressDialog) ultimoDialogo()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Cancelling the progress dialog ends in the reception error, with no rows stored.
        hasta(() -> muestra(R.string.recibido_error_titulo), 5000);
        assertEquals(0, filasSesiones());

        // The link drops and the sensor answers again: nothing is read or deleted unattended
        SensorSimulado.responde = true;
        ComunicacionBT_LE.bluetoothGatt.disconnect();
        // Real time passes so that a reconnection can happen, and then the main looper is idled.
        // The sensor still holds its sessions, so the new link neither resumes the cancelled read
        // nor deletes anything.
        Thread.sleep(2000);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(SESIONES, SensorSimulado.sesiones);
    }
}
