package com.brirovia.headup;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Vibrator;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.WindowManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Clase que gestiona la recepción de los datos en tiempo real desde las gafas y que gestiona el dibujado desde un hilo
 * independiente para que no se quede dormida la aplicación
 */


public class TiempoReal extends AppCompatActivity {

    public DrawableView vistaDibujo;
    public ComunicarConGafasBackground recibirDatos;

    private static ProgressDialog pd;

    public List<String> datosRecibidos;
    public List<String> datosDeCentrado;
    /**
     * While this is true, the task uses the long request 4 and shows the progress dialog. After
     * the first good reply it switches to the short request 5.
     */
    private boolean primeraVez = true;

    // Variables globales para almacenar el estado de las alarmas
    public static RelojSonarVibracion relojSonarVibracion;
    public static Vibrator vibrador;
    public static final int vibrar_sonar_cada = 2000; // ms

    public static boolean comprobarBateria;
    /**
     * 300000 ms is five minutes.
     */
    public static final int comprobarBateria_cada = 300000; // ms
    public static RelojBateria relojBateria;
    public static int estadoBateria = 0; // estado de la bateria (1 = baja)

    // Variables globales para el Debug
    public static boolean debug = false;
    public static boolean invertirEjes = true;
    public static boolean almacenarEnLocal = false;

    // Generador de tonos para avisos sonoros
    public static ToneGenerator toneG = new ToneGenerator(AudioManager.STREAM_ALARM, ToneGenerator.MAX_VOLUME);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);

            // Añadir el logo a la barra del título
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            getSupportActionBar().setLogo(R.drawable.logo_actionbar_transparente_mod);
            getSupportActionBar().setDisplayUseLogoEnabled(true);

            setContentView(R.layout.activity_tiempo_real);

            // Almacenar true en FLAG_KEEP_SCREEN_ON para que no se apague la pantalla nunca
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

            // Iniciar el dibujo
            vistaDibujo = new DrawableView(this);
            // This replaces the layout set just above, so the DrawableView is what gets displayed.
            setContentView(vistaDibujo);

            // Crear el vibrador
            vibrador = (Vibrator) this.getSystemService(VIBRATOR_SERVICE);

        } catch (Exception e) {
            Log.d("HEADUP", "Excepcion en onCreate: " + e);
        }
    }


    @Override
    protected void onResume() {
        Log.d("HEADUP", "Iniciando dibujo en segundo plano");
        try {
            super.onResume();
            // Each resume starts a new request chain. primeraVez is not reset here, so a resumed
            // screen goes on with the short request.
            dibujar();
        } catch (Exception e) {
            Log.d("HEADUP", "Excepcion en onResume: " + e);
        }
    }


    @Override
    protected void onPause() {
        Log.d("HEADUP", "Pausado dibujo en segundo plano");
        try {
            super.onPause();
            // This is repeated in onStop. Cancelling an AsyncTask that has already ended or been
            // cancelled has no effect.
            recibirDatos.cancel(true);
            if (relojBateria != null)
                relojBateria.cancel(true);
            detenerRelojSonarVibracion();
        } catch (Exception e) {
            Log.d("HEADUP", "Excepcion en onPause: " + e);
        }
    }


    @Override
    protected void onStop() {
        Log.d("HEADUP", "Cancelado dibujo en segundo plano");
        try {
            super.onStop();
            recibirDatos.cancel(true);
            if (relojBateria != null)
                relojBateria.cancel(true);
            detenerRelojSonarVibracion();
            // Si se quiere almacenar en local la sesión en local en una BBDD
            if (almacenarEnLocal) {
                // Sessions go to the BBDDSESIONES database at version 1.
                BaseDeDatos basedatos = new BaseDeDatos(this, "BBDDSESIONES", null, 1);
                vistaDibujo.almacenarCambioEstadoEnLocal();
                // The sample time is appended in whole seconds, so 123456789 ms becomes 123456.
                vistaDibujo.sesionAlmacenada += ":" + vistaDibujo.t_epoch_muestra_actual / 1000 + ",10,20";
                basedatos.agregarSesionesABBDD(vistaDibujo.sesionAlmacenada);
            }
        } catch (Exception e) {
            Log.d("HEADUP", "Excepcion en onStop: " + e);
        }
    }


    /**
     * Este es el método que actualiza la zona de dibujo para que se dibuje la circunferencia y para que tambien solicite
     * los datos en tiempo real y los reciba gracias al ComunicarConGafasBackground
     */


    public void dibujar() {
        try {
            vistaDibujo.invalidate();
            // llamamos a la clase asincróna que obtiene los datos
            recibirDatos = new ComunicarConGafasBackground();
            // The thread pool executor is used because the two clock tasks hold their threads for
            // long waits. On the serial executor they would hold back this task.
            recibirDatos.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } catch (Exception e) {
            Log.d("HEADUP", "Excepcion en dibujar: " + e);
        }
    }


    // Método que produce una AlertDialog con el titulo y mensaje indicados
    public void mostrarAlerta(String titulo, String mensaje) {
        Log.d("HEADUP", "Ejecutando metodo mostrarAlerta("+titulo+","+mensaje+")");
        try {
            detenerRelojSonarVibracion();
            // pd is only created by the first non-debug run, so this dismisses the progress dialog
            // left over from that run.
            pd.dismiss();
            AlertDialog.Builder dialog = new AlertDialog.Builder(this);
            dialog.setTitle(titulo);
            dialog.setMessage(mensaje);
            dialog.setPositiveButton(R.string.texto_continuar, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                    // Continuing drops any pending centering, puts the marker back at the origin
                    // and forces the long request again, so the constant session data is read
                    // anew.
                    vistaDibujo.mandarCentrado = false;
                    vistaDibujo.x_posicion = 0;
                    vistaDibujo.y_posicion = 0;
                    primeraVez = true;
                    dibujar();
                }
            });
            dialog.setNegativeButton(R.string.texto_cancelar, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                    // Cancelling offers a new pairing only when ComunicacionBT_LE asks for it.
                    // Otherwise the activity closes.
                    if (ComunicacionBT_LE.preguntarEmparejarConErrores)
                        mostrarAlertaEmparejar(getResources().getString(R.string.recibido_error_titulo), getResources().getString(R.string.envio_recibido_error_mensaje_emparejar));
                    else
                        finish();
                }
            });
            dialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    // Método que produce una AlertDialog con el titulo y mensaje indicados
    public void mostrarAlertaEmparejar(String titulo, String mensaje) {
        Log.d("HEADUP", "Ejecutando metodo mostrarAlertaFinalizarApp(" + titulo + "," + mensaje + ")");
        try {
            AlertDialog.Builder dialog = new AlertDialog.Builder(this);
            dialog.setTitle(titulo);
            dialog.setMessage(mensaje);
            dialog.setPositiveButton(R.string.texto_continuar, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                    MenuPrincipal nueva = new MenuPrincipal();
                    // The static fields are set before discovery starts, so it runs with this
                    // activity as context and with the error-return flag raised.
                    MenuPrincipal.context = TiempoReal.this;
                    MenuPrincipal.volverAlMenuAnteriorConError = true;
                    nueva.iniciarDescubrimientoDispositivos();
                }
            });
            dialog.setNegativeButton(R.string.texto_cancelar, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                    finish();
                }
            });
            dialog.show();
        } catch (Exception e) {
            Log.d("HEADUP", "Excepcion en mostrarAlertaFinalizarApp: " + e);
        }
    }

    /**
     * Método que instancia la clase RelojSonarVibracion, que es un AsyncTask que se ejecuta en un hilo distinto (background)
     * para que haga vibrar y/o sonar el teléfono cada "vibrar_sonar_cada" milisegundos
     */

    public static void arrancarRelojSonarVibracion(boolean vibrar, boolean sonar) {
        try {
            relojSonarVibracion = new RelojSonarVibracion();
            relojSonarVibracion.vibrar = vibrar;
            relojSonarVibracion.sonar = sonar;
            relojSonarVibracion.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } catch (Exception e) {
            Log.d("HEADUP", "Excepcion en arrancarRelojSonarVibracion: " + e);
        }
    }

    public static void detenerRelojSonarVibracion() {
        try {
            if (relojSonarVibracion != null)
                relojSonarVibracion.cancel(true);
        } catch (Exception e) {
            Log.d("HEADUP", "Excepcion en detenerRelojSonarVibracion: " + e);
        }
    }

    /**
     * Thread que se ejecuta en background para hacer vibrar y/o sonar el teléfono
     */

    public static class RelojSonarVibracion extends AsyncTask<String, Void, Void> {
        public boolean vibrar;
        public boolean sonar;

        @Override
        protected void onPreExecute() {
            Log.d("HEADUP", "Arrancado RelojSonarVibracion");
        }

        @Override
        protected Void doInBackground(String... params) {
            try {
                // This loops until cancel(true) interrupts the sleep. The 400 ms vibration and
                // tone start at the beginning of each 2000 ms cycle.
                while (true) {
                    if (vibrar)
                        vibrador.vibrate(400); // en milisegundos
                    if (sonar)
                        toneG.startTone(ToneGenerator.TONE_CDMA_ALERT_CALL_GUARD, 400); // en milisegundos
                    Thread.sleep(vibrar_sonar_cada); // en milisegundos
                }
            } catch (InterruptedException e) {
                Log.d("HEADUP", "Excepcion en RelojSonarVibracion: " + e);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
        }

        @Override
        protected void onCancelled(Void result) {
        }
    }

    /**
     * Thread que se ejecuta en background para comprobar el estado de la bateria periodicamente
     */

    public static class RelojBateria extends AsyncTask<String, Void, Void> {
        @Override
        protected void onPreExecute() {
            Log.d("HEADUP", "Arrancado RelojSonarVibracion");
            // onPreExecute runs on the calling thread before executeOnExecutor returns, so
            // comprobarBateria is already false when the caller moves on. No battery request goes
            // out until onPostExecute sets it back to true.
            comprobarBateria = false;
        }

        @Override
        protected Void doInBackground(String... params) {
            try {
                // One wait, so onPostExecute runs when it ends. cancel(true) interrupts the sleep,
                // and a cancelled task never reaches onPostExecute.
                Thread.sleep(comprobarBateria_cada); // en milisegundos
            } catch (InterruptedException e) {
                Log.d("HEADUP", "Excepcion en RelojSonarVibracion: " + e);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            comprobarBateria = true;
        }

        @Override
        protected void onCancelled(Void result) {
        }
    }


    /**
     * Clase interna que recibe los datos de las gafas y los procesa en background
     */

    class ComunicarConGafasBackground extends AsyncTask<String, Void, Void> {

        @Override
        protected void onPreExecute() {
            if (!debug) {
                if (primeraVez) {
                    // The progress dialog is only built before the long request. Later short
                    // requests run without it.
                    pd = new ProgressDialog(TiempoReal.this);
                    pd.setTitle(getResources().getString(R.string.enviando_titulo));
                    pd.setMessage(getResources().getString(R.string.recibiendo_mensaje));
                    // Back cannot close the dialog, so the cancel button is the only way out. It
                    // raises canceladoDesdeFueraPD for ComunicacionBT_LE.
                    pd.setCancelable(false);
                    pd.setButton(ProgressDialog.BUTTON_NEGATIVE, getResources().getString(R.string.texto_cancelar), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            ComunicacionBT_LE.canceladoDesdeFueraPD = true;
                            dialog.dismiss();
                        }
                    });
                    pd.setIndeterminate(true);
                    pd.show();
                    // Guardamos la referencia del ProgressDialog de la actividad tiempo real
                    // en la clase comunicación para poder hacer un "dismiss" de PD desde cualquier clase
                    ComunicacionBT_LE.pd = pd;
                }
            }
        }

        @Override
        protected Void doInBackground(String... arg0) {
            try {
                if (!debug) {
                    // Si el usuario decide centrar la gafa
                    if (vistaDibujo.mandarCentrado) {
                        datosDeCentrado = new ArrayList<>();
                        // Enviar los datos del centrado según sea necesario por el eje
                        if (invertirEjes) {
                            Log.d("HEADUP", "Enviando centrado x=" + String.format(Locale.ROOT, "%010f", vistaDibujo.y_centrado) + " y=" + String.format(Locale.ROOT, "%010f", vistaDibujo.x_centrado));
                            // Locale.ROOT keeps '.' as the decimal separator whatever the device
                            // language is. %010f gives six decimals, zero-padded to ten
                            // characters: 1.5 -> "001.500000" and -1.5 -> "-01.500000". Wider
                            // values are not cut.
                            datosDeCentrado.add(String.format(Locale.ROOT, "%010f", vistaDibujo.y_centrado));
                            datosDeCentrado.add(String.format(Locale.ROOT, "%010f", vistaDibujo.x_centrado));
                        } else {
                            Log.d("HEADUP", "Enviando centrado x=" + String.format(Locale.ROOT, "%010f", vistaDibujo.x_centrado) + " y=" + String.format(Locale.ROOT, "%010f", vistaDibujo.y_centrado));
                            datosDeCentrado.add(String.format(Locale.ROOT, "%010f", vistaDibujo.x_centrado));
                            datosDeCentrado.add(String.format(Locale.ROOT, "%010f", vistaDibujo.y_centrado));
                        }
                        // Request 6 carries the centering values. A null reply leaves
                        // mandarCentrado true, so the next run of this task sends them again.
                        // datosRecibidos is overwritten by the request 4 or 5 below, so
                        // onPostExecute never sees this reply.
                        datosRecibidos = ComunicacionBT_LE.comunicarBT(ComunicacionBT_LE.ESTADO_CENTRADO, datosDeCentrado, TiempoReal.this);
                        // Comprobamos que los datos están bien enviados
                        if (datosRecibidos == null)
                            Log.d("HEADUP", "Error al enviar centrado");
                        else
                            vistaDibujo.mandarCentrado = false;
                    }

                    // Estamos recibiendo los datos en tiempo real por primera vez
                    if (primeraVez) {
                        Log.d("HEADUP", "Solicitando datos en tiempo real por primera vez (largo)");
                        datosRecibidos = ComunicacionBT_LE.comunicarBT(ComunicacionBT_LE.ESTADO_TIEMPO_REAL_INICIAL, null, TiempoReal.this);
                    }
                    // Ya tenemos la primera lectura, ahora estamos recibiendo el resto de lecturas
                    else {
                        Log.d("HEADUP", "Solicitando datos en tiempo real (corto)");
                        datosRecibidos = ComunicacionBT_LE.comunicarBT(ComunicacionBT_LE.ESTADO_TIEMPO_REAL, null, TiempoReal.this);
                        // Si se ha comprobado que las gafas necesitan que la app les envie una extra petición de estado de bateria
                        // en lugar de enviarlo gratuitamente entre los datos de recepcion en tiempo real y si ha pasado el tiempo
                        // necesario para volver a comprobar la bateria
                        if (ComunicacionBT_LE.comprobarSiempreEstadoBateria && comprobarBateria) {
                            Log.d("HEADUP", "Solicitando datos de estado de batería");
                            // The reply to request 8 is read at index 1 and stored as the battery
                            // state, where 1 means low. The check on it happens in onPostExecute,
                            // which runs later on the main thread.
                            estadoBateria = Integer.parseInt(ComunicacionBT_LE.comunicarBT(ComunicacionBT_LE.ESTADO_BATERIA, null, TiempoReal.this).get(1));
                        }
                    }
                }
            } catch (Exception e) {
                Log.d("HEADUP", "Excepcion en doInBackground: " + e);
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // El método se ejecuta una vez acabado el doInBackground.
            try {
                if (debug) {
                    // Si se quiere almacenar en local la sesión en una BBDD y se debe guardar el inicio de la muestra
                    if (almacenarEnLocal && vistaDibujo.pulsadaLaPantalla) {
                        // In debug mode a screen press marks the session start and the current
                        // sample with the phone clock.
                        vistaDibujo.t_epoch_inicio_sesion = System.currentTimeMillis();
                        vistaDibujo.t_epoch_muestra_actual = System.currentTimeMillis();
                        vistaDibujo.pulsadaLaPantalla = false;
                    }
                    // In debug mode no data is exchanged with the glasses, so each task finishes
                    // at once and the view is redrawn as fast as tasks can be posted.
                    dibujar();
                } else if (datosRecibidos != null) {
                    Log.d("HEADUP", "Datos tiempo real: " + datosRecibidos);
                    try {
                        // Si fue la primera vez que se reciben datos, ademas de recibir los datos de tiempo real,
                        // reicevimos los datos necesarios (que no van a cambiar) para empezar a dibujar
                        if (primeraVez) {
                            Log.d("HEADUP", "Tratando datos en tiempo real por primera vez (largo)");
                            pd.dismiss();

                            // The long reply uses index 1 for the current sample time, 2 and 3 for
                            // the position, 4 for the session start, 5 and 6 for the tolerances, 7
                            // for the LED time and 8 for the battery flag. Index 0 is never read.
                            vistaDibujo.t_epoch_inicio_sesion = Long.parseLong(datosRecibidos.get(4));
                            vistaDibujo.t_epoch_muestra_actual = Long.parseLong(datosRecibidos.get(1));

                            if (invertirEjes) {
                                vistaDibujo.x_posicion = Float.parseFloat(datosRecibidos.get(3));
                                vistaDibujo.y_posicion = Float.parseFloat(datosRecibidos.get(2));
                            } else {
                                vistaDibujo.x_posicion = Float.parseFloat(datosRecibidos.get(2));
                                vistaDibujo.y_posicion = Float.parseFloat(datosRecibidos.get(3));
                            }

                            vistaDibujo.tolerancia_x = Float.parseFloat(datosRecibidos.get(5));
                            vistaDibujo.tolerancia_y = Float.parseFloat(datosRecibidos.get(6));

                            // The value arrives in seconds and is stored in milliseconds, so 5
                            // becomes 5000.
                            vistaDibujo.t_encendido_leds = Integer.parseInt(datosRecibidos.get(7)) * 1000;

                            // Si las gafas necesitan la comprobación del estado de la bateria
                            if (ComunicacionBT_LE.comprobarSiempreEstadoBateria) {
                                // Avisamos si la bateria recibida en este mensaje es baja
                                if (Integer.parseInt(datosRecibidos.get(8)) == 1)
                                    new AlertDialog.Builder(TiempoReal.this).setTitle(R.string.bateria_titulo).setMessage(R.string.bateria_subtitulo).setPositiveButton(R.string.texto_continuar, null).show();
                                // A clock left from an earlier long reply is replaced, not kept running.
                                if (relojBateria != null)
                                    relojBateria.cancel(true);
                                relojBateria = new RelojBateria();
                                // Iniciamos el thread que controla cuándo se realiza otra petición del estado de bateria
                                relojBateria.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                            }

                            // This is cleared only after every field has parsed. A bad value
                            // throws first and leaves primeraVez true, so the error alert is shown
                            // and the long request is kept.
                            primeraVez = false;

                            // Si se quiere almacenar en local y no se ha inicializado ninguna string (sesion)
                            if (almacenarEnLocal && vistaDibujo.sesionAlmacenada == null)
                                vistaDibujo.inicializarAlmacenamientoEnLocal();
                        }
                        // Si no fue la primera vez que se reciben datos, es decir, se están actualizando constantemente los de tiempo real
                        else {
                            Log.d("HEADUP", "Tratando datos en tiempo real (corto)");

                            // The short reply only refreshes indexes 1 to 3. The tolerances and
                            // LED time keep the values read from the long reply.
                            vistaDibujo.t_epoch_muestra_actual = Long.parseLong(datosRecibidos.get(1));

                            // Actualizar la posicion X e Y según la orientación de los ejes
                            if (invertirEjes) {
                                vistaDibujo.x_posicion = Float.parseFloat(datosRecibidos.get(3));
                                vistaDibujo.y_posicion = Float.parseFloat(datosRecibidos.get(2));
                            } else {
                                vistaDibujo.x_posicion = Float.parseFloat(datosRecibidos.get(2));
                                vistaDibujo.y_posicion = Float.parseFloat(datosRecibidos.get(3));
                            }

                            // Si las gafas lo necesitan y ha llegado el momento de volver a comprobarla
                            if (ComunicacionBT_LE.comprobarSiempreEstadoBateria && comprobarBateria) {
                                // Avisamos si la bateria es baja
                                if (estadoBateria == 1)
                                    new AlertDialog.Builder(TiempoReal.this).setTitle(R.string.bateria_titulo).setMessage(R.string.bateria_subtitulo).setPositiveButton(R.string.texto_continuar, null).show();
                                // Reiniciamos el thread que controla cuándo se realiza otra petición del estado de bateria
                                relojBateria = new RelojBateria();
                                // A new RelojBateria clears comprobarBateria as soon as it starts.
                                // Because of that, the battery request and this alert happen once
                                // per reset and not on every sample.
                                relojBateria.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                            }
                        }

                        // Actualizar el dibujo tras recibir los datos
                        dibujar();
                    } catch (Exception e) {
                        Log.d("HEADUP", "Excepcion al manejar datos recibidos en la clase Tiempo Real -> ComunicarConGafasBackground: " + e);
                        mostrarAlerta(getResources().getString(R.string.errorTR_titulo), getResources().getString(R.string.errorTR_mensaje));
                    }
                } else {
                    Log.d("HEADUP", "Datos recibidos como 'null' en la clase Tiempo Real -> ComunicarConGafasBackground");
                    mostrarAlerta(getResources().getString(R.string.errorTR_titulo), getResources().getString(R.string.errorTR_mensaje));
                }
            } catch (Resources.NotFoundException e) {
                Log.d("HEADUP", "Excepcion en onPostExecute: " + e);
            }

        }

        @Override
        protected void onCancelled(Void result) {
            Log.d("HEADUP", "Cancelado ComunicarConGafasBackground en TiempoReal");
        }
    }

}
