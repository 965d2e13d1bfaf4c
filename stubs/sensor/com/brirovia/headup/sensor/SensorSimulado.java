// Stand-in for the head-worn BLE sensor (CC001A1), a device that can't be had here. Two
// Robolectric shadows, registered in robolectric.properties for every run: Escaner makes the
// sensor advertise at the addresses a run gives it, Gatt answers the app's GATT traffic from the
// sensor's own state, calling every callback from the sensor's one thread. A run sets the
// sensor's inputs through the static fields and methods below.
package com.brirovia.headup.sensor;

import static com.brirovia.headup.ComunicacionBT_LE.*;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothLeScanner;
import org.robolectric.shadows.ShadowBluetoothManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class SensorSimulado {

    /** Size of each chunk of the recorded sessions text. */
    public static final int BYTES_POR_BLOQUE = 20;

    /** Advertised address -> advertised name. */
    private static final Map<String, String> anuncios = new LinkedHashMap<>();

    // Configuracion, en la forma de texto que lee la app
    public static volatile String inactividad, encendidoLeds, toleranciaX, toleranciaY;
    /** "1" = bateria baja. */
    public static volatile String bateria;
    /** Inclinacion medida, en grados, antes de quitarle el centrado. */
    public static volatile float inclinacionX, inclinacionY;
    /** Suma de los centrados recibidos. */
    public static volatile float centradoX, centradoY;
    /** Inicio de la sesion en curso, en ms. */
    public static volatile long inicioSesion;
    /** Sesiones grabadas, en la forma que lee BaseDeDatos.agregarSesionesABBDD. */
    public static volatile String sesiones;
    /** Cuando es false, las lecturas y escrituras no tienen respuesta. */
    public static volatile boolean responde;
    /** Each applied write, as "uuid=valor". */
    public static final List<String> escrituras = Collections.synchronizedList(new ArrayList<String>());

    private static volatile long desfaseReloj;
    private static volatile int posicionLectura;
    private static ExecutorService hilo;

    static {
        reiniciar();
    }

    /** Vuelve al estado de fabrica. */
    public static synchronized void reiniciar() {
        if (hilo != null) hilo.shutdownNow();
        hilo = Executors.newSingleThreadExecutor(r -> {
            Thread t = new Thread(r, "sensor-CC001A1");
            t.setDaemon(true);
            return t;
        });
        anuncios.clear();
        escrituras.clear();
        inactividad = "00060";
        encendidoLeds = "00010";
        toleranciaX = "15.0000000";
        toleranciaY = "15.0000000";
        bateria = "0";
        inclinacionX = inclinacionY = centradoX = centradoY = 0;
        inicioSesion = System.currentTimeMillis();
        sesiones = "";
        responde = true;
        desfaseReloj = 0;
        posicionLectura = 0;
    }

    /** El sensor anuncia su nombre en cada una de estas direcciones. */
    public static synchronized void anunciar(String... direcciones) {
        for (String direccion : direcciones) anuncios.put(direccion, id_dispositivo);
    }

    /** Otro dispositivo, con otro nombre, al alcance del escaner. */
    public static synchronized void anunciarOtro(String direccion, String nombre) {
        anuncios.put(direccion, nombre);
    }

    /** El reloj del sensor, en ms; lo ajusta la escritura de la hora. */
    public static long reloj() {
        return System.currentTimeMillis() + desfaseReloj;
    }

    /** The value the sensor gives for a read of this characteristic. */
    static String leer(UUID caracteristica) {
        if (caracteristica.equals(caracteristica_t_inactividad)) return inactividad;
        if (caracteristica.equals(caracteristica_t_encendido_leds) || caracteristica.equals(caracteristica_t_encendido_leds_tiemporeal)) return encendidoLeds;
        if (caracteristica.equals(caracteristica_tolerancia_x) || caracteristica.equals(caracteristica_tolerancia_x_tiemporeal)) return toleranciaX;
        if (caracteristica.equals(caracteristica_tolerancia_y) || caracteristica.equals(caracteristica_tolerancia_y_tiemporeal)) return toleranciaY;
        if (caracteristica.equals(caracteristica_bateria) || caracteristica.equals(caracteristica_bateria_tiemporeal)) return bateria;
        if (caracteristica.equals(caracteristica_epoch)) return String.valueOf(reloj());
        if (caracteristica.equals(caracteristica_x)) return String.valueOf(inclinacionX - centradoX);
        if (caracteristica.equals(caracteristica_y)) return String.valueOf(inclinacionY - centradoY);
        if (caracteristica.equals(caracteristica_t_inicio_sesion)) return String.valueOf(inicioSesion);
        if (caracteristica.equals(caracteristica_sesiones_size)) return String.valueOf(sesiones.length());
        if (caracteristica.equals(caracteristica_sesiones_raw)) {
            String texto = sesiones;
            if (posicionLectura >= texto.length()) return SESION_END_OF_DATA;
            return texto.substring(posicionLectura, Math.min(posicionLectura + BYTES_POR_BLOQUE, texto.length()));
        }
        return null;
    }

    /** Applies a write of this characteristic to the sensor's state. */
    static void escribir(UUID caracteristica, String valor) {
        escrituras.add(caracteristica + "=" + valor);
        if (caracteristica.equals(caracteristica_t_inactividad)) inactividad = valor;
        else if (caracteristica.equals(caracteristica_t_encendido_leds)) encendidoLeds = valor;
        else if (caracteristica.equals(caracteristica_tolerancia_x)) toleranciaX = valor;
        else if (caracteristica.equals(caracteristica_tolerancia_y)) toleranciaY = valor;
        else if (caracteristica.equals(caracteristica_current_time_epoch)) desfaseReloj = Long.parseLong(valor) - System.currentTimeMillis();
        // Cada centrado se aplica sobre el anterior: la app manda la posicion que ya muestra centrada
        else if (caracteristica.equals(caracteristica_x_centrado)) centradoX += Float.parseFloat(valor);
        else if (caracteristica.equals(caracteristica_y_centrado)) centradoY += Float.parseFloat(valor);
        else if (caracteristica.equals(caracteristica_sesiones_raw_count)) {
            int control = Integer.parseInt(valor);
            if (control == SESION_REINICIO_DATOS) posicionLectura = 0;
            else if (control == SESION_MAS_DATOS) posicionLectura += BYTES_POR_BLOQUE;
            else if (control == SESION_BORRAR_SESIONES) {
                sesiones = "";
                posicionLectura = 0;
            }
        }
    }

    private static synchronized void enElHilo(Runnable tarea) {
        hilo.execute(tarea);
    }

    private static BluetoothGattService servicio(UUID uuid, UUID... caracteristicas) {
        BluetoothGattService servicio = new BluetoothGattService(uuid, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        for (UUID caracteristica : caracteristicas)
            servicio.addCharacteristic(new BluetoothGattCharacteristic(caracteristica,
                    BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE,
                    BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE));
        return servicio;
    }

    /** The sensor's advertisements, delivered to every scan the app starts. */
    @Implements(BluetoothLeScanner.class)
    public static class Escaner extends ShadowBluetoothLeScanner {
        @Override
        @Implementation
        protected void startScan(List<ScanFilter> filtros, ScanSettings ajustes, ScanCallback callback) {
            super.startScan(filtros, ajustes, callback);
            List<Map.Entry<String, String>> vistos;
            synchronized (SensorSimulado.class) {
                vistos = new ArrayList<>(anuncios.entrySet());
            }
            // The filters and settings are ignored, so every advertised address is reported,
            // including those added by anunciarOtro. Each is reported once, from inside startScan
            // before it returns, whereas Android filters the results and delivers them later.
            for (Map.Entry<String, String> anuncio : vistos) {
                if (!getScanCallbacks().contains(callback)) return;
                BluetoothDevice dispositivo = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(anuncio.getKey());
                ((ShadowBluetoothDevice) Shadow.extract(dispositivo)).setName(anuncio.getValue());
                // Every result carries a fixed RSSI of -60 and no scan record, whereas an Android
                // scan gives the measured signal strength and the advertised data.
                callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, new ScanResult(dispositivo, null, -60, 0L));
            }
        }
    }

    /** One connection to the sensor. */
    @Implements(BluetoothGatt.class)
    public static class Gatt extends ShadowBluetoothGatt {
        private final List<BluetoothGattService> servicios = new ArrayList<>();
        @RealObject
        private BluetoothGatt gatt;

        /** Called by connectGatt: the sensor connects once connectGatt has returned. */
        @Override
        public void setGattCallback(BluetoothGattCallback callback) {
            super.setGattCallback(callback);
            // The connection always succeeds, about 100 ms later on the sensor thread, whereas an
            // Android connectGatt can also end in a failed or disconnected state.
            enElHilo(() -> {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    return;
                }
                BluetoothManager manager = (BluetoothManager) RuntimeEnvironment.getApplication().getSystemService(Context.BLUETOOTH_SERVICE);
                ((ShadowBluetoothManager) Shadow.extract(manager)).addDevice(BluetoothProfile.GATT, BluetoothProfile.STATE_CONNECTED, gatt.getDevice());
                callback.onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
            });
        }

        @Override
        @Implementation
        protected boolean discoverServices() {
            // The list is filled at once, so getServices and getService already return it before
            // onServicesDiscovered arrives; on Android the services are available only once
            // discovery completes.
            servicios.clear();
            servicios.add(servicio(servicio_configuracion, caracteristica_1_test, caracteristica_t_inactividad, caracteristica_3_test,
                    caracteristica_t_encendido_leds, caracteristica_tolerancia_x, caracteristica_tolerancia_y,
                    caracteristica_current_time_epoch, caracteristica_bateria));
            servicios.add(servicio(servicio_tiempo_real, caracteristica_x, caracteristica_y, caracteristica_epoch,
                    caracteristica_t_inicio_sesion, caracteristica_x_centrado, caracteristica_y_centrado,
                    caracteristica_tolerancia_x_tiemporeal, caracteristica_tolerancia_y_tiemporeal,
                    caracteristica_t_encendido_leds_tiemporeal, caracteristica_bateria_tiemporeal));
            servicios.add(servicio(servicio_sesiones, caracteristica_sesiones_raw, caracteristica_sesiones_raw_count, caracteristica_sesiones_size));
            enElHilo(() -> getGattCallback().onServicesDiscovered(gatt, BluetoothGatt.GATT_SUCCESS));
            return true;
        }

        @Override
        @Implementation
        protected List<BluetoothGattService> getServices() {
            return servicios;
        }

        @Override
        @Implementation
        protected BluetoothGattService getService(UUID uuid) {
            for (BluetoothGattService servicio : servicios)
                if (servicio.getUuid().equals(uuid)) return servicio;
            return null;
        }

        @Override
        @Implementation
        protected boolean readCharacteristic(BluetoothGattCharacteristic caracteristica) {
            enElHilo(() -> {
                if (!responde) return;
                String valor = leer(caracteristica.getUuid());
                if (valor != null) caracteristica.setValue(valor);
                getGattCallback().onCharacteristicRead(gatt, caracteristica, BluetoothGatt.GATT_SUCCESS);
            });
            // Returns true even while another read or write is pending: requests queue on the
            // sensor thread and are answered in order, whereas Android allows one GATT operation
            // at a time and returns false for a second one until the first one's callback.
            return true;
        }

        @Override
        @Implementation
        protected boolean writeCharacteristic(BluetoothGattCharacteristic caracteristica) {
            String valor = new String(caracteristica.getValue());
            enElHilo(() -> {
                if (!responde) return;
                escribir(caracteristica.getUuid(), valor);
                getGattCallback().onCharacteristicWrite(gatt, caracteristica, BluetoothGatt.GATT_SUCCESS);
            });
            return true;
        }

        @Override
        @Implementation
        protected void disconnect() {
            enElHilo(() -> {
                ShadowBluetoothManager.reset();
                getGattCallback().onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED);
            });
        }
    }
}
