/*
 * Checks the two chart activities under Robolectric. HistoricoGrafica1 draws one session chosen by
 * its start in milliseconds, and HistoricoGrafica2 draws the evolution over a period chosen by an
 * int extra. Sessions go into the database as text. The tests read the plotted series, their
 * titles and Y values, and the text of the info dialog that each activity's menu item opens.
 */
package com.brirovia.headup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;

import com.androidplot.xy.XYPlot;
import com.androidplot.xy.XYSeries;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The chart of one session and the evolution chart. */
@RunWith(RobolectricTestRunner.class)
public class GraficasTest extends Pruebas {

    /**
     * Seconds in a day, used to place sessions whole days before now.
     */
    private static final long DIA = 86400;
    private static final String LINEA = System.getProperty("line.separator");

    private static HistoricoGrafica1 abrirSesion(long inicioSegundos, String etiqueta) {
        // The session key travels as a string of milliseconds, the start in seconds times 1000.
        Intent intent = new Intent(app(), HistoricoGrafica1.class)
                .putExtra(SeleccionSesion.KEY_SESION_SELECCIONADA_EPOCH, String.valueOf(inicioSegundos * 1000))
                .putExtra(SeleccionSesion.KEY_SESION_SELECCIONADA_STRING, etiqueta);
        return Robolectric.buildActivity(HistoricoGrafica1.class, intent).setup().get();
    }

    private static HistoricoGrafica2 abrirEvolucion(int queDibujar) {
        Intent intent = new Intent(app(), HistoricoGrafica2.class).putExtra(Historico.KEY_EVOLUCION_QUEDIBUJAR, queDibujar);
        return Robolectric.buildActivity(HistoricoGrafica2.class, intent).setup().get();
    }

    private static List<Float> valores(XYSeries serie) {
        List<Float> valores = new ArrayList<>();
        // Copies each Y value of the series as a float, in point order.
        for (int i = 0; i < serie.size(); i++) valores.add(serie.getY(i).floatValue());
        return valores;
    }

    private static String mensaje(Activity actividad, int item) {
        // Clicks the menu item and returns the second text found in the newest dialog.
        shadowOf(actividad).clickMenuItem(item);
        List<String> textos = textos(ultimoDialogo());
        return textos.get(1);
    }

    private static void cierraConError(Activity actividad) {
        // Expects the error dialog within 1 s, and accepting it must finish the activity.
        hasta(() -> muestra(R.string.error_calendario_o_grafica), 1000);
        ((AlertDialog) ultimoDialogo()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        hasta(actividad::isFinishing, 1000);
    }

    @Test
    public void laSesionSeDibujaPuntoASegundoYSuInformacion() {
        baseDeDatos().agregarSesionesABBDD("S" + ";15.0,15.0,1700000000:10,5,20:1700000035,3,2");
        HistoricoGrafica1 grafica = abrirSesion(1700000000, "Sesión 14/11/2023");
        XYPlot plot = grafica.findViewById(R.id.plot);
        assertEquals("Sesión 14/11/2023", plot.getTitle());
        assertEquals(1, plot.getSeriesSet().size());
        List<Float> puntos = valores(plot.getSeriesSet().get(0));
        // One point per second: states of 10, 5 and 20 s give 35 points. The value is 2 for the
        // two inside states, the first 10 and last 20 points, and 1 for the 5 s outside.
        assertEquals(35, puntos.size());
        for (int i = 0; i < 35; i++) assertEquals(i < 10 || i >= 15 ? 2f : 1f, puntos.get(i), 0);
        // The Y axis labels map 2 to bien and 1 to mal, each after a fixed symbol.
        assertEquals("\uD83D\uDC4D" + grafica.getString(R.string.bien), plot.getRangeValueFormat().format(2.0));
        assertEquals("\uD83D\uDC4E" + grafica.getString(R.string.mal), plot.getRangeValueFormat().format(1.0));
        assertTrue(!grafica.isFinishing());

        // Over 35 s, 5 s out gives 14.2857 %, 3 s on X gives 8.57143 % and 2 s on Y gives 5.71429
        // %.
        assertEquals(grafica.getString(R.string.resumen_tiempototal_sesion) + "35s" + LINEA
                + grafica.getString(R.string.resumen_fueratolerancia_total) + "14.2857%" + LINEA
                + grafica.getString(R.string.resumen_fueratolerancia_xmedia) + "8.57143%" + LINEA
                + grafica.getString(R.string.resumen_fueratolerancia_ymedia) + "5.71429%", mensaje(grafica, R.id.action_info_sesion));
    }

    @Test
    public void unaSesionDemasiadoCortaODesconocidaAvisaYCierra() {
        // This session lasts 2 s, too short to draw, and the second start is not in the database.
        // Both cases show the error and close.
        baseDeDatos().agregarSesionesABBDD("S;15.0,15.0,1700000000:1,1:1700000002,1,0");
        cierraConError(abrirSesion(1700000000, "corta"));
        cierraConError(abrirSesion(1600000000, "desconocida"));
    }

    @Test
    public void laEvolucionDibujaUnaLineaPorPeriodoConDatos() {
        // Starts are taken relative to the current time, so each session falls in the same week or
        // month whenever the test runs.
        long ahora = System.currentTimeMillis() / 1000;
        StringBuilder sesiones = new StringBuilder("S");
        long[] diasAtras = {170, 75, 25, 10, 2};
        int[] fuera = {10, 20, 30, 40, 50};
        for (int i = 0; i < diasAtras.length; i++)
            sesiones.append(sesion(ahora - diasAtras[i] * DIA, 100, fuera[i], fuera[i] / 2, fuera[i]));
        baseDeDatos().agregarSesionesABBDD(sesiones.toString());

        // Monthly: weeks 1, 3 and 4 have data (30, 40 and 50 % out); week 2 has none
        comprobarLineas(abrirEvolucion(0), new String[]{"Semana 4", "Semana 3", "Semana 1"}, 50, 40, 30);
        // Quarterly: month 3 averages 30, 40 and 50; month 2 has none
        comprobarLineas(abrirEvolucion(1), new String[]{"Mes 3", "Mes 1"}, 40, 20);
        // Half-yearly: months 6, 4 and 1
        comprobarLineas(abrirEvolucion(2), new String[]{"Mes 6", "Mes 4", "Mes 1"}, 40, 20, 10);

        HistoricoGrafica2 mensual = abrirEvolucion(0);
        // The total time counts all five 100 s sessions, 500 s, while the percentages match only
        // the last month's three sessions. Out averages (30 + 40 + 50) / 3 = 40, giving 60 %
        // inside. X averages (15 + 20 + 25) / 3 = 20, giving 80 %. Y averages 40, giving 60 %.
        assertEquals(mensual.getString(R.string.resumen_tiempototal_sesiones) + "8min 20s" + LINEA
                + mensual.getString(R.string.resumen_dentrotoleranciamediatotal) + "60.0%" + LINEA
                + mensual.getString(R.string.resumen_dentrotolerancia_xmedia) + "80.0%" + LINEA
                + mensual.getString(R.string.resumen_dentrotolerancia_ymedia) + "60.0%", mensaje(mensual, R.id.action_info_evolucion));
    }

    /** One line per period with data, newest first, whose slope is (100 - average out) / average out. */
    private static void comprobarLineas(HistoricoGrafica2 grafica, String[] titulos, float... medias) {
        // Series come newest period first, and each one has 100 points.
        XYPlot plot = grafica.findViewById(R.id.plot2);
        List<String> vistos = new ArrayList<>();
        for (XYSeries serie : plot.getSeriesSet()) vistos.add(serie.getTitle());
        assertEquals(Arrays.asList(titulos), vistos);
        for (int i = 0; i < medias.length; i++) {
            XYSeries serie = plot.getSeriesSet().get(i);
            assertEquals(100, serie.size());
            // At x = 99 the value is the slope times 99. For an average of 40 % out, that is 60 /
            // 40 * 99 = 148.5.
            assertEquals((100 - medias[i]) / medias[i] * 99, serie.getY(99).floatValue(), 0.01);
        }
    }
}
