/*
 * Tests the real-time screen. SensorSimulado fields are set to the values the sensor will report,
 * TiempoReal is built with the sensor paired at MAC, and hasta polls the view's public fields
 * until readings arrive. The tests cover tolerance and LED time from the first read and the axis
 * swap in later reads. They also cover colour and alarm changes when the tilt stays out of or back
 * in tolerance, the vibration, sound and centring buttons, the low-battery warning, and the
 * dialogs shown when the sensor stops answering. One test drives a DrawableView alone with sample
 * times set by hand, because its state changes as it is drawn.
 */
package com.brirovia.headup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ShapeDrawable;
import android.os.Looper;
import android.os.Vibrator;
import android.view.MotionEvent;

import com.brirovia.headup.sensor.SensorSimulado;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToneGenerator;

import java.lang.reflect.Field;

/** The real-time screen against the stand-in sensor. */
@RunWith(RobolectricTestRunner.class)
public class TiempoRealTest extends Pruebas {

    /**
     * Off-screen canvas; drawing the view onto it runs the same draw code a screen would.
     */
    private final Canvas lienzo = new Canvas(Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888));

    private TiempoReal abrir() {
        sensorEmparejado();
        TiempoReal tiempoReal = Robolectric.buildActivity(TiempoReal.class).setup().get();
        // A nonzero sample time means at least one reading has reached the view. The eight seconds
        // cover connecting and the first read.
        hasta(() -> tiempoReal.vistaDibujo.t_epoch_muestra_actual != 0, 8000);
        return tiempoReal;
    }

    /** Draws the view, as the screen would, until the condition holds. */
    private void dibujarHasta(TiempoReal tiempoReal, java.util.function.BooleanSupplier condicion, long milisegundos) {
        hasta(() -> {
            // The view is drawn on each poll because its tolerance state and square colour change
            // while drawing, as the test with hand-set sample times shows.
            tiempoReal.vistaDibujo.draw(lienzo);
            return condicion.getAsBoolean();
        }, milisegundos);
    }

    private static int colorCuadrado(DrawableView vista) throws Exception {
        // The square's drawable is a private field, read by reflection to get its paint colour.
        Field campo = DrawableView.class.getDeclaredField("cuadrado_tolerancia");
        campo.setAccessible(true);
        return ((ShapeDrawable) campo.get(vista)).getPaint().getColor();
    }

    private static void tocar(DrawableView vista, Rect boton) {
        // Only ACTION_DOWN is sent, at the centre of the button's rectangle; the assertions after
        // each tap show the view acts on it without an ACTION_UP.
        vista.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, boton.centerX(), boton.centerY(), 0));
    }

    @Test
    public void laLecturaLargaLlenaLaVistaYLasCortasSiguenLaPosicion() {
        SensorSimulado.toleranciaX = "10.0000000";
        SensorSimulado.toleranciaY = "20.0000000";
        // 00003 becomes 3000 ms in t_encendido_leds.
        SensorSimulado.encendidoLeds = "00003";
        // Sixty seconds in the past, so the session start the view reports differs from the time
        // the screen opened.
        SensorSimulado.inicioSesion = System.currentTimeMillis() - 60000;
        SensorSimulado.inclinacionX = 2;
        SensorSimulado.inclinacionY = 5;
        TiempoReal tiempoReal = abrir();
        DrawableView vista = tiempoReal.vistaDibujo;
        assertEquals(10f, vista.tolerancia_x, 0);
        assertEquals(20f, vista.tolerancia_y, 0);
        assertEquals(3000, vista.t_encendido_leds);
        assertEquals(SensorSimulado.inicioSesion, vista.t_epoch_inicio_sesion);
        // The axes are swapped on screen
        assertEquals(5f, vista.x_posicion, 0);
        assertEquals(2f, vista.y_posicion, 0);

        SensorSimulado.inclinacionX = -7;
        SensorSimulado.inclinacionY = 1;
        long antes = vista.t_epoch_muestra_actual;
        // X -7 and Y 1 appear as x_posicion 1 and y_posicion -7. A later sample time shows that a
        // new read arrived rather than the first values being kept.
        hasta(() -> vista.x_posicion == 1 && vista.y_posicion == -7, 5000);
        assertTrue(vista.t_epoch_muestra_actual > antes);
    }

    @Test
    public void fueraDeToleranciaMasQueElTiempoDeLedsAvisaYDentroDosSegundosCalla() throws Exception {
        // LED time of one second, so the alarm state should come one second after leaving
        // tolerance.
        SensorSimulado.encendidoLeds = "00001";
        TiempoReal tiempoReal = abrir();
        DrawableView vista = tiempoReal.vistaDibujo;
        // One draw with the sensor level gives the in-tolerance colour.
        dibujarHasta(tiempoReal, () -> true, 1000);
        assertEquals(Color.parseColor("#FF4FFF42"), colorCuadrado(vista));

        SensorSimulado.inclinacionY = 25;
        dibujarHasta(tiempoReal, () -> vista.x_posicion == 25, 5000);
        // Y 25 appears as x_posicion 25. Out of tolerance, the square at once takes a colour
        // different from both the in-tolerance colour and the alarm colour.
        assertEquals(Color.parseColor("#FFFF8442"), colorCuadrado(vista));
        long fuera = vista.t_epoch_muestra_actual;
        dibujarHasta(tiempoReal, () -> !vista.estadoDentroTolerancia, 5000);
        // The alarm state comes only after at least the one-second LED time, measured between
        // sample times.
        assertTrue(vista.t_epoch_muestra_actual - fuera >= 1000);
        assertEquals(Color.parseColor("#FFF12C2C"), colorCuadrado(vista));
        Vibrator vibrador = (Vibrator) tiempoReal.getSystemService(Context.VIBRATOR_SERVICE);
        // A 400 ms vibration and a played tone show the alarm fired; its timer stays active while
        // the tilt is out.
        hasta(() -> shadowOf(vibrador).getMilliseconds() == 400 && !ShadowToneGenerator.getPlayedTones().isEmpty(), 2000);
        assertFalse(TiempoReal.relojSonarVibracion.isCancelled());

        SensorSimulado.inclinacionY = 0;
        dibujarHasta(tiempoReal, () -> vista.x_posicion == 0, 5000);
        long dentro = vista.t_epoch_muestra_actual;
        dibujarHasta(tiempoReal, () -> vista.estadoDentroTolerancia, 5000);
        // Returning to the in-tolerance state takes at least two seconds of samples inside, and
        // the alarm timer is cancelled when it happens.
        assertTrue(vista.t_epoch_muestra_actual - dentro >= 2000);
        assertEquals(Color.parseColor("#FF4FFF42"), colorCuadrado(vista));
        assertTrue(TiempoReal.relojSonarVibracion.isCancelled());
    }

    /** One sample at this time (ms) and tilt, drawn. */
    private void muestraEn(DrawableView vista, long milisegundos, float x) {
        // Sets the sample time and x directly, with no sensor involved; y_posicion keeps its
        // value, so x alone changes between samples.
        vista.t_epoch_muestra_actual = milisegundos;
        vista.x_posicion = x;
        vista.draw(lienzo);
    }

    @Test
    public void unCambioCortoSeOlvidaYElSiguienteCuentaDesdeSuPrimeraMuestra() {
        DrawableView vista = new DrawableView(app());
        // Three seconds out are needed before the alarm state.
        vista.t_encendido_leds = 3000;
        muestraEn(vista, 100000, 0);
        // Out for 1 s, back inside for 5 s, then out again: not red before 3 s more
        muestraEn(vista, 101000, 20);
        muestraEn(vista, 102000, 0);
        muestraEn(vista, 107000, 0);
        muestraEn(vista, 107100, 20);
        assertTrue(vista.estadoDentroTolerancia);
        // 110100 is exactly 107100 plus 3000. Counting from the forgotten excursion at 101000
        // would already have given the alarm state at 107100, which the assertion above rules out.
        muestraEn(vista, 110100, 20);
        assertFalse(vista.estadoDentroTolerancia);
        // The same on the way back: in for 1 s, out again, then in: not green before 2 s more
        muestraEn(vista, 111000, 0);
        muestraEn(vista, 112000, 20);
        muestraEn(vista, 115000, 0);
        // Still out at 115000: counting from 111000, four seconds would have passed, but the count
        // restarted at 115000 and needs samples until 117000.
        assertFalse(vista.estadoDentroTolerancia);
        muestraEn(vista, 117000, 0);
        assertTrue(vista.estadoDentroTolerancia);
    }

    @Test
    public void losBotonesCambianVibracionYSonidoYCentrarCentraLasLecturas() {
        SensorSimulado.inclinacionX = 4;
        SensorSimulado.inclinacionY = -3;
        TiempoReal tiempoReal = abrir();
        DrawableView vista = tiempoReal.vistaDibujo;
        vista.draw(lienzo);
        tocar(vista, vista.boton_vibracion);
        assertFalse(vista.vibracionActivada);
        tocar(vista, vista.boton_sonido);
        assertFalse(vista.sonidoActivado);
        // Each tap toggles its flag, so a second sound tap turns sound back on.
        tocar(vista, vista.boton_sonido);
        assertTrue(vista.sonidoActivado);

        tocar(vista, vista.boton_centrado);
        // The tap only raises mandarCentrado. The flag drops once the centring order has reached
        // the sensor, which records the tilt at that moment, X 4 and Y -3.
        assertTrue(vista.mandarCentrado);
        hasta(() -> !vista.mandarCentrado, 5000);
        assertEquals(4f, SensorSimulado.centradoX, 0);
        assertEquals(-3f, SensorSimulado.centradoY, 0);
        hasta(() -> vista.x_posicion == 0 && vista.y_posicion == 0, 5000);
        SensorSimulado.inclinacionX = 6;
        SensorSimulado.inclinacionY = 4;
        // After centring, readings are offsets: x_posicion is 4 - (-3) = 7 from Y, and y_posicion
        // is 6 - 4 = 2 from X.
        hasta(() -> vista.x_posicion == 7 && vista.y_posicion == 2, 5000);

        // A second centring at the shown position brings the view back to the centre
        tocar(vista, vista.boton_centrado);
        hasta(() -> !vista.mandarCentrado, 5000);
        hasta(() -> vista.x_posicion == 0 && vista.y_posicion == 0, 5000);
    }

    @Test
    public void bateriaBajaAvisaYContinuarSigueConLasLecturas() {
        // A battery value of 1 makes the first read raise the low-battery dialog.
        SensorSimulado.bateria = "1";
        TiempoReal tiempoReal = abrir();
        hasta(() -> muestra(R.string.bateria_titulo), 2000);
        AlertDialog aviso = (AlertDialog) ultimoDialogo();
        aviso.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        SensorSimulado.inclinacionY = 9;
        hasta(() -> tiempoReal.vistaDibujo.x_posicion == 9, 5000);
        SensorSimulado.inclinacionY = -4;
        hasta(() -> tiempoReal.vistaDibujo.x_posicion == -4, 5000);
        // The positive button dismisses the warning, and no later dialog replaces it while
        // readings keep arriving.
        assertFalse(aviso.isShowing());
        assertSame(aviso, ultimoDialogo());
    }

    @Test
    public void cuandoTocaSeReleeLaBateriaYLasLecturasSiguen() {
        TiempoReal tiempoReal = abrir();
        SensorSimulado.bateria = "1";
        // The battery clock's five minutes end while a short read is under way
        shadowOf(Looper.getMainLooper()).idle();
        // Raising comprobarBateria has the same effect as the battery timer's period ending,
        // without waiting for it.
        TiempoReal.comprobarBateria = true;
        hasta(() -> muestra(R.string.bateria_titulo), 5000);
        SensorSimulado.inclinacionY = 9;
        // The warning does not stop the reads: a new tilt still reaches the view.
        hasta(() -> tiempoReal.vistaDibujo.x_posicion == 9, 5000);
    }

    @Test
    public void sinRespuestaVuelveElDialogoYSuCancelarLlevaAlErrorQueReintentaOCierra() {
        TiempoReal tiempoReal = abrir();
        SensorSimulado.responde = false;
        // With no answer, the progress dialog comes back after the normal timeout; three extra
        // seconds allow for scheduling.
        hasta(() -> muestra(R.string.recibiendo_mensaje3), ComunicacionBT_LE.timeout_normal + 3000);
        ((ProgressDialog) ultimoDialogo()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Cancelling the progress dialog leads to the real-time error dialog.
        hasta(() -> muestra(R.string.errorTR_titulo), 3000);

        // Continuar: the long read again, now answered
        SensorSimulado.responde = true;
        SensorSimulado.inclinacionY = 9;
        ((AlertDialog) ultimoDialogo()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The error dialog's positive button starts the first read again; eight seconds, as when
        // the screen opens.
        hasta(() -> tiempoReal.vistaDibujo.x_posicion == 9, 8000);

        SensorSimulado.responde = false;
        hasta(() -> muestra(R.string.recibiendo_mensaje3), ComunicacionBT_LE.timeout_normal + 3000);
        ((ProgressDialog) ultimoDialogo()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        hasta(() -> muestra(R.string.errorTR_titulo), 3000);
        ((AlertDialog) ultimoDialogo()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // This time the error dialog's negative button is used, and it finishes the activity.
        hasta(tiempoReal::isFinishing, 1000);
    }
}
