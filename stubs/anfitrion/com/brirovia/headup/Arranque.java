// Host stand-in: starts MenuPrincipal in Robolectric (the Android host here) as the launcher
// would, answers the system prompts as a user who accepts them, runs the main loop for a while
// and prints what the user sees. Run by the README's start command; not a test.
package com.brirovia.headup;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.brirovia.headup.sensor.SensorSimulado;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class Arranque {

    private static final long SEGUNDOS_DE_BUCLE = 14;

    private final List<Dialog> dialogosVistos = new ArrayList<>();

    @Test
    public void arrancar() throws Exception {
        SensorSimulado.anunciar("00:11:22:AA:BB:CC");
        MenuPrincipal menu = Robolectric.buildActivity(MenuPrincipal.class).setup().get();
        System.out.println("== MenuPrincipal abierto");

        long fin = System.currentTimeMillis() + SEGUNDOS_DE_BUCLE * 1000;
        while (System.currentTimeMillis() < fin) {
            shadowOf(Looper.getMainLooper()).idle();
            mostrarDialogosNuevos();
            Intent iniciada = shadowOf(menu).peekNextStartedActivity();
            if (iniciada != null) {
                shadowOf(menu).getNextStartedActivity();
                responder(menu, iniciada);
            }
            Thread.sleep(20);
        }

        System.out.println("== Botones del menu principal");
        for (int id : new int[]{R.id.button_tiemporeal, R.id.button_configuracion, R.id.button_historico, R.id.button_acercade}) {
            View boton = menu.findViewById(id);
            System.out.println(boton.getContentDescription() + ": " + (boton.isEnabled() ? "habilitado" : "inhabilitado"));
        }
    }

    /** The host's answer to an activity the app starts: the user accepts, and leaves at once. */
    private void responder(MenuPrincipal menu, Intent intent) {
        // Only the first permission in the request is granted and reported back, whereas the
        // system asks the user about each permission the app requests and returns a result for
        // every one.
        if ("android.content.pm.action.REQUEST_PERMISSIONS".equals(intent.getAction())) {
            String permiso = shadowOf(menu).getLastRequestedPermission().requestedPermissions[0];
            System.out.println("Permiso pedido: " + permiso + " -> el usuario lo permite");
            shadowOf(menu.getApplication()).grantPermissions(permiso);
            menu.onRequestPermissionsResult(shadowOf(menu).getLastRequestedPermission().requestCode,
                    new String[]{permiso}, new int[]{PackageManager.PERMISSION_GRANTED});
        } else if (BluetoothAdapter.ACTION_REQUEST_ENABLE.equals(intent.getAction())) {
            System.out.println("Peticion del sistema: encender Bluetooth -> el usuario acepta");
            BluetoothAdapter adaptador = ((BluetoothManager) menu.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
            shadowOf(adaptador).setEnabled(true);
            shadowOf(menu).receiveResult(intent, Activity.RESULT_OK, null);
        } else {
            // Activities other than the tutorial are only printed: they never open and no result
            // returns to the menu. The tutorial is answered as cancelled without ever being shown.
            System.out.println("Actividad iniciada: " + intent.getComponent().getShortClassName());
            if (intent.getComponent().getClassName().equals(Tutorial.class.getName())) {
                System.out.println("El usuario cierra el tutorial");
                shadowOf(menu).receiveResult(intent, Activity.RESULT_CANCELED, null);
            }
        }
    }

    private void mostrarDialogosNuevos() {
        for (Dialog dialogo : ShadowDialog.getShownDialogs()) {
            if (dialogosVistos.contains(dialogo) || !dialogo.isShowing()) continue;
            dialogosVistos.add(dialogo);
            List<String> textos = new ArrayList<>();
            textos(dialogo.getWindow().getDecorView(), textos);
            System.out.println("Dialogo: " + String.join(" | ", textos));
        }
    }

    private static void textos(View vista, List<String> textos) {
        if (vista.getVisibility() != View.VISIBLE) return;
        if (vista instanceof TextView && ((TextView) vista).getText().length() > 0)
            textos.add(((TextView) vista).getText().toString());
        if (vista instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) vista).getChildCount(); i++)
                textos(((ViewGroup) vista).getChildAt(i), textos);
    }
}
