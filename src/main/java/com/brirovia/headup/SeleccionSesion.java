package com.brirovia.headup;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;

import com.squareup.timessquare.CalendarPickerView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public class SeleccionSesion extends AppCompatActivity {

    public CalendarPickerView calendar;

    /**
     * Extras keys read by the chart screen: the epoch string and its display text.
     */
    public static final String KEY_SESION_SELECCIONADA_EPOCH = "SESION_SELECCIONADA_EPOCH";
    public static final String KEY_SESION_SELECCIONADA_STRING = "SESION_SELECCIONADA_STRING";

    public List<Date> listaFechasAResaltar;
    public List<String> listaSesiones;

    //Al clickar en un día, si hay más de una sesión se despliega una lista seleccionable
    //Si se pone a "true" la lista siempre aparecerá, aunque sólo haya una sesión
    //Si se pone a "false" la lista aparecerá sólo si hay más de una sesión
    //En caso contrario se abre directamente esa sesión
    private boolean mostrarListaSesionesCuandoSoloHayUnaEnUnDia = true;

    public List<String> listaSesionesDelDiaElegido;

    private boolean debug = false;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            getSupportActionBar().setLogo(R.drawable.logo_actionbar_transparente_mod);
            getSupportActionBar().setDisplayUseLogoEnabled(true);
            setContentView(R.layout.activity_seleccion_sesion);

            // Each step needs the one before: the dates must exist before the calendar is built,
            // and the calendar must be initialised before highlighting, filters or listeners are
            // set.
            calcularFechasConSesiones();
            inicializarCalendario();
            resaltarFechas();
            ajustarFechasSeleccionables();
            inicializarListenerDeSeleccion();

        } catch (Exception e) {
            // Any failure during setup ends the screen instead of leaving a half-built calendar.
            Log.d("BRIROVIA", "Excepcion en onCreate: " + e);
            finish();
        }
    }

    /*
    Calcula las fechas que tienen alguna sesion
     */
    public void calcularFechasConSesiones() {
        Log.d("BRIROVIA", "Ejecutando metodo calcularFechasConSesiones");

        try {
            List<Date> listaSesionesExistentesDate = new ArrayList<Date>();

            //Si está en debug, se cargará una lista con 4 sesiones de prueba
            if (debug) {
                listaSesiones = new ArrayList<String>();
                listaSesiones.add("1466451825150");
                listaSesiones.add("1467451825150");
                listaSesiones.add("1468451825150");
                listaSesiones.add("1469451825150");

            //En caso contrario se obtendrá un array con todas las entradas de la BBDD
            } else {
                obtenerListaSesionesdeBBDD();
            }

            //Convertir las fechas (epoch) de las sesiones en 'listaSesiones' en una lista de Date
            for (String sesion : listaSesiones) {
                // Each session string is an epoch in milliseconds. A non-numeric entry throws
                // NumberFormatException and aborts the whole conversion.
                Date sesionDate = new Date();
                sesionDate.setTime(Long.parseLong(sesion));
                listaSesionesExistentesDate.add(sesionDate);
            }

            //Cada día en las listas de fechas debe contener 00:00:00:000 hora de inicio, para poder compararlo posteriormente
            listaFechasAResaltar = new ArrayList<Date>();
            for (Date fechaAInsertar : listaSesionesExistentesDate) {
                listaFechasAResaltar.add(getStartOfDay(fechaAInsertar));
            }
            // Ascending order makes index 0 the first day and the last index the final day used as
            // the calendar bounds.
            Collections.sort(listaFechasAResaltar);//Ordenar fechas ascendentes

        } catch (NumberFormatException e) {
            Log.d("BRIROVIA", "Excepcion en calcularFechasConSesiones: " + e);
            // Only parse errors are caught here. If listaSesiones is still null after a failed
            // database read, the loop throws NullPointerException, which reaches onCreate and
            // closes the screen.
            mostrarAlerta("", getApplicationContext().getResources().getString(R.string.error_calendario_o_grafica));
        }
    }


    /*
    Crea el calendario entre el primer y el último día de la lista 'listaFechasAResaltar'
     */
    public void inicializarCalendario() {
        Log.d("BRIROVIA", "Ejecutando metodo inicializarCalendario");

        try {
            calendar = (CalendarPickerView) findViewById(R.id.calendar_view);
            Date primerDia = new Date();
            Date ultimoDia = new Date();//El día siguiente al último día registrado
            if (listaFechasAResaltar != null) {
                if (listaFechasAResaltar.size() != 0) {
                    // The end bound is the day after the last session day (a calendar day, so a
                    // 23 h or 25 h day still ends at the next 00:00), so that last day stays inside the range.
                    Calendar siguienteDia = Calendar.getInstance();
                    siguienteDia.setTime(listaFechasAResaltar.get(listaFechasAResaltar.size() - 1));
                    siguienteDia.add(Calendar.DAY_OF_MONTH, 1);
                    ultimoDia = siguienteDia.getTime();
                    calendar.init(listaFechasAResaltar.get(0), ultimoDia);
                } else {
                    Log.d("BRIROVIA", "No hay fechas para mostrar");
                    mostrarAlerta("", getApplicationContext().getResources().getString(R.string.error_calendario_o_grafica));
                }
            } else {
                Log.d("BRIROVIA", "No hay fechas para mostrar");
                mostrarAlerta("", getApplicationContext().getResources().getString(R.string.error_calendario_o_grafica));
            }
        } catch (Exception e) {
            Log.d("BRIROVIA", "Excepcion en inicializarCalendario: " + e);
            mostrarAlerta("", getApplicationContext().getResources().getString(R.string.error_calendario_o_grafica));
        }
    }

    /*
    Resalta los días que tienen una sesión
     */
    public void resaltarFechas() {
        Log.d("BRIROVIA", "Ejecutando metodo resaltarFechas");

        try {
            calendar.highlightDates(listaFechasAResaltar);
        } catch (Exception e) {
            Log.d("BRIROVIA", "Excepcion en resaltarFechas: " + e);
            mostrarAlerta("", getApplicationContext().getResources().getString(R.string.error_calendario_o_grafica));
        }
    }

    /*
    Ajusta mediante filtros los días que son clickables, en nuestro caso aquellos en los que existe una sesión
     */
    public void ajustarFechasSeleccionables() {
        Log.d("BRIROVIA", "Ejecutando metodo ajustarFechasSeleccionables");

        try {
            calendar.setDateSelectableFilter(new CalendarPickerView.DateSelectableFilter() {
                @Override
                public boolean isDateSelectable(Date date) {
                    Log.d("BRIROVIA", "Dia seleccionado: " + date.getTime());
                    // Date.equals compares exact millisecond values, so a day is selectable only
                    // if its midnight matches one produced by getStartOfDay in the same time zone.
                    return (listaFechasAResaltar.contains(date));
                }
            });
        } catch (Exception e) {
            Log.d("BRIROVIA", "Excepcion en ajustarFechasSeleccionables: " + e);
            mostrarAlerta("", getApplicationContext().getResources().getString(R.string.error_calendario_o_grafica));
        }
    }

    /*
    Programa una actuación cuando se clicka sobre algún día
     */
    public void inicializarListenerDeSeleccion() {
        Log.d("BRIROVIA", "Ejecutando metodo inicializarListenerDeSeleccion");

        try {
            CalendarPickerView.OnDateSelectedListener listener = new CalendarPickerView.OnDateSelectedListener() {

                @Override
                public void onDateSelected(Date date) {
                    calcularSesionesCorrespondientesAlDiaSeleccionado(date);
                    // With the flag true, any day with sessions opens the list, even for a single
                    // session.
                    if (mostrarListaSesionesCuandoSoloHayUnaEnUnDia) {
                        if (listaSesionesDelDiaElegido.size() != 0) {
                            mostrarSeleccionableDeSesiones();
                        }
                    } else {//En este caso se abre directamente la sesion, si sólo hay una ese día
                        // With the flag false, one session opens directly and two or more show the
                        // list. An empty day does nothing.
                        if (listaSesionesDelDiaElegido.size() == 1) {
                            abrirSesion(listaSesionesDelDiaElegido.get(0));
                        } else if (listaSesionesDelDiaElegido.size() != 0) {
                            mostrarSeleccionableDeSesiones();
                        }
                    }
                }

                @Override
                public void onDateUnselected(Date date) {
                }
            };
            calendar.setOnDateSelectedListener(listener);
        } catch (Exception e) {
            Log.d("BRIROVIA", "Excepcion en inicializarListenerDeSeleccion: " + e);
            mostrarAlerta("", getApplicationContext().getResources().getString(R.string.error_calendario_o_grafica));
        }
    }

    /*
       Método que devuelve un objeto Date a las 00:00:00:00, con el modo en el que tienen las fechas el calendario
     */
    public Date getStartOfDay(Date date) {
        Log.d("BRIROVIA", "Ejecutando metodo getStartOfDay");

        try {
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(date);
            calendar.set(Calendar.HOUR_OF_DAY, 0);
            calendar.set(Calendar.MINUTE, 0);
            calendar.set(Calendar.SECOND, 0);
            calendar.set(Calendar.MILLISECOND, 0);
            return calendar.getTime();
        } catch (Exception e) {
            Log.d("BRIROVIA", "Excepcion en getStartOfDay: " + e);
        }
        return null;
    }

    /*
    Método que devuelve en formato entendible un epoch en formato string
     */
    public String getDayString(String epoch) {
        Log.d("BRIROVIA", "Ejecutando metodo getDayString");

        try {
            Date date = new Date();
            date.setTime(Long.parseLong(epoch));
            Calendar c = Calendar.getInstance();

            c.setTime(date);

            // Fields are not zero-padded, so 09:05:03 is shown as 9:5:3. The month is 0-based in
            // Calendar, hence the +1.
            return getApplicationContext().getResources().getString(R.string.sesion) + c.get(Calendar.DAY_OF_MONTH) + "/" + (c.get(Calendar.MONTH) + 1) + "/" + c.get(Calendar.YEAR) + " " + c.get(Calendar.HOUR_OF_DAY) + ":" + c.get(Calendar.MINUTE) + ":" + c.get(Calendar.SECOND);
        } catch (NumberFormatException e) {
            Log.d("BRIROVIA", "Excepcion en getDayString: " + e);
        }
        // Reached only for a string that is not a number. abrirSesion then passes null as the
        // display extra.
        return null;
    }

    /*
    Obtiene la lista de todas las sesiones existentes contenidas en la base de datos
     */
    public void obtenerListaSesionesdeBBDD() {
        try {
            Log.d("BRIROVIA", "Ejecutando metodo obtenerListaSesionesdeBBDD");

            // Opens the sessions database by name, with schema version 1.
            BaseDeDatos basedatos = new BaseDeDatos(this, "BBDDSESIONES", null, 1);
            listaSesiones = new ArrayList<String>(Arrays.asList(basedatos.obtenerListaSesiones(false)));

            if (listaSesiones == null) {
                mostrarAlerta("", getApplicationContext().getResources().getString(R.string.error_calendario_o_grafica));
            } else if (listaSesiones.size() == 0) {
                mostrarAlerta("", getApplicationContext().getResources().getString(R.string.error_calendario_o_grafica));
            }
        } catch (Exception e) {
            Log.d("BRIROVIA", "Excepcion en obtenerListaSesionesdeBBDD: " + e);
            mostrarAlerta("", getApplicationContext().getResources().getString(R.string.error_calendario_o_grafica));
        }
    }

    /**
     * Rebuilds listaSesionesDelDiaElegido on every click, keeping the order of listaSesiones.
     */
    public void calcularSesionesCorrespondientesAlDiaSeleccionado(Date date) {
        Log.d("BRIROVIA", "Ejecutando metodo calcularSesionesCorrespondientesAlDiaSeleccionado");

        try {
            listaSesionesDelDiaElegido = new ArrayList<String>();

            // Entry i of listaFechasAResaltar is taken as the start of day of entry i of
            // listaSesiones, so both lists must keep the same order and length for the right
            // sessions to be picked.
            for (int i = 0; i < listaFechasAResaltar.size(); i++) {
                if (listaFechasAResaltar.get(i).getTime() == date.getTime()) {
                    listaSesionesDelDiaElegido.add(listaSesiones.get(i));
                }
            }
        } catch (Exception e) {
            Log.d("BRIROVIA", "Excepcion en calcularSesionesCorrespondientesAlDiaSeleccionado: " + e);
            mostrarAlerta("", getApplicationContext().getResources().getString(R.string.error_calendario_o_grafica));
        }
    }


    /*
    Función que muestra una nueva ventana para seleccionar la sesión
     */
    public void mostrarSeleccionableDeSesiones() {
        Log.d("BRIROVIA", "Ejecutando metodo mostrarSeleccionableDeSesiones");

        try {
            //Pasar la lista de sesiones (en formato epoch) a string con el formato estándar
            final String[] listaParaMostrar = new String[listaSesionesDelDiaElegido.size()];
            for (int i = 0; i < listaParaMostrar.length; i++) {
                listaParaMostrar[i] = getDayString(listaSesionesDelDiaElegido.get(i));
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.seleccion_sesion_titulo)
                    .setItems(listaParaMostrar, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Log.d("BRIROVIA", "Seleccionada sesion en la posicion " + which + ", que es: " + listaParaMostrar[which]);
                            // which indexes listaParaMostrar, built in the same order as
                            // listaSesionesDelDiaElegido, so the same position gives the matching
                            // epoch.
                            abrirSesion(listaSesionesDelDiaElegido.get(which));
                        }
                    });
            AlertDialog dialog = builder.create();
            dialog.show();
        } catch (Exception e) {
            Log.d("BRIROVIA", "Excepcion en mostrarSeleccionableDeSesiones: " + e);
            mostrarAlerta("", getApplicationContext().getResources().getString(R.string.error_calendario_o_grafica));

        }
    }

    /*
    Abre la pantalla de grafica para mostrar la sesión correspondiente a la fecha epoch seleccionada
     */
    public void abrirSesion(String sesionSeleccionada) {

        Log.d("BRIROVIA", "Abriendo sesion: " + sesionSeleccionada);
        try {
            Intent intent = new Intent(SeleccionSesion.this, HistoricoGrafica1.class);
            // The epoch is passed as the original millisecond string, not as a long.
            intent.putExtra(KEY_SESION_SELECCIONADA_EPOCH, sesionSeleccionada);
            // Human-readable label for the same session, built by getDayString.
            intent.putExtra(KEY_SESION_SELECCIONADA_STRING, getDayString(sesionSeleccionada));
            startActivity(intent);
        } catch (Exception e) {
            Log.d("BRIROVIA", "Excepcion en abrirSesion: " + e);
            mostrarAlerta("", getApplicationContext().getResources().getString(R.string.error_calendario_o_grafica));
        }
    }

    /*
    Muestra una alerta al usuario y cierra la pantalla al pulsar continuar
     */
    public void mostrarAlerta(String titulo, String texto) {
        Log.d("BRIROVIA", "Ejecutando metodo mostrarAlerta(" + titulo + "," + texto + ")");

        try {
            android.app.AlertDialog.Builder dialog = new android.app.AlertDialog.Builder(this);
            dialog.setTitle(titulo);
            dialog.setMessage(texto);


            dialog.setPositiveButton(R.string.texto_continuar, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                    // Closing the alert also finishes the activity and returns to the previous
                    // screen.
                    finish();
                }
            });

            dialog.show();
        } catch (Exception e) {
            Log.d("BRIROVIA", "Excepcion en mostrarAlerta: " + e);
        }
    }

}
