package com.brirovia.headup;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.support.v4.app.NavUtils;
import android.support.v7.app.ActionBar;
import android.util.Log;
import android.view.MenuItem;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**Pantalla de preferencias de la aplicacion*/
public class Configuracion extends AppCompatPreferenceActivity{

	public static final String PRIMERA_EJECUCION="PrimeraEjecucion";
	public static final String DIRECCION_MAC_A_CONECTAR = "DireccionMacAConectar";
	  
	/**
	 * True only after the glasses have sent a configuration for the current request.
	 */
	public static boolean hayNuevosDatosDeGafas=false;
	public static Context context;
	public static boolean volverAlMenuInicialConError;//Se usara para volver al menu inicial en caso de error o cuando se cancele
	/**
	 * Kept static so the flag survives a rotation while a transfer is still running.
	 */
	public static boolean mostrarAlertaCorrecto=false;//Para mostrar o no alerta de envio de datos correcto. Ponerla estática por si se cambiá de orientación mientras no ha terminado de enviar datos
	public static ComunicarConGafasBackground enviarDatos;
	
	private static ProgressDialog pd;//Para mostrar dialogo durante la conexión
	
    /**Metodo para determinar si estamos o no en un tablet
     * @param context
     * @return cierto si es tablet
     */
    private static boolean isXLargeTablet(Context context) {
    	// Stays false when the configuration cannot be read, which keeps the single-pane layout.
    	boolean resultado=false;
    	try{
            resultado=( (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK)
                    >= Configuration.SCREENLAYOUT_SIZE_XLARGE);
    	}catch(Exception e){Log.d("BRIROVIA","Excepcion en isXLargeTablet: "+e);}
    	return resultado;
    }
	
    
    /**Muestra los resultados por defecto cuando se abre el menu de preferencias y actualiza los resultados cuando se cambia alguno.
     * Asigna a cada preferencia el metodo que se debe ejecutar cuando se cambie dicha preferencia
     * @param preference Preferencia de la que se desea visualizar el resultado por defecto, y que se actualice cuando se cambia
     */
    private static void bindPreferenceSummaryToValue(Preference preference) {
    	Log.d("BRIROVIA","Ejecutando metodo bindPreferenceSummaryToValue de Configuracion");
    	try{
	        // Set the listener to watch for value changes. Cuando se cambia el valor de una preferencia, se ejecutara el metodo sBindPreferenceSummaryToValueListener
	        preference.setOnPreferenceChangeListener(sBindPreferenceSummaryToValueListener);
	        // Trigger the listener immediately with the preference's current value.
	        sBindPreferenceSummaryToValueListener.onPreferenceChange(preference,PreferenceManager.getDefaultSharedPreferences(preference.getContext()).getString(preference.getKey(),""));
    	}catch(Exception e){Log.d("BRIROVIA","Excepcion en bindPreferenceSummaryToValue: "+e);}

	}    
    
    /**Metodo a ejecutar cuando se cambia el valor de una preferencia
     * 
     */
    private static Preference.OnPreferenceChangeListener sBindPreferenceSummaryToValueListener = new Preference.OnPreferenceChangeListener() {
        @Override
        public boolean onPreferenceChange(Preference preference, Object valor) {
        	Log.d("BRIROVIA","Ejecutando metodo OnPreferenceChangeListener de Configuracion");
        	boolean resultado;
        	try{
	            String stringValue = valor.toString();
	            
	            //Comprpbar si se ha cambiado el switch y modificar "habilitado" del tiempo de inactividad
	            SharedPreferences preferencias = PreferenceManager.getDefaultSharedPreferences(context);
	                // The enabled state of tiempo_inactividad is re-derived from the switch on
	                // every summary update. A missing switch value counts as on.
	                if (preference.getKey().equals("tiempo_inactividad")){//Si se ha cambiado el switch de inactividad a apagado, desactivar el tiempo de inactividad
		            	if(preferencias.getBoolean("switch_habilitar_inactividad",true)==true) preference.setEnabled(true);
		            	else preference.setEnabled(false);
	            	}            
	
	            //Actualizar valor usando como key el del modulo
	            if (preference.getKey().equals("tiempo_inactividad") && !preferencias.getString("tiempo_inactividad","").equals(valor)){
	            	Log.d("BRIROVIA","Cambiada inactividad de "+preferencias.getString("tiempo_inactividad","")+" a "+stringValue);
	            	enviarAGafas(stringValue, null,null,null,false);
	            }
	            if (preference.getKey().equals("tiempo_encendido_leds") && !preferencias.getString("tiempo_encendido_leds","").equals(valor)){
	            	Log.d("BRIROVIA","Cambiada inactividad de "+preferencias.getString("tiempo_encendido_leds","")+" a "+stringValue);
	            	enviarAGafas(null, stringValue,null,null,false);
	            }
	            if (preference.getKey().equals("tolerancia_x") && !preferencias.getString("tolerancia_x","").equals(valor)){
	            	Log.d("BRIROVIA","Cambiada inactividad de "+preferencias.getString("tolerancia_x","")+" a "+stringValue);
	            	enviarAGafas(null, null, stringValue,null,false);
	            }
	            if (preference.getKey().equals("tolerancia_y") && !preferencias.getString("tolerancia_y","").equals(valor)){
	            	Log.d("BRIROVIA","Cambiada inactividad de "+preferencias.getString("tolerancia_y","")+" a "+stringValue);
	            	enviarAGafas(null, null, null,stringValue,false);
	            }
	            
	            // A value not found among the entries, such as the empty default, gives index -1
	            // and clears the summary.
	            if (preference instanceof ListPreference) {//Si se trata de una preference de tipo ListPreference
	                // For list preferences, look up the correct display value in
	                // the preference's 'entries' list.
	                ListPreference listPreference = (ListPreference) preference;
	                int index = listPreference.findIndexOfValue(stringValue);//Recojer el indice del valor escogido
	
	                //Actualizar valor del 'summary' de las preferencias al escogido en la ListPreference
	                preference.setSummary(
	                        index >= 0
	                            ? listPreference.getEntries()[index]
	                            : null);
	
	            } 
	            else { //Si se trata de una preference de tipo EditTextPreference
	                //Actualizar valor del 'summary' de las preferencias al escogido
	                preference.setSummary(stringValue);
	            }
	            // Returning true lets the preference save the new value. The false from the catch
	            // rejects it, and the old value stays stored.
	            resultado=true;
        	}catch (Exception e){
        		resultado=false;
        		Log.d("BRIROVIA","Excepcion en onPreferenceChange: "+e);
        	}
        	return resultado;
        }
    };
    
    
    @Override
	protected void onCreate(Bundle savedInstanceState){
    	try{
	    	super.onCreate(savedInstanceState);
	    	Log.d("BRIROVIA","Ejecutando metodo onCreate() de Configuracion");
	    	
			//Creamos el action bar y su logo
			setupActionBar();
			getSupportActionBar().setDisplayShowHomeEnabled(true);
			getSupportActionBar().setLogo(R.drawable.logo_actionbar_transparente_mod);
			getSupportActionBar().setDisplayUseLogoEnabled(true);
			
	    	// Every static helper, dialog and preference lookup in this class uses this field, so
	    	// they all bind to the most recently created Configuracion.
	    	context=this;
	    	// While this is true, closing an alert finishes this activity.
	    	volverAlMenuInicialConError=true;
    	}catch(Exception e){Log.d("BRIROVIA","Excepcion en onCreate: "+e);}
    }

    /**Crear ActionBar
     * 
     */
    private void setupActionBar() {
    	try{
	        ActionBar actionBar = getSupportActionBar();
	        if (actionBar != null) actionBar.setDisplayHomeAsUpEnabled(true);
    	}catch (Exception e){Log.d("BRIROVIA","Excepcion en setupActionBar: "+e);}
    }

    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        boolean resultado;
        try{
        	if (item.getItemId() == android.R.id.home) {
	            // Falls back to the parent activity only when the superclass did not handle Home.
	            if (!super.onMenuItemSelected(featureId, item)) NavUtils.navigateUpFromSameTask(this);
	            resultado=true;
	        } 
	        else resultado=super.onMenuItemSelected(featureId, item);
        }catch(Exception e){
        	Log.d("BRIROVIA","Excepcion en onMenuItemSelected: "+e);
        	resultado=false;
        }
        return resultado;
    }
    
    /**{@inheritDoc}
     */
    @Override
    public boolean onIsMultiPane() {
    	try{
        	// Two-pane layout is used only on xlarge screens.
        	return isXLargeTablet(this);//En tablets 2 columnas
    	}catch(Exception e){
    		Log.d("BRIROVIA","Excepcion en onIsMultiPane: "+e);
    		return false;
    	}
    }
    

    /**{@inheritDoc}
     */
    @Override
    @TargetApi(11)
    public void onBuildHeaders(List<PreferenceActivity.Header> target) {
    	Log.d("BRIROVIA","Ejecutando metodo onBuildHeaders de Configuracion");
    	try{
        	loadHeadersFromResource(R.xml.pref_headers, target);
    	}catch(Exception e){Log.d("BRIROVIA","Excepcion en onBuildHeaders: "+e);}
    }

    /**{@inheritDoc}
     */
    @Override
    protected boolean isValidFragment(String fragmentName) {
    	Log.d("BRIROVIA","Ejecutando metodo isValidFragment de Configuracion");
    	boolean resultado=false;
    	try{
	        // PreferenceActivity opens only the fragments accepted here. Any new preference
	        // fragment has to be added to this list.
	        if(PreferenceFragment.class.getName().equals(fragmentName)
	        		|| GeneralPreferenceFragment.class.getName().equals(fragmentName)
	        		|| DataSyncPreferenceFragment.class.getName().equals(fragmentName)) resultado=true;
	        else resultado=false;
    	}catch(Exception e){
    		Log.d("BRIROVIA","Excepcion en isValidFragment: "+e);
    		resultado=false;
    	}
    	return resultado;
    }
    

    
    /**<p>Este fragment muestra las opciones de recibir sesiones, emparejar y borrar dispositivo
     * del menu de preferencias. No guarda configuraciones, sino que manda mensajes a las gafas
     * para que envien las sesiones o para que borren el dispositivo.
     * 
     */
    @TargetApi(11)
    public static class DataSyncPreferenceFragment extends PreferenceFragment {

        @Override
        public void onCreate(Bundle savedInstanceState) {
        	Log.d("BRIROVIA","Ejecutando metodo onCreate de DataSyncPreferenceFragment de Configuracion");
        	try{
	            super.onCreate(savedInstanceState);
	            addPreferencesFromResource(R.xml.pref_data_sync);
	            setHasOptionsMenu(true);
	            //Se usara para mandar a las gafas mensajes para recibir sesiones, volver a emparejar, o borrar dispositivo
	            
	            //Preferencia de recibir sesiones
	            Preference boton_sincronizar_datos = findPreference("sesiones");
	            boton_sincronizar_datos.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener(){
	                @Override
	                public boolean onPreferenceClick(Preference preference) {
	                	Log.d("BRIROVIA","Seleccionado recibir_sesiones en preferencias");
	                	recibirSesiones();//Enviar mensaje a las gafas para recibir sesiones
	                	// False leaves the click marked as not handled, so the preference's
	                	// default click handling still runs.
	                	return false;
	                }
	            });
	            
	            //Preferencia de emparejar otra vez con otras gafas
	            Preference boton_sincronizar_emparejar = findPreference("emparejar");
	            boton_sincronizar_emparejar.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener(){
	                @Override
	                public boolean onPreferenceClick(Preference preference) {
	                	Log.d("BRIROVIA","Seleccionado emparejar en preferencias");
	                	// The static context is set to this screen before discovery starts, so
	                	// discovery runs against the preferences activity.
	                	MenuPrincipal menuPrincipal=new MenuPrincipal();
	                	MenuPrincipal.context=context;
	                	menuPrincipal.iniciarDescubrimientoDispositivos();//Emparejar con otras gafas
	                	return false;
	                }
	            });
	            
	            //Preferencia de borrar dispositivo
	            Preference boton_borrar = findPreference("borrar");
	            boton_borrar.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener(){
	                @Override
	                public boolean onPreferenceClick(Preference preference) {
	                	Log.d("BRIROVIA","Seleccionado enviar_borrar en preferencias");
	                	enviarBorrar();//Enviar mensaje a las gafas para borrar dispositivo
	                	return false;
	                }
	            });
        	}catch(Exception e){Log.d("BRIROVIA","Excepcion en onCreate (2): "+e);}
        }
        
        @Override
        public void onPause() {
        	Log.d("BRIROVIA","Ejecutando metodo onPause() de DataSyncPreferenceFragment de Configuracion");
        	try{super.onPause();}catch(Exception e){Log.d("BRIROVIA","Excepcion en onPause de DataSyncPreferenceFragment de Configuracion: "+e);}
        }

        @Override
        public boolean onOptionsItemSelected(MenuItem item) {
        	boolean resultado;
        	try{
        		int id = item.getItemId();
	            if (id == android.R.id.home) {
	                // Home reopens Configuracion, which shows the headers list again.
	                startActivity(new Intent(getActivity(), Configuracion.class));
	                resultado=true;
	            }
	            else resultado=super.onOptionsItemSelected(item);
        	}catch(Exception e){
        		Log.d("BRIROVIA","Excepcion en onOptionsItemSelected (2): "+e);
        		resultado=false;
        	}
        	return resultado;
        }
    }

    
    /**<p>Este fragment muestra las opciones de los 4 parámetros de inactividad, tolerancia...
     * del menu de preferencias. Los cambios de configuración se envían a las gafas.
     * 
     */
    @TargetApi(11)
    public static class GeneralPreferenceFragment extends PreferenceFragment 
    		implements SharedPreferences.OnSharedPreferenceChangeListener {
    	

        /**{@inheritDoc}
         */
        @Override
        public void onCreate(Bundle savedInstanceState) {
        	Log.d("BRIROVIA","Ejecutando metodo onCreate de GeneralPreferenceFragment de Configuracion");
        	try{
	            super.onCreate(savedInstanceState);
	            addPreferencesFromResource(R.xml.pref_general);
	            setHasOptionsMenu(true);
	            
	            // The request is asynchronous, so the bindings below first show the stored values.
	            // The summaries are replaced when the reply is committed.
	            recibirConfiguracion();//Recibir los valores de configuracion para tiempo de reloj de las gafas y los sensores de inactividad
	            //Mostrar valor actual como resumen antes de terminar de recibir datos
	            bindPreferenceSummaryToValue(findPreference("tiempo_inactividad"));
	            bindPreferenceSummaryToValue(findPreference("tiempo_encendido_leds"));
	            bindPreferenceSummaryToValue(findPreference("tolerancia_x"));
	            bindPreferenceSummaryToValue(findPreference("tolerancia_y"));
	            
	            //Preferencia del switch de estado de inactividad. Al cambiarlo se cambia el valor de la preferencia tiempo_inactividad
	            Preference switch_inactividad = findPreference("switch_habilitar_inactividad");
	            switch_inactividad.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
	                @Override
	                public boolean onPreferenceChange(Preference preference, Object valor) {
	                    Preference tiempo_inactividad = findPreference("tiempo_inactividad");
	                    SharedPreferences preferencias=PreferenceManager.getDefaultSharedPreferences(context);
	                    // The stored switch value is still the old one while this runs. Comparing
	                    // it with the new value avoids resending when nothing changed. The value
	                    // is cast to Boolean, so the preference must hold a boolean.
	                    if (preferencias.getBoolean("switch_habilitar_inactividad",true)!=(Boolean) valor){//Si el valor es diferente al de la preferencia
	                    	if((Boolean) valor){
	                    		Log.d("BRIROVIA","Cambio en switch inactividad: ACTIVADO");
	                    		tiempo_inactividad.setEnabled(true);
	                    		enviarAGafas(preferencias.getString("tiempo_inactividad",""), null,null,null,false);//Se envia valor que ya teniamos guardado
	                    	}
	                    	else{
	                    		Log.d("BRIROVIA","Cambio en switch inactividad: DESACTIVADO");
	                    		tiempo_inactividad.setEnabled(false);
	                    		// Only the glasses receive zero. The stored tiempo_inactividad is
	                    		// left alone, so turning the switch back on resends that kept
	                    		// value.
	                    		enviarAGafas("00000", null,null,null,false);//Se envia valor de tiempo de inactividad 0 min.
	                    	}
	                    }
	                    // Always true, so the new switch state is saved even when nothing was
	                    // sent.
	                    return true;
	                }
	            });
        	}catch(Exception e){Log.d("BRIROVIA","Excepcion en onCreate (1): "+e);}

        }
        

		@Override
		public void onResume() {
		    super.onResume();
		    // Registered here and unregistered in onPause, so the listener is active only while
		    // the fragment is visible.
		    getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
		}
		
        @Override
        public void onPause() {
        	Log.d("BRIROVIA","Ejecutando metodo onPause() de GeneralPreferenceFragment de Configuracion");
        	try{
        		super.onPause();
        		getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
        	}catch(Exception e){Log.d("BRIROVIA","Excepcion en onPause de GeneralPreferenceFragment de Configuracion: "+e);}
        }

        /**Se ejecutara cada vez que se cambie una preferencia
         * 
         */
		@Override
		public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
			try{
				Log.d("BRIROVIA","Se ha cambiado SharedPreference con key:"+key);
				//Solo se actualiza el resumen si han llegado nuevos datos de las gafas
				if (Configuracion.hayNuevosDatosDeGafas && (key.equals("tiempo_inactividad")
						|| key.equals("tiempo_encendido_leds")
						|| key.equals("tolerancia_x")
						|| key.equals("tolerancia_y"))) {
	     		    Preference pref = findPreference(key);         	
	     		    if (pref instanceof ListPreference) {
	     		        ListPreference listPref = (ListPreference) pref;
	     		        Log.d("BRIROVIA","Actualizamos valor de preferencia de "+key);
	     		        int index = listPref.findIndexOfValue(sharedPreferences.getString(key,""));//Se va a actualizar el valor
	     		        pref.setSummary(index >= 0 ? listPref.getEntries()[index] : null);
	     		    } 
	     		    else {
	     		        pref.setSummary(sharedPreferences.getString(key,""));//Actualizamos el resumen con el valor de texto
	     		    }
	     		}
			}catch(Exception e){Log.d("BRIROVIA","Excepcion en onSharedPreferenceChanged: "+e);}
		}

		
        @Override
        public boolean onOptionsItemSelected(MenuItem item) {
        	boolean resultado;
        	try{
        		int id = item.getItemId();
	            if (id == android.R.id.home) {
	                startActivity(new Intent(getActivity(), Configuracion.class));
	                resultado=true;
	            }
            	else resultado=super.onOptionsItemSelected(item);
        	}catch(Exception e){
        		Log.d("BRIROVIA","Excepcion en onOptionsItemSelected (1): "+e);
        		resultado=false;
        	}
        	return resultado;
        }
    }
    
    
    /**
     * State 3 requests sessions. The result arrives later through recibidoDeGafas.
     */
    public static void recibirSesiones(){//El metodo no devuelve nada porque el AsyncTask que ejecutará después lo hará a traves del metodo recibidoDeGafas()
    	Log.d("BRIROVIA","Ejecutando metodo recibirSesiones()");
    	try{
    		recibirDeGafas(ComunicacionBT_LE.ESTADO_SOLICITANDO_SESIONES);//Estado de recibir sesiones
    	}catch(Exception e){
    		Log.d("BRIROVIA","Excepcion en recibirSesiones: "+e);
    	}
    }
    
    /**
     * State 2 requests configuration. The result arrives later through recibidoDeGafas.
     */
    public static void recibirConfiguracion(){//El metodo no devuelve nada porque el AsyncTask que ejecutará después lo hará a traves del metodo recibidoDeGafas()
    	Log.d("BRIROVIA","Ejecutando metodo recibirConfiguracion()");
    	try{
    		recibirDeGafas(ComunicacionBT_LE.ESTADO_SOLICITANDO_CONFIGURACION);//Estado de recibir configuracion
    	}catch(Exception e){
    		Log.d("BRIROVIA","Excepcion en recibirConfiguracion: "+e);
    	}
    }       
   
    public static void enviarBorrar(){
    	Log.d("BRIROVIA","Ejecutando metodo enviarBorrar()");
    	try{
	    	// The dialog is built on the static context, which must be a visible Activity when
	    	// this runs.
	    	AlertDialog.Builder dialog_confirmar = new AlertDialog.Builder(context);
	    	dialog_confirmar.setTitle(context.getResources().getString(R.string.confirmar_borrar_titulo));
	    	dialog_confirmar.setMessage(context.getResources().getString(R.string.confirmar_borrar_mensaje));
	    	dialog_confirmar.setPositiveButton(R.string.texto_continuar, new DialogInterface.OnClickListener() {
	    		public void onClick(DialogInterface dialog, int id) {
	    			dialog.cancel();
	    			// Sends the delete order only after the user confirms.
	    			enviarAGafas(null, null,null,null,true);//Borrar
	    		}
	    	});
	    	dialog_confirmar.setNegativeButton(R.string.texto_cancelar, new DialogInterface.OnClickListener() {
	    		public void onClick(DialogInterface dialog, int id) {
	    			dialog.cancel();
	    		}
	    	});
	    	dialog_confirmar.show();
    	}catch(Resources.NotFoundException e){Log.d("BRIROVIA","Excepcion en enviarBorrar: "+e);}
    }//En el exito o fracaso se ejecutará un metodo que indicará que se ha terminado de borrar el dispositivo
    
    /**Este metodo envía a las gafas por BT la configuración, o la orden de borrar el dispositivo.
     * 
     * @param tiempo_inactividad Si es null, se usará la preferencia, o 00000 si el interruptor de inactividad está apagado. Si tiene valor, se usará el que entra como argumento
     * @param tiempo_encendido_leds Si es null, se usará la preferencia. Si tiene valor, se usará el que entra como argumento
     * @param tolerancia_x Si es null, se usará la preferencia. Si tiene valor, se usará el que entra como argumento
     * @param tolerancia_y Si es null, se usará la preferencia. Si tiene valor, se usará el que entra como argumento
     * @param borrar Si es cierto, solo se envía la orden de borrar dispositivo
     */
	public static void enviarAGafas(String tiempo_inactividad, String tiempo_encendido_leds, String tolerancia_x, String tolerancia_y, boolean borrar){  
		Log.d("BRIROVIA","Ejecutando metodo enviarAGafas()");
		try{
			List<String> datos = new ArrayList<String>();
			int estado;
			
			// A delete request sends an empty list, not null, together with state 7.
			if (borrar){//Enviamos solo mensaje para borrar dispositivo
				estado = ComunicacionBT_LE.ESTADO_BORRAR;
			}
			else{
				//Enviar mensaje guardando valores para guardar "tiempo_inactividad", "tiempo_encendido_leds", "tolerancia_x", "tolerancia_y"
				estado = ComunicacionBT_LE.ESTADO_ENVIANDO_CONFIGURACION;
				SharedPreferences settings=PreferenceManager.getDefaultSharedPreferences(context);
					
				//Tiempo inactividad, el tiempo de encendido leds y las tolerancias x e y
				if(tiempo_inactividad==null) tiempo_inactividad=settings.getBoolean("switch_habilitar_inactividad",true)?settings.getString("tiempo_inactividad",""):"00000";
				if(tiempo_encendido_leds==null) tiempo_encendido_leds=settings.getString("tiempo_encendido_leds","");
				if(tolerancia_x==null) tolerancia_x=settings.getString("tolerancia_x","");
				if(tolerancia_y==null) tolerancia_y=settings.getString("tolerancia_y","");
				//La fecha y hora la enviamos en milisegundos desde 1970
				final long current_time_epoch = System.currentTimeMillis();
				datos.add(tiempo_inactividad);
				datos.add(tiempo_encendido_leds);
				datos.add(tolerancia_x);
				datos.add(tolerancia_y);
				// Epoch milliseconds zero-padded to 15 digits, so 1700000000000 is sent as
				// "001700000000000". Field order is inactivity, LED time, tolerance X, tolerance
				// Y, then time, and it must stay in that order.
				datos.add(String.format(Locale.ROOT, "%015d", current_time_epoch));
			}
			
				
			// An AsyncTask can run only once, so each request builds a new task. The static field
			// always points to the latest one.
			enviarDatos=new ComunicarConGafasBackground();
			enviarDatos.enviar=true;
			enviarDatos.estado=estado;
			enviarDatos.datosAEnviar=datos;
			enviarDatos.execute();
		}catch (Exception e){
			Log.d("BRIROVIA","Excepcion en enviarAGafas: "+e);
		}
	}
	
	
	public static void enviadoAGafas(List<String> datos){
		Log.d("BRIROVIA","Ejecutando metodo enviadoAGafas()");
		// null means the send failed. With preguntarEmparejarConErrores set, the user is offered
		// pairing again.
		if(datos==null){//Mensaje a mostrar, si ha habido cualquier error al enviarlas
			Log.d("BRIROVIA","enviadoAGafas(): Error al enviar datos");
			if(ComunicacionBT_LE.preguntarEmparejarConErrores) mostrarAlertaEmparejar(context.getResources().getString(R.string.envio_error_titulo), context.getResources().getString(R.string.envio_recibido_error_mensaje_emparejar));//Preguntamos si emparejar de nuevo
			else {
				mostrarAlerta(context.getResources().getString(R.string.envio_error_titulo), context.getResources().getString(R.string.envio_recibido_error_mensaje));
			}
		}
		else{
			Log.d("BRIROVIA","enviadoAGafas(): Datos enviados correctamente");
			// The success alert appears only when mostrarAlertaCorrecto is set. Otherwise a
			// successful send shows nothing.
			if(mostrarAlertaCorrecto) mostrarAlerta("", context.getResources().getString(R.string.envio_correcto_titulo));
		}
	}
	
	
	/**Pide a las gafas la configuración o las sesiones.
	 * 
	 * @param estado Diferencia si se va a recibir configuración o sesiones
	 */
	public static void recibirDeGafas(int estado){
    	Log.d("BRIROVIA","Ejecutando metodo recibirDeGafas()");
    	try{
			// Cleared before every request, so summaries are not refreshed from preference writes
			// made before this request's data arrives. Only a state 2 reply sets it back to true.
			hayNuevosDatosDeGafas=false;//Al inicio ponemos false
			enviarDatos=new ComunicarConGafasBackground();
			enviarDatos.enviar=false;
			enviarDatos.estado=estado;
			// A receive request has no payload.
			enviarDatos.datosAEnviar=null;//No hay nada que enviarle a las glaas
			enviarDatos.execute();
    	}catch (Exception e){
    		Log.d("BRIROVIA","Excepcion en enviadoAGafas: "+e);
    	}
	}
	
	/**Aqui se recibirá la configurción o las sesiones, y se guardarán en las preferencias o en la base de datos.
	 * 
	 * @param datosRecibidos Si va null es porque ha habido algún problema al recibirlos, y se mostrará un mensaje indicándolo
	 */
	public static void recibidoDeGafas(List<String> datosRecibidos){
		Log.d("BRIROVIA","Ejecutando metodo recibidoDeGafas()");
		if(datosRecibidos!=null) Log.d("BRIROVIA","DATOS RECIBIDOS: "+datosRecibidos.toString());
		try{
			if(datosRecibidos != null){
				// The first element echoes the requested state. For state 2, elements 1 to 4 are
				// the four settings in send order and element 5 is a battery flag. For state 3,
				// element 1 is handed to the session database. A short list or a non-numeric
				// element 0 throws, and the catch below shows the receive error alert.
				if(Integer.parseInt(datosRecibidos.get(0)) == ComunicacionBT_LE.ESTADO_SOLICITANDO_CONFIGURACION){//Si debemos actualizar la configuración
					// This has to be set before the commit below. The commit fires
					// onSharedPreferenceChanged, which refreshes the summaries only while this
					// flag is true.
					hayNuevosDatosDeGafas=true;
					SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
					SharedPreferences.Editor prefsEditor = settings.edit();
						
					//Guardar configuracion
					prefsEditor.putString("tiempo_inactividad", datosRecibidos.get(1));
					prefsEditor.putString("tiempo_encendido_leds", datosRecibidos.get(2));
					prefsEditor.putString("tolerancia_x", datosRecibidos.get(3));
					prefsEditor.putString("tolerancia_y", datosRecibidos.get(4));
					// commit writes synchronously, so the listeners have already run when the log
					// lines below execute.
					prefsEditor.commit();
					Log.d("BRIROVIA","Actualizado tiempo_inactividad a "+datosRecibidos.get(1));
					Log.d("BRIROVIA","Actualizado tiempo_encendido_leds a "+datosRecibidos.get(2));
					Log.d("BRIROVIA","Actualizado tolerancia_x a "+datosRecibidos.get(3));
					Log.d("BRIROVIA","Actualizado tolerancia_y a "+datosRecibidos.get(4));
					
					// The battery alert needs both the global check flag and a value of 1 in
					// element 5.
					if(ComunicacionBT_LE.comprobarSiempreEstadoBateria&&Integer.parseInt(datosRecibidos.get(5)) == 1){
						new AlertDialog.Builder(context).setTitle(R.string.bateria_titulo).setMessage(R.string.bateria_subtitulo).setPositiveButton(R.string.texto_continuar, null).show();
					}
					
					Log.d("BRIROVIA","recibidoDeGafas(): Datos recibidos correctamente");
					if(mostrarAlertaCorrecto) mostrarAlerta("", context.getResources().getString(R.string.recibido_correcto_titulo));
					
				}
				if(Integer.parseInt(datosRecibidos.get(0)) == ComunicacionBT_LE.ESTADO_SOLICITANDO_SESIONES){//Si debemos actualizar las sesiones
					// Opens the session database BBDDSESIONES at schema version 1.
					BaseDeDatos basedatos = new BaseDeDatos(context, "BBDDSESIONES", null, 1);//Abrir base de datos de sesiones para guardar los datos
					basedatos.agregarSesionesABBDD(datosRecibidos.get(1));
					Log.d("BRIROVIA","recibidoDeGafas(): Datos recibidos correctamente");
					if(mostrarAlertaCorrecto) mostrarAlerta("", context.getResources().getString(R.string.recibido_correcto_titulo));
				}
			}
			else{
				Log.d("BRIROVIA","Datos recibidos con error (null) en el metodo recibidoDeGafas");
				if(ComunicacionBT_LE.preguntarEmparejarConErrores) mostrarAlertaEmparejar(context.getResources().getString(R.string.recibido_error_titulo), context.getResources().getString(R.string.envio_recibido_error_mensaje_emparejar));
				else mostrarAlerta(context.getResources().getString(R.string.recibido_error_titulo), context.getResources().getString(R.string.envio_recibido_error_mensaje));
			}
		}
		catch(Exception e){
			Log.d("BRIROVIA","Excepcion en el tratamiento de datos recibidos: "+e);
			if(ComunicacionBT_LE.preguntarEmparejarConErrores) mostrarAlertaEmparejar(context.getResources().getString(R.string.recibido_error_titulo), context.getResources().getString(R.string.envio_recibido_error_mensaje_emparejar));
			else mostrarAlerta(context.getResources().getString(R.string.recibido_error_titulo), context.getResources().getString(R.string.envio_recibido_error_mensaje));
		}	
		
	}
	
	/**Mostrará la alerta correspondiente.
	 * 
	 * @param tituloAlerta Titulo de la alerta
	 * @param mensajeAlerta Mensaje de error o de éxito a mostrar
	 */
	public static void mostrarAlerta(String tituloAlerta, String mensajeAlerta){
		Log.d("BRIROVIA","Ejecutando metodo mostrarAlertaFinalizarApp(" + tituloAlerta + "," + mensajeAlerta + ")");
		try{	
			AlertDialog.Builder dialog = new AlertDialog.Builder(context);
			dialog.setTitle(tituloAlerta);
			dialog.setMessage(mensajeAlerta);
			dialog.setPositiveButton(R.string.texto_continuar, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.cancel();
					// The context is cast to Activity. Finishing it closes the preferences screen.
					if(volverAlMenuInicialConError){((Activity)Configuracion.context).finish();}//Volver al menú principal de la app
				}
			});
			dialog.show();
		}catch (Exception e){
			Log.d("BRIROVIA","Excepcion en mostrarAlertaFinalizarApp: "+e);
		}
	}
	
	/**Mostrará la alerta correspondiente, ofreciendo emparejar de nuevo.
	 * 
	 * @param tituloAlerta Titulo de la alerta
	 * @param mensajeAlerta Mensaje de error a mostrar
	 */
	public static void mostrarAlertaEmparejar(String tituloAlerta, String mensajeAlerta){
		Log.d("BRIROVIA","Ejecutando metodo mostrarAlertaFinalizarApp(" + tituloAlerta + "," + mensajeAlerta + ")");
		try{	
			AlertDialog.Builder dialog = new AlertDialog.Builder(context);
			dialog.setTitle(tituloAlerta);
			dialog.setMessage(mensajeAlerta);
			dialog.setPositiveButton(R.string.texto_continuar, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.cancel();
					MenuPrincipal menuPrincipal=new MenuPrincipal();
					MenuPrincipal.context=context;
					// Tells MenuPrincipal to come back to the preferences screen if discovery
					// fails or is cancelled.
					MenuPrincipal.volverAlMenuAnteriorConError=true;//En caso de error o cancelación en busqueda de dispositivos, volver al menu de preferencias
					menuPrincipal.iniciarDescubrimientoDispositivos();//Emparejar con otras gafas
				}
			});
			dialog.setNegativeButton(R.string.texto_cancelar, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.cancel();
					if(volverAlMenuInicialConError){((Activity)context).finish();}//Volver al menú principal de la app
				}
			});
			dialog.show();
		}catch (Exception e){
			Log.d("BRIROVIA","Excepcion en mostrarAlertaFinalizarApp: "+e);
		}
	}
	
	   @Override
	   public void onPause(){
	    	Log.d("BRIROVIA","Ejecutando metodo onPause() de Configuracion");
	    	try{
	    		super.onPause();
	    	}catch(Exception e){
	    		Log.d("BRIROVIA","Excepcion en onPause: "+e);
	   		}
	    }
	    
	    @Override
	    public void onStop(){
	    	Log.d("BRIROVIA","Ejecutando metodo onStop() de Configuracion");
	    	try{
	    		super.onStop();
	    	}catch(Exception e){
	    		Log.d("BRIROVIA","Excepcion en onStop: "+e);
	    	}
	    	
	    }
	    
	    @Override
	    public void onResume(){
	    	super.onResume();
	    	Log.d("BRIROVIA","Ejecutando metodo onResume() de Configuracion");
	    }
	
        static class ComunicarConGafasBackground extends AsyncTask<String, Void, Void> {
    		/**
    		 * True for a send, false for a receive. It also picks the dialog title and the result
    		 * callback.
    		 */
    		public boolean enviar;//Si es para enviar o recibir
    		public List<String> datosRecibidos;
    		public int estado;
    		public List<String> datosAEnviar;
        	
        	@Override
        	protected void onPreExecute() {
        		Log.d("BRIROVIA","Ejecutando metodo onPreExecute");
            	try{
            		// Creamos un ProgressDialog para que se muestre mientras se conecta en segundo plano
            		Log.d("BRIROVIA","ComunicarConGafasBackground(): Se van a enviar datos");
            		// pd is static and is handed to ComunicacionBT_LE in doInBackground, so the
            		// connection code works on the same dialog shown here.
            		pd = new ProgressDialog(context);
            		if(enviar) pd.setTitle(context.getResources().getString(R.string.enviando_titulo));//Conectando con las gafas
            		else pd.setTitle(context.getResources().getString(R.string.recibiendo_titulo));//Reciviendo datos de  las gafas
            		pd.setMessage(context.getResources().getString(R.string.recibiendo_mensaje));
            		// Back cannot dismiss the dialog. The only way out is Cancel, which raises
            		// ComunicacionBT_LE.canceladoDesdeFueraPD for the connection code to see.
            		pd.setCancelable(false);
	                //Boton Cancelar
                    pd.setButton(ProgressDialog.BUTTON_NEGATIVE, context.getResources().getString(R.string.texto_cancelar), new DialogInterface.OnClickListener() {
                    	public void onClick(DialogInterface dialog, int id) {
                    		ComunicacionBT_LE.canceladoDesdeFueraPD=true;
                    		dialog.dismiss();
	                    }
                    });
                    
            		// Only session transfers (state 3) show a 0 to 100 progress bar. Every other
            		// state shows an indeterminate spinner.
            		if(estado==ComunicacionBT_LE.ESTADO_SOLICITANDO_SESIONES){//Si se van a recibir sesiones, tendrá barra de progreso también
                		pd.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                		pd.setMessage(context.getResources().getString(R.string.recibiendo_mensaje2));
            			// The bar runs from 0 to 100.
            			pd.setMax(100);//Máximo de la barra de progreso
            		}
            		else pd.setIndeterminate(true);//Para que dibuje un simple circulo dando vueltas
            		
            		pd.show();
            	}catch(Exception e){Log.d("BRIROVIA","Excepcion en onPreExecute: "+e);}
            }
        	
            @Override
            protected Void doInBackground(String... params) {
            	Log.d("BRIROVIA","Ejecutando metodo doInBackground");
            	try{
            		Log.d("BRIROVIA","ComunicarConGafasBackground(): Enviando datos");
            		Log.d("BRIROVIA","DATOS A ENVIAR: "+datosAEnviar);
            		ComunicacionBT_LE.pd=pd;
					// If this throws, datosRecibidos stays null and onPostExecute reports it as a
					// failed transfer.
					datosRecibidos=ComunicacionBT_LE.comunicarBT(estado, datosAEnviar, context);
            	}catch(Exception e){
            		Log.d("BRIROVIA","Excepcion en doInBackground: "+e);
            	}
                // The result travels in the datosRecibidos field, not in the return value.
                return null;
            }
            
            @Override
            protected void onPostExecute(Void result) {
        		Log.d("BRIROVIA","Ejecutando metodo onPostExecute");
        		try{
        			// The progress dialog is dismissed before the result callback, so the
        			// callback's alert is not covered by it.
        			if (pd!=null) {
                        pd.dismiss();
                    }   
        			// enviar picks the callback: send results go to enviadoAGafas, receive results
        			// go to recibidoDeGafas.
        			if(enviar) enviadoAGafas(datosRecibidos);
        			else recibidoDeGafas(datosRecibidos);
        		}catch(Exception e){Log.d("BRIROVIA","Excepcion en onPostExecute: "+e);}
            }
            
            @Override
            protected void onCancelled(Void result) {
        		Log.d("BRIROVIA","Cancelado ComunicarConGafasBackground en Configuracion");
        		try{
        			pd.dismiss();
        			if(enviar) mostrarAlerta("", context.getResources().getString(R.string.envio_error_titulo));//Envio con error, no es posible leer desde las gafas.
        			else mostrarAlerta("", context.getResources().getString(R.string.recibido_error_titulo));
        		}catch(Exception e){Log.d("BRIROVIA","Excepcion en onCancelled: "+e);}
            }    
    	}
	    
}
