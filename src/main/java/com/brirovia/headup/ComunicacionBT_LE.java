package com.brirovia.headup;

import android.annotation.TargetApi;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

/**
 * All state is static, so only one exchange or device search can be in progress at a time.
 * comunicarBT and encontrarListaDispositivosBTDisponibles block their calling thread while
 * callbacks drive the work through these fields.
 */
public class ComunicacionBT_LE {

    // Datos de configuración
    public static boolean reconectarSiempreConErrores = true;
    public static boolean conectarConElPrimeroQueSeEncuentre = false;

    public static boolean preguntarEmparejarConErrores = false;

    // Estados
    public static final int ESTADO_DEBUG = 0;
    public static final int ESTADO_ENVIANDO_CONFIGURACION = 1;
    public static final int ESTADO_SOLICITANDO_CONFIGURACION = 2;
    public static final int ESTADO_SOLICITANDO_SESIONES = 3;
    public static final int ESTADO_TIEMPO_REAL_INICIAL = 4;
    public static final int ESTADO_TIEMPO_REAL = 5;
    public static final int ESTADO_CENTRADO = 6;
    public static final int ESTADO_BORRAR = 7;
    public static final int ESTADO_BATERIA = 8;

    // Constantes solo usadas para el estado de solicitando sesión
    public static final int SESION_BORRAR_SESIONES = 0;
    /**
     * SESION_BORRAR_SESIONES and these are written to caracteristica_sesiones_raw_count as five
     * zero-padded digits, e.g. 1 becomes "00001".
     */
    public static final int SESION_MAS_DATOS = 1;
    public static final int SESION_REINICIO_DATOS = 2;
    /**
     * A read chunk made only of this character marks the end of the session data.
     */
    public static final String SESION_END_OF_DATA = "#";

    // Tiempos
    public static final int timeout_normal = 5000; // ms
    /**
     * timeout_normal above is an inactivity limit. Every read or write callback restarts the
     * timer, so a long session transfer may run past 5000 ms in total as long as answers keep
     * arriving.
     */
    public static final int timeout_descubrimiento = 10000; // ms
    /**
     * Pause after the time write is confirmed, before the first request of the operation.
     */
    public static final int tiempoEsperaAHoraAjustada = 1000; // ms
    /**
     * Scans only consider devices whose advertised name equals this exactly, unless debug is on.
     */
    public static final String id_dispositivo = "CC001A1";

    // Longitudes de texto usadas en la comprobación antes de enviar las configuraciones
    public static final int BYTES_FLOAT = 10; // Longitud del texto que representa un float
    /**
     * BYTES_FLOAT above and these are character counts of text values, not binary sizes:
     * "15.0000000" is 10 characters, "00060" is 5, and the "%015d" text written by enviarHora is
     * 15.
     */
    public static final int BYTES_INT = 5; // Longitud del texto que representa un int
    public static final int BYTES_LONG = 15; // Longitud del texto que representa un long


    // Datos de ejemplo para simular una respuesta válida de sesiones
    public static final String ejemploSesionesRecibidas = "SESIONES;100,10.0,15.0,1466451825150,9.21,13.22,1466451825152,9.32,14.33,1466451825154,11.22,21.33;100,5.0,10.0,1466452000223,4.21,4.22,1466452000225,5.22,2.33,1466452000227,13.22,23.22;100,25.0,25.0,1466952000223,23.21,12.22,1466952000225,13.22,34.33,1466952000227,11.22,12.32";

    // Descriptor utilizado para solicitar notificaciones
    public static final UUID CHARACTERISTIC_UPDATE_NOTIFICATION_DESCRIPTOR_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    // Servicio de pruebas
    public static final UUID servicio_test = UUID.fromString("00008800-0000-1000-8000-00805f9b34fb");
    public static final UUID caracteristica_1_test = UUID.fromString("00009000-0000-1000-8000-00805f9b34fb");
    public static final UUID caracteristica_2_test = UUID.fromString("00009001-0000-1000-8000-00805f9b34fb");
    public static final UUID caracteristica_3_test = UUID.fromString("00009002-0000-1000-8000-00805f9b34fb");
    public static final UUID caracteristica_4_test = UUID.fromString("00009003-0000-1000-8000-00805f9b34fb");

    // Servicio de configuración
    public static final UUID servicio_configuracion = UUID.fromString("00008800-0000-1000-8000-00805f9b34fb");
    /**
     * These share values with the test set. servicio_configuracion equals servicio_test,
     * caracteristica_t_inactividad equals caracteristica_2_test, and
     * caracteristica_t_encendido_leds equals caracteristica_4_test.
     */
    public static final UUID caracteristica_t_inactividad = UUID.fromString("00009001-0000-1000-8000-00805f9b34fb");
    public static final UUID caracteristica_t_encendido_leds = UUID.fromString("00009003-0000-1000-8000-00805f9b34fb");
    public static final UUID caracteristica_tolerancia_x = UUID.fromString("00009004-0000-1000-8000-00805f9b34fb");
    public static final UUID caracteristica_tolerancia_y = UUID.fromString("00009005-0000-1000-8000-00805f9b34fb");
    /**
     * Written as 15 zero-padded decimal digits of milliseconds.
     */
    public static final UUID caracteristica_current_time_epoch = UUID.fromString("00009006-0000-1000-8000-00805f9b34fb"); // En mili segundos

    /**
     * Read from servicio_configuracion in ESTADO_SOLICITANDO_CONFIGURACION when
     * comprobarSiempreEstadoBateria is set.
     */
    public static final UUID caracteristica_bateria = UUID.fromString("00009018-0000-1000-8000-00805f9b34fb"); // Estado de la batería

    // Servicio de tiempo real
    public static final UUID servicio_tiempo_real = UUID.fromString("00008801-0000-1000-8000-00805f9b34fb");
    public static final UUID caracteristica_x = UUID.fromString("00009007-0000-1000-8000-00805f9b34fb"); // Tiempo real
    public static final UUID caracteristica_y = UUID.fromString("00009008-0000-1000-8000-00805f9b34fb"); // Tiempo real

    public static final UUID caracteristica_epoch = UUID.fromString("00009009-0000-1000-8000-00805f9b34fb");

    public static final UUID caracteristica_t_inicio_sesion = UUID.fromString("00009010-0000-1000-8000-00805f9b34fb");

    // Centrado
    public static final UUID caracteristica_x_centrado = UUID.fromString("00009011-0000-1000-8000-00805f9b34fb");
    /**
     * The centring pair is written, not read, and is looked up under servicio_tiempo_real.
     */
    public static final UUID caracteristica_y_centrado = UUID.fromString("00009012-0000-1000-8000-00805f9b34fb");

    public static final UUID caracteristica_tolerancia_x_tiemporeal = UUID.fromString("00009013-0000-1000-8000-00805f9b34fb");
    public static final UUID caracteristica_tolerancia_y_tiemporeal = UUID.fromString("00009014-0000-1000-8000-00805f9b34fb");

    public static final UUID caracteristica_t_encendido_leds_tiemporeal = UUID.fromString("00009019-0000-1000-8000-00805f9b34fb");
    public static final UUID caracteristica_bateria_tiemporeal = UUID.fromString("00009020-0000-1000-8000-00805f9b34fb");

    // Servicio de sesiones
    public static final UUID servicio_sesiones = UUID.fromString("00008802-0000-1000-8000-00805f9b34fb");
    public static final UUID caracteristica_sesiones_raw = UUID.fromString("00009015-0000-1000-8000-00805f9b34fb"); // Datos de las sesiones
    /**
     * Takes the SESION_* constants as five-digit text.
     */
    public static final UUID caracteristica_sesiones_raw_count = UUID.fromString("00009016-0000-1000-8000-00805f9b34fb"); // Valor que controla la lectura de sesiones
    /**
     * Parsed with Integer.parseInt, so it must be plain decimal digits. It is used only to scale
     * the progress dialog.
     */
    public static final UUID caracteristica_sesiones_size = UUID.fromString("00009017-0000-1000-8000-00805f9b34fb"); // Tamaño de todas las sesiones. Se lee antes de nada

    // Variables internas
    public static boolean debug = false; // Cuando está true no se conecta con el dispositivo bluetooth y se devuelven datos simulados
    public static boolean debug_solo_historico = false; // Cuando está true, al solicitar sesiones no se conecta con el dispositivo bluetooth y se devuelve una sesión simulada

    /**
     * Selects which characteristics are read or written in every callback, and is echoed as text
     * in datosRecibidos entry 0.
     */
    public static int estado; // Estado de la máquina de estados implementada en la función "comunicarBT"
    /**
     * Also used from callbacks to reach preferences and string resources, so it must stay valid
     * for the whole exchange.
     */
    public static Context context;

    /**
     * yaConectando is true from the moment a scan result is accepted until onServicesDiscovered.
     * While it is set, comunicarBT and reconectarEnVivo start no new connection.
     */
    public static volatile boolean yaConectando, yaConectado, enviarHoraAlConectar = true, yaEnviadaHora, enviandoHora, recibidosYEnviadosTodosLosDatos; // Estados de conexión
    public static volatile boolean hayUnError, solicitandoCaracteristicaRawLectura, solicitandoCaracteristicaRawEscritura, yaSePuedenBorrarSesiones; // Estados de conexión
    public static boolean solicitandoRawSize; // Estados de conexión
    /**
     * Adds the battery read to the configuration and initial real-time requests.
     */
    public static boolean comprobarSiempreEstadoBateria = true;
    public static boolean hayBTDisponible;
    public static BluetoothAdapter mBluetoothAdapter; // Datos del Bluetooth
    public static BluetoothLeScanner bluetoothLeScanner; // Datos del Bluetooth
    public static BluetoothDevice bluetoothDevice; // Datos del Bluetooth
    public static BluetoothGatt bluetoothGatt; // Datos del Bluetooth
    public static BluetoothAdapter.LeScanCallback leScanCallback; // Devoluciones de llamada de eventos
    public static ScanCallback scanCallback; // Devoluciones de llamada de eventos
    public static BluetoothGattCallback btleGattCallback; // Devoluciones de llamada de eventos
    public static TemporizadorRecepcionBackground temporizador; // Temporizador tipo asyncTask (background)
    public static List<UUID> listaCaracteristicasTotalesParaSolicitar; // Características a solicitar
    public static List<UUID> listaCaracteristicasTotalesParaEnviar; // Características a enviar
    public static List<UUID> listaCaracteristicasRestantesPorSolicitar; // Características a solicitar
    public static List<UUID> listaCaracteristicasRestantesPorEnviar; // Características a enviar
    public static List<UUID> listaCaracteristicasRecibidas; // Características recibidas
    public static List<UUID> listaCaracteristicasEnviadas; // Características enviadas
    /**
     * Entry 0 holds estado as text; values follow in the order the characteristics were read.
     */
    public static List<String> datosRecibidos; // Datos recibidos. Se devolverán a quién llamó a esta función
    /**
     * Consumed from the front: each confirmed write removes its value, so entry 0 always belongs
     * to the head of listaCaracteristicasRestantesPorEnviar.
     */
    public static List<String> datosAEnviar; // Datos a enviar, recibidos de quien llamó a esta función
    /**
     * Holds last-six-digit ids, not full addresses. Each search starts it empty.
     */
    public static List<String> dispositivosDisponibles;

    public static String datosRecibidosRAW; // Datos recibidos de las sesiones, sin procesar
    public static ProgressDialog pd; // Diálogo de progreso

    /**
     * Checked by both wait loops and by every GATT callback; once true, callbacks stop driving the
     * exchange.
     */
    public static volatile boolean canceladoDesdeFueraPD = false; // El usuario puede cancelar esta tarea antes de finalizar
    /**
     * Zero means unknown, and progress updates are skipped then to avoid dividing by zero.
     */
    public static int rawSize; // Tamaño total de las sesiones

    /**
     * While true, matching scan results are only collected into dispositivosDisponibles and never
     * connected to.
     */
    public static volatile boolean descubriendo = false; // Estados de conexión

    // Función que comunica por BT con la banda para solicitar/enviar características a las funcionalidades del headUp
    public static List<String> comunicarBT(int _estado, List<String> _datosAEnviar, Context _context) {
        // Blocks until the exchange for _estado ends and returns datosRecibidos, whose entry 0 is
        // the state as text. For example, ESTADO_SOLICITANDO_CONFIGURACION with battery checking
        // on returns ["2", inactividad, leds, tolerancia x, tolerancia y, bateria]. Returns null
        // on error, user cancel or exception.
        List<String> datosRecibidos_copia = null;
        Log.d("BRIROVIA", "Ejecutando metodo comunicarBT()");

        try {
            // Datos iniciales
            recibidosYEnviadosTodosLosDatos = false;
            // These flags are reset even when a connection is already in progress. In that case
            // nothing new is started and this call waits on the exchange already under way,
            // ignoring _estado and _datosAEnviar.
            hayUnError = false;
            canceladoDesdeFueraPD = false;

            // Solo si no estamos ya conectando
            if (!yaConectando) {

                // Almacenamos el contexto y el estado para identificar que queremos hacer con la pulsera
                context = _context;
                estado = _estado;

                // Datos a enviar
                datosAEnviar = _datosAEnviar;

                // Inicializamos arrays auxiliares
                datosRecibidos = new ArrayList<>();
                datosRecibidosRAW = "";
                datosRecibidos.add(String.valueOf(estado)); // Lo primero se añade un entero con el estado
                listaCaracteristicasTotalesParaSolicitar = new ArrayList<>();
                listaCaracteristicasRestantesPorSolicitar = new ArrayList<>();
                listaCaracteristicasRecibidas = new ArrayList<>();
                listaCaracteristicasTotalesParaEnviar = new ArrayList<>();
                listaCaracteristicasRestantesPorEnviar = new ArrayList<>();
                listaCaracteristicasEnviadas = new ArrayList<>();

                // Simulación de dispositivo por BT en modo debug
                if (debug) {
                    if (estado == ESTADO_SOLICITANDO_CONFIGURACION) {
                        datosRecibidos = new ArrayList<>();
                        datosRecibidos.add(String.valueOf(ESTADO_SOLICITANDO_CONFIGURACION));
                        datosRecibidos.add("00060");
                        datosRecibidos.add("00002");
                        datosRecibidos.add("00001");
                        datosRecibidos.add("15.0000000");
                        datosRecibidos.add("15.0000000");

                    } else if (estado == ESTADO_SOLICITANDO_SESIONES) {
                        datosRecibidos = new ArrayList<>();
                        datosRecibidos.add(String.valueOf(ESTADO_SOLICITANDO_SESIONES));
                        // Returned as one string, the same shape as a real transfer, which adds
                        // all accumulated RAW text as a single entry.
                        datosRecibidos.add(ejemploSesionesRecibidas); // Ejemplo de sesiones a recibir
                    }
                    // Debug mode returns before any timer or Bluetooth call. States other than
                    // these two get only the state entry.
                    return datosRecibidos;
                }

                // Si está en modo debug_solo_historico, y estamos solicitando un histórico, se devuelve un histórico simulado
                if (debug_solo_historico) {
                    if ((estado == ESTADO_SOLICITANDO_SESIONES)) {
                        datosRecibidos = new ArrayList<>();
                        datosRecibidos.add(String.valueOf(ESTADO_SOLICITANDO_SESIONES));
                        datosRecibidos.add(ejemploSesionesRecibidas); // Ejemplo de sesiones a recibir
                        return datosRecibidos;
                    }
                }

                // Temporizador de recepción
                temporizador = new TemporizadorRecepcionBackground();
                temporizador.timeout_a_usar = timeout_normal;
                // Started before connecting, so the inactivity timeout also covers scanning and
                // connection. The thread pool executor keeps it from queuing behind other
                // AsyncTasks.
                temporizador.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

                // Función que devuelve si ya estamos conectados a la Pulsera
                comprobarSiEstaConectado();

                // Comprobamos si ya estamos conectados (y bluetoothGatt ya es distinto de null, es decir, que se ha inicializado anteriormente la conexión BT con la pulsera)
                if (yaConectado && mBluetoothAdapter != null && bluetoothDevice != null && bluetoothGatt != null) {
                    Log.d("BRIROVIA", "Ya esta inicializada la conexion al dispositivo BT. Nos comunicamos directamente.");

                    // Comprobamos si estamos configurados para enviar la hora actual cada vez que nos conectemos con la pulsera
                    if (enviarHoraAlConectar) {
                        // The time is written once per connection; yaEnviadaHora is cleared on
                        // errors and on reconnection.
                        if (yaEnviadaHora) {
                            Log.d("BRIROVIA", "Ya hemos enviado la hora en esta conexión.");
                            comenzarComunicacionUnaVezInicializado();
                        } else {
                            // Must be set before the write so onCharacteristicWrite routes the
                            // confirmation to the time branch.
                            enviandoHora = true;
                            enviarHora();
                        }
                    } else {
                        comenzarComunicacionUnaVezInicializado();
                    }

                }
                // Si no estamos conectados, o bluetoothGatt no se ha inicializado, nos conectamos
                else {
                    Log.d("BRIROVIA", "No esta inicializada la conexion al dispositivo BT. Inicializando");
                    // Starts a scan; the connection and the first request follow from the scan and
                    // GATT callbacks.
                    inicializarConexionBT();
                }
            } else {
                Log.d("BRIROVIA", "Ya estamos con yaConectando, por lo que se omite intento de nueva inicialización");
            }

            // Busy wait on flags written by the callbacks. haTemporizado only refreshes the
            // dialog, so a timeout alone does not end this loop.
            while (!recibidosYEnviadosTodosLosDatos) {
                if (hayUnError || canceladoDesdeFueraPD) {
                    temporizador.cancel(true);

                    // Reseteo
                    if (hayUnError) {
                        // Only an error drops the connection state. After a user cancel the link
                        // is kept and the next call may reuse it.
                        yaConectando = false;
                        yaConectado = false;
                        yaEnviadaHora = false;
                    }

                    // datosRecibidos_copia is still null here.
                    return datosRecibidos_copia; // Devolvemos null en estos casos
                }
            }

            // Si se sale del while es porque se han recibido todos los datos
            temporizador.cancel(true);

            datosRecibidos_copia = datosRecibidos;

        } catch (Exception e) {
            Log.d("BRIROVIA", "Excepción en comunicarBT: " + e);
        }
        return datosRecibidos_copia;
    }

    // Se ejecuta cuando previamente ya se ha inicializando el bluetoothGatt (es decir, el gestor principal de BT)
    @TargetApi(21)
    public static void comenzarComunicacionUnaVezInicializado() {
        // Dispatches on estado; states not listed here start nothing.
        Log.d("BRIROVIA", "Ejecutando metodo comenzarComunicacionUnaVezInicializado()");

        try {
            // Se comienza la petición de las varias características recursivamente
            if (estado == ESTADO_DEBUG || estado == ESTADO_SOLICITANDO_CONFIGURACION || estado == ESTADO_TIEMPO_REAL_INICIAL || estado == ESTADO_TIEMPO_REAL || estado == ESTADO_BATERIA) {
                solicitarCaracteristicas();
            }
            // Se comienza la escritura de las varias características recursivamente
            else if (estado == ESTADO_ENVIANDO_CONFIGURACION || estado == ESTADO_CENTRADO) {
                escribirCaracteristicas();
            }
            // Se comienza la recepción de las sesiones historicas
            else if (estado == ESTADO_SOLICITANDO_SESIONES) {
                solicitarCaracteristicaRAWSize();
            } else if (estado == ESTADO_BORRAR) {
                // ESTADO_BORRAR is a single control write, and its confirmation ends the
                // operation.
                solicitarCaracteristicaRAWEscritura(SESION_BORRAR_SESIONES);
            }
        } catch (Exception e) {
            Log.d("BRIROVIA", "Excepción en comenzarComunicacionUnaVezInicializado: " + e);
        }
    }

    // Función llamada recursivamente para la petición de características
    public static void solicitarCaracteristicas() {
        // Issues one read and returns. The answer arrives in recibidaCaracteristica, which calls
        // back here for the next one. Only one read is kept outstanding, since BluetoothGatt
        // accepts a single pending operation at a time.
        Log.d("BRIROVIA", "Ejecutando metodo solicitarCaracteristicas()");

        try {

            // La primera vez (si la lista de características totales está vacía) cargamos las características a solicitar según el estado
            if (listaCaracteristicasTotalesParaSolicitar.size() == 0) {

                // The lists are filled only when the totals are empty. After a reconnection both
                // are rebuilt and the whole sequence is requested again.
                if (estado == ESTADO_DEBUG) {
                    listaCaracteristicasTotalesParaSolicitar.add(caracteristica_1_test);
                    listaCaracteristicasTotalesParaSolicitar.add(caracteristica_2_test);
                    listaCaracteristicasTotalesParaSolicitar.add(caracteristica_3_test);
                    listaCaracteristicasTotalesParaSolicitar.add(caracteristica_4_test);
                    // Copia de la lista de características totales
                    listaCaracteristicasRestantesPorSolicitar = new ArrayList<>(listaCaracteristicasTotalesParaSolicitar);

                } else if (estado == ESTADO_SOLICITANDO_CONFIGURACION) {
                    listaCaracteristicasTotalesParaSolicitar.add(caracteristica_t_inactividad);
                    listaCaracteristicasTotalesParaSolicitar.add(caracteristica_t_encendido_leds);
                    listaCaracteristicasTotalesParaSolicitar.add(caracteristica_tolerancia_x);
                    listaCaracteristicasTotalesParaSolicitar.add(caracteristica_tolerancia_y);

                    // Adds a sixth read, so the result grows from 5 to 6 entries including the
                    // state.
                    if (comprobarSiempreEstadoBateria) {
                        listaCaracteristicasTotalesParaSolicitar.add(caracteristica_bateria);
                    }

                    // Copia de la lista de características totales
                    listaCaracteristicasRestantesPorSolicitar = new ArrayList<>(listaCaracteristicasTotalesParaSolicitar);

                } else if (estado == ESTADO_TIEMPO_REAL_INICIAL) {
                    listaCaracteristicasTotalesParaSolicitar.add(caracteristica_epoch);
                    listaCaracteristicasTotalesParaSolicitar.add(caracteristica_x);
                    listaCaracteristicasTotalesParaSolicitar.add(caracteristica_y);
                    listaCaracteristicasTotalesParaSolicitar.add(caracteristica_t_inicio_sesion); // Tiempo de inicio de la sesión en la que estamos
                    listaCaracteristicasTotalesParaSolicitar.add(caracteristica_tolerancia_x_tiemporeal);
                    listaCaracteristicasTotalesParaSolicitar.add(caracteristica_tolerancia_y_tiemporeal);
                    listaCaracteristicasTotalesParaSolicitar.add(caracteristica_t_encendido_leds_tiemporeal);

                    if (comprobarSiempreEstadoBateria) {
                        listaCaracteristicasTotalesParaSolicitar.add(caracteristica_bateria_tiemporeal);
                    }

                    // Copia de la lista de características totales
                    listaCaracteristicasRestantesPorSolicitar = new ArrayList<>(listaCaracteristicasTotalesParaSolicitar);
                } else if (estado == ESTADO_TIEMPO_REAL) {
                    // Repeated polling reads only the time and the two axes, so the result has 4
                    // entries.
                    listaCaracteristicasTotalesParaSolicitar.add(caracteristica_epoch);
                    listaCaracteristicasTotalesParaSolicitar.add(caracteristica_x);
                    listaCaracteristicasTotalesParaSolicitar.add(caracteristica_y);

                    // Copia de la lista de características totales
                    listaCaracteristicasRestantesPorSolicitar = new ArrayList<>(listaCaracteristicasTotalesParaSolicitar);
                } else if (estado == ESTADO_BATERIA) {
                    // The periodic battery check during real time: one read, so 2 entries.
                    listaCaracteristicasTotalesParaSolicitar.add(caracteristica_bateria_tiemporeal);
                    listaCaracteristicasRestantesPorSolicitar = new ArrayList<>(listaCaracteristicasTotalesParaSolicitar);
                }
            }

            // Pedimos sólo si la lista no está vacía
            if (listaCaracteristicasRestantesPorSolicitar.size() != 0) {
                // Realizamos la petición de la primera de las características
                Log.d("BRIROVIA", "Solicitamos caracteristica: " + String.valueOf(listaCaracteristicasRestantesPorSolicitar.get(0)));
                // The service is chosen by estado. getService returns null for a missing service,
                // and the resulting exception leads to a disconnect and a retry.
                if (estado == ESTADO_DEBUG) {
                    bluetoothGatt.readCharacteristic(bluetoothGatt.getService(servicio_test).getCharacteristic(listaCaracteristicasRestantesPorSolicitar.get(0)));
                } else if (estado == ESTADO_SOLICITANDO_CONFIGURACION) {
                    bluetoothGatt.readCharacteristic(bluetoothGatt.getService(servicio_configuracion).getCharacteristic(listaCaracteristicasRestantesPorSolicitar.get(0)));
                } else if (estado == ESTADO_TIEMPO_REAL_INICIAL || estado == ESTADO_TIEMPO_REAL || estado == ESTADO_BATERIA) {
                    bluetoothGatt.readCharacteristic(bluetoothGatt.getService(servicio_tiempo_real).getCharacteristic(listaCaracteristicasRestantesPorSolicitar.get(0)));
                }
            }

        } catch (Exception e) {
            Log.d("BRIROVIA", "Excepción en solicitarCaracteristicas: " + e);
            // Desconectamos
            bluetoothGatt.disconnect();
        }
    }

    // Recibimos la información como un byte array
    public static void recibidaCaracteristica(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        // Handles one read answer for the list-driven states. A null or empty list of totals means
        // the answer belongs to a connection that was reset, so it is dropped.
        Log.d("BRIROVIA", "Ejecutando metodo recibidaCaracteristica()");

        try {

            // Primero se comprueba que la lista no sea nula, es decir, que hemos iniciado una instancia
            if (listaCaracteristicasTotalesParaSolicitar != null) {

                // Si la lista está vacía, la característica viene de una conexión anterior
                if (listaCaracteristicasTotalesParaSolicitar.size() == 0) {
                    Log.d("BRIROVIA", "Hemos recibido característica sin pedirla (de una conexión anterior). Ignoramos");
                } else {

                    // characteristic.getValue() es lo que ha recibido la Pulsera
                    byte[] data = characteristic.getValue();
                    if (data != null) {
                        // The value is appended before its UUID is checked, so an answer that is
                        // not the expected one still adds an entry. Bytes are decoded with the
                        // platform default charset (UTF-8 on Android).
                        datosRecibidos.add(new String(data));
                    }
                    Log.d("BRIROVIA", "Datos recibidos RAW: " + (datosRecibidos));

                    // Se comprueba si la característica recibida coincide con la que estamos esperando recibir
                    if (listaCaracteristicasRestantesPorSolicitar.get(0).equals(characteristic.getUuid())) {
                        Log.d("BRIROVIA", "Recibida la característica esperada");
                        // Lo añadimos a la lista de recepcionadas
                        listaCaracteristicasRecibidas.add(characteristic.getUuid());
                        // Y lo borramos de la lista de pendientes de solicitar
                        listaCaracteristicasRestantesPorSolicitar.remove(0);

                    } else {
                        Log.d("BRIROVIA", "Recibida característica no esperada. Ignoramos");
                    }

                    // Cuando se ha quitado la última de las características comprobamos si estamos recibidas todas las necesarias
                    if (listaCaracteristicasRestantesPorSolicitar.size() == 0) {
                        // Completion requires every requested UUID in
                        // listaCaracteristicasRecibidas. Otherwise it disconnects, which through
                        // onConnectionStateChange starts a reconnection and a full retry.
                        Log.d("BRIROVIA", "Hemos solicitado todas las caracteristicas. Comprobando si hemos recibido todas las necesarias");
                        boolean deMomentoEstanTodas = true;
                        for (UUID caracteristicaARecibir : listaCaracteristicasTotalesParaSolicitar) {
                            if (!listaCaracteristicasRecibidas.contains(caracteristicaARecibir)) {
                                Log.d("BRIROVIA", "Error: No hemos recibido todas las caracteristicas necesarias.");

                                deMomentoEstanTodas = false;
                                // Desconectamos
                                bluetoothGatt.disconnect();
                                break;
                            }
                        }

                        if (deMomentoEstanTodas) {
                            Log.d("BRIROVIA", "Hemos recibido todas las caracteristicas");
                            // Releases the wait loop in comunicarBT.
                            recibidosYEnviadosTodosLosDatos = true;
                        }
                    } else {
                        Log.d("BRIROVIA", "Aún nos faltan caracteristicas por recibir");
                        // The next read is sent only after this answer.
                        solicitarCaracteristicas();
                    }
                }
            } else {
                Log.d("BRIROVIA", "Hemos recibido característica sin pedirla (de una conexión anterior). Ignoramos");
            }

        } catch (Exception e) {
            Log.d("BRIROVIA", "Excepción en recibidaCaracteristica: " + e);
            // Desconectamos
            bluetoothGatt.disconnect();
        }
    }

    // Función equivalente a pedir las características, pero escribiendo
    // En este caso las características a escribir no están guardadas, y las recibimos previamente en "datosAEnviar"
    public static void escribirCaracteristicas() {
        // Writes one value at a time, pairing the head of listaCaracteristicasRestantesPorEnviar
        // with the head of datosAEnviar. For ESTADO_ENVIANDO_CONFIGURACION the caller must supply
        // five strings in this order: inactividad, encendido leds, tolerancia x, tolerancia y,
        // current time epoch. For ESTADO_CENTRADO it must supply two: x, then y.
        Log.d("BRIROVIA", "Ejecutando metodo escribirCaracteristica()");

        try {
            // La primera vez debemos cargar nosotros estas características
            if (listaCaracteristicasTotalesParaEnviar.size() == 0) {

                if (estado == ESTADO_ENVIANDO_CONFIGURACION) {
                    listaCaracteristicasTotalesParaEnviar.add(caracteristica_t_inactividad);
                    listaCaracteristicasTotalesParaEnviar.add(caracteristica_t_encendido_leds);
                    listaCaracteristicasTotalesParaEnviar.add(caracteristica_tolerancia_x);
                    listaCaracteristicasTotalesParaEnviar.add(caracteristica_tolerancia_y);
                    // The fifth value goes to the same characteristic that enviarHora writes.
                    listaCaracteristicasTotalesParaEnviar.add(caracteristica_current_time_epoch);
                    // Copia de la lista de características totales
                    listaCaracteristicasRestantesPorEnviar = new ArrayList<>(listaCaracteristicasTotalesParaEnviar);

                } else if (estado == ESTADO_CENTRADO) {
                    listaCaracteristicasTotalesParaEnviar.add(caracteristica_x_centrado);
                    listaCaracteristicasTotalesParaEnviar.add(caracteristica_y_centrado);
                    // Copia de la lista de características totales
                    listaCaracteristicasRestantesPorEnviar = new ArrayList<>(listaCaracteristicasTotalesParaEnviar);
                }
            }

            // Comprobamos que la lista no esté vacía
            if (listaCaracteristicasRestantesPorEnviar.size() != 0) {
                Log.d("BRIROVIA", "Enviamos caracteristica: " + String.valueOf(listaCaracteristicasRestantesPorEnviar.get(0)));

                // Se escribe la siguiente caracteristica
                BluetoothGattCharacteristic a_enviar = null;

                // Modificamos la característica 0 con el valor disponible en datosAEnviar.get(0)
                if (estado == ESTADO_CENTRADO) {
                    // The centring characteristics are looked up in servicio_tiempo_real.
                    a_enviar = bluetoothGatt.getService(servicio_tiempo_real).getCharacteristic(listaCaracteristicasRestantesPorEnviar.get(0));
                } else if (estado == ESTADO_ENVIANDO_CONFIGURACION) {
                    a_enviar = bluetoothGatt.getService(servicio_configuracion).getCharacteristic(listaCaracteristicasRestantesPorEnviar.get(0));
                }
                // Se envía como byte array
                byte[] datosAEnviarAhora = datosAEnviar.get(0).getBytes();
                // Sent as the text's bytes in the platform default charset, not as a binary
                // number.
                a_enviar.setValue(datosAEnviarAhora);
                bluetoothGatt.writeCharacteristic(a_enviar);
            }

        } catch (Exception e) {
            Log.d("BRIROVIA", "Excepción en escribirCaracteristicas: " + e);
            // Desconectamos
            bluetoothGatt.disconnect();
        }
    }

    /**
     * Writes System.currentTimeMillis() as 15 zero-padded digits, e.g. 1466451825150 becomes
     * "001466451825150" (BYTES_LONG characters). Callers set enviandoHora first so the
     * confirmation is recognised.
     */
    public static void enviarHora() {
        Log.d("BRIROVIA", "Ejecutando metodo enviarHora()");

        try {
            // Se envía el tiempo actual en milisegundos, con 15 dígitos
            BluetoothGattCharacteristic a_enviar = bluetoothGatt.getService(servicio_configuracion).getCharacteristic(caracteristica_current_time_epoch);
            long current_time_epoch = System.currentTimeMillis();
            a_enviar.setValue(String.format(Locale.ROOT, "%015d", current_time_epoch).getBytes());
            Log.d("BRIROVIA", "Enviando hora: " + String.format(Locale.ROOT, "%015d", current_time_epoch));
            bluetoothGatt.writeCharacteristic(a_enviar);

        } catch (Exception e) {
            Log.d("BRIROVIA", "Excepción en enviarHora: " + e);
            // Desconectamos
            bluetoothGatt.disconnect();
        }
    }

    // Recibimos la confirmación de la caracteristica enviada
    public static void recibidaConfirmacionDeEscritura(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        // Counterpart of recibidaCaracteristica for writes. The heads of
        // listaCaracteristicasRestantesPorEnviar and datosAEnviar are removed together, and only
        // when the confirmed UUID matches. A mismatched confirmation leaves both lists as they
        // are, so the same value is written again.
        Log.d("BRIROVIA", "Ejecutando metodo recibidaConfirmacionDeEscritura()");

        try {
            // Primero se comprueba que la lista no sea nula, es decir, que hemos iniciado una instancia
            if (listaCaracteristicasTotalesParaEnviar != null) {

                // Si la lista está vacía, la confirmación viene de una conexión anterior
                if (listaCaracteristicasTotalesParaEnviar.size() == 0) {
                    Log.d("BRIROVIA", "Hemos recibido confirmación de escritura de característica sin enviarla (de una conexión anterior). Ignoramos");
                } else {

                    // Se comprueba si la característica coincide con la que estamos esperando confirmación
                    if (listaCaracteristicasRestantesPorEnviar.get(0).equals(characteristic.getUuid())) {
                        Log.d("BRIROVIA", "Confirmada la escritura de la característica esperada");
                        // Lo añadimos a la lista de enviadas
                        listaCaracteristicasEnviadas.add(characteristic.getUuid());
                        // Lo borramos de la lista de pendientes de enviar
                        listaCaracteristicasRestantesPorEnviar.remove(0);
                        // Y borramos los datos del array de datosAEnviar
                        datosAEnviar.remove(0);

                    } else {
                        Log.d("BRIROVIA", "Recibida confirmación de característica no esperada. Ignoramos");
                    }

                    // Cuando se ha quitado la última de las características comprobamos si se han enviado todas
                    if (listaCaracteristicasRestantesPorEnviar.size() == 0) {
                        Log.d("BRIROVIA", "Hemos enviado todas las caracteristicas. Comprobando si hemos enviado todas las necesarias");
                        boolean deMomentoEstanTodas = true;

                        Log.d("BRIROVIA", "listaCaracteristicasTotalesParaEnviar: " + listaCaracteristicasTotalesParaEnviar.toString());
                        Log.d("BRIROVIA", "listaCaracteristicasEnviadas: " + listaCaracteristicasEnviadas.toString());
                        // Every UUID in the totals must appear among the sent ones. A missing one
                        // disconnects and triggers a full retry.
                        for (UUID caracteristicaAEnviar : listaCaracteristicasTotalesParaEnviar) {
                            if (!listaCaracteristicasEnviadas.contains(caracteristicaAEnviar)) {
                                Log.d("BRIROVIA", "Error: No hemos enviado todas las caracteristicas necesarias.");

                                deMomentoEstanTodas = false;
                                // Desconectamos
                                bluetoothGatt.disconnect();
                                break;
                            }
                        }

                        if (deMomentoEstanTodas) {
                            Log.d("BRIROVIA", "Hemos enviado todas las caracteristicas");
                            recibidosYEnviadosTodosLosDatos = true;
                        }
                    } else {
                        Log.d("BRIROVIA", "Aún nos faltan caracteristicas por enviar");
                        escribirCaracteristicas();
                    }
                }
            } else {
                Log.d("BRIROVIA", "Hemos recibido confirmación de escritura de característica sin enviarla (de una conexión anterior). Ignoramos");
            }
        } catch (Exception e) {
            Log.d("BRIROVIA", "Excepción en recibidaConfirmacionDeEscritura: " + e);
            // Desconectamos
            bluetoothGatt.disconnect();
        }
    }

    // Solicita el tamaño total de las sesiones historicas
    public static void solicitarCaracteristicaRAWSize() {
        // First step of the session transfer: read the size, write SESION_REINICIO_DATOS, then
        // alternate raw reads with SESION_MAS_DATOS writes until the end marker, and finally write
        // SESION_BORRAR_SESIONES. The solicitando* flags tell the callbacks which step an answer
        // belongs to.
        Log.d("BRIROVIA", "Ejecutando metodo solicitarCaracteristicaRAWSize()");
        try {
            // Set before the read so the answer is routed to recibidaCaracteristicaRAWSize.
            solicitandoRawSize = true;
            bluetoothGatt.readCharacteristic(bluetoothGatt.getService(servicio_sesiones).getCharacteristic(caracteristica_sesiones_size));
        } catch (Exception e) {
            Log.d("BRIROVIA", "Excepción en solicitarCaracteristicaRAWSize: " + e);
            // Desconectamos
            bluetoothGatt.disconnect();
        }
    }

    // Escribe el valor de control de la lectura de sesiones historicas (SESION_*)
    public static void solicitarCaracteristicaRAWEscritura(int valor) {
        Log.d("BRIROVIA", "Ejecutando metodo solicitarCaracteristicaRAWEscritura()");
        try {
            // Set before the write so its confirmation triggers the next raw read, unless
            // yaSePuedenBorrarSesiones is set, which takes priority.
            solicitandoCaracteristicaRawEscritura = true;
            BluetoothGattCharacteristic a_enviar = bluetoothGatt.getService(servicio_sesiones).getCharacteristic(caracteristica_sesiones_raw_count);
            // Five zero-padded digits, e.g. 2 becomes "00002".
            a_enviar.setValue(String.format(Locale.ROOT, "%05d", valor));
            bluetoothGatt.writeCharacteristic(a_enviar);
        } catch (Exception e) {
            Log.d("BRIROVIA", "Excepción en solicitarCaracteristicaRAWEscritura: " + e);
            // Desconectamos
            bluetoothGatt.disconnect();
        }
    }

    // Solicita el siguiente bloque de datos de las sesiones historicas
    public static void solicitarCaracteristicaRAWLectura() {
        Log.d("BRIROVIA", "Ejecutando metodo solicitarCaracteristicaRAWLectura()");
        try {
            // Set before the read so the answer is routed to recibidaCaracteristicaRAW.
            solicitandoCaracteristicaRawLectura = true;
            bluetoothGatt.readCharacteristic(bluetoothGatt.getService(servicio_sesiones).getCharacteristic(caracteristica_sesiones_raw));
        } catch (Exception e) {
            Log.d("BRIROVIA", "Excepción en solicitarCaracteristicaRAWLectura: " + e);
            // Desconectamos
            bluetoothGatt.disconnect();
        }
    }

    // Lectura del tamaño total de las sesiones historicas
    public static void recibidaCaracteristicaRAWSize(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        Log.d("BRIROVIA", "Ejecutando metodo recibidaCaracteristicaRAWSize()");

        try {
            byte[] data = characteristic.getValue(); // Se reciben bytes
            if (data != null) {
                String size = new String(data);
                // Non-numeric or empty text throws and disconnects, which restarts the whole
                // transfer.
                rawSize = Integer.parseInt(size);
                // Reiniciamos el progreso
                if (pd != null) {
                    pd.setProgress(0);
                }
                // Continuamos
                solicitarCaracteristicaRAWEscritura(SESION_REINICIO_DATOS); // Reiniciamos la lectura
            } else {
                Log.d("BRIROVIA", "(RAW) Error al recibir característica de size: null");
                bluetoothGatt.disconnect();
            }
        } catch (Exception e) {
            Log.d("BRIROVIA", "Excepción en recibidaCaracteristicaRAWSize: " + e);
            // Desconectamos
            bluetoothGatt.disconnect();
        }
    }

    // Lectura de un bloque de datos de las sesiones historicas
    public static void recibidaCaracteristicaRAW(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        // Appends one chunk to datosRecibidosRAW and asks for the next.
        Log.d("BRIROVIA", "Ejecutando metodo recibidaCaracteristicaRAW()");

        try {
            byte[] data = characteristic.getValue(); // Se reciben bytes
            if (data != null) {
                String sesionesRecibidas = new String(data);

                // Se comprueba si ha llegado el fin de datos
                if (sesionesRecibidas.contains(SESION_END_OF_DATA)) {
                    // split takes a regular expression, but '#' has no special meaning, so this
                    // splits on the literal character. Trailing empty parts are dropped: "abc#def"
                    // gives ["abc","def"] and keeps "abc", "abc#" gives ["abc"], and "#" gives [].
                    String[] sesionSinEndOfData = sesionesRecibidas.split(SESION_END_OF_DATA); // Lo que quede a la derecha de SESION_END_OF_DATA se descarta
                    if (sesionSinEndOfData != null) {
                        // Only a chunk made of nothing but end markers reaches the else branch and
                        // ends the transfer. A chunk with text before the marker is appended and
                        // another chunk is still requested. A chunk starting with the marker
                        // appends nothing and also requests more.
                        if (sesionSinEndOfData.length != 0) { // Si solo llega SESION_END_OF_DATA, split devuelve un array vacío
                            Log.d("BRIROVIA", "(RAW) [Leida Caracteristica] Leidos un total de " + datosRecibidosRAW.length() + " Bytes. Solicitamos actualizacion");
                            datosRecibidosRAW = datosRecibidosRAW + sesionSinEndOfData[0];
                            // Actualizamos el progreso
                            if (rawSize != 0) {
                                // Scales received characters to the dialog's maximum, e.g. 250
                                // characters of a 1000-character total with a maximum of 100 gives
                                // 25. Integer division truncates.
                                pd.setProgress(datosRecibidosRAW.length() * pd.getMax() / rawSize);
                            }
                            solicitarCaracteristicaRAWEscritura(SESION_MAS_DATOS); // Pedimos más bytes
                        } else {
                            // End marker alone: fill the bar and set yaSePuedenBorrarSesiones so
                            // the next write confirmation finishes the operation. Then ask the
                            // device to delete what was read.
                            Log.d("BRIROVIA", "(RAW) [Leida Sesion] DETECTADA LINEA END_OF_DATA. Leidos un total de " + datosRecibidosRAW.length() + " Bytes.");
                            // Actualizamos el progreso
                            pd.setProgress(pd.getMax());
                            // Le indicamos que se puede proceder al borrado de las sesiones leídas
                            yaSePuedenBorrarSesiones = true;
                            // No se vuelve a pedir actualización (sino pedir el borrado de las sesiones leídas)
                            solicitarCaracteristicaRAWEscritura(SESION_BORRAR_SESIONES);
                        }
                    } else {
                        Log.d("BRIROVIA", "(RAW) Error al procesar datos con END_OF_DATA");
                        bluetoothGatt.disconnect();
                    }
                } else { // Cogemos la caracteristica como venía

                    Log.d("BRIROVIA", "(RAW) [Leida Caracteristica (sin EOD)] Leidos un total de " + datosRecibidosRAW.length() + " Bytes. Solicitamos actualizacion");
                    // No marker, so the chunk is kept whole.
                    datosRecibidosRAW = datosRecibidosRAW + sesionesRecibidas;
                    // Actualizamos el progreso
                    if (rawSize != 0) {
                        pd.setProgress(datosRecibidosRAW.length() * pd.getMax() / rawSize);
                    }
                    solicitarCaracteristicaRAWEscritura(SESION_MAS_DATOS); // Pedimos más bytes
                }
            } else {
                Log.d("BRIROVIA", "(RAW) Error al recibir característica de sesión: null");
                bluetoothGatt.disconnect();
            }

        } catch (Exception e) {
            Log.d("BRIROVIA", "Excepción en recibidaCaracteristicaRAW: " + e);
            // Desconectamos
            bluetoothGatt.disconnect();
        }
    }

    // Inicia la conexión con el dispositivo Bluetooth
    public static void inicializarConexionBT() {
        // Gets the adapter and starts scanning. Also used by reconectarEnVivo and by the discovery
        // timer.
        Log.d("BRIROVIA", "Ejecutando metodo inicializarConexionBT()");

        try {
            // Inicializamos el adaptador de bluetooth
            BluetoothManager bm = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
            mBluetoothAdapter = bm.getAdapter();

            // Comienza la búsqueda de dispositivos
            escanearDispositivosBT();

        } catch (Exception e) {
            Log.d("BRIROVIA", "Excepción en inicializarConexionBT: " + e);
            // Desconectamos
            bluetoothGatt.disconnect();
        }
    }

    // Escanear dispositivos BT
    @TargetApi(21)
    public static void escanearDispositivosBT() {
        // With descubriendo set, matching devices are only listed; otherwise the first acceptable
        // result starts a connection. Each call builds a new callback, and the stop calls use that
        // exact instance.
        Log.d("BRIROVIA", "Ejecutando metodo escanearDispositivosBT()");

        try {

            // Si la lista aún no existe se inicializa
            if (dispositivosDisponibles == null) {
                dispositivosDisponibles = new ArrayList<>();
            }

            // Scan Bluetooth de forma distinta según la versión de la API
            if (Build.VERSION.SDK_INT > 20) {
                // API level 21 and above use BluetoothLeScanner; lower levels use the adapter's
                // startLeScan. TemporizadorPrimerDescubrimientoBackground stops the scan with the
                // same condition, so both must change together.
                bluetoothLeScanner = mBluetoothAdapter.getBluetoothLeScanner();
                scanCallback = new ScanCallback() {
                    @Override
                    public void onScanResult(int callbackType, ScanResult result) {
                        BluetoothDevice bluetoothDevice = result.getDevice();
                        if (bluetoothDevice.getName() != null) {
                            Log.d("BRIROVIA", "Encontrado dispositivo BT (API > 21) con Nombre: " + bluetoothDevice.getName() + " y MAC: " + bluetoothDevice.getAddress());

                            // Only devices advertising a name equal to id_dispositivo are
                            // accepted, unless debug is on. Unnamed devices are always skipped.
                            if (bluetoothDevice.getName().equals(id_dispositivo) || debug) {
                                if (descubriendo) {
                                    Log.d("BRIROVIA", "Añadiendo dispositivo BT con Nombre: " + bluetoothDevice.getName() + " y MAC: " + bluetoothDevice.getAddress() + " a la lista de descubrimientos");
                                    // Lo añadimos sino estaba ya incluido en la lista.
                                    if (!dispositivosDisponibles.contains(ultimos6DigitosMac(bluetoothDevice.getAddress()))) {
                                        Log.d("BRIROVIA", "No estaba incluido el dispositivo. Lo añadimos");
                                        dispositivosDisponibles.add(ultimos6DigitosMac(bluetoothDevice.getAddress()));
                                    } else {
                                        Log.d("BRIROVIA", "Ya estaba incluido el dispositivo. Lo ignoramos");
                                    }
                                    // Return so nothing connects during discovery.
                                    return;
                                }
                                // Guards against a second connection from later results of the
                                // same scan.
                                if (!yaConectando && !yaConectado) {
                                    // Se conecta con el primero que se encuentre, o con el almacenado en las preferencias
                                    if (conectarConElPrimeroQueSeEncuentre) {
                                        Log.d("BRIROVIA", "Conectando a dispositivo BT (API > 21) con Nombre: " + bluetoothDevice.getName() + " y MAC: " + bluetoothDevice.getAddress());
                                        // Set before stopping the scan and connecting, so any
                                        // result still delivered is rejected by the check above.
                                        yaConectando = true;
                                        ComunicacionBT_LE.bluetoothDevice = bluetoothDevice;
                                        bluetoothLeScanner.stopScan(this);
                                        conectarConDispositivoBT();
                                    } else {
                                        // Primero comprobamos si hay una dirección guardada
                                        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
                                        // The preference must hold the same last-six-digit form
                                        // that ultimos6DigitosMac produces, e.g. "DDEEFF" for
                                        // address AA:BB:CC:DD:EE:FF. A full address would never
                                        // match.
                                        if (pref.getString("DireccionMacAConectar", null) != null) {

                                            // Solo conectamos si encontramos el dispositivo asignado
                                            if (ultimos6DigitosMac(bluetoothDevice.getAddress()).equals(pref.getString("DireccionMacAConectar", null))) {
                                                Log.d("BRIROVIA", "Conectando a dispositivo BT (API > 21) con Nombre: " + bluetoothDevice.getName() + " y MAC: " + bluetoothDevice.getAddress());
                                                yaConectando = true;
                                                ComunicacionBT_LE.bluetoothDevice = bluetoothDevice;
                                                bluetoothLeScanner.stopScan(this);
                                                conectarConDispositivoBT();
                                            } else {
                                                Log.d("BRIROVIA", "El dispositivo " + ultimos6DigitosMac(bluetoothDevice.getAddress()) + " no conicide con la dirección MAC a conectar, que es: " + pref.getString("DireccionMacAConectar", null));
                                            }
                                        } else {
                                            Log.d("BRIROVIA", "No hay direccion MAC almacenada. No debería ocurrir, ya que se comprueba en MenuPrincipal");
                                        }
                                    }
                                } else {
                                    Log.d("BRIROVIA", "Ya intentando conexion a dispositivo BT con Nombre: " + bluetoothDevice.getName() + " y MAC: " + bluetoothDevice.getAddress() + ". No nos conectamos");
                                }
                            } else {
                                Log.d("BRIROVIA", "Encontrado dispositivo no reconocido. No nos conectamos.");
                            }
                        } else {
                            Log.d("BRIROVIA", "Encontrado dispositivo no reconocido. No nos conectamos.");
                        }

                    }
                };
                bluetoothLeScanner.startScan(scanCallback);
            } else {
                leScanCallback = new BluetoothAdapter.LeScanCallback() {
                    @Override
                    public void onLeScan(BluetoothDevice bluetoothDeviceLocal, int rssi, byte[] scanRecord) {
                        if (bluetoothDeviceLocal.getName() != null) {
                            Log.d("BRIROVIA", "Encontrado dispositivo BT (API <= 21) con Nombre: " + bluetoothDeviceLocal.getName() + " y MAC: " + bluetoothDeviceLocal.getAddress());

                            if (bluetoothDeviceLocal.getName().equals(id_dispositivo) || debug) {
                                if (descubriendo) {

                                    Log.d("BRIROVIA", "Añadiendo dispositivo BT con Nombre: " + bluetoothDeviceLocal.getName() + " y MAC: " + bluetoothDeviceLocal.getAddress() + " a la lista de descubrimientos");
                                    // Lo añadimos sino estaba ya incluido en la lista.
                                    if (!dispositivosDisponibles.contains(ultimos6DigitosMac(bluetoothDeviceLocal.getAddress()))) {
                                        Log.d("BRIROVIA", "No estaba incluido el dispositivo. Lo añadimos");
                                        dispositivosDisponibles.add(ultimos6DigitosMac(bluetoothDeviceLocal.getAddress()));
                                    } else {
                                        Log.d("BRIROVIA", "Ya estaba incluido el dispositivo. Lo ignoramos");
                                    }
                                    return;
                                }
                                // Same rules as the newer scan API branch.
                                if (!yaConectando && !yaConectado) {

                                    // Se conecta con el primero que se encuentre, o con el almacenado en las preferencias
                                    if (conectarConElPrimeroQueSeEncuentre) {
                                        Log.d("BRIROVIA", "Conectando a dispositivo BT (API <= 21) con Nombre: " + bluetoothDeviceLocal.getName() + " y MAC: " + bluetoothDeviceLocal.getAddress());
                                        yaConectando = true;
                                        bluetoothDevice = bluetoothDeviceLocal;
                                        mBluetoothAdapter.stopLeScan(this);
                                        conectarConDispositivoBT();
                                    } else {
                                        // Primero comprobamos si hay una dirección guardada
                                        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
                                        if (pref.getString("DireccionMacAConectar", null) != null) {

                                            // Solo conectamos si encontramos el dispositivo asignado
                                            if (ultimos6DigitosMac(bluetoothDeviceLocal.getAddress()).equals(pref.getString("DireccionMacAConectar", null))) {
                                                Log.d("BRIROVIA", "Conectando a dispositivo BT (API <= 21) con Nombre: " + bluetoothDeviceLocal.getName() + " y MAC: " + bluetoothDeviceLocal.getAddress());
                                                yaConectando = true;
                                                bluetoothDevice = bluetoothDeviceLocal;
                                                mBluetoothAdapter.stopLeScan(this);
                                                conectarConDispositivoBT();
                                            } else {
                                                Log.d("BRIROVIA", "El dispositivo " + ultimos6DigitosMac(bluetoothDeviceLocal.getAddress()) + " no conicide con la dirección MAC a conectar, que es: " + pref.getString("DireccionMacAConectar", null));
                                            }
                                        } else {
                                            Log.d("BRIROVIA", "No hay direccion MAC almacenada. No debería ocurrir, ya que se comprueba en MenuPrincipal");
                                        }
                                    }
                                } else {
                                    Log.d("BRIROVIA", "Ya intentando conexion a dispositivo BT con Nombre: " + bluetoothDeviceLocal.getName() + " y MAC: " + bluetoothDeviceLocal.getAddress() + ". No nos conectamos");
                                }
                            } else {
                                Log.d("BRIROVIA", "Dispositivo no reconocido. No nos conectamos.");
                            }
                        } else {
                            Log.d("BRIROVIA", "Dispositivo no reconocido. No nos conectamos.");
                        }
                    }
                };
                mBluetoothAdapter.startLeScan(leScanCallback);
            }
        } catch (Exception e) {
            Log.d("BRIROVIA", "Excepción en escanearDispositivosBT: " + e);
            // Desconectamos, si había conexión
            if (bluetoothGatt != null) bluetoothGatt.disconnect();
        }
    }

    // Inicializa la conexión por bluetooth al dispositivo
    public static void conectarConDispositivoBT() {
        // Creates the GATT callback and connects to bluetoothDevice. Every callback first compares
        // gatt with bluetoothGatt, because each reconnection replaces bluetoothGatt and late
        // events from an earlier connection must not drive the current exchange.
        Log.d("BRIROVIA", "Ejecutando metodo conectarConDispositivoBT()");

        try {
            btleGattCallback = new BluetoothGattCallback() {

                @Override
                public void onCharacteristicRead(BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic, int status) {
                    Log.d("BRIROVIA", "Recibido Callback BT onCharacteristicRead()");

                    try {
                        // Se comprueba que quien ha respondido es el dispositivo al que nos hemos conectado, sino se ignora
                        if (gatt.equals(bluetoothGatt)) {
                            // Comprobamos si está activo o nos ha borrado la pd
                            if (!hayUnError && !canceladoDesdeFueraPD) {
                                // Renovamos el temporizador cada vez que recibamos datos
                                Log.d("BRIROVIA", "Reiniciando temporizador de recepcion");
                                // Restart the inactivity timer on each answer. cancel(true)
                                // interrupts its sleep, and a cancelled task does not run
                                // onPostExecute, so haTemporizado fires only after timeout_normal
                                // ms without answers.
                                temporizador.cancel(true);
                                temporizador = new TemporizadorRecepcionBackground();
                                temporizador.timeout_a_usar = timeout_normal;
                                temporizador.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                if (estado == ESTADO_DEBUG || estado == ESTADO_SOLICITANDO_CONFIGURACION || estado == ESTADO_TIEMPO_REAL_INICIAL || estado == ESTADO_TIEMPO_REAL || estado == ESTADO_BATERIA) {
                                    recibidaCaracteristica(gatt, characteristic);
                                } else if (estado == ESTADO_SOLICITANDO_SESIONES) {
                                    // Se pasa a las correspondientes funciones
                                    if (solicitandoRawSize) {
                                        // Each flag is cleared before dispatch so a repeated
                                        // answer for the same request is not processed twice.
                                        // Answers with neither flag set are dropped.
                                        solicitandoRawSize = false;
                                        recibidaCaracteristicaRAWSize(gatt, characteristic);
                                    } else if (solicitandoCaracteristicaRawLectura) {
                                        solicitandoCaracteristicaRawLectura = false;
                                        recibidaCaracteristicaRAW(gatt, characteristic);
                                    }
                                }
                            } else {
                                Log.d("BRIROVIA", "Ignoramos onCharacteristicRead()");
                            }
                        } else {
                            Log.d("BRIROVIA", "Recibido Callback onCharacteristicRead() de un dispositivo al que no estamos conectados. Ignoramos.");
                        }
                    } catch (Exception e) {
                        Log.d("BRIROVIA", "Excepción en onCharacteristicRead: " + e);
                    }
                }

                @Override
                public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
                    Log.d("BRIROVIA", "Recibido Callback BT onCharacteristicWrite()");

                    try {
                        // Se comprueba que quien ha respondido es el dispositivo al que nos hemos conectado, sino se ignora
                        if (gatt.equals(bluetoothGatt)) {
                            // Comprobamos si está activo o nos ha borrado la pd
                            if (!hayUnError && !canceladoDesdeFueraPD) {
                                // Renovamos el temporizador cada vez que recibamos datos
                                Log.d("BRIROVIA", "Reiniciando temporizador de recepcion");
                                temporizador.cancel(true);
                                temporizador = new TemporizadorRecepcionBackground();
                                temporizador.timeout_a_usar = timeout_normal;
                                temporizador.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

                                // The time write is checked before the state, so its confirmation
                                // only starts the real exchange and is never taken as a state
                                // answer.
                                if (enviandoHora) {
                                    Log.d("BRIROVIA", "Recibida confirmación de escritura de hora");
                                    // Blocks this callback thread for tiempoEsperaAHoraAjustada ms
                                    // before the first request goes out.
                                    Thread.sleep(tiempoEsperaAHoraAjustada); // Esperamos a que ajuste la hora antes de proceder
                                    enviandoHora = false;
                                    // Marks the time as sent for this connection, so a later
                                    // comunicarBT on the same link skips it.
                                    yaEnviadaHora = true;
                                    comenzarComunicacionUnaVezInicializado();
                                } else {
                                    // For ESTADO_BORRAR any write confirmation ends the operation,
                                    // since its single write is the delete request.
                                    if (estado == ESTADO_ENVIANDO_CONFIGURACION || estado == ESTADO_CENTRADO) {
                                        recibidaConfirmacionDeEscritura(gatt, characteristic);
                                    } else if (estado == ESTADO_SOLICITANDO_SESIONES) {
                                        // This is checked before
                                        // solicitandoCaracteristicaRawEscritura because the delete
                                        // write also sets that flag. This order keeps its
                                        // confirmation from starting another raw read.
                                        if (yaSePuedenBorrarSesiones) {
                                            yaSePuedenBorrarSesiones = false;
                                            // Se añade el contenido RAW a los datos recibidos, para que lo reciba quien llame a la función
                                            datosRecibidos.add(datosRecibidosRAW);
                                            // Fin de operación
                                            recibidosYEnviadosTodosLosDatos = true;

                                        } else if (solicitandoCaracteristicaRawEscritura) {
                                            solicitandoCaracteristicaRawEscritura = false;
                                            solicitarCaracteristicaRAWLectura(); // Pedimos el siguiente String con las siguientes sesiones
                                        }
                                    } else if (estado == ESTADO_BORRAR) {
                                        // A esta instancia se llega una vez que hemos borrado, por lo que le damos fin a la operación
                                        recibidosYEnviadosTodosLosDatos = true;
                                    }
                                }
                            } else {
                                Log.d("BRIROVIA", "Ignoramos onCharacteristicWrite()");
                            }
                        } else {
                            Log.d("BRIROVIA", "Recibido Callback onCharacteristicWrite() de un dispositivo al que no estamos conectados. Ignoramos.");
                        }
                    } catch (InterruptedException e) {
                        Log.d("BRIROVIA", "Excepción en onCharacteristicWrite: " + e);
                    }
                }

                @Override
                public void onConnectionStateChange(BluetoothGatt gatt, final int status, int newState) {

                    Log.d("BRIROVIA", "Recibido Callback BT onConnectionStateChange(): " + status);

                    try {

                        // Se comprueba que quien ha respondido es el dispositivo al que nos hemos conectado, sino se ignora
                        if (gatt.equals(bluetoothGatt)) {
                            // Se conecta al servidor
                            if (newState == BluetoothProfile.STATE_CONNECTED) { // Conectado
                                Log.d("BRIROVIA", "CONECTADO GATT");
                                // Requests are issued from onServicesDiscovered, because
                                // characteristic lookups before discovery would find no services.
                                bluetoothGatt.discoverServices();

                                // Se quita la pd, salvo al solicitar sesiones
                                if (estado != ESTADO_SOLICITANDO_SESIONES) {
                                    // The session dialog stays open to show transfer progress.
                                    pd.dismiss();
                                }
                            }
                            // Se desconecta o falla
                            else if (newState == BluetoothProfile.STATE_DISCONNECTED) { // Desconectado
                                // Any disconnection, including those requested after errors, leads
                                // to a reconnection attempt unless the exchange has already
                                // finished.
                                Log.d("BRIROVIA", "DESCONECTADO GATT");

                                // Se intenta reconectar en vivo
                                reconectarEnVivo();
                            }
                        } else {
                            Log.d("BRIROVIA", "Recibido Callback onConnectionStateChange() de un dispositivo al que no estamos conectados. Ignoramos.");
                        }

                    } catch (Exception e) {
                        Log.d("BRIROVIA", "Excepción en onConnectionStateChange: " + e);
                    }
                }

                @Override
                public void onServicesDiscovered(BluetoothGatt gatt, int status) {
                    Log.d("BRIROVIA", "Recibido Callback BT onServicesDiscovered()");
                    try {
                        // Se comprueba que quien ha respondido es el dispositivo al que nos hemos conectado, sino se ignora
                        if (gatt.equals(bluetoothGatt)) {
                            // Comprobamos si habíamos conectado anteriormente
                            if (!yaConectado) {
                                // Se muestran en el log los servicios, sus características y los descriptores de cada característica
                                List<BluetoothGattService> services = bluetoothGatt.getServices();

                                for (BluetoothGattService service : services) {
                                    Log.d("BRIROVIA", "[SERVICIO]:" + service.getUuid());
                                    List<BluetoothGattCharacteristic> characteristics = service.getCharacteristics();
                                    for (BluetoothGattCharacteristic characteristic : characteristics) {
                                        Log.d("BRIROVIA", "  [CARACTERISTICA]:" + characteristic.getUuid());
                                        List<BluetoothGattDescriptor> descriptors = characteristic.getDescriptors();
                                        for (BluetoothGattDescriptor descriptor : descriptors) {
                                            Log.d("BRIROVIA", "    [DESCRIPTOR]:" + descriptor.getUuid());
                                        }
                                    }
                                }


                                // Only the first discovery per connection is acted on; yaConectado
                                // blocks repeats.
                                yaConectado = true;
                                yaConectando = false;

                                // Se comprueba que no haya errores ni se haya cancelado la pd
                                if (!hayUnError && !canceladoDesdeFueraPD) {
                                    // Comprobamos si estamos configurados para enviar la hora actual cada vez que nos conectemos con la pulsera
                                    if (enviarHoraAlConectar) {
                                        // When enviarHoraAlConectar is set, the time is always
                                        // written first after connecting. The exchange then starts
                                        // from its write confirmation.
                                        enviandoHora = true;
                                        enviarHora();
                                    } else {
                                        comenzarComunicacionUnaVezInicializado();
                                    }
                                } else { // Se marca la conexión como completada, pero no comenzamos la comunicación
                                    // With an error or a cancel pending, the link is kept but left
                                    // idle, so the next comunicarBT can reuse it.
                                    Log.d("BRIROVIA", "Damos por realizada la conexión. Pero no damos comienzo aún a la comunicación");

                                }


                            }
                        } else {
                            Log.d("BRIROVIA", "Recibido Callback onServicesDiscovered() de un dispositivo al que no estamos conectados. Ignoramos.");
                        }

                    } catch (Exception e) {
                        Log.d("BRIROVIA", "Excepción en onServicesDiscovered: " + e);
                    }
                }
            };

            // autoConnect false asks for a direct connection attempt. bluetoothGatt is replaced
            // here, so callbacks from any earlier connection fail the gatt check in the callbacks.
            // The earlier client is closed first, so reconnections do not pile up clients.
            if (bluetoothGatt != null) bluetoothGatt.close();
            bluetoothGatt = bluetoothDevice.connectGatt(context, false, btleGattCallback);
        } catch (Exception e) {
            Log.d("BRIROVIA", "Excepción en conectarConDispositivoBT: " + e);
        }
    }

    // Se llama al detectar una desconexión; reinicia el estado e intenta volver a conectar
    public static void reconectarEnVivo() {


        // Called on every GATT disconnection. It does nothing when the exchange has finished, the
        // user has cancelled it, or a connection is already in progress. Otherwise it clears the
        // per-exchange data, puts the state entry back at index 0, and restarts from a new scan
        // with the same estado.
        try {
            // Si ya se han recibido todos los datos no se reconecta
            if (recibidosYEnviadosTodosLosDatos) {
                Log.d("BRIROVIA", "Ya recibidosYEnviadosTodosLosDatos, por lo que se omite intento de nueva reconectarEnVivo");
            } else if (yaConectando) {
                Log.d("BRIROVIA", "Ya estamos con yaConectando, por lo que se omite intento de nueva reconectarEnVivo");
            } else if (canceladoDesdeFueraPD) {
                Log.d("BRIROVIA", "Cancelado por el usuario, por lo que se omite intento de nueva reconectarEnVivo");
            } else {
                datosRecibidos = new ArrayList<>(); // No se mantienen los datos recibidos anteriormente
                datosRecibidos.add(String.valueOf(estado)); // Lo primero se añade un entero con el estado
                datosRecibidosRAW = "";
                yaConectando = false;
                yaConectado = false;
                yaEnviadaHora = false;
                // The ...Restantes lists are not cleared here. They are rebuilt from the totals on
                // the next request because the totals are now empty.
                listaCaracteristicasTotalesParaSolicitar = new ArrayList<>(); // Con la lista vacía se ignoran las características de la conexión anterior
                listaCaracteristicasTotalesParaEnviar = new ArrayList<>(); // Con la lista vacía se ignoran las confirmaciones de la conexión anterior
                // Zero keeps progress updates off until the size is read again.
                rawSize = 0;
                solicitandoRawSize = false;
                solicitandoCaracteristicaRawEscritura = false;
                solicitandoCaracteristicaRawLectura = false;
                inicializarConexionBT();
            }
        } catch (Exception e) {
            Log.d("BRIROVIA", "Excepción en reconectarEnVivo: " + e);
        }
    }

    /**
     * Asks the system which devices have a GATT connection; BluetoothDevice equality is by
     * address. Any missing piece, or a device not in the list, sets yaConectado to false. An
     * exception leaves it unchanged.
     */
    public static void comprobarSiEstaConectado() {
        Log.d("BRIROVIA", "Ejecutando metodo comprobarSiEstaConectado()");

        try {
            // Se comprueba si estamos conectados
            if (bluetoothGatt != null) {
                if (bluetoothDevice != null) {

                    // Comprobamos si el dispositivo está entre los conectados por GATT
                    BluetoothManager btManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
                    List<BluetoothDevice> devicesConnected = btManager.getConnectedDevices(BluetoothProfile.GATT);
                    if (devicesConnected.contains(bluetoothDevice)) {
                        Log.d("BRIROVIA", "Ya estamos conectados");
                        yaConectado = true;
                    }
                    else {
                        Log.d("BRIROVIA", "No estamos conectados");
                        yaConectado = false;
                    }
                } else {
                    Log.d("BRIROVIA", "No estamos conectados");
                    yaConectado = false;
                }
            } else {
                Log.d("BRIROVIA", "No estamos conectados");
                yaConectado = false;
            }
        } catch (Exception e) {
            Log.d("BRIROVIA", "Excepción en comprobarSiEstaConectado: " + e);
        }
    }

    /**
     * Runs on the main thread when the inactivity timer expires. It only shows the dialog with a
     * new message and does not cancel the exchange; a later answer restarts the timer.
     */
    public static void haTemporizado() {
        Log.d("BRIROVIA", "Ejecutando metodo haTemporizado()");
        try {
            // Se mantiene la pd y se actualiza el mensaje enseñado por pantalla
            pd.setMessage(context.getResources().getString(R.string.recibiendo_mensaje3));
            pd.show();

        } catch (Exception e) {
            Log.d("BRIROVIA", "Excepción en haTemporizado: " + e);
            // Desconectamos
            bluetoothGatt.disconnect();
        }
    }

    // Busca los dispositivos BT disponibles durante el tiempo de descubrimiento
    public static List<String> encontrarListaDispositivosBTDisponibles(Context _context) {
        // Scans for timeout_descubrimiento ms and returns the ids collected, or null on user
        // cancel or exception. The returned list is the shared dispositivosDisponibles itself.
        List<String> dispositivosDisponibles_copia = null;
        Log.d("BRIROVIA", "Ejecutando metodo encontrarListaDispositivosBTDisponibles()");
        try {
            context = _context;
            canceladoDesdeFueraPD = false;
            dispositivosDisponibles = new ArrayList<>();//Cada búsqueda empieza con la lista vacía

            // Arrancamos un temporizador de búsqueda de dispositivos BT
            TemporizadorPrimerDescubrimientoBackground temporizador = new TemporizadorPrimerDescubrimientoBackground();
            temporizador.timeout_a_usar = timeout_descubrimiento;
            // onPreExecute runs before executeOnExecutor returns, so descubriendo is already true
            // and the scan already started when the loop begins.
            temporizador.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

            // Ends when onPostExecute clears descubriendo or the user cancels.
            while (descubriendo) {
                if (canceladoDesdeFueraPD) {
                    Log.d("BRIROVIA", "Cancelada busqueda de dispositivos por el usuario");
                    temporizador.cancel(true);
                    break;
                }
            }

            // A menos que el usuario lo haya cancelado, copiamos la información recibida
            if (!canceladoDesdeFueraPD) {
                Log.d("BRIROVIA", "Dispositivos disponibles: " + dispositivosDisponibles.toString());
                dispositivosDisponibles_copia = dispositivosDisponibles;
            }

        } catch (Exception e) {
            Log.d("BRIROVIA", "Excepción en encontrarListaDispositivosBTDisponibles: " + e);

        }
        return dispositivosDisponibles_copia;
    }

    // Devuelve los últimos 6 dígitos de la MAC, sin los dos puntos
    public static String ultimos6DigitosMac(String mac) {
        String ultimos6digitos = "";
        try {
            // Para obtener sólo el identificador, descartamos el principio
            String[] datos = mac.split(":");
            // Takes the last three colon-separated parts: "AA:BB:CC:DD:EE:FF" gives "DDEEFF". An
            // address with fewer than three parts, or a null one, returns an empty string.
            ultimos6digitos = datos[datos.length - 3] + datos[datos.length - 2] + datos[datos.length - 1];
        } catch (Exception e) {
            Log.d("BRIROVIA", "Excepcion en ultimos6DigitosMac: " + e);
        }
        return ultimos6digitos;
    }


    /**
     * Inactivity timer: sleeps timeout_a_usar ms off the main thread, then calls haTemporizado.
     * timeout_a_usar must be set before executeOnExecutor; left at 0, the timer expires at once.
     */
    static class TemporizadorRecepcionBackground extends AsyncTask<String, Void, Void> {

        public int timeout_a_usar;

        @Override
        protected void onPreExecute() {
            Log.d("BRIROVIA", "Arrancado temporizador de recepcion");
        }

        @Override
        protected Void doInBackground(String... parametros) {
            try {

                // Interrupted by cancel(true) whenever the timer is restarted, so this exception
                // is expected.
                Thread.sleep(timeout_a_usar);
            } catch (Exception e) {
                Log.d("BRIROVIA", "(Esperado) Excepcion en el temporizador de recepcion: " + e);
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void resultado) {
            Log.d("BRIROVIA", "Ha temporizado la recepcion");
            haTemporizado();
        }

        /**
         * Nothing to do on cancel. onPostExecute is not called for a cancelled task, which is what
         * keeps a restarted timer from firing.
         */
        @Override
        protected void onCancelled(Void aVoid) {
        }


    }

    /**
     * Discovery timer: starts the scan in discovery mode, waits timeout_a_usar ms, then stops the
     * scan.
     */
    static class TemporizadorPrimerDescubrimientoBackground extends AsyncTask<String, Void, Void> {

        public int timeout_a_usar;

        @Override
        protected void onPreExecute() {
            Log.d("BRIROVIA", "Arrancado temporizador de primer descubrimiento");
            // Set before scanning starts so no early result triggers a connection.
            descubriendo = true;
            inicializarConexionBT();
        }

        @Override
        protected Void doInBackground(String... parametros) {
            try {

                Thread.sleep(timeout_a_usar);
            } catch (Exception e) {
                Log.d("BRIROVIA", "(Esperado) Excepcion en el temporizador de primer descubrimiento: " + e);
            }

            return null;
        }

        @Override
        @TargetApi(21)
        protected void onPostExecute(Void resultado) {
            Log.d("BRIROVIA", "Ha temporizado el primer descubrimiento");
            // Cleared before stopping the scan, which releases the wait loop in
            // encontrarListaDispositivosBTDisponibles.
            descubriendo = false;

            // Se detiene el scan Bluetooth de forma distinta según la versión de la API
            if (Build.VERSION.SDK_INT > 20) {
                // Must match the API branch used in escanearDispositivosBT. The scanner is null
                // when the scan could not start, as with Bluetooth off.
                if (bluetoothLeScanner != null) bluetoothLeScanner.stopScan(scanCallback);
            } else {
                mBluetoothAdapter.stopLeScan(leScanCallback);
            }
        }

        /**
         * A user cancel ends the discovery the same way as the timer.
         */
        @Override
        protected void onCancelled(Void aVoid) {
            onPostExecute(aVoid);
        }


    }


}
