package com.brirovia.headup;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Entry screen for session history. It offers to download sessions when the database has none, and
 * it opens the session selector or the evolution chart only when there is at least one session.
 */
public class Historico extends AppCompatActivity{

    //**** VARIABLES Y CONSTANTES ****

    //Varibale debug para forzar ejecucion correcta y modo debug
    public boolean debug = false;

    public boolean primeraVez = true;
    /**
     * Index chosen in the evolution dialog: 0 monthly, 1 quarterly, 2 half-yearly. It is sent to
     * HistoricoGrafica2 under KEY_EVOLUCION_QUEDIBUJAR.
     */
    public int queDibujar = 0;

    /**
     * Extra key for queDibujar. The receiving activity must read the same key.
     */
    public static final String KEY_EVOLUCION_QUEDIBUJAR = "EVOLUCION_QUEDIBUJAR";


    //**** CICLO DE VIDA ****

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        try{
            super.onCreate(savedInstanceState);

            //Para mostrar el logo a la izquierda de la ActionBar
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            getSupportActionBar().setLogo(R.drawable.logo_actionbar_transparente_mod);
            getSupportActionBar().setDisplayUseLogoEnabled(true);

            setContentView(R.layout.activity_historico);

            primeraVez = false;

            //Efectuar pantalla segun haya o no sesiones disponibles en BBDD
            comprobarSiHaySesionesDisponibles();

        }catch(Exception e){
            Log.d("BRIROVIA", "Excepcion en onCreate: " + e);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The download action exists only while Bluetooth is available. Returning true still shows
        // the action bar, with no items.
        if(ComunicacionBT_LE.hayBTDisponible) {
            // Inflar el menu añadiendo al ActionBar si esta disponible
            getMenuInflater().inflate(R.menu.menu_historico, menu);
        }
        return true;
    }

    // Capturar los eventos de los elementos del Menu al seleccionarlos
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Manejar los clicks en un elemento del Menu
        switch (item.getItemId()) {

            case R.id.action_descargar:
                // The View argument is not read, so null is passed.
                recibirSesionesDesdeHistorico(null);
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    //**** METODOS ****

    @Override
    public void onPause() {
        Log.d("BRIROVIA", "Ejecutando metodo onPause() de Historico");
        try{
            super.onPause();
        }catch(Exception e){
            Log.d("BRIROVIA", "Excepcion en onPause: " + e);
        }
    }

    @Override
    public void onStop() {
        Log.d("BRIROVIA", "Ejecutando metodo onStop() de Historico");
        try{
            super.onStop();
        }catch(Exception e){
            Log.d("BRIROVIA", "Excepcion en onStop: " + e);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d("BRIROVIA", "Ejecutando metodo onResume() de Historico");
    }

    //Metodo para comprobar si hay sesiones disponibles en la BBDD; si no las hay, pregunta si descargarlas
    public boolean comprobarSiHaySesionesDisponibles() {
        //Variable para devolver el valor si hay o no sesiones en la BBDD
        boolean haySesionenBBDD = false;

        // Returns true only when the database yields at least one session. An empty list or any
        // exception returns false and offers the download instead.
        try {
            Log.d("BRIROVIA", "Ejecutando metodo obtenerListaSesionesdeBBDD");

            //Crear un objeto para posteriormente acceder a BBDD
            BaseDeDatos basedatos = new BaseDeDatos(Historico.this, "BBDDSESIONES", null, 1);

            //Variable listaSesiones, con el contenido de las sesiones almacenadas
            List<?> listaSesiones = new ArrayList<>(Arrays.asList(basedatos.obtenerListaSesiones(false)));

            //Si no hay sesiones, preguntar si descargarlas
            if (listaSesiones == null) {
                preguntarSiDescargarSesiones();

            } else if (listaSesiones.size() == 0) {
                preguntarSiDescargarSesiones();

            } else {
                //Quiere decir que SI hay sesiones en BBDD
                haySesionenBBDD = true;
            }

        } catch (Exception e) {
            Log.d("BRIROVIA", "Excepcion en obtenerListaSesionesdeBBDD: " + e);
            // A database failure is treated like an empty database, so the user is still offered
            // the download.
            preguntarSiDescargarSesiones();
        }

        return haySesionenBBDD ;
    }

    public void preguntarSiDescargarSesiones(){
        Log.d("BRIROVIA", "Ejecutando metodo preguntarSiDescargarSesiones()");
        try {

            // Without Bluetooth no dialog is shown and this method does nothing visible.
            if(ComunicacionBT_LE.hayBTDisponible) {

                AlertDialog.Builder dialog = new AlertDialog.Builder(Historico.this);
                dialog.setTitle(getResources().getString(R.string.preguntar_descargar_titulo2));
                dialog.setMessage(getResources().getString(R.string.preguntar_descargar_subtitulo));

                dialog.setPositiveButton(R.string.texto_continuar, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // The dialog is dismissed before the download starts, so it does not stay
                        // on top of whatever the download shows.
                        dialog.cancel();
                        recibirSesionesDesdeHistorico(null);
                    }
                });

                dialog.setNegativeButton(R.string.texto_cancelar, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });

                dialog.show();
            }

        }catch(Resources.NotFoundException e){
            Log.d("BRIROVIA", "Excepcion en preguntarSiDescargarSesiones: "+ e);
        }
    }

    public void abrirSeleccionSesion(View view) {
        try {
            //Comprobar que efectivamente hay datos disponibles en BBDD
            if (comprobarSiHaySesionesDisponibles() || debug) {
                //Intent para abrir la actividad donde se muestra el selector de sesion
                Intent abrirSelector = new Intent(this, SeleccionSesion.class);
                startActivity(abrirSelector);
            }

        }catch(Exception e){
            Log.d("BRIROVIA", "Excepcion en abrirSeleccionSesion: " + e);
        }
    }

    public void abrirEvolucion() {
        try {
            //Intent para abrir la actividad donde se muestra la evolucion de las posturas a traves de las sesiones
            Intent abrirEvolucion;

            abrirEvolucion = new Intent(this, HistoricoGrafica2.class);

            // queDibujar must already hold the dialog choice. It is set in the item callback just
            // before this method is called.
            abrirEvolucion.putExtra(KEY_EVOLUCION_QUEDIBUJAR, queDibujar);

            startActivity(abrirEvolucion);
        } catch (Exception e) {
            Log.d("BRIROVIA", "Excepcion en abrirEvolucion: " + e);
        }
    }

    public void recibirSesionesDesdeHistorico(View view){
        try{

            // MenuPrincipal is created with new, not started as an activity, so its static context
            // is pointed at this activity before its method is used.
            MenuPrincipal menuprincipal = new MenuPrincipal();
            MenuPrincipal.context = this;
            // Sessions are requested only when a MAC address is already stored.
            if (!menuprincipal.comprobarSiNoHayDireccionMacAlmacenada()){

                // Only Configuracion's static context and its static recibirSesiones are used.
                Configuracion.context = this;
                Configuracion.recibirSesiones();
            }

        }catch(Exception e){
            Log.d("BRIROVIA", "Excepcion en recibirSesionesDesdeHistorico: " + e);
        }
    }

    public void mostrarSeleccionableOpcionesEvolucion(View view) {
        Log.d("BRIROVIA", "Ejecutando metodo mostrarSeleccionableOpcionesEvolucion");
        try {


            if (comprobarSiHaySesionesDisponibles() || debug) {

                // The order of these strings fixes the index passed back as which, and so the
                // value of queDibujar.
                final String[] listaParaMostrar = {getApplicationContext().getResources().getString(R.string.quemostrar_mensual), getApplicationContext().getResources().getString(R.string.quemostrar_trimestral), getApplicationContext().getResources().getString(R.string.quemostrar_semestral)};

                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
                builder.setTitle(R.string.quemostrar_titulo)
                        .setItems(listaParaMostrar, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Log.d("BRIROVIA", "Seleccionada opción de visualización en la posicion " + which + ", que es: " + listaParaMostrar[which]);

                                // Indices 0 to 2 all store the index and open the chart. Any other
                                // index does nothing.
                                switch (which) {
                                    case 0:

                                        queDibujar = which;

                                        abrirEvolucion();

                                        break;

                                    case 1:

                                        queDibujar = which;

                                        abrirEvolucion();

                                        break;

                                    case 2:

                                        queDibujar = which;

                                        abrirEvolucion();

                                        break;

                                }

                            }
                        });

                //Mostrar el dialogo
                android.support.v7.app.AlertDialog dialog = builder.create();
                dialog.show();
            }

        } catch (Exception e) {
            Log.d("BRIROVIA", "Excepcion en mostrarSeleccionableOpcionesEvolucion: " + e);
        }
    }
}
