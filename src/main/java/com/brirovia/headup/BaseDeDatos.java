/*
 * Stores sessions that arrive as one delimited text string in a local SQLite database, and serves
 * them back as string arrays, averages and totals. agregarSesionesABBDD parses the text and writes
 * two tables: Sesiones gets one row per alternating inside/outside-tolerance state, and Evolucion
 * gets one summary row per session with its out-of-tolerance percentages. Each query method opens
 * the helper's writable database, reads columns by position and then closes it. The one exception
 * is obtenerListaSesiones: with its keep-open flag set, it leaves the handle open so the duplicate
 * check in yaExisteSesionEnBBDD does not close the database the insert loop is still writing
 * through. Failures are logged under the BRIROVIA tag and become null, -1, 0 or false instead of
 * being thrown.
 */
package com.brirovia.headup;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

/**
 * Extending SQLiteOpenHelper means the platform calls onCreate on the first open of a new file,
 * and calls onUpgrade when the version given to the constructor is higher than the one stored in
 * the file.
 */
public class BaseDeDatos extends SQLiteOpenHelper{
    
    /**
     * Public name for the database file; the constructor does not read it and opens whatever name
     * it is passed.
     */
    public static final String nombreBBDD="BBDDSESIONES";
    /**
     * Schema for Sesiones, with one row per tolerance state. obtenerSesiones and obtenerSesion
     * read columns 0 to 7 by position, so new columns must go at the end to keep those indexes
     * valid. Times and DuracionSesion hold milliseconds, and SegundosEstado holds seconds.
     */
    String sqlCreate1="CREATE TABLE Sesiones (TiempoInicioSesion BIGINT, TiempoFinalSesion BIGINT,  DuracionSesion BIGINT, ToleranciaX FLOAT, ToleranciaY FLOAT, NumEstado INTEGER, TipoEstado TEXT, SegundosEstado FLOAT)";
    /**
     * Schema for Evolucion, with one row per session. Its first five columns match Sesiones,
     * followed by three percentages, and obtenerEvolucion reads indexes 0 to 7 by position.
     */
    String sqlCreate2="CREATE TABLE Evolucion (TiempoInicioSesion BIGINT, TiempoFinalSesion BIGINT, DuracionSesion BIGINT, ToleranciaX FLOAT, ToleranciaY FLOAT, PorcentajeFueraTolerancia FLOAT, PorcentajeFueraToleranciaX FLOAT, PorcentajeFueraToleranciaY FLOAT)";
    
    /**
     * Raising the version passed here makes the next open run onUpgrade, which drops both tables
     * and every stored session.
     */
    public BaseDeDatos(Context contexto, String nombre, SQLiteDatabase.CursorFactory factory, int version) {
        super(contexto, nombre, factory, version);
    }
 
    @Override
    public void onCreate(SQLiteDatabase bbdd) {
        Log.d("BRIROVIA", "Ejecutando metodo onCreate");
        // Both tables are created inside one try. If the first statement fails, the second is
        // never run, and the exception is only logged, not rethrown to the opener.
        try {
            bbdd.execSQL(sqlCreate1);
            bbdd.execSQL(sqlCreate2);
        }catch (Exception e){
            Log.d("BRIROVIA","Excepcion en onCreate: "+e);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase bbdd, int versionAnterior, int versionNueva) {
        Log.d("BRIROVIA", "Ejecutando metodo onUpgrade");
        // Data is always discarded on upgrade, whatever the old and new numbers are: both tables
        // are dropped and rebuilt from the same schema strings.
        try {
            bbdd.execSQL("DROP TABLE IF EXISTS Sesiones");
            bbdd.execSQL("DROP TABLE IF EXISTS Evolucion");
            bbdd.execSQL(sqlCreate1);
            bbdd.execSQL(sqlCreate2);
        }catch (Exception e){
            Log.d("BRIROVIA","Excepcion en onUpgrade: "+e);
        }
    }
    
    /**
     * Expects text of the form prefix;session;session..., where each session is
     * header:states:last. The header is tolX,tolY,startSeconds. The states are comma-separated
     * second counts that alternate inside and outside tolerance, starting inside. The last part is
     * endSeconds,outsideXSeconds,outsideYSeconds. Example: x;0.5,0.3,100:10,5,20,3:140,6,4.
     */
    public void agregarSesionesABBDD(String datosRecibidos){
        Log.d("BRIROVIA","Ejecutando metodo agregarSesionesABBDD()");      

        try{
            SQLiteDatabase bbdd=this.getWritableDatabase();
            
            String[] sesiones=datosRecibidos.split(";");

            if (bbdd!=null){
              
                // Index 0 is skipped, so whatever comes before the first ';' is ignored, and a
                // string with no ';' at all inserts nothing.
                for (int i=1; i<sesiones.length; i++){
                    
                    // A session that lacks any of the three ':' parts throws
                    // ArrayIndexOutOfBoundsException. The outer catch logs it, and neither this
                    // session nor any later one is processed. Statements that already ran stay
                    // written, because the loop runs outside a transaction.
                    String[] divisonCabeceraSesionUltimos=sesiones[i].split(":");
                    String[] cabecera=divisonCabeceraSesionUltimos[0].split(",");
                    String[] sesion=divisonCabeceraSesionUltimos[1].split(",");
                    String[] ultimos=divisonCabeceraSesionUltimos[2].split(",");                    

                    // The tolerances are bound as text. The FLOAT columns have REAL affinity, so
                    // SQLite stores numeric text such as 0.5 as a number.
                    String tolerancia_x=cabecera[0];
                    String tolerancia_y=cabecera[1];
                    // Seconds are scaled to milliseconds here. With the example, start 100 becomes
                    // 100000 and end 140 becomes 140000, which gives a duration of 40000.
                    long t_inicio_sesion_epoch_long=Long.parseLong(cabecera[2])*1000;
                    long t_final_sesion_epoch_long=Long.parseLong(ultimos[0])*1000;
                    long duracionSesion=t_final_sesion_epoch_long-t_inicio_sesion_epoch_long;
                    
                    // A session is identified by its start time in milliseconds. If that start
                    // already appears in Sesiones, the whole session is skipped, so sending the
                    // same text again adds rows to neither table.
                    if (!yaExisteSesionEnBBDD(t_inicio_sesion_epoch_long)){
                        int segundosFueraTolerancia=0;
                        // The X and Y outside totals are taken from the last part of the session
                        // as given. Only the combined total is summed from the state list.
                        int segundosFueraTolerancia_x=Integer.parseInt(ultimos[1]);
                        int segundosFueraTolerancia_y=Integer.parseInt(ultimos[2]);
                        
                        for (int j=0; j<sesion.length; j++){

                            String tipoEstado;
                            // Even positions are inside tolerance and odd positions are outside,
                            // so only odd entries add to the total. In the example, 10,5,20,3
                            // gives 5+3 = 8 seconds outside.
                            if ((j%2)==0){
                                tipoEstado="DentroTolerancia";
                            }else{
                                tipoEstado="FueraTolerancia";
                                segundosFueraTolerancia=segundosFueraTolerancia+Integer.parseInt(sesion[j]);
                            }                        
                            String aEscribirEnBBDD="INSERT INTO Sesiones (TiempoInicioSesion, TiempoFinalSesion, DuracionSesion, ToleranciaX, ToleranciaY, NumEstado, TipoEstado, SegundosEstado) VALUES (?,?,?,?,?,?,?,?)";
                            // NumEstado is 1-based, and SegundosEstado receives the raw text of
                            // the entry. All four example states share the same start, end and
                            // duration of 40000.
                            bbdd.execSQL(aEscribirEnBBDD, new Object[]{t_inicio_sesion_epoch_long, t_final_sesion_epoch_long, duracionSesion, tolerancia_x, tolerancia_y, j+1, tipoEstado, sesion[j]});
                        }

                        // The duration is converted back to seconds, and the float cast keeps the
                        // division from truncating. The example gives 8/40*100 = 20. A zero
                        // duration gives Infinity or NaN instead of throwing.
                        float porcentajeFueraTolerancia=segundosFueraTolerancia/((float) duracionSesion/1000)*100;
                        // The same formula is applied to the X and Y totals from the last part: 6
                        // and 4 seconds over 40 give 15 and 10.
                        float porcentajeFueraTolerancia_x=segundosFueraTolerancia_x/((float) duracionSesion/1000)*100;
                        float porcentajeFueraTolerancia_y=segundosFueraTolerancia_y/((float) duracionSesion/1000)*100;
                        
                        // Escribo en la tabla Evolucion
                        String aEscribirEnBBDD_Evolucion="INSERT INTO Evolucion (TiempoInicioSesion, TiempoFinalSesion, DuracionSesion, ToleranciaX, ToleranciaY, PorcentajeFueraTolerancia, PorcentajeFueraToleranciaX, PorcentajeFueraToleranciaY) VALUES (?,?,?,?,?,?,?,?)";
                        bbdd.execSQL(aEscribirEnBBDD_Evolucion, new Object[]{t_inicio_sesion_epoch_long, t_final_sesion_epoch_long, duracionSesion, tolerancia_x, tolerancia_y, porcentajeFueraTolerancia, porcentajeFueraTolerancia_x, porcentajeFueraTolerancia_y});
                        
                    }else
                        Log.d("BRIROVIA", "Ya existe la sesion en la BBDD");       
                }
                // This close ends the shared handle that yaExisteSesionEnBBDD left open on each
                // pass. It is not reached when an exception jumps to the catch.
                bbdd.close();
            }else
                Log.d("BRIROVIA", "Error al abrir la BBDD en el metodo agregarSesionesABBDD");
        }catch (Exception e){
            Log.d("BRIROVIA", "Excepcion al agregar sesiones a BBDD: "+e);
        }
    }
    
    /**
     * Returns the distinct session start times in ascending order, as millisecond strings. It
     * returns null when the table is empty or the query fails. Passing true leaves the database
     * open; getWritableDatabase hands back the helper's single open instance, so closing it here
     * would close a caller's handle too.
     */
    public String[] obtenerListaSesiones(boolean noCerrarBBDD){
        Log.d("BRIROVIA","Ejecutando metodo obtenerListaSesiones()");
        String[] datosBBDD=null;
        
        try{
            SQLiteDatabase bbdd=this.getWritableDatabase();

            if (bbdd!=null){
                Cursor cursor=bbdd.rawQuery("SELECT DISTINCT TiempoInicioSesion FROM Sesiones ORDER BY TiempoInicioSesion", null);
                // Zero rows leave datosBBDD null, so a caller gets the same result for an empty
                // table as for an error.
                if (cursor!=null && cursor.getCount()>0){
                    int lineaTabla=0;
                    datosBBDD=new String[cursor.getCount()];
                    String Tiempo_Inicio_Sesion;
                    cursor.moveToFirst();
                    do{
                        // getString returns the BIGINT as decimal text, which yaExisteSesionEnBBDD
                        // parses back with Long.parseLong.
                        Tiempo_Inicio_Sesion=cursor.getString(0);

                        datosBBDD[lineaTabla]=Tiempo_Inicio_Sesion;
                        lineaTabla++;
                    }while(cursor.moveToNext());
                }
                cursor.close();

                if (!noCerrarBBDD)
                    bbdd.close();
            }else
                Log.d("BRIROVIA", "Error al abrir la BBDD en el metodo obtenerListaSesiones");
        }catch (Exception e){
            Log.d("BRIROVIA", "Excepcion al obtener lista de sesiones de la BBDD: "+e);
            datosBBDD=null;
        }
        
        return datosBBDD;
    }
    
    /**
     * Returns every Sesiones row in no guaranteed order, as strings indexed like the schema: 0
     * start, 1 end, 2 duration, 3-4 tolerances, 5 state number, 6 state type, 7 seconds. It
     * returns null when the table is empty or on error.
     */
    public String[][] obtenerSesiones(){
        Log.d("BRIROVIA","Ejecutando metodo obtenerSesiones()");
        String[][] datosBBDD=null;
        
        try{
            SQLiteDatabase bbdd=this.getWritableDatabase();

            if (bbdd!=null){
                Cursor cursor=bbdd.rawQuery("SELECT * FROM Sesiones", null);
                if (cursor!=null && cursor.getCount()>0){
                    int lineaTabla=0;

                    // Each inner array has ten slots, but only 0 to 7 are filled, so slots 8 and 9
                    // stay null.
                    datosBBDD=new String[cursor.getCount()][10];
                    String Tiempo_Inicio_Sesion;
                    cursor.moveToFirst();
                    do{
                        Tiempo_Inicio_Sesion=cursor.getString(0);
                        datosBBDD[lineaTabla][0]=Tiempo_Inicio_Sesion;
                        String Tiempo_Final_Sesion=cursor.getString(1);
                        datosBBDD[lineaTabla][1]=Tiempo_Final_Sesion;
                        String Duracion_Sesion=cursor.getString(2);
                        datosBBDD[lineaTabla][2]=Duracion_Sesion;
                        String ToleranciaX=cursor.getString(3);
                        datosBBDD[lineaTabla][3]=ToleranciaX;
                        String ToleranciaY=cursor.getString(4);
                        datosBBDD[lineaTabla][4]=ToleranciaY;
                        String NumEstado=cursor.getString(5);
                        datosBBDD[lineaTabla][5]=NumEstado;
                        String TipoEstado=cursor.getString(6);
                        datosBBDD[lineaTabla][6]=TipoEstado;
                        String SegundosEstado=cursor.getString(7);
                        datosBBDD[lineaTabla][7]=SegundosEstado;
                        
                        lineaTabla++;
                    }while(cursor.moveToNext());
                }
                cursor.close();
                bbdd.close();
            }else
                Log.d("BRIROVIA", "Error al abrir la BBDD en el metodo obtenerSesiones");
        }catch (Exception e){
            Log.d("BRIROVIA", "Excepcion al obtener sesiones de la BBDD: "+e);
            datosBBDD=null;
        }
        

        return datosBBDD;
    }
    
    /**
     * Returns the per-state rows of the session that starts at t_epoch, laid out like
     * obtenerSesiones, or null when no row matches. t_epoch must be in milliseconds.
     */
    public String[][] obtenerSesion(long t_epoch){
        Log.d("BRIROVIA","Ejecutando metodo obtenerSesion("+t_epoch+")");
        String[][] datosBBDD=null;
        
        try{
            SQLiteDatabase bbdd=this.getWritableDatabase();

            if (bbdd!=null){
                // The number is concatenated with no wildcard characters, so LIKE acts as a text
                // comparison of the stored start time against t_epoch.
                Cursor cursor=bbdd.rawQuery("SELECT * FROM Sesiones WHERE TiempoInicioSesion LIKE "+t_epoch+"", null);
                if (cursor!=null && cursor.getCount()>0){
                    int lineaTabla=0;                    
                    datosBBDD=new String[cursor.getCount()][10];
                    String Tiempo_Inicio_Sesion;
                    cursor.moveToFirst();
                    do{
                        Tiempo_Inicio_Sesion=cursor.getString(0);
                        datosBBDD[lineaTabla][0]=Tiempo_Inicio_Sesion;
                        String Tiempo_Final_Sesion=cursor.getString(1);
                        datosBBDD[lineaTabla][1]=Tiempo_Final_Sesion;
                        String Duracion_Sesion=cursor.getString(2);
                        datosBBDD[lineaTabla][2]=Duracion_Sesion;
                        String ToleranciaX=cursor.getString(3);
                        datosBBDD[lineaTabla][3]=ToleranciaX;
                        String ToleranciaY=cursor.getString(4);
                        datosBBDD[lineaTabla][4]=ToleranciaY;
                        String NumEstado=cursor.getString(5);
                        datosBBDD[lineaTabla][5]=NumEstado;
                        String TipoEstado=cursor.getString(6);
                        datosBBDD[lineaTabla][6]=TipoEstado;
                        String SegundosEstado=cursor.getString(7);
                        datosBBDD[lineaTabla][7]=SegundosEstado;
                       
                        lineaTabla++;
                    }while(cursor.moveToNext());
                }
                cursor.close();
                bbdd.close();
            }else
                Log.d("BRIROVIA", "Error al abrir la BBDD en el metodo obtenerSesion");
        }catch (Exception e){
            Log.d("BRIROVIA", "Excepcion al obtener sesion de la BBDD: "+e);
            datosBBDD=null;
        }

        return datosBBDD;
    }
    
    // Si se pasa un valor 0 en alguno de los campos, coge todas las sesiones, sino, el lapso de tiempo indicado
    public float obtenerPorcentajeFueraDeToleranciaMedio(long t_epoch_inicio, long t_epoch_final){
        Log.d("BRIROVIA","Ejecutando metodo obtenerPorcentajeFueraDeToleranciaMedio("+t_epoch_inicio+","+t_epoch_final+")");
        float porcentajeMedioFueraTolerancia=0;
        Cursor cursor;
        
        try{
            SQLiteDatabase bbdd=this.getWritableDatabase();

            if (bbdd!=null){
                
                // The range is used only when both bounds are nonzero. BETWEEN includes both ends
                // and compares against millisecond start times, so bounds given in seconds would
                // match nothing.
                if ((t_epoch_inicio!=0) && (t_epoch_final!=0))
                    cursor=bbdd.rawQuery("SELECT AVG(PorcentajeFueraTolerancia) FROM Evolucion WHERE TiempoInicioSesion BETWEEN "+t_epoch_inicio+" AND "+t_epoch_final,null);
                else
                    cursor=bbdd.rawQuery("SELECT AVG(PorcentajeFueraTolerancia) FROM Evolucion", null);
                
                // An aggregate query returns one row even when nothing matches. In that case AVG
                // is NULL and getString returns null, so Float.parseFloat throws and the catch
                // returns -1, the same value as a failed open.
                if (cursor!=null && cursor.getCount()>0){                    
                    cursor.moveToFirst();
                    String porcentajeMedioString=cursor.getString(0);
                    cursor.close();
                    porcentajeMedioFueraTolerancia=Float.parseFloat(porcentajeMedioString);
                }
 
                bbdd.close();
            }else{
                Log.d("BRIROVIA", "Error al abrir la BBDD en el metodo obtenerPorcentajeFueraDeToleranciaMedio");
                return -1;
            }
        }catch (Exception e){
            Log.d("BRIROVIA", "Excepcion al obtener porcentaje medio de la BBDD: "+e);
            return -1;
        }
        
        return porcentajeMedioFueraTolerancia;
    }
    
    // Si se pasa un valor 0 en algun campo, coge todas las sesiones, sino, el lapso de tiempo indicado
    public float obtenerPorcentajeFueraDeToleranciaXMedio(long t_epoch_inicio, long t_epoch_final){
        Log.d("BRIROVIA","Ejecutando metodo obtenerPorcentajeFueraDeToleranciaXMedio("+t_epoch_inicio+","+t_epoch_final+")");
        float porcentajeMedioFueraTolerancia=0;
        Cursor cursor;
        
        try{
            SQLiteDatabase bbdd=this.getWritableDatabase();

            if (bbdd!=null){
                
                // Follows the same filter rule and empty-result behaviour as the combined average,
                // but averages the X percentages written by agregarSesionesABBDD.
                if ((t_epoch_inicio!=0) && (t_epoch_final!=0))
                    cursor=bbdd.rawQuery("SELECT AVG(PorcentajeFueraToleranciaX) FROM Evolucion WHERE TiempoInicioSesion BETWEEN "+t_epoch_inicio+" AND "+t_epoch_final,null);
                else
                    cursor=bbdd.rawQuery("SELECT AVG(PorcentajeFueraToleranciaX) FROM Evolucion", null);
                
                if (cursor!=null && cursor.getCount()>0){                    
                    cursor.moveToFirst();
                    String porcentajeMedioString=cursor.getString(0);
                    cursor.close();
                    porcentajeMedioFueraTolerancia=Float.parseFloat(porcentajeMedioString);
                }
 
                bbdd.close();
            }else{
                Log.d("BRIROVIA", "Error al abrir la BBDD en el metodo obtenerPorcentajeFueraDeToleranciaXMedio");
                return -1;
            }
        }catch (Exception e){
            Log.d("BRIROVIA", "Excepcion al obtener porcentaje medio de X de la BBDD: "+e);
            return -1;
        }
        
        return porcentajeMedioFueraTolerancia;
    }
    
    // Si se pasa un valor 0 en algun campo, coge todas las sesiones, sino, el lapso de tiempo indicado
    public float obtenerPorcentajeFueraDeToleranciaYMedio(long t_epoch_inicio, long t_epoch_final){
        Log.d("BRIROVIA","Ejecutando metodo obtenerPorcentajeFueraDeToleranciaYMedio("+t_epoch_inicio+","+t_epoch_final+")");
        float porcentajeMedioFueraTolerancia=0;
        Cursor cursor;
        
        try{
            SQLiteDatabase bbdd=this.getWritableDatabase();

            if (bbdd!=null){
                
                // Follows the same filter rule and empty-result behaviour as the combined average,
                // but averages the Y percentages.
                if ((t_epoch_inicio!=0) && (t_epoch_final!=0))
                    cursor=bbdd.rawQuery("SELECT AVG(PorcentajeFueraToleranciaY) FROM Evolucion WHERE TiempoInicioSesion BETWEEN "+t_epoch_inicio+" AND "+t_epoch_final,null);
                else
                    cursor=bbdd.rawQuery("SELECT AVG(PorcentajeFueraToleranciaY) FROM Evolucion", null);
                
                if (cursor!=null && cursor.getCount()>0){                    
                    cursor.moveToFirst();
                    String porcentajeMedioString=cursor.getString(0);
                    cursor.close();
                    porcentajeMedioFueraTolerancia=Float.parseFloat(porcentajeMedioString);
                }
 
                bbdd.close();
            }else{
                Log.d("BRIROVIA", "Error al abrir la BBDD en el metodo obtenerPorcentajeFueraDeToleranciaYMedio");
                return -1;
            }
        }catch (Exception e){
            Log.d("BRIROVIA", "Excepcion al obtener porcentaje medio de Y de la BBDD: "+e);
            return -1;
        }
        
        return porcentajeMedioFueraTolerancia;
    }
    
    
    // Si se quiere obtener el tiempo total de una sesion, hay que pasar el t_epoch de la sesion, si se quiere obtener el total sin filtro, hay que pasar un valor 0
    public long obtenerTiempoTotalSesion(long t_epoch){
        Log.d("BRIROVIA","Ejecutando metodo obtenerTiempoTotalSesion("+t_epoch+")");
        long tiempoTotalSesion=0;
        
        try{
            SQLiteDatabase bbdd=this.getWritableDatabase();

            if (bbdd!=null){
                Cursor cursor;

                // With 0, the durations of all sessions are summed; otherwise the duration of the
                // first row with that start time is returned. Both results are in milliseconds,
                // for example 40000 for the example session.
                if (t_epoch==0)
                    cursor=bbdd.rawQuery("SELECT SUM(DuracionSesion) FROM Evolucion", null);
                else
                    cursor=bbdd.rawQuery("SELECT DuracionSesion FROM Evolucion WHERE TiempoInicioSesion LIKE "+t_epoch+";", null);
                
                // SUM over an empty table is NULL, so Long.parseLong throws and the catch returns
                // 0. That is the same value as for an unknown session or a failed open.
                if (cursor!=null && cursor.getCount()>0){                    
                    cursor.moveToFirst();                   
                    String tiempoTotalString=cursor.getString(0);
                    cursor.close();
                    tiempoTotalSesion=Long.parseLong(tiempoTotalString);
                }
                bbdd.close();
            }else{
                Log.d("BRIROVIA", "Error al abrir la BBDD en el metodo obtenerTiempoTotalSesion");
                return 0;
            }
        }catch (Exception e){
            Log.d("BRIROVIA", "Excepcion al obtener tiempo total de la BBDD: "+e);
            return 0;
        }
        
        return tiempoTotalSesion;
    }
    
    /**
     * Returns Evolucion summary rows as strings, with columns 0-7 as in the schema and slots 8 and
     * 9 null. It returns null when nothing matches or the query fails.
     */
    public String[][] obtenerEvolucion(long t_epoch_inicio, long t_epoch_final){
        Log.d("BRIROVIA","Ejecutando metodo obtenerEvolucion()");
        String[][] datosBBDD=null;
        
        try{
            SQLiteDatabase bbdd=this.getWritableDatabase();

            if (bbdd!=null){
                Cursor cursor;
                
                // If both bounds are 0, every row is returned. If the final bound is 0 and the
                // start is not, only that one session is returned. If the final bound is nonzero,
                // an inclusive range is used, so a start of 0 returns everything up to the final
                // bound.
                if (t_epoch_final==0){
                    if (t_epoch_inicio==0)
                        cursor=bbdd.rawQuery("SELECT * FROM Evolucion ORDER BY TiempoInicioSesion", null);
                    else
                        cursor=bbdd.rawQuery("SELECT * FROM Evolucion WHERE TiempoInicioSesion LIKE "+t_epoch_inicio+";", null);
                }else{
                    cursor=bbdd.rawQuery("SELECT * FROM Evolucion WHERE TiempoInicioSesion BETWEEN "+t_epoch_inicio+" AND "+t_epoch_final+" ORDER BY TiempoInicioSesion",null);
                }
                
                if (cursor!=null && cursor.getCount()>0){
                    int lineaTabla=0;
                    datosBBDD=new String[cursor.getCount()][10];
                    String TiempoInicioSesion;
                    cursor.moveToFirst();
                    do{
                        TiempoInicioSesion=cursor.getString(0);
                        datosBBDD[lineaTabla][0]=TiempoInicioSesion;
                        String TiempoFinalSesion=cursor.getString(1);
                        datosBBDD[lineaTabla][1]=TiempoFinalSesion;
                        String DuracionSesion=cursor.getString(2);
                        datosBBDD[lineaTabla][2]=DuracionSesion;
                        String ToleranciaX=cursor.getString(3);
                        datosBBDD[lineaTabla][3]=ToleranciaX;
                        String ToleranciaY=cursor.getString(4);
                        datosBBDD[lineaTabla][4]=ToleranciaY;
                        String PorcentajeFueraTolerancia=cursor.getString(5);
                        datosBBDD[lineaTabla][5]=PorcentajeFueraTolerancia;
                        String PorcentajeFueraToleranciaX=cursor.getString(6);
                        datosBBDD[lineaTabla][6]=PorcentajeFueraToleranciaX;
                        String PorcentajeFueraToleranciaY=cursor.getString(7);
                        datosBBDD[lineaTabla][7]=PorcentajeFueraToleranciaY;
                        lineaTabla++;
                    }while(cursor.moveToNext());
                }
                cursor.close();
                bbdd.close();
            }else
                Log.d("BRIROVIA", "Error al abrir la BBDD en el metodo obtenerEvolucion");
        }catch (Exception e){
            Log.d("BRIROVIA", "Excepcion al obtener evolucion de la BBDD: "+e);
            datosBBDD=null;
        }

        return datosBBDD;
    }
    
    /**
     * Does a linear scan of all stored start times. It returns false both for a new session and
     * when the lookup fails, so a failed lookup lets agregarSesionesABBDD go on and insert.
     */
    public boolean yaExisteSesionEnBBDD(long t_epoch){
        Log.d("BRIROVIA","Ejecutando metodo yaExisteSesionEnBBDD()");
        
        try{
            // true keeps the database open, because the calling insert loop holds the same handle.
            String[] sesionesEnBBDD=obtenerListaSesiones(true);
            long tiempoBBDD;
            if (sesionesEnBBDD!=null){
                for (int i=0; i<sesionesEnBBDD.length; i++){
                    // The stored values are millisecond strings, so t_epoch must already be
                    // multiplied by 1000 before the comparison.
                    tiempoBBDD=Long.parseLong(sesionesEnBBDD[i]);
                    if (tiempoBBDD==t_epoch)
                        return true;
                }
                return false;
            }else{
                Log.d("BRIROVIA", "No hay sesiones almacenadas");
                return false;
            }
            
        }catch (Exception e){
            Log.d("BRIROVIA", "Excepcion en yaExisteSesionEnBBDD: "+e);
            return false;
        }
        
    }
    
    /**
     * Empties both tables by dropping them and recreating them from the schema strings, in the
     * same steps onUpgrade uses.
     */
    public void borrarTablas(){
        Log.d("BRIROVIA","Ejecutando metodo borrarTablas()");
        
        try{
            SQLiteDatabase bbdd=this.getWritableDatabase();
            if (bbdd!=null){
                bbdd.execSQL("DROP TABLE IF EXISTS Sesiones");
                bbdd.execSQL("DROP TABLE IF EXISTS Evolucion");
                bbdd.execSQL(sqlCreate1);
                bbdd.execSQL(sqlCreate2);
                bbdd.close();
            }else
                Log.d("BRIROVIA", "Error al abrir la BBDD en el metodo borrarTablas");
        }catch (Exception e){
            Log.d("BRIROVIA", "Excepcion al borrar tablas de la BBDD: "+e);
        }
    }
    
}
