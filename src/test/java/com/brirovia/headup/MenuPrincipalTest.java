/*
 * Checks how MenuPrincipal starts up: the location permission request, the request to turn
 * Bluetooth on, the tutorial on first run, the sensor search when none is stored, and which of the
 * four buttons stay enabled. The tests answer the permission through onRequestPermissionsResult
 * and started activities through receiveResult. They read ComunicacionBT_LE.hayBTDisponible as the
 * shared flag for Bluetooth being ready.
 */
package com.brirovia.headup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBluetoothAdapter;

@RunWith(RobolectricTestRunner.class)
public class MenuPrincipalTest extends Pruebas {

    /**
     * The four menu buttons, which are all enabled once Bluetooth is ready.
     */
    private static final int[] BOTONES = {R.id.button_tiemporeal, R.id.button_configuracion, R.id.button_historico, R.id.button_acercade};

    /** The activity the menu started next for a result, past the permission prompt. */
    private static ShadowActivity.IntentForResult siguiente(MenuPrincipal menu) {
        ShadowActivity.IntentForResult siguiente;
        do {
            // Robolectric records requestPermissions as an activity started with this action, so
            // those entries are skipped. Null means nothing else was started.
            siguiente = shadowOf(menu).getNextStartedActivityForResult();
        } while (siguiente != null && "android.content.pm.action.REQUEST_PERMISSIONS".equals(siguiente.intent.getAction()));
        return siguiente;
    }

    private static void responderUbicacion(MenuPrincipal menu, int respuesta) {
        // Checks that location was the permission asked for before answering with the given
        // result.
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(menu).getLastRequestedPermission().requestedPermissions[0]);
        menu.onRequestPermissionsResult(shadowOf(menu).getLastRequestedPermission().requestCode,
                new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, new int[]{respuesta});
    }

    private static boolean habilitado(MenuPrincipal menu, int boton) {
        return menu.findViewById(boton).isEnabled();
    }

    private static void cancelarBusqueda() {
        ((ProgressDialog) ultimoDialogo()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        hasta(() -> muestra(R.string.error_seleccion_dispositivo_titulo), 5000);
    }

    @Test
    public void primeraEjecucionEnciendeBTMuestraElTutorialYBuscaElSensor() {
        MenuPrincipal menu = Robolectric.buildActivity(MenuPrincipal.class).setup().get();
        responderUbicacion(menu, PackageManager.PERMISSION_GRANTED);

        // With Bluetooth off, granting location leads next to the request to enable it. Turning
        // the adapter on and answering OK then marks Bluetooth as available.
        ShadowActivity.IntentForResult encender = siguiente(menu);
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, encender.intent.getAction());
        shadowOf(adaptador()).setEnabled(true);
        shadowOf(menu).receiveResult(encender.intent, Activity.RESULT_OK, null);
        assertTrue(ComunicacionBT_LE.hayBTDisponible);

        ShadowActivity.IntentForResult tutorial = siguiente(menu);
        assertEquals(Tutorial.class.getName(), tutorial.intent.getComponent().getClassName());
        // The first-run flag is already cleared while the tutorial runs, and the search waits
        // until the tutorial returns.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(menu).getBoolean("PrimeraEjecucion", true));
        assertFalse(muestra(R.string.descubriendo_dispositivos));

        shadowOf(menu).receiveResult(tutorial.intent, Activity.RESULT_CANCELED, null);
        // The tutorial's result, even a cancelled one, starts the sensor search.
        hasta(() -> muestra(R.string.descubriendo_dispositivos), 2000);
        cancelarBusqueda();
        for (int boton : BOTONES) assertTrue(habilitado(menu, boton));
    }

    @Test
    public void sinBluetoothAvisaYSoloQuedanHistoricoEInformacion() {
        // Location denied
        ActivityController<MenuPrincipal> denegado = Robolectric.buildActivity(MenuPrincipal.class).setup();
        responderUbicacion(denegado.get(), PackageManager.PERMISSION_DENIED);
        // Bluetooth off, and the user refuses to turn it on
        MenuPrincipal rechazado = Robolectric.buildActivity(MenuPrincipal.class).setup().get();
        responderUbicacion(rechazado, PackageManager.PERMISSION_GRANTED);
        // Answering CANCELED to the enable request stands for the user refusing it.
        shadowOf(rechazado).receiveResult(siguiente(rechazado).intent, Activity.RESULT_CANCELED, null);
        // No adapter
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        MenuPrincipal sinAdaptador = Robolectric.buildActivity(MenuPrincipal.class).setup().get();
        responderUbicacion(sinAdaptador, PackageManager.PERMISSION_GRANTED);
        // Location denied before, so the system asks for an explanation first
        shadowOf(app().getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION, true);
        MenuPrincipal explicar = Robolectric.buildActivity(MenuPrincipal.class).setup().get();
        // When a rationale is due, the menu requests nothing, so no permission request is
        // recorded.
        assertNull(shadowOf(explicar).getLastRequestedPermission());

        // Pausing and resuming must not re-enable the Bluetooth buttons.
        denegado.pause().resume();
        for (MenuPrincipal menu : new MenuPrincipal[]{denegado.get(), rechazado, sinAdaptador, explicar}) {
            assertFalse(habilitado(menu, R.id.button_tiemporeal));
            assertFalse(habilitado(menu, R.id.button_configuracion));
            assertTrue(habilitado(menu, R.id.button_historico));
            assertTrue(habilitado(menu, R.id.button_acercade));
        }
        // Four dialogs are shown in all across the four cases, each containing the
        // errorBT_mensaje_nocierre text.
        assertEquals(4, org.robolectric.shadows.ShadowDialog.getShownDialogs().size());
        for (Dialog alerta : org.robolectric.shadows.ShadowDialog.getShownDialogs())
            assertTrue(textos(alerta).contains(app().getString(R.string.errorBT_mensaje_nocierre)));
        assertFalse(ComunicacionBT_LE.hayBTDisponible);
        // Without an adapter, no request to enable Bluetooth is made.
        assertNull(siguiente(sinAdaptador));
    }

    @Test
    public void despuesDelPrimerArranqueVaDirectoALaComprobacionDelSensor() {
        telefonoListo();
        MenuPrincipal menu = Robolectric.buildActivity(MenuPrincipal.class).setup().get();
        responderUbicacion(menu, PackageManager.PERMISSION_GRANTED);
        // Granting location starts no other activity, neither the enable request nor the tutorial,
        // and goes straight to the search.
        assertNull(siguiente(menu));
        hasta(() -> muestra(R.string.descubriendo_dispositivos), 2000);
        cancelarBusqueda();

        // With a stored sensor nothing is searched
        sensorEmparejado();
        MenuPrincipal emparejado = Robolectric.buildActivity(MenuPrincipal.class).setup().get();
        // Counting dialogs before the permission answer shows that a stored sensor adds none.
        int dialogos = org.robolectric.shadows.ShadowDialog.getShownDialogs().size();
        responderUbicacion(emparejado, PackageManager.PERMISSION_GRANTED);
        assertNull(siguiente(emparejado));
        assertEquals(dialogos, org.robolectric.shadows.ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void cadaBotonAbreSuPantallaYTiempoRealYConfiguracionPidenSensor() {
        telefonoListo();
        ComunicacionBT_LE.hayBTDisponible = true;
        MenuPrincipal menu = Robolectric.buildActivity(MenuPrincipal.class).setup().get();
        // Clears the activities started during creation, so each click's intent is the next one
        // read.
        shadowOf(menu).clearNextStartedActivities();
        menu.findViewById(R.id.button_historico).performClick();
        assertEquals(Historico.class.getName(), shadowOf(menu).getNextStartedActivity().getComponent().getClassName());
        menu.findViewById(R.id.button_acercade).performClick();
        assertEquals(Informacion.class.getName(), shadowOf(menu).getNextStartedActivity().getComponent().getClassName());

        // No stored sensor: the search starts instead of the screen
        menu.findViewById(R.id.button_tiemporeal).performClick();
        assertNull(shadowOf(menu).getNextStartedActivity());
        hasta(() -> muestra(R.string.descubriendo_dispositivos), 2000);
        cancelarBusqueda();

        sensorEmparejado();
        Class<?>[] pantallas = {TiempoReal.class, Configuracion.class};
        int[] botones = {R.id.button_tiemporeal, R.id.button_configuracion};
        // Once a sensor is stored, both Bluetooth buttons open their screens directly.
        for (int i = 0; i < botones.length; i++) {
            menu.findViewById(botones[i]).performClick();
            Intent abierta = shadowOf(menu).getNextStartedActivity();
            assertEquals(pantallas[i].getName(), abierta.getComponent().getClassName());
        }
    }
}
