/*
 * Base class for the Robolectric tests. Before each test it puts the static connection, menu and
 * SensorSimulado state back to the values of a fresh start. After each test it raises the flags
 * that end background wait loops and stops the alarm and battery timers. Subclasses use its
 * helpers to pair SensorSimulado at MAC, write sessions to the database in the sensor's text form,
 * find and click views by their text, and read the latest dialog. hasta runs the main looper while
 * background threads work, so assertions can wait for results that arrive from other threads.
 */
package com.brirovia.headup;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.brirovia.headup.sensor.SensorSimulado;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Shared set-up of the tests: the app's static state as at a fresh start, and waiting helpers. */
public abstract class Pruebas {

    public static final String MAC = "00:11:22:AA:BB:CC";

    @Before
    public void estadoInicial() {
        // Static fields keep their values from one test to the next in the same JVM. Without this
        // reset, a connection flag or device left by one test would change the path the next test
        // takes.
        SensorSimulado.reiniciar();
        ComunicacionBT_LE.bluetoothGatt = null;
        ComunicacionBT_LE.bluetoothDevice = null;
        ComunicacionBT_LE.yaConectando = false;
        ComunicacionBT_LE.yaConectado = false;
        ComunicacionBT_LE.yaEnviadaHora = false;
        ComunicacionBT_LE.enviandoHora = false;
        ComunicacionBT_LE.hayUnError = false;
        ComunicacionBT_LE.canceladoDesdeFueraPD = false;
        ComunicacionBT_LE.descubriendo = false;
        ComunicacionBT_LE.yaSePuedenBorrarSesiones = false;
        ComunicacionBT_LE.dispositivosDisponibles = null;
        ComunicacionBT_LE.hayBTDisponible = false;
        MenuPrincipal.volverAlMenuAnteriorConError = false;
        Configuracion.volverAlMenuInicialConError = false;
    }

    /** Releases any wait loop a test left running, and stops the alarm. */
    @After
    public void soltarHilos() throws InterruptedException {
        // Raising the cancel flag and clearing descubriendo ends the loops that check them; the
        // next @Before lowers the flag again.
        ComunicacionBT_LE.canceladoDesdeFueraPD = true;
        ComunicacionBT_LE.descubriendo = false;
        TiempoReal.detenerRelojSonarVibracion();
        // The null check skips the cancel when no battery timer was ever created.
        if (TiempoReal.relojBateria != null) TiempoReal.relojBateria.cancel(true);
        // A short pause so background threads see the raised flags before the next test's @Before
        // resets them.
        Thread.sleep(50);
    }

    public static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    public static BluetoothAdapter adaptador() {
        return ((BluetoothManager) app().getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
    }

    /** Bluetooth on, tutorial already seen. */
    public static void telefonoListo() {
        // setEnabled acts on Robolectric's shadow of the adapter. commit writes the preference
        // synchronously, so a screen built right after this call reads the new value.
        shadowOf(adaptador()).setEnabled(true);
        PreferenceManager.getDefaultSharedPreferences(app()).edit().putBoolean("PrimeraEjecucion", false).commit();
    }

    /** A sensor advertising at MAC and already paired. */
    public static void sensorEmparejado() {
        telefonoListo();
        // Set directly because estadoInicial clears it before every test.
        ComunicacionBT_LE.hayBTDisponible = true;
        SensorSimulado.anunciar(MAC);
        PreferenceManager.getDefaultSharedPreferences(app()).edit().putString("DireccionMacAConectar", "AABBCC").commit();
    }

    public static BaseDeDatos baseDeDatos() {
        // Each call makes a new helper on the database named BBDDSESIONES, version 1; tests write
        // sessions through it before building a screen.
        return new BaseDeDatos(app(), "BBDDSESIONES", null, 1);
    }

    /** One session in the text form the sensor sends: inside, then outside, for `segundos` in all. */
    public static String sesion(long inicioSegundos, int segundos, int fuera, int fueraX, int fueraY) {
        // With inicioSegundos 1000, segundos 60, fuera 10, fueraX 5 and fueraY 5 this gives
        // ;15.0,15.0,1000:50,10:1060,5,5. The inside time 50 is segundos minus fuera, and the end
        // 1060 is the start plus segundos. The leading semicolon lets several sessions be joined
        // after a prefix.
        return ";15.0,15.0," + inicioSegundos + ":" + (segundos - fuera) + "," + fuera + ":" + (inicioSegundos + segundos) + "," + fueraX + "," + fueraY;
    }

    /** The button of the screen that shows this text. */
    public static View boton(View vista, String texto) {
        // Depth-first search that returns the first TextView, buttons included, whose text equals
        // texto exactly, or null when none matches.
        if (vista instanceof TextView && ((TextView) vista).getText().toString().equals(texto)) return vista;
        if (vista instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) vista).getChildCount(); i++) {
                View encontrado = boton(((ViewGroup) vista).getChildAt(i), texto);
                if (encontrado != null) return encontrado;
            }
        return null;
    }

    public static void pulsar(Activity actividad, int texto) {
        // texto is a string resource id. If no view shows that text, boton returns null and the
        // click throws NullPointerException.
        boton(actividad.getWindow().getDecorView(), actividad.getString(texto)).performClick();
    }

    /** Runs the main loop until the condition holds. */
    public static void hasta(BooleanSupplier condicion, long milisegundos) {
        // Wall-clock deadline. The condition is checked first, so a condition already true returns
        // without running the looper at all.
        long fin = System.currentTimeMillis() + milisegundos;
        while (!condicion.getAsBoolean()) {
            // fail throws AssertionError, which ends both the loop and the test.
            if (System.currentTimeMillis() > fin) fail("No se cumplio a tiempo");
            // Runs what is queued on the main thread, including callbacks posted by background
            // threads; the 10 ms sleep then lets those threads move on.
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // hasta declares no checked exceptions, so an interrupt is rethrown unchecked.
                throw new RuntimeException(e);
            }
        }
    }

    public static Dialog ultimoDialogo() {
        // Robolectric's most recent dialog, returned even after it has been dismissed, or null if
        // there is none.
        return ShadowDialog.getLatestDialog();
    }

    /** Whether the latest dialog is showing and shows this text. */
    public static boolean muestra(String texto) {
        Dialog dialogo = ultimoDialogo();
        // Only the latest dialog is checked, so an older dialog still showing behind it does not
        // count.
        return dialogo != null && dialogo.isShowing() && textos(dialogo).contains(texto);
    }

    public static boolean muestra(int texto) {
        return muestra(app().getString(texto));
    }

    /** Every text the dialog shows. */
    public static List<String> textos(Dialog dialogo) {
        List<String> textos = new ArrayList<>();
        recorrer(dialogo.getWindow().getDecorView(), textos);
        return textos;
    }

    private static void recorrer(View vista, List<String> textos) {
        // A view that is not VISIBLE is skipped together with all its children, so hidden texts
        // are left out.
        if (vista.getVisibility() != View.VISIBLE) return;
        if (vista instanceof TextView) textos.add(((TextView) vista).getText().toString());
        if (vista instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) vista).getChildCount(); i++)
                recorrer(((ViewGroup) vista).getChildAt(i), textos);
    }
}
