/*
 * Main menu activity that brings up Bluetooth for the app and makes sure a device address is
 * stored before the real-time and configuration screens open. Start-up runs as a chain: onCreate →
 * solicitarPermisos → iniciarBT → (the enable request, answered in onActivityResult) → BTiniciado
 * → the tutorial on first run, or the stored-address check. When no address is stored, a
 * background task searches for devices, and the result reaches recibidaListaDispositivos, which
 * either stores the only match or lets the user pick one. State is shared through the static
 * context and pd fields, through static flags on ComunicacionBT_LE, and through the default
 * SharedPreferences keys "PrimeraEjecucion" and "DireccionMacAConectar". Whether the Bluetooth
 * buttons are enabled follows ComunicacionBT_LE.hayBTDisponible.
 */
package com.brirovia.headup;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;

import java.util.List;

public class MenuPrincipal extends AppCompatActivity {

    /**
     * Static reference to this activity, assigned in onCreate. The static methods and the nested
     * task read preferences, resources and dialogs through it, so they only work after onCreate
     * has set it.
     */
    public static Context context;

    /**
     * Progress dialog shared with the static nested task. It is created in onPreExecute, handed to
     * ComunicacionBT_LE in doInBackground, and dismissed in onPostExecute or onCancelled.
     */
    private static ProgressDialog pd;
    /**
     * When true, closing any mostrarAlerta dialog also finishes the activity held in context.
     * onCreate resets it to false.
     */
    public static boolean volverAlMenuAnteriorConError = false;

    /**
     * When true, inhabilitarBotones leaves the real-time button enabled even without Bluetooth.
     */
    public boolean debug = false;

    /**
     * Request codes: 100 is matched in onRequestPermissionsResult and 101 in onActivityResult.
     * Code 0 is used for the enable-Bluetooth request, so none of these may share a value.
     */
    private final int PERMISSION_REQUEST_ACCESS_FINE_LOCATION = 100;
    private final int ACABADO_TUTORIAL = 101;

    public ViewPager mPager;

    public PagerAdapter mPagerAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.d("BRIROVIA", "Ejecutando metodo onCreate() de MenuPrincipal");
        // Every step, super.onCreate included, sits in one try. An exception at any step is only
        // logged, and the steps after it are skipped.
        try {
            super.onCreate(savedInstanceState);

            getSupportActionBar().setDisplayShowHomeEnabled(true);
            getSupportActionBar().setLogo(R.drawable.logo_actionbar_transparente_mod);
            getSupportActionBar().setDisplayUseLogoEnabled(true);

            setContentView(R.layout.activity_menu_principal);

            // This must be set before solicitarPermisos, because the chain it starts ends in
            // methods that read preferences and build dialogs through context.
            context = this;

            volverAlMenuAnteriorConError = false;

            // Bluetooth start-up is driven from here. iniciarBT is called at once when the location
            // permission is already granted, else from onRequestPermissionsResult on a grant.
            solicitarPermisos(); //BT ya se iniciara dentro suyo
        } catch (Exception e) {
            Log.d("BRIROVIA", "Excepcion en onCreate: " + e);
        }

    }

    @Override
    public void onPause() {
        Log.d("BRIROVIA", "Ejecutando metodo onPause() de MenuPrincipal");
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d("BRIROVIA", "Ejecutando metodo onResume() de MenuPrincipal");

        // Runs each time the menu comes back to the front, undoing the dimming that modificarBoton
        // applied when a button was tapped.
        reestablecerBotones();
    }

    @Override
    public void onStop() {
        Log.d("BRIROVIA", "Ejecutando metodo onStop() de MenuPrincipal");
        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d("BRIROVIA", "Ejecutando metodo onDestroy() de MenuPrincipal");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        boolean respuesta;
        // Returns false when inflation throws, so no options menu is shown in that case.
        try {
            getMenuInflater().inflate(R.menu.menu_menu_principal, menu);
            respuesta = true;
        } catch (Exception e) {
            Log.d("BRIROVIA", "Excepcion en onCreateOptionsMenu: " + e);
            respuesta = false;
        }
        return respuesta;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean respuesta;
        try {
            // No items are handled here. The result is whatever the superclass reports, or false
            // if it throws.
            respuesta = super.onOptionsItemSelected(item);
        } catch (Exception e) {
            Log.d("BRIROVIA", "Excepcion en onOptionsItemSelected: " + e);
            respuesta = false;
        }
        return respuesta;
    }

    /**
     * History and info are always restored to full opacity and enabled. Real-time and
     * configuration are restored only when hayBTDisponible is true; otherwise they keep whatever
     * state inhabilitarBotones left them in, because this method never disables anything.
     */
    public void reestablecerBotones() {
        Log.d("BRIROVIA", "Ejecutando metodo reestablecerBotones()");
        try {
            ImageView boton_tiemporeal = (ImageView) findViewById(R.id.button_tiemporeal);
            ImageView boton_config = (ImageView) findViewById(R.id.button_configuracion);
            ImageView boton_historico = (ImageView) findViewById(R.id.button_historico);
            ImageView boton_info = (ImageView) findViewById(R.id.button_acercade);

            if (ComunicacionBT_LE.hayBTDisponible) {
                boton_tiemporeal.setImageAlpha(255);
                boton_tiemporeal.setAlpha(1.0f);
                boton_tiemporeal.setEnabled(true);

                boton_config.setImageAlpha(255);
                boton_config.setAlpha(1.0f);
                boton_config.setEnabled(true);
            }

            boton_historico.setImageAlpha(255);
            boton_historico.setAlpha(1.0f);
            boton_historico.setEnabled(true);

            boton_info.setImageAlpha(255);
            boton_info.setAlpha(1.0f);
            boton_info.setEnabled(true);
        } catch (Exception e) {
            Log.d("BRIROVIA", "Excepcion en reestablecerBotones: " + e);
        }
    }

    /**
     * Greys out a button by setting the image alpha to 100 of 255 and the view alpha to 0.5, and
     * disables it. Configuration is always disabled; real-time is disabled only when debug is
     * false.
     */
    public void inhabilitarBotones() {
        Log.d("BRIROVIA", "Ejecutando metodo inhabilitarBotones()");
        try {
            ImageView boton_configuracion = (ImageView) findViewById(R.id.button_configuracion);
            ImageView boton_tiemporeal = (ImageView) findViewById(R.id.button_tiemporeal);
            boton_configuracion.setEnabled(false);
            boton_configuracion.setImageAlpha(100);
            boton_configuracion.setAlpha(0.5f);

            if (!debug) //al estar en debug quiero poder comunicar aunque no haya BT
            {
                boton_tiemporeal.setEnabled(false);
                boton_tiemporeal.setImageAlpha(100);
                boton_tiemporeal.setAlpha(0.5f);
            }
        } catch (Exception e) {
            Log.d("BRIROVIA", "Excepcion en inhabilitarBotones: " + e);
        }
    }


    /**
     * Tap feedback only: sets image alpha 128 and view alpha 0.5 but leaves the button enabled.
     * onResume, or the address check in the open methods, brings it back to full opacity.
     */
    public void modificarBoton(ImageView boton) {
        try {
            Log.d("BRIROVIA", "Ejecutando metodo modificiarBotones() de MenuPrincipal");
            boton.setImageAlpha(128);
            boton.setAlpha(0.5f);
        } catch (Exception e) {
            Log.d("BRIROVIA", "Excepcion en modificarBoton: " + e);
        }
    }

    /**
     * The view is cast to ImageView, so it must be one. The screen opens only when the address
     * check reports that a device is already set.
     */
    public void abrirTiempoReal(View view) {
        Log.d("BRIROVIA", "Ejecutando metodo abrirTiempoReal");
        try {
            modificarBoton((ImageView) view);

            // A true result means no address was stored and the check has already started
            // discovery, so the button is restored and nothing opens; the user taps again once a
            // device is stored. If conectarConElPrimeroQueSeEncuentre is set, the check returns
            // false and the screen opens at once.
            if (comprobarSiNoHayDireccionMacAlmacenada()) {
                //es que esta comprobando ya desde la misma llamada
                reestablecerBotones();
            } else {
                Intent intent = new Intent(this, TiempoReal.class);
                startActivity(intent);
            }
        } catch (Exception e) {
            Log.d("BRIROVIA", "Excepcion en abrirTiempoReal: " + e);
        }
    }

    /**
     * Follows the same gate as abrirTiempoReal: dim the button, check for a stored address, and
     * open the screen only when one exists.
     */
    public void abrirConfiguracion(View view) {
        Log.d("BRIROVIA", "Ejecutando metodo abrirConfiguracion");
        try {
            modificarBoton((ImageView) view);

            if (comprobarSiNoHayDireccionMacAlmacenada()) {
                //es que esta comprobando ya desde la misma llamada
                reestablecerBotones();
            } else {
                Intent intent = new Intent(this, Configuracion.class);
                startActivity(intent);
            }
        } catch (Exception e) {
            Log.d("BRIROVIA", "Excepcion en abrirConfiguracion: " + e);
        }
    }

    /**
     * Needs neither Bluetooth nor a stored address, and unlike the other open methods it does not
     * dim the tapped button.
     */
    public void abrirHistorico(View view) {
        Log.d("BRIROVIA", "Ejecutando metodo abrirHistorico");
        try {
            Intent intent = new Intent(this, Historico.class);
            startActivity(intent);
        } catch (Exception e) {
            Log.d("BRIROVIA", "Excepcion en abrirHistorico: " + e);
        }
    }

    /**
     * Dims the tapped button but skips the address check, so it opens even without Bluetooth.
     */
    public void abrirInformacion(View view) {
        Log.d("BRIROVIA", "Ejecutando metodo abrirInformacion");
        try {
            modificarBoton((ImageView) view);
            Intent intent = new Intent(this, Informacion.class);
            startActivity(intent);
        } catch (Exception e) {
            Log.d("BRIROVIA", "Excepcion en abrirInformacion: " + e);
        }
    }

    /**
     * Three outcomes: no adapter turns Bluetooth features off; a disabled adapter triggers the
     * system enable request; an enabled adapter goes straight to BTiniciado. Only
     * Resources.NotFoundException is caught here, so any other exception reaches the caller.
     */
    public void iniciarBT() {
        Log.d("BRIROVIA", "Ejecutando metodo iniciarBT()");

        try {
            BluetoothManager bm = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);

            BluetoothAdapter BA = bm.getAdapter();

            if (BA == null) {
                // Device doesn't support Bluetooth
                Log.d("BRIROVIA", "No hay adaptador BT. Dar mensaje y cerrar APP");
                // mostrarAlertaSeguirSinBT already clears hayBTDisponible and disables the
                // buttons; the next line sets the same flag again.
                mostrarAlertaSeguirSinBT(getResources().getString(R.string.errorBT_titulo), getResources().getString(R.string.errorBT_mensaje_nocierre));
                ComunicacionBT_LE.hayBTDisponible = false;
            } else if (!BA.isEnabled()) {
                // Pedir encender BT para seguir el programa
                Log.d("BRIROVIA", "Intentamos encender BT");
                Intent turnOn = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                // The user's answer returns to onActivityResult with request code 0. RESULT_OK
                // there continues with BTiniciado; any other result continues without Bluetooth.
                startActivityForResult(turnOn, 0);
            } else {
                //Estaba previamente encendido
                Log.d("BRIROVIA", "BT ya se encontraba encendido");
                BTiniciado();
            }
        } catch (Resources.NotFoundException e) {
            Log.d("BRIROVIA", "Excepcion en iniciarBT: " + e);
        }
    }

    public void BTiniciado() {
        Log.d("BRIROVIA", "Ejecutando metodo BTiniciado");
        try {
            // Set before the checks, so reestablecerBotones will enable the real-time and
            // configuration buttons from here on.
            ComunicacionBT_LE.hayBTDisponible = true;

            // Si se muestra el tutorial, la comprobacion se hace al acabarlo
            if (!comprobarSiPrimeraEjecucion())
                comprobarSiNoHayDireccionMacAlmacenada();
        } catch (Exception e) {
            Log.d("BRIROVIA", "Excepcion en BTiniciado: " + e);
        }
    }

    /**
     * Returns true when this is the first run and the tutorial was launched. It also returns true
     * on an exception, which makes BTiniciado skip the address check in that case too.
     */
    public boolean comprobarSiPrimeraEjecucion() {
        boolean respuesta;
        Log.d("BRIROVIA", "Ejecutando metodo comprobarSiPrimeraEjecucion");
        try {

            final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
            // The default of true makes a fresh install, where the key is absent, count as a first
            // run.
            if (prefs.getBoolean("PrimeraEjecucion", true)) {
                Log.d("BRIROVIA", "Es primera ejecución. Se mostrará tutorial.");
                mostrarTutorial();
                respuesta = true;
            } else {
                Log.d("BRIROVIA", "No es primera ejecución.");
                respuesta = false;
            }
        } catch (Exception e) {
            Log.d("BRIROVIA", "Excepcion en comprobarSiPrimeraEjecucion: " + e);
            respuesta = true;
        }
        return respuesta;
    }

    public void mostrarTutorial() {
        Log.d("BRIROVIA", "Ejecutando metodo mostrarTutorial");
        try {
            // The flag is cleared, synchronously through commit, before the tutorial starts, so
            // the tutorial is shown at most once even if it is left early.
            final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean("PrimeraEjecucion", false);
            editor.commit();
            mostrarAlertaTutorial();
        } catch (Exception e) {
            Log.d("BRIROVIA", "Excepcion en mostrarTutorial: " + e);
        }
    }

    /**
     * Returns true when the caller should not go on: either no address is stored and discovery was
     * just started, or an exception occurred. Returns false when connect-to-first mode is on or an
     * address is stored. Example: on a fresh install the key is missing, prefs yields null,
     * discovery runs, and the result is true.
     */
    public boolean comprobarSiNoHayDireccionMacAlmacenada() {
        boolean respuesta;
        Log.d("BRIROVIA", "Ejecutando metodo comprobarSiNoHayDireccionMacAlmacenada");
        try {
            if (ComunicacionBT_LE.conectarConElPrimeroQueSeEncuentre) {
                respuesta = false;
            } else {
                final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
                // A null default separates a missing key from a stored value; any stored string,
                // even an empty one, counts as present.
                String direccionMacAConectar = prefs.getString("DireccionMacAConectar", null);

                if (direccionMacAConectar == null) {
                    Log.d("BRIROVIA", "No hay dispositivo enparejado. Iniciamos descubrimiento");
                    iniciarDescubrimientoDispositivos();
                    respuesta = true;
                } else {
                    Log.d("BRIROVIA", "Ya hay un dispositivo emparejado");
                    respuesta = false;
                }
            }
        } catch (Exception e) {
            Log.d("BRIROVIA", "Excepcion en comprobarSiNoHayDireccionMacAlmacenada: " + e);
            respuesta = true;
        }
        return respuesta;
    }

    /**
     * Drops any current GATT connection, resets the three connection flags and deletes the stored
     * address, then starts a fresh search, so a later connection cannot reuse the old device.
     */
    public void iniciarDescubrimientoDispositivos() {
        Log.d("BRIROVIA", "Ejecutando metodo iniciarDescubrimientoDispositivos");
        try {
            Log.d("BRIROVIA", "Borramos dirección MAC anterior");

            if (ComunicacionBT_LE.bluetoothGatt != null)
                ComunicacionBT_LE.bluetoothGatt.disconnect();

            ComunicacionBT_LE.yaConectando = false;
            ComunicacionBT_LE.yaConectado = false;
            ComunicacionBT_LE.yaEnviadaHora = false;

            final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            SharedPreferences.Editor editor = prefs.edit();
            editor.remove("DireccionMacAConectar");
            editor.commit();

            // A new task is created on every call, because an AsyncTask instance can be executed
            // only once. onPreExecute and onPostExecute run on the UI thread; the search runs in
            // doInBackground.
            ComunicarConGafasBackground descubrimiento = new ComunicarConGafasBackground();
            descubrimiento.execute();
        } catch (Exception e) {
            Log.d("BRIROVIA", "Excepcion en iniciarDescubrimientoDispositivos: " + e);
        }
    }

    /**
     * Static so the list dialog's listener and the single-match path can call it. It stores the
     * address, shows a confirmation whose title depends on soloUno, then disconnects and resets
     * the connection flags so the next connection uses the new address.
     */
    public static void almacenarDireccionMac(final String direccionMac, final boolean soloUno) {
        Log.d("BRIROVIA", "Ejecutando metodo almacenarDireccionMac");
        try {
            final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("DireccionMacAConectar", direccionMac);
            editor.commit();

            if (soloUno) {
                mostrarAlerta(context.getResources().getString(R.string.dispositivo_almacenado_solouno_titulo), context.getResources().getString(R.string.dispositivo_almacenado_subtitulo));
            } else {
                mostrarAlerta(context.getResources().getString(R.string.dispositivo_almacenado_seleccion_titulo), context.getResources().getString(R.string.dispositivo_almacenado_subtitulo));
            }

            if (ComunicacionBT_LE.bluetoothGatt != null)
                ComunicacionBT_LE.bluetoothGatt.disconnect();

            ComunicacionBT_LE.yaConectando = false;
            ComunicacionBT_LE.yaConectado = false;
            ComunicacionBT_LE.yaEnviadaHora = false;
        } catch (Exception e) {
            Log.d("BRIROVIA", "Excepcion en almacenarDireccionMac: " + e);
        }
    }

    public static void recibidaListaDispositivos(List<String> dispositivosDisponiblesAMostrar) {
        Log.d("BRIROVIA", "Ejecutando metodo recibidaListaDispositivos");
        try {
            mostrarSeleccionableDeDispositivos(dispositivosDisponiblesAMostrar);
        } catch (Exception e) {
            Log.d("BRIROVIA", "Excepcion en recibidaListaDispositivos: " + e);
        }
    }

    /**
     * Null or empty lists show an error alert. A single entry is stored automatically with soloUno
     * true. Two or more show a picker: each row is the numero_serie string followed by the entry,
     * but the raw entry is what gets stored. Example: for ["A", "B"], tapping the second row
     * stores "B" with soloUno false.
     */
    public static void mostrarSeleccionableDeDispositivos(final List<String> _dispositivosDisponiblesAMostrar) {

        Log.d("BRIROVIA", "Ejecutando metodo mostrarSeleccionableDeDispositivos");
        try {

            // The anonymous click listener below reads the list through this local variable.
            final List<String> dispositivosDisponiblesAMostrar = _dispositivosDisponiblesAMostrar;

            if (dispositivosDisponiblesAMostrar == null) {
                mostrarAlerta("", context.getResources().getString(R.string.error_seleccion_dispositivo_titulo));
            } else if (dispositivosDisponiblesAMostrar.size() == 0) {
                mostrarAlerta("", context.getResources().getString(R.string.error_seleccion_dispositivo_titulo));
            } else if (dispositivosDisponiblesAMostrar.size() == 1) {
                Log.d("BRIROVIA", "Se elige automaticamente el único dispositivo, que es: " + dispositivosDisponiblesAMostrar.get(0));
                almacenarDireccionMac(dispositivosDisponiblesAMostrar.get(0), true);
            } else {

                final String[] listaParaMostrar = new String[dispositivosDisponiblesAMostrar.size()];
                for (int i = 0; i < listaParaMostrar.length; i++)
                    listaParaMostrar[i] = context.getResources().getString(R.string.numero_serie) + dispositivosDisponiblesAMostrar.get(i);

                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setTitle(R.string.seleccion_dispositivo_titulo)
                        .setItems(listaParaMostrar, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                Log.d("BRIROVIA", "Seleccionado dispositivo en la posicion " + which + ", que es: " + listaParaMostrar[which]);
                                almacenarDireccionMac(dispositivosDisponiblesAMostrar.get(which), false);
                            }
                        });
                AlertDialog dialog = builder.create();
                dialog.show();
            }
        } catch (Exception e) {
            Log.d("BRIROVIA", "Excepcion en mostrarSeleccionableDeDispositivos: " + e);
            // Any exception while building the picker falls back to the same error alert used for
            // an empty list.
            mostrarAlerta("", context.getResources().getString(R.string.error_seleccion_dispositivo_titulo));
        }
    }

    /**
     * Fine location is granted → iniciarBT. Not granted and no rationale required → the system
     * request, answered in onRequestPermissionsResult. Not granted but rationale required, as
     * after an earlier denial → the app carries on without Bluetooth and does not ask again from
     * here.
     */
    public void solicitarPermisos() {
        Log.d("BRIROVIA", "Ejecutando metodo solicitarPermisos");
        try {
            if (ContextCompat.checkSelfPermission(this,
                    Manifest.permission.ACCESS_FINE_LOCATION)
                    != PackageManager.PERMISSION_GRANTED) {

                // Solo se piden los permisos si no hay que mostrar una explicacion
                if (!ActivityCompat.shouldShowRequestPermissionRationale(this,
                        Manifest.permission.ACCESS_FINE_LOCATION)) {

                    // The callback method gets the result of the request.
                    ActivityCompat.requestPermissions(this,
                            new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                            PERMISSION_REQUEST_ACCESS_FINE_LOCATION);
                } else {
                    // La explicacion: se sigue sin BT, como al denegarlos
                    mostrarAlertaSeguirSinBT(getResources().getString(R.string.errorBT_titulo), getResources().getString(R.string.errorBT_mensaje_nocierre));
                }
            } else {
                // Ya concedidos
                iniciarBT();
            }
        } catch (Exception e) {
            Log.d("BRIROVIA", "Excepcion en solicitarPermisos: " + e);
        }
    }


    /**
     * Only request code 100 is handled; any other code falls out of the switch and does nothing.
     * As in iniciarBT, only Resources.NotFoundException is caught.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        Log.d("BRIROVIA", "Ejecutando metodo onRequestPermissionsResult");
        switch (requestCode) {
            case PERMISSION_REQUEST_ACCESS_FINE_LOCATION: {
                try {
                    // If request is cancelled, the result arrays are empty.
                    if (grantResults.length > 0
                            && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                        // La respuesta ha concedido os permisos

                        Log.d("BRIROVIA", "Permisos BT Concedidos");

                        // Granting resumes the normal start-up chain from the adapter check.
                        iniciarBT();

                    } else {

                        // La respuesta no ha concedido os permisos.
                        Log.d("BRIROVIA", "Permisos BT No Concedidos");

                        mostrarAlertaSeguirSinBT(getResources().getString(R.string.errorBT_titulo), getResources().getString(R.string.errorBT_mensaje_nocierre));
                        // This repeats the flag that mostrarAlertaSeguirSinBT has just set.
                        ComunicacionBT_LE.hayBTDisponible = false;
                    }
                } catch (Resources.NotFoundException e) {
                    Log.d("BRIROVIA", "Excepcion en onRequestPermissionsResult: " + e);
                }
                return;
            }

            // Si añadimos otra peticion de permisos entrara en el case y se amplía aqui
        }
    }

    /**
     * Turns Bluetooth features off before the dialog appears: the flag is cleared and the buttons
     * are disabled. The dialog only informs; its single button closes it, and the menu stays
     * usable for the history and info screens.
     */
    public void mostrarAlertaSeguirSinBT(String titulo, String mensaje) {
        Log.d("BRIROVIA", "Ejecutando metodo mostrarAlertaSeguirSinBT(" + titulo + "," + mensaje + ")");
        try {
            ComunicacionBT_LE.hayBTDisponible = false;
            inhabilitarBotones();

            // Uses the support-library AlertDialog built on this activity, whereas mostrarAlerta
            // uses the framework AlertDialog built on the static context.
            AlertDialog.Builder dialog = new AlertDialog.Builder(this);
            dialog.setTitle(titulo);
            dialog.setMessage(mensaje);

            dialog.setPositiveButton(R.string.texto_continuar, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                }
            });

            dialog.show();
        } catch (Exception e) {
            Log.d("BRIROVIA", "Excepcion en mostrarAlertaSeguirSinBT: " + e);
        }
    }

    /**
     * Code 0 is the answer to the enable-Bluetooth request. ACABADO_TUTORIAL runs the deferred
     * address check whatever resultCode the tutorial returns. Any other request code is ignored.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d("BRIROVIA", "Ejecutando metodo onActivityResult");
        try {
            if (requestCode == 0) //a 0 se le llama desde el metodo iniciarBT()
            {
                if (resultCode == RESULT_OK) {
                    Log.d("BRIROVIA", "BT Encendido");
                    BTiniciado();
                } else {
                    Log.d("BRIROVIA", "No hay permisos para encender BT. Dar mensaje y cerrar APP");
                    mostrarAlertaSeguirSinBT(getResources().getString(R.string.errorBT_titulo), getResources().getString(R.string.errorBT_mensaje_nocierre));
                }

            } else if (requestCode == ACABADO_TUTORIAL) {
                Log.d("BRIROVIA", "Tutorial acabado. Intentamos comprobar si hay dispositivo emparejado");
                comprobarSiNoHayDireccionMacAlmacenada();
            }
        } catch (Resources.NotFoundException e) {
            Log.d("BRIROVIA", "Excepcion en onActivityResult: " + e);
        }
    }

    /**
     * Static alert used from static paths and the background task's callbacks. Its button closes
     * the dialog and, when volverAlMenuAnteriorConError is true, also finishes the activity held
     * in context.
     */
    public static void mostrarAlerta(String titulo, String mensaje) {
        Log.d("BRIROVIA", "Ejecutando metodo mostrarAlerta(" + titulo + "," + mensaje + ")");
        try {
            android.app.AlertDialog.Builder dialog = new android.app.AlertDialog.Builder(context);
            dialog.setTitle(titulo);
            dialog.setMessage(mensaje);

            dialog.setPositiveButton(R.string.texto_continuar, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                    if (volverAlMenuAnteriorConError)
                        ((Activity) context).finish();//volvemos a la anterior, que fue el menu
                }
            });

            dialog.show();
        } catch (Exception e) {
            Log.d("BRIROVIA", "Excepcion en mostrarAlerta: " + e);
        }
    }

    /**
     * Started for a result so that closing the tutorial reaches onActivityResult with
     * ACABADO_TUTORIAL, where the address check that BTiniciado skipped is run.
     */
    public void mostrarAlertaTutorial() {
        Log.d("BRIROVIA", "Ejecutando metodo mostrarAlertaTutorial()");
        try {
            Intent intent = new Intent(this, Tutorial.class);
            startActivityForResult(intent, ACABADO_TUTORIAL);
        } catch (Exception e) {
            Log.d("BRIROVIA", "Excepcion en mostrarAlertaTutorial: " + e);
        }
    }

    /**
     * A static nested class, so it holds no reference to the activity; it reaches it only through
     * the static context and pd fields.
     */
    static class ComunicarConGafasBackground extends AsyncTask<String, Void, Void> {

        /**
         * Filled in doInBackground and read in onPostExecute. It stays null if the search throws,
         * and mostrarSeleccionableDeDispositivos then shows the error alert.
         */
        List<String> dispositivosDisponiblesAMostrar;

        @Override
        protected void onPreExecute() {
            Log.d("BRIROVIA", "Ejecutando metodo onPreExecute");
            try {
                Log.d("BRIROVIA", "ComunicarConGafasBackground(): Se van a enviar datos");

                pd = new ProgressDialog(context);
                pd.setTitle(context.getResources().getString(R.string.descubriendo_dispositivos));
                pd.setMessage(context.getResources().getString(R.string.recibiendo_mensaje));
                // Back and outside taps cannot close the dialog; only its Cancel button can. That
                // button sets ComunicacionBT_LE.canceladoDesdeFueraPD and dismisses the dialog,
                // but it does not cancel this task.
                pd.setCancelable(false);
                pd.setButton(DialogInterface.BUTTON_NEGATIVE, context.getResources().getString(R.string.texto_cancelar), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        ComunicacionBT_LE.canceladoDesdeFueraPD = true;
                        dialog.dismiss();
                    }
                });
                pd.setIndeterminate(true);
                pd.show();
            } catch (Exception e) {
                Log.d("BRIROVIA", "Excepcion en onPreExecute: " + e);
            }
        }

        @Override
        protected Void doInBackground(final String... params) {
            Log.d("BRIROVIA", "Ejecutando metodo doInBackground");
            try {
                Log.d("BRIROVIA", "ComunicarConGafasBackground(): Enviando datos");

                // The dialog is handed to ComunicacionBT_LE before the search starts.
                ComunicacionBT_LE.pd = pd;

                // params is not read here, which matches the argument-free execute() call in
                // iniciarDescubrimientoDispositivos.
                dispositivosDisponiblesAMostrar = ComunicacionBT_LE.encontrarListaDispositivosBTDisponibles(context);

            } catch (Exception e) {
                Log.d("BRIROVIA", "Excepcion en doInBackground: " + e);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            Log.d("BRIROVIA", "Ejecutando metodo onPostExecute");
            try {
                // The null check covers the case where onPreExecute threw before the dialog was
                // created.
                if (pd != null)
                    pd.dismiss();

                // Back on the UI thread, the list (possibly null) goes to the picker logic.
                recibidaListaDispositivos(dispositivosDisponiblesAMostrar);
            } catch (Exception e) {
                Log.d("BRIROVIA", "Excepcion en onPostExecute: " + e);
            }
        }

        @Override
        protected void onCancelled(Void result) {
            Log.d("BRIROVIA", "Cancelado ComunicarConGafasBackground en Configuracion");
            try {

                pd.dismiss();

                mostrarAlerta("", context.getResources().getString(R.string.envio_error_titulo));
            } catch (Exception e) {
                Log.d("BRIROVIA", "Excepcion en onCancelled: " + e);
            }
        }
    }



}
