/*
 * A custom view that draws a live two-axis position display and decides whether the reading stays
 * inside a tolerance square. Other code sets x_posicion, y_posicion and the epoch timestamps.
 * onDraw scales the position into pixels and draws the marker over a limit circle, the axes and
 * the tolerance square. In the same pass it runs a delayed inside/outside state machine that
 * starts or stops the TiempoReal sound/vibration clock. It can also append each finished state's
 * length to sesionAlmacenada, which inicializarAlmacenamientoEnLocal must have set first. onTouch
 * reacts to three buttons whose rectangles onDraw creates on its first pass.
 */
package com.brirovia.headup;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.CornerPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.graphics.drawable.shapes.PathShape;
import android.graphics.drawable.shapes.RectShape;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

public class DrawableView extends View implements View.OnTouchListener {

	// Constantes
	private static final float valor_maximo = 30;
	// Variables generales
	private boolean debug = false;
	
	public Rect rect;
	public Bitmap boton_centrado_bitmap;
	public Bitmap boton_vibracion_bitmap;
	public Bitmap boton_sonido_bitmap;
	
	public Paint texto1;
	public Paint texto2;
	public Paint texto3;
	public Paint texto_boton_centrado;
	public Paint imagen_posicion_paint;

	public String texto1_string;
	public String texto2_string;
	public String texto3_string;
	public String texto_boton_centrado_string;
	
	public Bitmap imagen_posicion_bitmap;
	
	public Rect boton_centrado;
	public Rect boton_vibracion;
	public Rect boton_sonido;
	/**
	 * Only set by a debug touch.
	 */
	public boolean pulsadaLaPantalla = false;
	public boolean sonidoActivado = true;
	public boolean vibracionActivada = true;
	public float x_center;
	public float y_center;
	public int text_size;
	public int posicion_x_texto;
	public int posicion_y_texto_inicial;
	public int longitud_boton_centrado;
	public int altura_boton_centrado;
	public int margen_boton_vertical;
	public int margen_boton_lateral;
	public int margen_texto_boton_centrado_abajo;
	public int margen_texto_boton_centrado_derecha;
	public int longitud_botones_alarma;
	public int altura_botones_alarma;
	
	/**
	 * Diameter in pixels of the limit circle, equal to the shorter side of the view.
	 */
	public float limite;
	public float x_posicion;
	public float y_posicion;
	public float escala;
	public float tolerancia_x;
	public float tolerancia_y;
	/**
	 * Epoch milliseconds supplied from outside; onDraw derives t_total_sesion and all alarm timing
	 * from the gap between these.
	 */
	public long t_epoch_inicio_sesion;
	public long t_epoch_muestra_actual;
	public long t_total_sesion;
	public long t_deteccion_dentro_tolerancia;
	public long t_deteccion_fuera_tolerancia;
	public long t_inicio_estado_actual;
	public boolean yaDetectadoPosibleDentroTolerancia;
	public boolean yaDetectadoPosibleFueraTolerancia;
	public boolean estadoDentroTolerancia;
	/**
	 * Snapshot of the reading when the centring button is pressed; mandarCentrado is raised at the
	 * same time and nothing in this class lowers it again.
	 */
	public float x_centrado;
	public float y_centrado;
	public boolean mandarCentrado;

	private ShapeDrawable circulo_limite;
	private ShapeDrawable cuadrado_tolerancia;
	private ShapeDrawable eje_x;
	private ShapeDrawable eje_y;
	private Path path_x;
	private Path path_y;

	/**
	 * Delays in milliseconds: how long the reading must stay outside before the alarm state, and
	 * how long back inside before it clears.
	 */
	public int t_encendido_leds = 12000;
	public int t_apagado_leds = 2000;
	
	/**
	 * Text log of the session: "S;" header with both tolerances and the start in seconds, a ':'
	 * and then comma-separated state durations in whole seconds.
	 */
	public String sesionAlmacenada;

	// Constructor
	public DrawableView(Context context) {
		super(context);

		// Any failure while building the view is only logged, so the fields set after it would
		// keep their defaults.
		try {
			
			mandarCentrado = false;

			rect = new Rect();
			texto1 = new Paint();
			texto2 = new Paint();
			texto3 = new Paint();
			texto_boton_centrado = new Paint();
			imagen_posicion_paint = new Paint();
			
			texto1_string = new String();
			texto2_string = new String();
			texto3_string = new String();
			texto_boton_centrado_string = new String();
			
			limite = 0;
			x_posicion = 0;
			y_posicion = 0;
			escala = 1;
			
			if (debug) {
				tolerancia_x = 200;
				tolerancia_y = 200;
			} else {
				tolerancia_x = 15;
				tolerancia_y = 15;
			}
			
			t_epoch_inicio_sesion = 0;
			t_epoch_muestra_actual = 0;
			t_total_sesion = 0;
			t_deteccion_fuera_tolerancia = 0;
			t_inicio_estado_actual = 0;
			yaDetectadoPosibleDentroTolerancia = false;
			yaDetectadoPosibleFueraTolerancia = false;
			// The session starts in the inside state, so the first outside sample begins the
			// outside delay rather than the return delay.
			estadoDentroTolerancia = true;
		
			circulo_limite = new ShapeDrawable(new OvalShape());
			cuadrado_tolerancia = new ShapeDrawable(new RectShape());
			path_x = new Path();
			path_y = new Path();
	
			// The view listens to its own touches; onTouch returns true, so it consumes them.
			setOnTouchListener(this);
			setOnClickListener(null);
		} catch (Exception e) {
			Log.d("BRIROVIA", "Excepcion en DrawableView: " + e);
		}
	}

	// Se comprueban las pulsaciones en el teléfono
	@Override
	public boolean onTouch(View view, MotionEvent e) {
		Log.d("BRIROVIA", "Pantalla tocada en DrawableView: " + e.getAction());
		try {
			// Only ACTION_DOWN does anything, but every action still returns true below.
			switch (e.getAction()) {
			case MotionEvent.ACTION_DOWN:
				Log.d("BRIROVIA", "ACTION_DOWN");
				
				// The button rectangles are created in onDraw, so a touch before the first draw
				// ends in the catch and returns false.
				if (boton_centrado.contains((int) e.getX(), (int) e.getY())) {
					Log.d("BRIROVIA", "Seleccionado boton_centrado calibracion");
					if (debug) {
						x_posicion = 0;
						y_posicion = 0;
					} else {
						// Normal mode leaves x_posicion unchanged and only records it as the new
						// centre for outside code to pick up via mandarCentrado.
						x_centrado = x_posicion;
						y_centrado = y_posicion;
						mandarCentrado = true;
					}
				} else if (debug) {
					escala = 1;
					// Touch pixels become coordinates with y pointing up: a touch at (700, 800)
					// with the centre at (540, 960) gives x = 160, y = 160.
					x_posicion = e.getX() - x_center;
					y_posicion = - e.getY() + y_center;
					pulsadaLaPantalla = true;
					Log.d("BRIROVIA", "Ajustando posicion: " + x_posicion + "," + y_posicion);
				}
				
				// The button checks are separate ifs, not else branches. The new icon only appears
				// on the next draw, since nothing here invalidates the view.
				if (boton_vibracion.contains((int) e.getX(), (int) e.getY())) {
					Log.d("BRIROVIA", "Seleccionado boton_vibracion");
					vibracionActivada = !vibracionActivada;
					// The flag is pushed into an already running alarm clock as well; otherwise it
					// only applies when the next alarm starts.
					if (TiempoReal.relojSonarVibracion != null){
	                    TiempoReal.relojSonarVibracion.vibrar = vibracionActivada;
	                }
				}
				
				if (boton_sonido.contains((int) e.getX(), (int) e.getY())) {
					Log.d("BRIROVIA", "Seleccionado boton_sonido");
					sonidoActivado = !sonidoActivado;
					if (TiempoReal.relojSonarVibracion != null){
	                    TiempoReal.relojSonarVibracion.sonar = sonidoActivado;
	                }
				}
				
				break;
			}
			return true;
		} catch (Exception e2) {
			Log.d("BRIROVIA", "Excepcion en onTouch: " + e2);
		}
		return false;
	}

	// Se dibuja la posicion actual junto con la zona de tolerancia establecida
	@Override
	protected void onDraw(Canvas canvas) {
		try {
			// Every size and position below is taken from the clip bounds, so the layout follows
			// the view's size at each draw.
			canvas.getClipBounds(rect);
			
			x_center = rect.centerX();
			y_center = rect.centerY();
	
			// Fractions of the view size: for a 1080×1920 view the text is 1920/66 = 29 px and the
			// text column starts at 1080/18 = 60 px.
			text_size = rect.height() / 66;
			posicion_x_texto = rect.width() / 18;
			posicion_y_texto_inicial = rect.height() / 11;
			longitud_boton_centrado = rect.width() / 9;
			altura_boton_centrado = rect.height() / 12;
			margen_boton_vertical = rect.height() / 28;
			margen_boton_lateral = rect.width() / 24;
			margen_texto_boton_centrado_abajo = rect.height() / 50;
			margen_texto_boton_centrado_derecha = rect.width() / 79;
			longitud_botones_alarma = rect.width() / 12;
			altura_botones_alarma = rect.height() / 16;
	
			if (!debug) {
				if (rect.height() > rect.width()) {
					// Integer half-side over a float maximum: a 1080 px wide portrait view gives
					// 540/30 = 18 px per unit, so a tolerance of 15 draws a square 270 px from the
					// centre.
					escala = (rect.width() / 2) / valor_maximo;
				} else {
					escala = (rect.height() / 2) / valor_maximo;
				}
			}
	
			texto1_string = getResources().getString(R.string.posicion_x) + x_posicion + "º";
			texto1.setColor(Color.WHITE);
			texto1.setTextSize(text_size);
			texto1.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
	
			texto2_string = getResources().getString(R.string.posicion_y) + y_posicion + "º";
			texto2.setColor(Color.WHITE);
			texto2.setTextSize(text_size);
			texto2.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
	
			// Session length shown is the latest sample time minus the session start, not the wall
			// clock.
			t_total_sesion = t_epoch_muestra_actual - t_epoch_inicio_sesion;
			texto3_string = getResources().getString(R.string.tiemposesion) + convertirAHorasMinutosSegundos(t_total_sesion);
			texto3.setColor(Color.WHITE);
			texto3.setTextSize(text_size);
			texto3.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
	
			// The two path shapes are made once with the view's full size as their standard size.
			// The paths are reset and refilled on every frame. eje_x draws the vertical line at
			// x_center, eje_y the horizontal one.
			if (eje_x == null || eje_y == null) {
				eje_x = new ShapeDrawable(new PathShape(path_x, x_center * 2,
						y_center * 2));
				eje_y = new ShapeDrawable(new PathShape(path_y, x_center * 2,
						y_center * 2));
			}
			path_x.reset();
			path_x.moveTo(x_center, rect.bottom);
			path_x.lineTo(x_center, rect.top);
			eje_x.getPaint().setColor(Color.WHITE);
			eje_x.getPaint().setStyle(Paint.Style.STROKE);
			eje_x.setBounds(rect);
	
			path_y.reset();
			path_y.moveTo(rect.left, y_center);
			path_y.lineTo(rect.right, y_center);
			eje_y.getPaint().setColor(Color.WHITE);
			eje_y.getPaint().setStyle(Paint.Style.STROKE);
			eje_y.setBounds(rect);
	
			// Si la altura es mayor que la anchura, entonces la anchura sera quien
			// determine las coordenadas
			if (rect.height() > rect.width()) {
				limite = rect.width();
			} else {
				limite = rect.height();
			}
			circulo_limite.setBounds((int) (x_center - limite / 2),
					(int) (y_center - limite / 2),
					(int) (x_center + limite / 2),
					(int) (y_center + limite / 2));
	
			circulo_limite.getPaint().setColor(Color.parseColor("#FF828487"));
	
			imagen_posicion_bitmap = BitmapFactory.decodeResource(getResources(),
					R.drawable.ic_maps_indicator_current_position);
		
			// The square's half-side is escala times the tolerance, so it matches the units of
			// x_posicion and y_posicion.
			cuadrado_tolerancia.setBounds((int) (x_center - (escala * tolerancia_x)),
					(int) (y_center - (escala * tolerancia_y)),
					(int) (x_center + (escala * tolerancia_x)),
					(int) (y_center + (escala * tolerancia_y)));
			cuadrado_tolerancia.getPaint().setStyle(Paint.Style.STROKE);
			cuadrado_tolerancia.getPaint().setStrokeWidth(10);
			CornerPathEffect cornerPathEffect = new CornerPathEffect(50f);
			cuadrado_tolerancia.getPaint().setPathEffect(cornerPathEffect);
	
			// Stays 0 and is retried each frame until a sample time arrives; it marks when the
			// current state began.
			if (t_inicio_estado_actual == 0) {
				t_inicio_estado_actual = t_epoch_muestra_actual;
			}
	
			// Hysteresis for the alarm: going outside must last t_encendido_leds ms before the
			// state flips to outside (red), and coming back must last t_apagado_leds ms before it
			// flips to inside (green). While a change is pending the square is orange. A sample
			// back in the steady state before the delay ends clears the pending flag, so the next
			// change is timed from its own first sample.
			if ((x_posicion > tolerancia_x || x_posicion < -tolerancia_x
					|| y_posicion > tolerancia_y || y_posicion < -tolerancia_y)) {
				// Example: the first outside sample at 1000 ms stores 1000 and draws the pending
				// colour; a sample at 13000 ms reaches 12000 ≥ t_encendido_leds and flips the
				// state.
				if (estadoDentroTolerancia) {
					if (!yaDetectadoPosibleFueraTolerancia) {
						t_deteccion_fuera_tolerancia = t_epoch_muestra_actual;
						yaDetectadoPosibleFueraTolerancia = true;
					}
					if (t_epoch_muestra_actual - t_deteccion_fuera_tolerancia >= t_encendido_leds) {
						// Stored before t_inicio_estado_actual is reset, so the logged value is
						// the length of the state being left.
						if (TiempoReal.almacenarEnLocal){
							almacenarCambioEstadoEnLocal();
						}
						estadoDentroTolerancia = false;
						yaDetectadoPosibleDentroTolerancia = false;
						t_inicio_estado_actual = t_epoch_muestra_actual;
						cuadrado_tolerancia.getPaint().setColor(Color.parseColor("#FFF12C2C"));
						// Starts the alarm with the current button choices.
						TiempoReal.arrancarRelojSonarVibracion(vibracionActivada, sonidoActivado);
					} else {
						cuadrado_tolerancia.getPaint().setColor(Color.parseColor("#FFFF8442"));
					}
				} else {
					// An outside sample while already outside cancels any pending return, so the
					// return delay restarts from the next inside sample.
					yaDetectadoPosibleDentroTolerancia = false;
					cuadrado_tolerancia.getPaint().setColor(Color.parseColor("#FFF12C2C"));
				}
			} else {
				if (!estadoDentroTolerancia) {
					if (!yaDetectadoPosibleDentroTolerancia) {
						t_deteccion_dentro_tolerancia = t_epoch_muestra_actual;
						yaDetectadoPosibleDentroTolerancia = true;
					}
					if (t_epoch_muestra_actual - t_deteccion_dentro_tolerancia >= t_apagado_leds) {
						if (TiempoReal.almacenarEnLocal){
							almacenarCambioEstadoEnLocal();
						}
						estadoDentroTolerancia = true;
						yaDetectadoPosibleFueraTolerancia = false;
						t_inicio_estado_actual = t_epoch_muestra_actual;
						cuadrado_tolerancia.getPaint().setColor(Color.parseColor("#FF4FFF42"));
						// Returning inside stops the sound/vibration clock that the outside
						// transition started.
						TiempoReal.detenerRelojSonarVibracion();
					} else {
						cuadrado_tolerancia.getPaint().setColor(Color.parseColor("#FFFF8442"));
					}
				} else {
					yaDetectadoPosibleFueraTolerancia = false;
					cuadrado_tolerancia.getPaint().setColor(Color.parseColor("#FF4FFF42"));
				}
			}
		
			// Crear botón centrar
			if (boton_centrado == null) {
				boton_centrado = new Rect(rect.width() - longitud_boton_centrado - margen_boton_lateral, rect.height() - altura_boton_centrado - margen_boton_vertical, rect.width() - margen_boton_lateral, rect.height() - margen_boton_vertical);
			}
			boton_centrado_bitmap = BitmapFactory.decodeResource(getResources(),
					R.drawable.centrar);
			texto_boton_centrado_string = getResources().getString(R.string.centrar);
			texto_boton_centrado.setColor(Color.WHITE);
			texto_boton_centrado.setTextSize(text_size);
			texto_boton_centrado.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
			
			if (boton_vibracion == null) {
				boton_vibracion = new Rect(rect.width() - longitud_botones_alarma - margen_boton_lateral, margen_boton_vertical, rect.width() - margen_boton_lateral, altura_botones_alarma + margen_boton_vertical);
			}
			if (vibracionActivada) {
				boton_vibracion_bitmap = BitmapFactory.decodeResource(getResources(),
						R.drawable.vibrate_on);
			} else {
				boton_vibracion_bitmap = BitmapFactory.decodeResource(getResources(),
						R.drawable.vibrate_off);
			}
			
			if (boton_sonido == null) {
				boton_sonido = new Rect(rect.width() - longitud_botones_alarma - margen_boton_lateral*2 - longitud_botones_alarma, margen_boton_vertical, rect.width() - margen_boton_lateral*2 - longitud_botones_alarma, altura_botones_alarma + margen_boton_vertical);
			}
			if (sonidoActivado) {
				boton_sonido_bitmap = BitmapFactory.decodeResource(getResources(),
						R.drawable.sound_on);
			} else {
				boton_sonido_bitmap = BitmapFactory.decodeResource(getResources(),
						R.drawable.sound_off);
			}
	
			// Background first, shapes next, then the marker so it sits above the square and axes,
			// buttons last.
			canvas.drawColor(Color.parseColor("#FF414040"));
			canvas.drawText(texto1_string, posicion_x_texto, posicion_y_texto_inicial, texto1);
			canvas.drawText(texto2_string, posicion_x_texto, posicion_y_texto_inicial + text_size + 5,	texto2);
			canvas.drawText(texto3_string, posicion_x_texto, rect.height() - posicion_y_texto_inicial,	texto3);
			circulo_limite.draw(canvas);
			cuadrado_tolerancia.draw(canvas);
			eje_x.draw(canvas);
			eje_y.draw(canvas);
			// The marker is centred on the scaled point; y is negated because screen y grows
			// downward. With escala 18, a position of (10, 5) lands 180 px right of and 90 px
			// above the centre.
			canvas.drawBitmap(imagen_posicion_bitmap, escala * x_posicion + x_center
							- imagen_posicion_bitmap.getWidth() / 2, (escala * -y_posicion)
							+ y_center - imagen_posicion_bitmap.getHeight() / 2,
					imagen_posicion_paint);
			canvas.drawBitmap(boton_centrado_bitmap, null, boton_centrado, null);
			// centerX minus half the width is the button's left edge; the label sits just below
			// the button's bottom edge.
			canvas.drawText(texto_boton_centrado_string, boton_centrado.centerX() - boton_centrado.width() / 2 + margen_texto_boton_centrado_derecha, boton_centrado.centerY() + boton_centrado.height() / 2 + margen_texto_boton_centrado_abajo, texto_boton_centrado);
			canvas.drawBitmap(boton_vibracion_bitmap, null, boton_vibracion, null);
			canvas.drawBitmap(boton_sonido_bitmap, null, boton_sonido, null);
		} catch (Exception e) {
			Log.d("BRIROVIA", "Excepcion en onDraw: " + e);
		}
	}
	
	public void inicializarAlmacenamientoEnLocal(){
		// Example: tolerances 15 and a start of 5000 ms give "S;15.0,15.0,5:".
		sesionAlmacenada = "S;" + tolerancia_x + "," + tolerancia_y + "," + t_epoch_inicio_sesion/1000 + ":";
	}
	
	public void almacenarCambioEstadoEnLocal(){

		try {

			// The first duration follows the ':' directly and later ones get a comma: "…5:" then
			// "…5:14" then "…5:14,3". Integer division drops partial seconds.
			if (sesionAlmacenada.charAt(sesionAlmacenada.length() - 1) == ':')
			{
				sesionAlmacenada = sesionAlmacenada + (t_epoch_muestra_actual - t_inicio_estado_actual) / 1000;
			}
			else
			{
				sesionAlmacenada = sesionAlmacenada + "," + (t_epoch_muestra_actual - t_inicio_estado_actual) / 1000;
			}
			
		} catch (Exception e) {
			Log.d("BRIROVIA", "Excepcion en almacenarSesionEnLocal: " + e);
		}
	}
	
	/**
	 * 3725000 ms becomes 3725 s, then 1 hour, 2 minutes and 5 seconds. Hours and minutes are left
	 * out when zero, seconds always appear. Returns null if a resource lookup fails.
	 */
	public String convertirAHorasMinutosSegundos(long milisegundosATratar){
        String s = null;
        try {
            long segundosATratar = milisegundosATratar / 1000;
            int horas = (int) segundosATratar / 3600;
            int minutos = ((int) segundosATratar - horas * 3600) / 60;
            int segundos = (int) segundosATratar - horas * 3600 - minutos * 60;

            String hs = "";
            String ms = "";
            String ss = "";
            if (horas != 0){
                hs = horas + getResources().getString(R.string.horas);
            }
            if (minutos != 0){
                ms = minutos + getResources().getString(R.string.minutos);
            }
            ss = segundos + getResources().getString(R.string.segundos);

            s = hs + ms + ss;

        } catch (Exception e) {
            Log.d("BRIROVIA", "Excepcion en convertirAHorasMinutosSegundos: " + e);
        }
        return s;
    }
}
