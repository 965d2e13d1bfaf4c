// Stand-in for AndroidPlot 0.9.x, which is not served: only what HistoricoGrafica1/2 use.
package com.androidplot.ui;

/** A width and a height, each with how it is measured. */
public class Size {
    public final float ancho, alto;
    public final SizeLayoutType tipoAncho, tipoAlto;

    public Size(float ancho, SizeLayoutType tipoAncho, float alto, SizeLayoutType tipoAlto) {
        this.ancho = ancho;
        this.tipoAncho = tipoAncho;
        this.alto = alto;
        this.tipoAlto = tipoAlto;
    }
}
