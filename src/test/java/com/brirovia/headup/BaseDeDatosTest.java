/*
 * Checks, under Robolectric, how the session database stores text batches from the sensor and
 * answers queries for states, evolution rows, averages and total time. Each test feeds
 * agregarSesionesABBDD a string beginning with S and then looks sessions up by their start in
 * milliseconds, which is the seconds value in the text times 1000.
 */
package com.brirovia.headup;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules of the session database that the history screens rest on. */
@RunWith(RobolectricTestRunner.class)
public class BaseDeDatosTest extends Pruebas {

    @Test
    public void cadaSesionDaUnaFilaPorEstadoYUnaDeEvolucionConSusPorcentajes() {
        BaseDeDatos bbdd = baseDeDatos();
        bbdd.agregarSesionesABBDD("S;10.0,12.0,1000:20,5,10,15:1050,8,4");
        // Start 1000 s becomes key 1000000 ms. The four states last 20, 5, 10 and 15 s, numbered
        // from 1 and alternating inside and outside tolerance, and every row carries end 1050000
        // and duration 50000.
        String[][] estados = bbdd.obtenerSesion(1000000);
        assertEquals(4, estados.length);
        String[] tipos = {"DentroTolerancia", "FueraTolerancia", "DentroTolerancia", "FueraTolerancia"};
        String[] segundos = {"20", "5", "10", "15"};
        for (int i = 0; i < 4; i++) {
            assertEquals("1050000", estados[i][1]);
            assertEquals("50000", estados[i][2]);
            assertEquals(String.valueOf(i + 1), estados[i][5]);
            assertEquals(tipos[i], estados[i][6]);
            assertEquals(Float.parseFloat(segundos[i]), Float.parseFloat(estados[i][7]), 0);
        }
        String[] evolucion = bbdd.obtenerEvolucion(1000000, 0)[0];
        // Columns 3 and 4 hold the tolerances 10 and 12. The percentages are taken over the 50 s
        // session: (5 + 15) / 50 = 40 % out, 8 / 50 = 16 % on X and 4 / 50 = 8 % on Y.
        assertEquals(10f, Float.parseFloat(evolucion[3]), 0);
        assertEquals(12f, Float.parseFloat(evolucion[4]), 0);
        assertEquals(40f, Float.parseFloat(evolucion[5]), 0.001);
        assertEquals(16f, Float.parseFloat(evolucion[6]), 0.001);
        assertEquals(8f, Float.parseFloat(evolucion[7]), 0.001);
        assertEquals(50000, bbdd.obtenerTiempoTotalSesion(1000000));
    }

    @Test
    public void unaSesionYaGuardadaNoSeRepiteYUnTrozoMalFormadoNoBorraLoAnterior() {
        BaseDeDatos bbdd = baseDeDatos();
        bbdd.agregarSesionesABBDD("S" + sesion(1000, 100, 10, 5, 5));
        // The key is in milliseconds, so the raw seconds value 1000 is not found.
        assertTrue(bbdd.yaExisteSesionEnBBDD(1000000));
        assertFalse(bbdd.yaExisteSesionEnBBDD(1000));
        // The batch repeats session 1000, adds 2000, and then has a piece that cannot be parsed
        // before session 3000. The expected result keeps 1000 once, keeps 2000, and holds nothing
        // from 3000.
        bbdd.agregarSesionesABBDD("S" + sesion(1000, 100, 10, 5, 5) + sesion(2000, 100, 30, 5, 5) + ";roto" + sesion(3000, 100, 10, 5, 5));
        assertArrayEquals(new String[]{"1000000", "2000000"}, bbdd.obtenerListaSesiones(false));
        assertEquals(4, bbdd.obtenerSesiones().length);
        assertEquals(2, bbdd.obtenerEvolucion(0, 0).length);
    }

    @Test
    public void mediasYTiemposPorPeriodoYSinDatos() {
        BaseDeDatos bbdd = baseDeDatos();
        // An empty database gives null for the list, -1 for an average and 0 for the total time.
        assertNull(bbdd.obtenerListaSesiones(false));
        assertEquals(-1, bbdd.obtenerPorcentajeFueraDeToleranciaMedio(0, 0), 0);
        assertEquals(0, bbdd.obtenerTiempoTotalSesion(0));

        bbdd.agregarSesionesABBDD("S" + sesion(1000, 100, 10, 4, 6) + sesion(2000, 200, 60, 20, 40) + sesion(3000, 100, 70, 10, 50));
        // Both ends of a window count
        assertEquals(20f, bbdd.obtenerPorcentajeFueraDeToleranciaMedio(1000000, 2000000), 0.001);
        // The 20 above is (10/100 + 60/200) / 2 as percentages. X gives (4 + 10) / 2 = 7 and Y
        // gives (6 + 20) / 2 = 13.
        assertEquals(7f, bbdd.obtenerPorcentajeFueraDeToleranciaXMedio(1000000, 2000000), 0.001);
        assertEquals(13f, bbdd.obtenerPorcentajeFueraDeToleranciaYMedio(1000000, 2000000), 0.001);
        // Only the third session, 70 s out of 100, starts after 2000000, and a window with no
        // session yields -1.
        assertEquals(70f, bbdd.obtenerPorcentajeFueraDeToleranciaMedio(2000001, 3000000), 0.001);
        assertEquals(-1, bbdd.obtenerPorcentajeFueraDeToleranciaMedio(3000001, 4000000), 0);
        // Zero takes every session
        assertEquals(110f / 3, bbdd.obtenerPorcentajeFueraDeToleranciaMedio(0, 0), 0.001);
        // With 0 as the bounds, all three sessions count: (10 + 30 + 70) / 3 for the average and
        // 100 + 200 + 100 s for the total.
        assertEquals(400000, bbdd.obtenerTiempoTotalSesion(0));
        assertEquals(2, bbdd.obtenerEvolucion(1000000, 2000000).length);
    }
}
