package com.brirovia.headup;

import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Paint;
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
import com.androidplot.xy.LineAndPointFormatter;
import com.androidplot.xy.SimpleXYSeries;
import com.androidplot.xy.XYPlot;
import com.androidplot.xy.XYSeries;
import com.androidplot.xy.XYStepMode;

import java.text.FieldPosition;
import java.text.NumberFormat;
import java.text.ParsePosition;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Draws one session as a step chart. Each record expands into as many points as its count, at
 * valorPositivo when within tolerance and at valorNegativo otherwise. The Y axis is fixed and
 * labelled good or bad.
 */
public class HistoricoGrafica1 extends AppCompatActivity {

    //**** VARIABLES Y CONSTANTES****

    //Varibale debug para forzar ejecucion correcta y modo debug
    public boolean debug = false;

    /**
     * The epoch string is the database key and is parsed as a long. The other string is shown as
     * the chart title.
     */
    public String sesionSeleccionadaEpoch, sesionSeleccionadaString;

    public String[][] sesion;

    /**
     * Y values of the chart. They must stay inside the fixed range 0 to 3 and match the values
     * tested in the Y label formatter, or their labels disappear.
     */
    public float valorPositivo = 2, valorNegativo = 1;

    //Variable plot para usar en toda la clase
    private XYPlot plot;

    //**** CICLO DE VIDA ****

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.d("BRIROVIA", "Ejecutando metodo onCreate() de HistoricoGrafica1");
        try {

            super.onCreate(savedInstanceState);

            //Para mostrar el logo a la izquierda de la ActionBar
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            getSupportActionBar().setLogo(R.drawable.logo_actionbar_transparente_mod);
            getSupportActionBar().setDisplayUseLogoEnabled(true);

            //Establecer la vista del formulario
            setContentView(R.layout.activity_historico_grafica1);

            //Inicializar objeto de clase XYPlot
            plot = (XYPlot) findViewById(R.id.plot);

            //Obtener la sesión seleccionada anteriormente
            obtenerSesionSeleccionada(savedInstanceState);

            //Metodo que configura la gráfica en sí según los datos extraidos
            configurarGrafica();

        } catch (Exception e) {
            Log.d("BRIROVIA", "Excepcion en onCreate: " + e);
        }
    }

    /**
     * The keys must match those read in obtenerSesionSeleccionada, both from this bundle and from
     * the intent extras.
     */
    @Override
    protected void onSaveInstanceState(Bundle onOrientChange) {
        Log.d("BRIROVIA", "Ejecutando metodo onSaveInstanceState(onOrientChange)");
        try {
            super.onSaveInstanceState(onOrientChange);
            // Keeps the selected session when the activity is recreated, for example on rotation.
            onOrientChange.putString("SESION_SELECCIONADA_EPOCH", sesionSeleccionadaEpoch);
            onOrientChange.putString("SESION_SELECCIONADA_STRING", sesionSeleccionadaString);
        } catch (Exception e) {
            Log.d("BRIROVIA", "Excepcion en onSaveInstanceState: " + e);
        }
    }

    //Método para insertar el fichero XML con los Menus de la Actividad en el ActionBar del mismo.
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        boolean GestionMenu = false;
        try {
            // Inflar el menu añadiendo al ActionBar la información de las opciones del Menu
            getMenuInflater().inflate(R.menu.menu_historico_grafica1, menu);

            //Si todo va bien se retorna el valor True
            GestionMenu = true;
        } catch (Exception e) {
            Log.d("BRIROVIA", "Excepcion en onCreateOptionsMenu: " + e);
        }
        return GestionMenu;
    }

    //Metodo para capturar los eventos de los elementos del Menu al seleccionarlos
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean GestionMenu = false;
        try {
            //Manejar los clics en un elemento del Menu
            if (item.getItemId() == R.id.action_info_sesion) {
                //Mostrar el dialogo con la información de la Sesion
                abrirInformacionSesionComoDialog();
                GestionMenu = true;
            } else {
                GestionMenu = super.onOptionsItemSelected(item);
            }
        } catch (Exception e) {
            Log.d("BRIROVIA", "Excepcion en onOptionsItemSelected: " + e);
        }

        return GestionMenu;
    }

    //**** MÉTODOS ****

    //Obtener la sesion seleccionada desde el intent anterior o desde el estado guardado
    public void obtenerSesionSeleccionada(Bundle savedInstanceState) {
        Log.d("BRIROVIA", "Ejecutando metodo obtenerSesionSeleccionada");

        try {
            // Saved state takes precedence over the intent extras.
            if (savedInstanceState == null) {
                //Extraer el parametro recibido desde el intent anterior
                Bundle extras = getIntent().getExtras();
                if (extras == null) {

                    // A null epoch makes Long.parseLong throw NumberFormatException in
                    // configurarGrafica. That shows the error alert, which closes the activity.
                    sesionSeleccionadaEpoch =  null;
                    sesionSeleccionadaString = null;

                    Log.d("BRIROVIA", "Error al recibir el Extra del intent anterior");

                } else {
                    sesionSeleccionadaEpoch = extras.getString("SESION_SELECCIONADA_EPOCH");
                    sesionSeleccionadaString = extras.getString("SESION_SELECCIONADA_STRING");
                    Log.d("BRIROVIA", "Sesion seleccionada: " + sesionSeleccionadaString);
                }
            } else {
                sesionSeleccionadaEpoch = savedInstanceState.getString("SESION_SELECCIONADA_EPOCH");
                sesionSeleccionadaString = savedInstanceState.getString("SESION_SELECCIONADA_STRING");
                Log.d("BRIROVIA", "Sesion seleccionada: " + sesionSeleccionadaString);
            }

        } catch (Exception e) {
            Log.d("BRIROVIA", "Excepcion en obtenerSesionSeleccionada: " + e);
            // Accepting this alert closes the activity.
            mostrarAlerta("", getApplicationContext().getResources().getString(R.string.error_calendario_o_grafica));
        }
    }

    public void configurarGrafica() {
        try {

            //Titulo de la gráfica
            plot.setTitle(sesionSeleccionadaString);
            // Indicador del eje X
            plot.setDomainLabel(getString(R.string.domain_label));
            plot.getDomainLabelWidget().getLabelPaint().setColor(Color.LTGRAY);
            // Lista que almacenará los valores que se van a dibujar en la gráfica
            List<Float> movimiento = new ArrayList<>();
            BaseDeDatos basedatos = new BaseDeDatos(HistoricoGrafica1.this, "BBDDSESIONES", null, 1);
            if (debug) {
                Float movimiento_array[] = {1f, 4f, 2f, 8f, 4f, 16f, 8f, 32f, 16f, 64f};
                movimiento = Arrays.asList(movimiento_array);
            } else {
                sesion = basedatos.obtenerSesion(Long.parseLong(sesionSeleccionadaEpoch));

                //Si no se encuentran estadísticas de la sesión, salir con mensaje de error
                if (sesion == null) {
                    Log.d("BRIROVIA", "No se encuentra la sesion");
                    mostrarAlerta("", getApplicationContext().getResources().getString(R.string.error_calendario_o_grafica));
                    return;
                }

                //Rellenar la lista de valores a representar
                for (int i = 0; i < sesion.length; /*Se incrementa el FOR dentro*/) {
                    //Se añaden tantos valores como indique sesion[i][7], segun si estaba dentro de tolerancia (sesion[i][6])
                    int j = 0;
                    // The count is parsed on every pass. A non-numeric count throws
                    // NumberFormatException, which is caught below. A count of 0 or less adds no
                    // points.
                    while (j < Float.parseFloat(sesion[i][7])) {
                        // Exact, case-sensitive match. Any other flag value counts as out of
                        // tolerance.
                        if (sesion[i][6].equals("DentroTolerancia")) {
                            movimiento.add(valorPositivo);
                        } else {
                            movimiento.add(valorNegativo);
                        }
                        //Incrementar j
                        j++;
                    }
                    //Incrementar el bucle FOR 'normal'
                    i++;
                }

                // The alert does not stop this method. The chart is still built, and the activity
                // closes only when the alert is accepted.
                if (movimiento.size() < 3) {
                    Log.d("BRIROVIA", "Sesion demasiado corta como para representar");
                    mostrarAlerta("", getApplicationContext().getResources().getString(R.string.error_calendario_o_grafica));
                }
            }

            // Creando una instancia de la clase XYSeries.
            // Con ArrayFormat.Y_VALS_ONLY el valor X se genera automáticamente
            XYSeries series1 = new SimpleXYSeries(
                    movimiento, SimpleXYSeries.ArrayFormat.Y_VALS_ONLY, getString(R.string.x_label));

            // Crear un formateo para usar en la gráfica
            LineAndPointFormatter series1Format = new LineAndPointFormatter();
            //Sin etiquetas sobre los puntos de la línea
            series1Format.setPointLabelFormatter(null);
            //Color y estilo
            series1Format.configure(getApplicationContext(), R.xml.line_point_formatter_with_labels);

            // Añadir la serie a la gráfica
            plot.addSeries(series1, series1Format);


            //************TAMAÑO Y POSICION DE LA LEYENDA**************************

            //Obtener el tamaño de pantalla del dispositivo para establecer controles dinamicos
            Display display = getWindowManager().getDefaultDisplay();
            Point size = new Point();
            display.getSize(size);
            int width = size.x;

            //Número de columnas y filas de la tabla de leyenda
            plot.getLegendWidget().setTableModel(new DynamicTableModel(3, 2));


            //Para identificar la densidad de pixels del dispositivo, y así poder establecer los tamaños adecuadamente.
            if (getResources().getDisplayMetrics().density <= 1.0) {
                //Establecer tamaño del icono de la leyenda
                plot.getLegendWidget().setIconSize(
                        new Size(
                                //Width
                                15, SizeLayoutType.ABSOLUTE,
                                //height
                                15, SizeLayoutType.ABSOLUTE
                        )
                );
            } else {
                plot.getLegendWidget().setIconSize(
                        new Size(
                                //Width
                                25, SizeLayoutType.ABSOLUTE,
                                //height
                                25, SizeLayoutType.ABSOLUTE
                        )
                );

            }


            //Para posicionar la leyenda, en este caso abajo a la derecha
            plot.getLegendWidget().position(
                    //Desde la derecha
                    5, XLayoutStyle.ABSOLUTE_FROM_RIGHT,
                    //Desde abajo
                    5, YLayoutStyle.ABSOLUTE_FROM_BOTTOM,
                    //Anclada en la esquina inferior derecha
                    AnchorPosition.RIGHT_BOTTOM);


            //Padding para acercar la leyenda al borde de la gráfica, en función del ancho de pantalla
            plot.getLegendWidget().setPadding(0, -width / 60, 0, 0);


            //Ajuste del intervalo del eje Y, que es el rango (x,y) = (dominio,rango)
            plot.setRangeBoundaries(0f, 3.f, BoundaryMode.FIXED);


            //Cambiar el step del eje X
            plot.setDomainStep(XYStepMode.SUBDIVIDE, 4);
            //Y el step del eje Y
            plot.setRangeStep(XYStepMode.SUBDIVIDE, 4);
            //Se crea un pincel
            Paint myPaint2 = new Paint();
            //Colorear el pincel en LTGRAY
            myPaint2.setColor(Color.LTGRAY);
            //Establecer pincel
            plot.getGraphWidget().setRangeGridLinePaint(myPaint2);
            plot.getGraphWidget().setDomainGridLinePaint(myPaint2);
            //Cambiar tamaño y color etiquetas eje
            //Para el cero
            Paint myPaint3 = new Paint();
            myPaint3.setColor(Color.GRAY);
            myPaint3.setTextSize(25);
            plot.getGraphWidget().setDomainOriginTickLabelPaint(myPaint3);
            //Para el resto
            plot.getGraphWidget().setDomainTickLabelPaint(myPaint3);
            //Establecer el margen desde arriba de la etiqueta
            plot.getGraphWidget().setDomainTickLabelVerticalOffset(25);
            //Para que el label del X vaya "diagonal" y más comprensible
            plot.getGraphWidget().setDomainLabelOrientation(-45);
            //Formato de las etiquetas del eje Y
            plot.setRangeValueFormat(new NumberFormat() {
                @Override
                public StringBuffer format(double d, StringBuffer stringBuffer, FieldPosition fieldPosition) {
                    //Mostrar bien o mal según el valor redondeado
                    if (Math.round(d * 100000) / 100000d == valorPositivo) {
                        // The escape is one UTF-16 surrogate pair, a single character shown before
                        // the localized word.
                        stringBuffer = new StringBuffer("\uD83D\uDC4D" + getString(R.string.bien));
                    } else if (Math.round(d * 100000) / 100000d == valorNegativo) {
                        stringBuffer = new StringBuffer("\uD83D\uDC4E" + getString(R.string.mal));
                    }
                    return stringBuffer;
                }

                @Override
                public StringBuffer format(long l, StringBuffer stringBuffer, FieldPosition fieldPosition) {
                    return null;
                }

                @Override
                public Number parse(String s, ParsePosition parsePosition) {
                    return null;
                }
            });
            plot.getGraphWidget().setRangeTickLabelHorizontalOffset(0);

            plot.getGraphWidget().setRangeLabelOrientation(0);

        } catch (NumberFormatException e) {
            Log.d("BRIROVIA", "Excepcion en configurarGrafica: " + e);
            mostrarAlerta("", getApplicationContext().getResources().getString(R.string.error_calendario_o_grafica));
        }
    }

    //Método para mostrar la información de la sesión en un cuadro de diálogo
    public void abrirInformacionSesionComoDialog() {
        Log.d("BRIROVIA", "Ejecutando metodo abrirInformacionSesion");
        try {
            //1.- Instanciar un objeto AlertDialog.Builder con set...
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            //Añadir los botones
            builder.setPositiveButton(R.string.texto_continuar, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    //En este caso no pasamos nada más al pulsar el botón OK
                }
            });

            //Crear un objeto para acceder a BBDD
            BaseDeDatos basedatos = new BaseDeDatos(HistoricoGrafica1.this, "BBDDSESIONES", null, 1);
            //Texto para tiempo total de la sesión
            String tiempoTotalSesion = getResources().getString(R.string.resumen_tiempototal_sesion) + convertirAHorasMinutosSegundos(basedatos.obtenerTiempoTotalSesion(Long.parseLong(sesionSeleccionadaEpoch)));

            String porcentajeFueraTolerancia_string;
            String porcentajeFueraToleranciaX_string;
            String porcentajeFueraToleranciaY_string;

            //Texto para mostrar el porcentaje de tiempo fuera de tolerancia total
            porcentajeFueraTolerancia_string = getResources().getString(R.string.resumen_fueratolerancia_total) + Float.parseFloat(basedatos.obtenerEvolucion(Long.parseLong(sesionSeleccionadaEpoch), 0)[0][5]) + "%";
            //Texto para mostrar el porcentaje de tiempo fuera de tolerancia para el eje X
            porcentajeFueraToleranciaX_string = getResources().getString(R.string.resumen_fueratolerancia_xmedia) + Float.parseFloat(basedatos.obtenerEvolucion(Long.parseLong(sesionSeleccionadaEpoch), 0)[0][6]) + "%";
            //Texto para mostrar el porcentaje de tiempo fuera de tolerancia para el eje Y
            porcentajeFueraToleranciaY_string = getResources().getString(R.string.resumen_fueratolerancia_ymedia) + Float.parseFloat(basedatos.obtenerEvolucion(Long.parseLong(sesionSeleccionadaEpoch), 0)[0][7]) + "%";

            //Salto de línea
            String nuevaLinea = System.getProperty("line.separator");

            //Inicializar mensaje para mostrar en el cuadro de diálogo
            String informacion = tiempoTotalSesion + nuevaLinea
                    + porcentajeFueraTolerancia_string + nuevaLinea
                    + porcentajeFueraToleranciaX_string + nuevaLinea
                    + porcentajeFueraToleranciaY_string;

            //2.- Establecer el título y el mensaje
            builder.setTitle(R.string.action_info_sesion);
            builder.setMessage(informacion);

            //3.- Obtener un objeto AlertDialog con create()
            AlertDialog dialog = builder.create();
            //4.- Mostrar el objeto dialog
            dialog.show();

        } catch (NumberFormatException e) {
            Log.d("BRIROVIA", "Excepcion en abrirInformacionSesionComoDialog: " + e);
            mostrarAlerta("", getApplicationContext().getResources().getString(R.string.error_calendario_o_grafica));
        }
    }

    //Método para formatear un tiempo en ms a h m s
    public String convertirAHorasMinutosSegundos(long milisegundosATratar) {
        //Inicializar la variable que contendrá el tiempo de la sesión formateado
        String resultadoTiempoSesion = null;

        try {
            //Tiempo de la sesión en formato h m s
            String horasString = "";
            String minutosString = "";
            String segundosString = "";

            //Variable que tiene el tiempo a tratar
            long segundosATratar = 0;

            //Variable para las horas
            int horas = 0;
            //Variable para los minutos
            int minutos = 0;
            //Variable para los segundos
            int segundos = 0;

            // Integer division drops the milliseconds. Example: 3,723,500 ms is 3723 s, which
            // gives 1 hour, then 123 s gives 2 minutes, leaving 3 seconds.
            segundosATratar = milisegundosATratar / 1000;
            //Convertir a entero las horas
            horas = (int) segundosATratar / (3600);
            segundosATratar = segundosATratar - (horas * 3600);

            //Convertir a entero los minutos
            minutos = (int) segundosATratar / 60;
            segundosATratar = segundosATratar - (minutos * 60);

            //Los segundos restantes
            segundos = (int) segundosATratar;

            //Las horas y los minutos solo se muestran si no son 0
            if (horas != 0) {
                horasString = horas + getResources().getString(R.string.horas);
            } else {
                horasString = "";
            }

            if (minutos != 0) {
                minutosString = minutos + getResources().getString(R.string.minutos);
            } else {
                minutosString = "";
            }

            //Los segundos se muestran siempre
            segundosString = segundos + getResources().getString(R.string.segundos);

            //Actualizar el tiempo formateado
            resultadoTiempoSesion = horasString + minutosString + segundosString;


        } catch (Exception e) {
            Log.d("BRIROVIA", "Excepcion en convertirAHorasMinutosSegundos: " + e);
        }

        // Returns null if formatting threw.
        return resultadoTiempoSesion;
    }

    //Método para mostrar un cuadro de dialogo de alerta
    public void mostrarAlerta(String titulo, String mensaje) {
        Log.d("BRIROVIA", "Ejecutando metodo mostrarAlerta(" + titulo + "," + mensaje + ")");

        try {

            android.app.AlertDialog.Builder dialog = new android.app.AlertDialog.Builder(HistoricoGrafica1.this);
            dialog.setTitle(titulo);
            dialog.setMessage(mensaje);
            // Every error path ends here: accepting the alert finishes the activity.
            dialog.setPositiveButton(R.string.texto_continuar, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                    //Cerrar la actividad
                    finish();
                }
            });
            // show() does not block, so the caller keeps running after this returns.
            dialog.show();

        } catch (Exception e) {
            Log.d("BRIROVIA", "Excepcion en mostrarAlerta: " + e);
        }


    }

}
