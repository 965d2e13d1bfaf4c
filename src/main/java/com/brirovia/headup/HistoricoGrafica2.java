/*
 * Plots how the mean out-of-tolerance percentage read from BaseDeDatos changes across time
 * windows. Monthly mode uses four 7-day windows, quarterly uses three 30-day windows and
 * semiannual uses six 30-day windows. Each window becomes a straight line through the origin whose
 * slope comes from its percentage. onCreate first reads the mode from saved state or the intent
 * through obtenerOpcionSeleccionada, then configurarGrafica queries the database, builds the
 * series and styles axes and legend. The mode is saved on recreation under the same key the intent
 * uses, an options item opens a summary dialog for the whole period, and errors raise an alert
 * whose button closes the activity.
 */
package com.brirovia.headup;

import android.content.DialogInterface;
import android.graphics.Point;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;

import com.androidplot.ui.AnchorPosition;
import com.androidplot.ui.DynamicTableModel;
import com.androidplot.ui.Size;
import com.androidplot.ui.SizeLayoutType;
import com.androidplot.ui.XLayoutStyle;
import com.androidplot.ui.YLayoutStyle;
import com.androidplot.xy.BoundaryMode;
import com.androidplot.xy.CatmullRomInterpolator;
import com.androidplot.xy.LineAndPointFormatter;
import com.androidplot.xy.SimpleXYSeries;
import com.androidplot.xy.XYPlot;
import com.androidplot.xy.XYSeries;
import com.androidplot.xy.XYStepMode;

import java.text.FieldPosition;
import java.text.NumberFormat;
import java.text.ParsePosition;
import java.util.ArrayList;
import java.util.List;

/**
 * Holds the selected mode and two flags that both configurarGrafica and the summary dialog read;
 * the XYPlot view is looked up once in onCreate and reused by configurarGrafica.
 */
public class HistoricoGrafica2 extends AppCompatActivity{

    /**
     * When true, configurarGrafica skips the database and plots fixed sample percentages:
     * 75/50/25/10 for monthly, 75/50/25 for quarterly and 90 down to 20 for six months. This lets
     * the chart be drawn without any stored sessions.
     */
    public boolean debug = false;
    /**
     * Chooses between the two slope formulas in configurarGrafica. It also decides whether the
     * summary dialog prints 100 minus each out-of-tolerance figure (true) or the raw figure
     * (false).
     */
    public boolean evolucionPositiva = true; //las lineas con mas porcentaje fuera de tolerancia tienen menos pendiente
    /**
     * Every branch in configurarGrafica and in the summary dialog tests this value. Any value
     * other than 0, 1 or 2 leaves the plot without series, while the title, axes and legend are
     * still configured.
     */
    public int queDibujar = 0; //0 mensual, 1 trimestral, 2 semestral
    /**
     * Assigned in onCreate before configurarGrafica runs; configurarGrafica uses it without a null
     * check, so that order must be kept.
     */
    private XYPlot plot;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        try{
            super.onCreate(savedInstanceState);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            getSupportActionBar().setLogo(R.drawable.logo_actionbar_transparente_mod);
            getSupportActionBar().setDisplayUseLogoEnabled(true);
            // set the layout for this Activity:
            setContentView(R.layout.activity_historico_grafica2);

            // initialize our XYPlot reference:
            plot = (XYPlot) findViewById(R.id.plot2);

            // configurarGrafica picks its windows, series labels and formatters from queDibujar,
            // so this call has to come first.
            obtenerOpcionSeleccionada(savedInstanceState);
            configurarGrafica();
        }catch(Exception e){
            Log.d("BRIROVIA","Excepcion en onCreate: "+e);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle onOrientChange){
        Log.d("BRIROVIA","Ejecutando metodo onSaveInstanceState(onOrientChange)");
        try{
            super.onSaveInstanceState(onOrientChange);
            onOrientChange.putInt("EVOLUCION_QUEDIBUJAR", queDibujar);
        } catch(Exception e){
            Log.d("BRIROVIA","Excepcion en onSaveInstanceState: "+e);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        boolean resultado = false;
        try {
            // Inflate the menu; this adds items to the action bar if it is present.
            getMenuInflater().inflate(R.menu.menu_historico_grafica2, menu);
            resultado = true;
        }catch(Exception e){
            Log.d("BRIROVIA","Excepcion en onCreateOptionsMenu: "+e);
            resultado = false;
        }
        return resultado;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean resultado = false;
        try {
            // Handle item selection
            if (item.getItemId() == R.id.action_info_evolucion){
                abrirInformacionEvolucionComoDialog();
                resultado = true;
            } else {
                resultado = super.onOptionsItemSelected(item);
            }
        }catch(Exception e){
            Log.d("BRIROVIA","Excepcion en onOptionsItemSelected: "+e);
            resultado = false;
        }
        return resultado;
    }

    /**
     * Método encargado de obtener la opción seleccionada, del intent o del estado guardado,
     * para saber qué gráfica mostrar (mensual, trimestral o semestral)
     * @param savedInstanceState estado guardado de la actividad, o null
     */
    public void obtenerOpcionSeleccionada(Bundle savedInstanceState){
        Log.d("BRIROVIA","Ejecutando metodo obtenerOpcionSeleccionada");
            try {
                // Saved state takes precedence over the intent, so a recreated screen keeps the
                // mode it already had instead of re-reading the extra. Bundle.getInt returns 0 for
                // a missing key, so an intent lacking EVOLUCION_QUEDIBUJAR also falls back to
                // monthly.
                if (savedInstanceState == null) {
                    Bundle extras = getIntent().getExtras();
                    // With no extras at all the mode defaults to monthly (0) and the problem is
                    // only logged; the screen still opens.
                    if (extras == null) {
                        queDibujar = 0;
                        Log.d("BRIROVIA", "Error al recibir el Extra del intent anterior");
                    } else {
                        queDibujar = extras.getInt("EVOLUCION_QUEDIBUJAR");
                        Log.d("BRIROVIA", "Que dibujar: " + queDibujar);
                    }
                } else {
                    queDibujar = savedInstanceState.getInt("EVOLUCION_QUEDIBUJAR");
                    Log.d("BRIROVIA", "Que dibujar: " + queDibujar);
                }
            } catch (Exception e) {
                Log.d("BRIROVIA", "Excepcion en obtenerOpcionSeleccionada: " + e);
                // The alert's button finishes the activity. onCreate still goes on to
                // configurarGrafica with whatever queDibujar holds, here the default 0 unless
                // already set.
                mostrarAlerta("", this.getApplicationContext().getResources().getString(R.string.error_calendario_o_grafica));
            }
    }

    /**
     * Reads one mean out-of-tolerance percentage per window and turns each into 100 y values on a
     * straight line from the origin. It then adds the lines that have data to the plot, on fixed
     * 0..100 axes with custom tick labels. Only NumberFormatException is caught here; anything
     * else propagates to onCreate.
     */
    public void configurarGrafica(){
        try {
            // Grafica1..6 hold the y values of up to six series in chronological order, so
            // Grafica1 is always the oldest window. Lists that the current mode does not use stay
            // empty and are never plotted.
            List<Float> Grafica1 = new ArrayList<>();
            List<Float> Grafica2 = new ArrayList<>();
            List<Float> Grafica3 = new ArrayList<>();
            List<Float> Grafica4 = new ArrayList<>();
            List<Float> Grafica5 = new ArrayList<>();
            List<Float> Grafica6 = new ArrayList<>();
            // Every percentage starts at 0, which the guards below turn into 0.001. Variables a
            // mode does not use are never read in the loops, and a value of -1 makes its window
            // skipped both when points are generated and when series are added.
            float evolucionMensual_1 = 0, evolucionMensual_2 = 0, evolucionMensual_3 = 0, evolucionMensual_4 = 0;
            float evolucionTrimestral_1 = 0, evolucionTrimestral_2 = 0, evolucionTrimestral_3 = 0;
            float evolucionSemestral_1 = 0, evolucionSemestral_2 = 0, evolucionSemestral_3 = 0, evolucionSemestral_4 = 0, evolucionSemestral_5 = 0, evolucionSemestral_6 = 0;
            // Opened with the same name and version as in the summary dialog. Each query below
            // passes a start and end time as epoch milliseconds.
            BaseDeDatos basedatos = new BaseDeDatos(HistoricoGrafica2.this, "BBDDSESIONES", null, 1);
            long hoyMilisegundos = System.currentTimeMillis();

            // Monthly: 604800000 ms is 7 days, so four blocks step back from now over 28 days
            // (2419200000 ms). evolucionMensual_1 is the oldest week, and evolucionMensual_4 ends
            // at the current time.
            if (queDibujar == 0) {
                if (debug) {
                    evolucionMensual_1 = 75;
                    evolucionMensual_2 = 50;
                    evolucionMensual_3 = 25;
                    evolucionMensual_4 = 10;
                } else {
                    evolucionMensual_1 = basedatos.obtenerPorcentajeFueraDeToleranciaMedio((hoyMilisegundos - 2419200000L), (hoyMilisegundos - 1814399000L));
                    evolucionMensual_2 = basedatos.obtenerPorcentajeFueraDeToleranciaMedio((hoyMilisegundos - 1814400000L), (hoyMilisegundos - 1209599000L));
                    evolucionMensual_3 = basedatos.obtenerPorcentajeFueraDeToleranciaMedio((hoyMilisegundos - 1209600000L), (hoyMilisegundos - 604799000L));
                    evolucionMensual_4 = basedatos.obtenerPorcentajeFueraDeToleranciaMedio((hoyMilisegundos - 604800000L), (hoyMilisegundos));
                }
            }else if (queDibujar == 1) {
                if (debug) {
                    evolucionTrimestral_1 = 75;
                    evolucionTrimestral_2 = 50;
                    evolucionTrimestral_3 = 25;
                } else {
                    evolucionTrimestral_1 = basedatos.obtenerPorcentajeFueraDeToleranciaMedio(hoyMilisegundos - 7776000000L, hoyMilisegundos - 5183999000L);
                    evolucionTrimestral_2 = basedatos.obtenerPorcentajeFueraDeToleranciaMedio(hoyMilisegundos - 5184000000L, hoyMilisegundos - 2591999000L);
                    evolucionTrimestral_3 = basedatos.obtenerPorcentajeFueraDeToleranciaMedio(hoyMilisegundos - 2592000000L, hoyMilisegundos);
                }
            } else if (queDibujar == 2){
                if (debug) {
                    evolucionSemestral_1 = 90;
                    evolucionSemestral_2 = 70;
                    evolucionSemestral_3 = 60;
                    evolucionSemestral_4 = 50;
                    evolucionSemestral_5 = 40;
                    evolucionSemestral_6 = 20;
                }else{
                    evolucionSemestral_1 = basedatos.obtenerPorcentajeFueraDeToleranciaMedio(hoyMilisegundos-15552000000L, hoyMilisegundos-12959999000L);
                    evolucionSemestral_2 = basedatos.obtenerPorcentajeFueraDeToleranciaMedio(hoyMilisegundos-12960000000L, hoyMilisegundos-10367999000L);
                    evolucionSemestral_3 = basedatos.obtenerPorcentajeFueraDeToleranciaMedio(hoyMilisegundos-10368000000L, hoyMilisegundos-7775999000L);
                    evolucionSemestral_4 = basedatos.obtenerPorcentajeFueraDeToleranciaMedio(hoyMilisegundos-7776000000L, hoyMilisegundos-5183999000L);
                    evolucionSemestral_5 = basedatos.obtenerPorcentajeFueraDeToleranciaMedio(hoyMilisegundos-5184000000L, hoyMilisegundos-2591999000L);
                    evolucionSemestral_6 = basedatos.obtenerPorcentajeFueraDeToleranciaMedio(hoyMilisegundos-2592000000L, hoyMilisegundos);
                }
            }
            // With evolucionPositiva false the slope is p/(100-p). For p = 75 it is 3, so y = 3*i
            // leaves the fixed 0..100 range near x = 33. For p = 25 it is 1/3, reaching only y =
            // 33 at x = 99.
            if(evolucionPositiva==false) {
                // generate 100 points and add them to the series:
                for (int i = 0; i < 100; i++) {
                    if (queDibujar == 0) {
                        // A zero is replaced by 0.001 before any division. In this branch that
                        // gives a slope of about 0.00001, a line lying on the x axis. The
                        // replacement persists after the first pass, so later passes skip it.
                        if(evolucionMensual_1 == 0){
                            evolucionMensual_1 = 0.001f;
                        }
                        // A window equal to -1 gets no points at all, and the matching series is
                        // not added to the plot later.
                        if(evolucionMensual_1 != -1){
                            Grafica1.add((evolucionMensual_1) / (100 - evolucionMensual_1) * i);
                        }
                        if(evolucionMensual_2 == 0){
                            evolucionMensual_2 = 0.001f;
                        }
                        if(evolucionMensual_2 != -1){
                            Grafica2.add((evolucionMensual_2) / (100 - evolucionMensual_2) * i);
                        }
                        if(evolucionMensual_3 == 0){
                            evolucionMensual_3 = 0.001f;
                        }
                        if(evolucionMensual_3 != -1){
                            Grafica3.add((evolucionMensual_3) / (100 - evolucionMensual_3) * i);
                        }
                        if(evolucionMensual_4 == 0){
                            evolucionMensual_4 = 0.001f;
                        }
                        if(evolucionMensual_4 != -1){
                            Grafica4.add((evolucionMensual_4) / (100 - evolucionMensual_4) * i);
                        }
                    }else if (queDibujar == 1) {
                        // Quarterly uses the same guards and formula as the monthly branch, over
                        // three windows.
                        if(evolucionTrimestral_1 == 0){
                            evolucionTrimestral_1 = 0.001f;
                        }
                        if(evolucionTrimestral_1 != -1){
                            Grafica1.add((evolucionTrimestral_1) / (100 - evolucionTrimestral_1) * i);
                        }
                        if(evolucionTrimestral_2 == 0){
                            evolucionTrimestral_2 = 0.001f;
                        }
                        if(evolucionTrimestral_2 != -1){
                            Grafica2.add((evolucionTrimestral_2) / (100 - evolucionTrimestral_2) * i);
                        }
                        if(evolucionTrimestral_3 == 0){
                            evolucionTrimestral_3 = 0.001f;
                        }
                        if(evolucionTrimestral_3 != -1){
                            Grafica3.add((evolucionTrimestral_3) / (100 - evolucionTrimestral_3) * i);
                        }
                    }else if (queDibujar == 2) {
                        // Semiannual uses the same guards and formula over six windows, filling
                        // Grafica1 through Grafica6.
                        if(evolucionSemestral_1 == 0){
                            evolucionSemestral_1 = 0.001f;
                        }
                        if(evolucionSemestral_1 != -1){
                            Grafica1.add((evolucionSemestral_1) / (100 - evolucionSemestral_1) * i);
                        }
                        if(evolucionSemestral_2 == 0){
                            evolucionSemestral_2 = 0.001f;
                        }
                        if(evolucionSemestral_2 != -1){
                            Grafica2.add((evolucionSemestral_2) / (100 - evolucionSemestral_2) * i);
                        }
                        if(evolucionSemestral_3 == 0){
                            evolucionSemestral_3 = 0.001f;
                        }
                        if(evolucionSemestral_3 != -1){
                            Grafica3.add((evolucionSemestral_3) / (100 - evolucionSemestral_3) * i);
                        }
                        if(evolucionSemestral_4 == 0){
                            evolucionSemestral_4 = 0.001f;
                        }
                        if(evolucionSemestral_4 != -1){
                            Grafica4.add((evolucionSemestral_4) / (100 - evolucionSemestral_4) * i);
                        }
                        if(evolucionSemestral_5 == 0){
                            evolucionSemestral_5 = 0.001f;
                        }
                        if(evolucionSemestral_5 != -1){
                            Grafica5.add((evolucionSemestral_5) / (100 - evolucionSemestral_5) * i);
                        }
                        if(evolucionSemestral_6 == 0){
                            evolucionSemestral_6 = 0.001f;
                        }
                        if(evolucionSemestral_6 != -1){
                            Grafica6.add((evolucionSemestral_6) / (100 - evolucionSemestral_6) * i);
                        }
                    }
                }
            }else{
                // generate 100 points and add them to the series:
                for (int i = 0; i < 100; i++) {
                    // With evolucionPositiva true the slope is (100-p)/p, the inverse of the other
                    // branch. p = 25 gives 3, a line that leaves the top near x = 33, and p = 75
                    // gives 1/3. A lower out-of-tolerance percentage therefore draws a steeper
                    // line.
                    if (queDibujar == 0) {
                        // Here the 0.001 replacement matters most: (100 - 0.001) / 0.001 is 99999,
                        // so a window with nothing out of tolerance shoots straight to the top
                        // instead of dividing by zero.
                        if(evolucionMensual_1 == 0){
                            evolucionMensual_1 = 0.001f;
                        }
                        if(evolucionMensual_1 != -1){
                            Grafica1.add((100 - evolucionMensual_1) / (evolucionMensual_1) * i);
                        }
                        if(evolucionMensual_2 == 0){
                            evolucionMensual_2 = 0.001f;
                        }
                        if(evolucionMensual_2 != -1){
                            Grafica2.add((100 - evolucionMensual_2) / (evolucionMensual_2) * i);
                        }
                        if(evolucionMensual_3 == 0){
                            evolucionMensual_3 = 0.001f;
                        }
                        if(evolucionMensual_3 != -1){
                            Grafica3.add((100 - evolucionMensual_3) / (evolucionMensual_3) * i);
                        }
                        if(evolucionMensual_4 == 0){
                            evolucionMensual_4 = 0.001f;
                        }
                        if(evolucionMensual_4 != -1){
                            Grafica4.add((100 - evolucionMensual_4) / (evolucionMensual_4) * i);
                        }
                    }else if (queDibujar == 1) {
                        // Quarterly windows use the same guards and formula as the monthly ones
                        // above.
                        if(evolucionTrimestral_1 == 0){
                            evolucionTrimestral_1 = 0.001f;
                        }
                        if(evolucionTrimestral_1 != -1){
                            Grafica1.add((100 - evolucionTrimestral_1) / (evolucionTrimestral_1) * i);
                        }
                        if(evolucionTrimestral_2 == 0){
                            evolucionTrimestral_2 = 0.001f;
                        }
                        if(evolucionTrimestral_2 != -1){
                            Grafica2.add((100 - evolucionTrimestral_2) / (evolucionTrimestral_2) * i);
                        }
                        if(evolucionTrimestral_3 == 0){
                            evolucionTrimestral_3 = 0.001f;
                        }
                        if(evolucionTrimestral_3 != -1){
                            Grafica3.add((100 - evolucionTrimestral_3) / (evolucionTrimestral_3) * i);
                        }
                    }else if (queDibujar == 2) {
                        // Semiannual windows use the same guards and formula across all six lists.
                        if(evolucionSemestral_1 == 0){
                            evolucionSemestral_1 = 0.001f;
                        }
                        if(evolucionSemestral_1 != -1){
                            Grafica1.add((100 - evolucionSemestral_1) / (evolucionSemestral_1) * i);
                        }
                        if(evolucionSemestral_2 == 0){
                            evolucionSemestral_2 = 0.001f;
                        }
                        if(evolucionSemestral_2 != -1){
                            Grafica2.add((100 - evolucionSemestral_2) / (evolucionSemestral_2) * i);
                        }
                        if(evolucionSemestral_3 == 0){
                            evolucionSemestral_3 = 0.001f;
                        }
                        if(evolucionSemestral_3 != -1){
                            Grafica3.add((100 - evolucionSemestral_3) / (evolucionSemestral_3) * i);
                        }
                        if(evolucionSemestral_4 == 0){
                            evolucionSemestral_4 = 0.001f;
                        }
                        if(evolucionSemestral_4 != -1){
                            Grafica4.add((100 - evolucionSemestral_4) / (evolucionSemestral_4) * i);
                        }
                        if(evolucionSemestral_5 == 0){
                            evolucionSemestral_5 = 0.001f;
                        }
                        if(evolucionSemestral_5 != -1){
                            Grafica5.add((100 - evolucionSemestral_5) / (evolucionSemestral_5) * i);
                        }
                        if(evolucionSemestral_6 == 0){
                            evolucionSemestral_6 = 0.001f;
                        }
                        if(evolucionSemestral_6 != -1){
                            Grafica6.add((100 - evolucionSemestral_6) / (evolucionSemestral_6) * i);
                        }
                    }
                }
            }

            // Title and y-axis label come from string resources, so they follow the device
            // language.
            plot.setTitle(getString(R.string.title_label_evolucion));
            plot.setRangeLabel(getString(R.string.range_label_evolucion));

            //La y se asigna con y_vals_only (el index n se pone auto)
            XYSeries series1;
            XYSeries series2;
            XYSeries series3;
            XYSeries series4;
            XYSeries series5;
            XYSeries series6;
            LineAndPointFormatter series1Format;
            LineAndPointFormatter series2Format;
            LineAndPointFormatter series3Format;
            LineAndPointFormatter series4Format;
            LineAndPointFormatter series5Format;
            LineAndPointFormatter series6Format;

            // Monthly series are labelled with R.string.semana plus the window number 1..4, with
            // series1 the oldest week. Each formatter loads its colours from its own XML resource
            // with point labels turned off.
            if (queDibujar == 0) {
                series1 = new SimpleXYSeries(Grafica1, SimpleXYSeries.ArrayFormat.Y_VALS_ONLY, getString(R.string.semana)+" 1");
                series2 = new SimpleXYSeries(Grafica2, SimpleXYSeries.ArrayFormat.Y_VALS_ONLY, getString(R.string.semana)+" 2");
                series3 = new SimpleXYSeries(Grafica3, SimpleXYSeries.ArrayFormat.Y_VALS_ONLY, getString(R.string.semana)+" 3");
                series4 = new SimpleXYSeries(Grafica4, SimpleXYSeries.ArrayFormat.Y_VALS_ONLY, getString(R.string.semana)+" 4");

                series1Format = new LineAndPointFormatter();
                series1Format.setPointLabelFormatter(null);
                series1Format.configure(getApplicationContext(),R.xml.line_point_formatter_with_labels);

                series2Format = new LineAndPointFormatter();
                series2Format.setPointLabelFormatter(null);
                series2Format.configure(getApplicationContext(),R.xml.line_point_formatter_with_labels_2);

                series3Format = new LineAndPointFormatter();
                series3Format.setPointLabelFormatter(null);
                series3Format.configure(getApplicationContext(),R.xml.line_point_formatter_with_labels_3);

                series4Format = new LineAndPointFormatter();
                series4Format.setPointLabelFormatter(null);
                series4Format.configure(getApplicationContext(),R.xml.line_point_formatter_with_labels_4);

                //Para las curvas
                series1Format.setInterpolationParams(new CatmullRomInterpolator.Params(10, CatmullRomInterpolator.Type.Centripetal));
                // Every formatter gets the same centripetal Catmull-Rom smoothing with 10 points
                // per segment. Since the points lie on straight lines, the drawn curves stay
                // straight.
                series2Format.setInterpolationParams(new CatmullRomInterpolator.Params(10, CatmullRomInterpolator.Type.Centripetal));
                series3Format.setInterpolationParams(new CatmullRomInterpolator.Params(10, CatmullRomInterpolator.Type.Centripetal));
                series4Format.setInterpolationParams(new CatmullRomInterpolator.Params(10, CatmullRomInterpolator.Type.Centripetal));

                //Si la serie no es -1 (no existen datos para ella) se dibuja
                if(evolucionMensual_4 != -1){
                    // Series are added from the newest week back to the oldest. A window marked -1
                    // is left out, while its empty SimpleXYSeries is still built.
                    plot.addSeries(series4,series4Format);
                }
                if(evolucionMensual_3 != -1){
                    plot.addSeries(series3,series3Format);
                }
                if(evolucionMensual_2 != -1){
                    plot.addSeries(series2,series2Format);
                }
                if(evolucionMensual_1 != -1){
                    plot.addSeries(series1,series1Format);
                }
            }else if (queDibujar == 1) {
                // Quarterly series are labelled with R.string.mes plus 1..3, oldest first, and
                // reuse the first three formatter styles.
                series1 = new SimpleXYSeries(Grafica1, SimpleXYSeries.ArrayFormat.Y_VALS_ONLY, getString(R.string.mes)+" 1");
                series2 = new SimpleXYSeries(Grafica2, SimpleXYSeries.ArrayFormat.Y_VALS_ONLY, getString(R.string.mes)+" 2");
                series3 = new SimpleXYSeries(Grafica3, SimpleXYSeries.ArrayFormat.Y_VALS_ONLY, getString(R.string.mes)+" 3");

                series1Format = new LineAndPointFormatter();
                series1Format.setPointLabelFormatter(null);
                series1Format.configure(getApplicationContext(),R.xml.line_point_formatter_with_labels);

                series2Format = new LineAndPointFormatter();
                series2Format.setPointLabelFormatter(null);
                series2Format.configure(getApplicationContext(),R.xml.line_point_formatter_with_labels_2);

                series3Format = new LineAndPointFormatter();
                series3Format.setPointLabelFormatter(null);
                series3Format.configure(getApplicationContext(),R.xml.line_point_formatter_with_labels_3);

                //Para las curvas
                series1Format.setInterpolationParams(new CatmullRomInterpolator.Params(10, CatmullRomInterpolator.Type.Centripetal));
                series2Format.setInterpolationParams(new CatmullRomInterpolator.Params(10, CatmullRomInterpolator.Type.Centripetal));
                series3Format.setInterpolationParams(new CatmullRomInterpolator.Params(10, CatmullRomInterpolator.Type.Centripetal));

                //Si la serie no es -1 (no existen datos para ella) se dibuja
                if(evolucionTrimestral_3 != -1){
                    // Added newest to oldest as in the monthly branch; a window at -1 is skipped.
                    plot.addSeries(series3,series3Format);
                }
                if(evolucionTrimestral_2 != -1){
                    plot.addSeries(series2,series2Format);
                }
                if(evolucionTrimestral_1 != -1){
                    plot.addSeries(series1,series1Format);
                }
            }else if (queDibujar == 2) {
                // Semiannual series are labelled with R.string.mes plus 1..6. All six formatter
                // styles are used, the last two from their own XML resources.
                series1 = new SimpleXYSeries(Grafica1, SimpleXYSeries.ArrayFormat.Y_VALS_ONLY, getString(R.string.mes)+" 1");
                series2 = new SimpleXYSeries(Grafica2, SimpleXYSeries.ArrayFormat.Y_VALS_ONLY, getString(R.string.mes)+" 2");
                series3 = new SimpleXYSeries(Grafica3, SimpleXYSeries.ArrayFormat.Y_VALS_ONLY, getString(R.string.mes)+" 3");
                series4 = new SimpleXYSeries(Grafica4, SimpleXYSeries.ArrayFormat.Y_VALS_ONLY, getString(R.string.mes)+" 4");
                series5 = new SimpleXYSeries(Grafica5, SimpleXYSeries.ArrayFormat.Y_VALS_ONLY, getString(R.string.mes)+" 5");
                series6 = new SimpleXYSeries(Grafica6, SimpleXYSeries.ArrayFormat.Y_VALS_ONLY, getString(R.string.mes)+" 6");

                series1Format = new LineAndPointFormatter();
                series1Format.setPointLabelFormatter(null);
                series1Format.configure(getApplicationContext(),R.xml.line_point_formatter_with_labels);


                series2Format = new LineAndPointFormatter();
                series2Format.setPointLabelFormatter(null);
                series2Format.configure(getApplicationContext(),R.xml.line_point_formatter_with_labels_2);

                series3Format = new LineAndPointFormatter();
                series3Format.setPointLabelFormatter(null);
                series3Format.configure(getApplicationContext(),R.xml.line_point_formatter_with_labels_3);

                series4Format = new LineAndPointFormatter();
                series4Format.setPointLabelFormatter(null);
                series4Format.configure(getApplicationContext(),R.xml.line_point_formatter_with_labels_4);

                series5Format = new LineAndPointFormatter();
                series5Format.setPointLabelFormatter(null);
                series5Format.configure(getApplicationContext(),R.xml.line_point_formatter_with_labels_5);

                series6Format = new LineAndPointFormatter();
                series6Format.setPointLabelFormatter(null);
                series6Format.configure(getApplicationContext(),R.xml.line_point_formatter_with_labels_6);

                //Para las curvas
                series1Format.setInterpolationParams(new CatmullRomInterpolator.Params(10, CatmullRomInterpolator.Type.Centripetal));
                series2Format.setInterpolationParams(new CatmullRomInterpolator.Params(10, CatmullRomInterpolator.Type.Centripetal));
                series3Format.setInterpolationParams(new CatmullRomInterpolator.Params(10, CatmullRomInterpolator.Type.Centripetal));
                series4Format.setInterpolationParams(new CatmullRomInterpolator.Params(10, CatmullRomInterpolator.Type.Centripetal));
                series5Format.setInterpolationParams(new CatmullRomInterpolator.Params(10, CatmullRomInterpolator.Type.Centripetal));
                series6Format.setInterpolationParams(new CatmullRomInterpolator.Params(10, CatmullRomInterpolator.Type.Centripetal));

                //Si la serie no es -1 (no existen datos para ella) se dibuja
                if(evolucionSemestral_6 != -1){
                    // Added from window 6 (ending now) down to window 1, matching the order of the
                    // other modes.
                    plot.addSeries(series6,series6Format);
                }
                if(evolucionSemestral_5 != -1){
                    plot.addSeries(series5,series5Format);
                }
                if(evolucionSemestral_4 != -1){
                    plot.addSeries(series4,series4Format);
                }
                if(evolucionSemestral_3 != -1){
                    plot.addSeries(series3,series3Format);
                }
                if(evolucionSemestral_2 != -1){
                    plot.addSeries(series2,series2Format);
                }
                if(evolucionSemestral_1 != -1){
                    plot.addSeries(series1,series1Format);
                }
            }

            // reduce the number of range labels
            plot.setTicksPerRangeLabel(3);
            // Together with the previous line, only every third tick on each axis gets a label.
            plot.setTicksPerDomainLabel(3);

            // The screen size in pixels is used only to scale the legend padding two statements
            // below.
            Display display = getWindowManager().getDefaultDisplay();
            Point size = new Point();
            display.getSize(size);
            int width = size.x;
            int height = size.y;
            // The legend is laid out as a 3 by 2 table, which has room for the six series of the
            // semiannual mode.
            plot.getLegendWidget().setTableModel(new DynamicTableModel(3, 2));
            //Iconos de la leyenda mas pequenos en pantallas de baja densidad
            if(getResources().getDisplayMetrics().density <= 1.0f ){
                // Screens of density 1.0 or lower get 15 by 15 px legend icons; denser screens get
                // 25 by 25.
                plot.getLegendWidget().setIconSize(new Size(15, SizeLayoutType.ABSOLUTE, 15, SizeLayoutType.ABSOLUTE));
            }else{
                plot.getLegendWidget().setIconSize(new Size(25, SizeLayoutType.ABSOLUTE, 25, SizeLayoutType.ABSOLUTE));
            }

            // Anchored by its bottom-right corner 5 px from the right and bottom edges. The
            // padding that follows then shifts it by negative amounts taken from the screen size.
            // For 1080 by 1920 px, height/4.56 is about 421, and width/60 is integer division,
            // giving 18.
            plot.getLegendWidget().position(5,XLayoutStyle.ABSOLUTE_FROM_RIGHT, 5, YLayoutStyle.ABSOLUTE_FROM_BOTTOM, AnchorPosition.RIGHT_BOTTOM);

            //Desplaza la leyenda en proporcion al tamano de la pantalla
            plot.getLegendWidget().setPadding(-(float)((height)/(4.56)),-(float)((width)/(60)), 0F,0F);

            // Both axes are fixed to 0..100, so every line starts at the same origin and only its
            // slope decides where it leaves the frame.
            plot.setRangeBoundaries(0f, 100f, BoundaryMode.FIXED);
            plot.setDomainBoundaries(0f, 100f, BoundaryMode.FIXED);
            // Ticks on both axes are placed by dividing the fixed range into a count of steps, not
            // by a fixed increment.
            plot.setDomainStep(XYStepMode.SUBDIVIDE, 4);
            plot.setRangeStep(XYStepMode.SUBDIVIDE, 4);

            // Any range tick whose value truncates to a non-zero int is drawn as a fixed prefix
            // plus R.string.bien. The y axis therefore shows the same word at every labelled tick,
            // and nothing is added at the origin.
            plot.setRangeValueFormat(new NumberFormat() {
                @Override
                public StringBuffer format(double value, StringBuffer toAppendTo, FieldPosition pos) {
                    // The cast truncates, so a tick at 0.9 counts as zero and one at 25.0 as 25.
                    int rangeValue = (int) value;
                    // los valores distintos de 0 se sustituyen por la etiqueta
                    if (rangeValue != 0){
                        return new StringBuffer("\uD83D\uDC4D"+getString(R.string.bien));
                    }
                    // For zero the caller's buffer is returned untouched, so the origin tick gets
                    // no extra text.
                    return toAppendTo;
                }
                @Override
                public StringBuffer format(long value, StringBuffer toAppendTo, FieldPosition pos) {
                    return null;
                }
                @Override
                public Number parse(String string, ParsePosition position) {
                    return null;
                }
            });
            plot.getGraphWidget().setRangeTickLabelHorizontalOffset(0);//Para que se lean completos (formato) los Strings del eje y
            // Orientation 0 keeps the y labels unrotated, so the text from the formatter reads
            // horizontally.
            plot.getGraphWidget().setRangeLabelOrientation(0);

            plot.setDomainValueFormat(new NumberFormat() {
                @Override
                public StringBuffer format(double value, StringBuffer toAppendTo, FieldPosition pos) {
                    int domainValue = (int) value;
                    // los valores distintos de 0 se sustituyen por la etiqueta
                    if (domainValue != 0){
                        return new StringBuffer("\uD83D\uDC4E"+getString(R.string.mal));
                    }
                    return toAppendTo;
                }
                @Override
                public StringBuffer format(long value, StringBuffer toAppendTo, FieldPosition pos) {
                    return null;
                }
                @Override
                public Number parse(String string, ParsePosition position) {
                    return null;
                }
            });
            plot.getGraphWidget().setDomainTickLabelHorizontalOffset(0);//Para que se lean completos (formato) los Strings del eje x
            // Orientation 0 likewise keeps the x labels unrotated.
            plot.getGraphWidget().setDomainLabelOrientation(0);
        } catch (NumberFormatException e) {
            // Only NumberFormatException lands here. The alert then closes the activity once
            // acknowledged.
            Log.d("BRIROVIA","Excepcion en configurarGrafica: "+e);
            mostrarAlerta("", this.getApplicationContext().getResources().getString(R.string.error_calendario_o_grafica));
        }
    }

    /**
     * Builds a four-line text for the whole period of the current mode: 28, 90 or 180 days ending
     * now, the same spans the chart windows cover. The lines are total session time, then the mean
     * total, x and y percentages, each with a localized prefix. The text is shown in a support
     * AlertDialog titled like the menu item.
     */
    public void abrirInformacionEvolucionComoDialog(){
        Log.d("BRIROVIA","Ejecutando metodo abrirInformacionSesion");
        try {
            //Preparar el Dialog
            AlertDialog.Builder builder = new AlertDialog.Builder(this);

            // Add the buttons
            builder.setPositiveButton(R.string.texto_continuar, new DialogInterface.OnClickListener() {
                // The listener is empty; pressing the button just dismisses the dialog through
                // AlertDialog's default handling.
                public void onClick(DialogInterface dialog, int id) {
                    // User clicked OK button
                }
            });

            String informacion;

            // A new helper with the same name and version as the one in configurarGrafica.
            BaseDeDatos basedatos = new BaseDeDatos(HistoricoGrafica2.this, "BBDDSESIONES", null, 1);

            // With evolucionPositiva true each percentage is printed as 100 minus the
            // out-of-tolerance figure, so 30 out of tolerance is shown as 70 followed by "%".
            if (evolucionPositiva == true){
                // The total from obtenerTiempoTotalSesion is passed to
                // convertirAHorasMinutosSegundos, which treats it as milliseconds.
                String resumentiempototalsesion = getResources().getString(R.string.resumen_tiempototal_sesiones)+convertirAHorasMinutosSegundos(basedatos.obtenerTiempoTotalSesion(0));
                String resumendentrotoleranciamediatotal = "";
                String resumendentrotoleranciaxmedia = "";
                String resumendentrotoleranciaymedia = "";

                long hoyMilisegundos = System.currentTimeMillis();
                // The window starts match the earliest bounds used by the chart for each mode, and
                // every window ends at the current time.
                if(queDibujar == 0){ //0 mensual, 1 trimestral, 2 semestral
                    resumendentrotoleranciamediatotal = getResources().getString(R.string.resumen_dentrotoleranciamediatotal)+(100-(basedatos.obtenerPorcentajeFueraDeToleranciaMedio(hoyMilisegundos-2419200000L, hoyMilisegundos)))+"%";
                    resumendentrotoleranciaxmedia = getResources().getString(R.string.resumen_dentrotolerancia_xmedia)+(100-(basedatos.obtenerPorcentajeFueraDeToleranciaXMedio(hoyMilisegundos-2419200000L, hoyMilisegundos)))+"%";
                    resumendentrotoleranciaymedia = getResources().getString(R.string.resumen_dentrotolerancia_ymedia)+(100-(basedatos.obtenerPorcentajeFueraDeToleranciaYMedio(hoyMilisegundos-2419200000L, hoyMilisegundos)))+"%";
                }else if(queDibujar == 1){
                    resumendentrotoleranciamediatotal = getResources().getString(R.string.resumen_dentrotoleranciamediatotal)+(100-(basedatos.obtenerPorcentajeFueraDeToleranciaMedio(hoyMilisegundos-7776000000L, hoyMilisegundos)))+"%";
                    resumendentrotoleranciaxmedia = getResources().getString(R.string.resumen_dentrotolerancia_xmedia)+(100-(basedatos.obtenerPorcentajeFueraDeToleranciaXMedio(hoyMilisegundos-7776000000L, hoyMilisegundos)))+"%";
                    resumendentrotoleranciaymedia = getResources().getString(R.string.resumen_dentrotolerancia_ymedia)+(100-(basedatos.obtenerPorcentajeFueraDeToleranciaYMedio(hoyMilisegundos-7776000000L, hoyMilisegundos)))+"%";
                }else if(queDibujar == 2){
                    resumendentrotoleranciamediatotal = getResources().getString(R.string.resumen_dentrotoleranciamediatotal)+(100-(basedatos.obtenerPorcentajeFueraDeToleranciaMedio(hoyMilisegundos-15552000000L, hoyMilisegundos)))+"%";
                    resumendentrotoleranciaxmedia = getResources().getString(R.string.resumen_dentrotolerancia_xmedia)+(100-(basedatos.obtenerPorcentajeFueraDeToleranciaXMedio(hoyMilisegundos-15552000000L, hoyMilisegundos)))+"%";
                    resumendentrotoleranciaymedia = getResources().getString(R.string.resumen_dentrotolerancia_ymedia)+(100-(basedatos.obtenerPorcentajeFueraDeToleranciaYMedio(hoyMilisegundos-15552000000L, hoyMilisegundos)))+"%";
                }

                // The platform line separator joins the four parts into one dialog message.
                String newLine = System.getProperty("line.separator");
                informacion=resumentiempototalsesion+newLine+resumendentrotoleranciamediatotal+newLine+resumendentrotoleranciaxmedia+newLine+resumendentrotoleranciaymedia;
            }else{
                // With evolucionPositiva false the same four lines are built, but the percentages
                // are printed as returned, without subtracting from 100.
                String resumentiempototalsesion = getResources().getString(R.string.resumen_tiempototal_sesiones)+convertirAHorasMinutosSegundos(basedatos.obtenerTiempoTotalSesion(0));
                String resumendentrotoleranciamediatotal = "";
                String resumendentrotoleranciaxmedia = "";
                String resumendentrotoleranciaymedia = "";

                long hoyMilisegundos = System.currentTimeMillis();
                if(queDibujar == 0){ //0 mensual, 1 trimestral, 2 semestral
                    resumendentrotoleranciamediatotal = getResources().getString(R.string.resumen_dentrotoleranciamediatotal)+(basedatos.obtenerPorcentajeFueraDeToleranciaMedio(hoyMilisegundos-2419200000L, hoyMilisegundos))+"%";
                    resumendentrotoleranciaxmedia = getResources().getString(R.string.resumen_dentrotolerancia_xmedia)+(basedatos.obtenerPorcentajeFueraDeToleranciaXMedio(hoyMilisegundos-2419200000L, hoyMilisegundos))+"%";
                    resumendentrotoleranciaymedia = getResources().getString(R.string.resumen_dentrotolerancia_ymedia)+(basedatos.obtenerPorcentajeFueraDeToleranciaYMedio(hoyMilisegundos-2419200000L, hoyMilisegundos))+"%";
                }else if(queDibujar == 1){
                    resumendentrotoleranciamediatotal = getResources().getString(R.string.resumen_dentrotoleranciamediatotal)+(basedatos.obtenerPorcentajeFueraDeToleranciaMedio(hoyMilisegundos-7776000000L, hoyMilisegundos))+"%";
                    resumendentrotoleranciaxmedia = getResources().getString(R.string.resumen_dentrotolerancia_xmedia)+(basedatos.obtenerPorcentajeFueraDeToleranciaXMedio(hoyMilisegundos-7776000000L, hoyMilisegundos))+"%";
                    resumendentrotoleranciaymedia = getResources().getString(R.string.resumen_dentrotolerancia_ymedia)+(basedatos.obtenerPorcentajeFueraDeToleranciaYMedio(hoyMilisegundos-7776000000L, hoyMilisegundos))+"%";
                }else if(queDibujar == 2){
                    resumendentrotoleranciamediatotal = getResources().getString(R.string.resumen_dentrotoleranciamediatotal)+(basedatos.obtenerPorcentajeFueraDeToleranciaMedio(hoyMilisegundos-15552000000L, hoyMilisegundos))+"%";
                    resumendentrotoleranciaxmedia = getResources().getString(R.string.resumen_dentrotolerancia_xmedia)+(basedatos.obtenerPorcentajeFueraDeToleranciaXMedio(hoyMilisegundos-15552000000L, hoyMilisegundos))+"%";
                    resumendentrotoleranciaymedia = getResources().getString(R.string.resumen_dentrotolerancia_ymedia)+(basedatos.obtenerPorcentajeFueraDeToleranciaYMedio(hoyMilisegundos-15552000000L, hoyMilisegundos))+"%";
                }

                String newLine = System.getProperty("line.separator");
                informacion=resumentiempototalsesion+newLine+resumendentrotoleranciamediatotal+newLine+resumendentrotoleranciaxmedia+newLine+resumendentrotoleranciaymedia;
            }

            builder.setTitle(R.string.action_info_evolucion);
            builder.setMessage(informacion);
            // The dialog is created and shown in one go; nothing keeps a reference to it
            // afterwards.
            AlertDialog dialog = builder.create();
            dialog.show();
        }catch(Exception e){
            // Any failure while querying or building the text is logged, and the alert then closes
            // the activity.
            Log.d("BRIROVIA", "Excepcion en abrirInformacionEvolucionComoDialog: " + e);
            mostrarAlerta("", this.getApplicationContext().getResources().getString(R.string.error_calendario_o_grafica));
        }
    }

    /**
     * Splits a millisecond count into hours, minutes and seconds, each followed by its localized
     * unit text. For 3,725,000 ms that is 3725 s: hours = 1, remainder 125, mins = 2, secs = 5,
     * giving "1"+horas+"2"+minutos+"5"+segundos. Zero hours or minutes are left out while seconds
     * always appear, so 0 ms gives "0"+segundos. The result is null if anything throws.
     */
    public String convertirAHorasMinutosSegundos(long milisegundosATratar){
        String s = null;
        try{
            // Integer division drops the sub-second part, so 1999 ms counts as 1 s.
            long segundosATratar = milisegundosATratar/1000;//milisegundos!!!!!!
            // The cast applies to segundosATratar before the division, so the seconds are narrowed
            // to int first.
            int hours = (int) segundosATratar / 3600;
            int remainder = (int) segundosATratar - hours * 3600;
            int mins = remainder / 60;
            remainder = remainder - mins * 60;
            int secs = remainder;

            String parteminutos = "";
            String partehoras = "";
            if(hours != 0){
                partehoras = hours+getResources().getString(R.string.horas);
            }
            if(mins != 0){
                parteminutos = mins+getResources().getString(R.string.minutos);
            }
            String partesegundos = secs+getResources().getString(R.string.segundos);

            s = partehoras +  parteminutos + partesegundos;
        }catch(Exception e){
            Log.d("BRIROVIA","Excepcion en convertirAHorasMinutosSegundos: "+e);
        }
        return s;
    }

    /**
     * Uses the framework AlertDialog rather than the support one. Its button cancels the dialog
     * and finishes the activity, so every error path that calls this closes the screen once the
     * user acknowledges it. Callers here always pass an empty title.
     */
    public void mostrarAlerta(String titulo, String mensaje){
        Log.d("BRIROVIA","Ejecutando metodo mostrarAlerta("+titulo+","+mensaje+")");
        try {
            android.app.AlertDialog.Builder dialog = new android.app.AlertDialog.Builder(this);
            dialog.setTitle(titulo);
            dialog.setMessage(mensaje);
            dialog.setPositiveButton(R.string.texto_continuar, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                    finish();
                }
            });

            // Shown directly from the calling thread; if building or showing fails, the error is
            // only logged and the activity stays open.
            dialog.show();
        }catch (Exception e){
            Log.d("BRIROVIA","Excepcion en mostrarAlerta: "+e);
        }
    }
}
