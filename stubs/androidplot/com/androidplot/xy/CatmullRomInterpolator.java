// Stand-in for AndroidPlot 0.9.x, which is not served: only what HistoricoGrafica1/2 use.
package com.androidplot.xy;

/** Curve parameters are kept; the stand-in draws straight segments. */
public class CatmullRomInterpolator {
    public enum Type { Centripetal }

    public static class Params {
        public final int puntosPorSegmento;
        public final Type tipo;

        public Params(int puntosPorSegmento, Type tipo) {
            this.puntosPorSegmento = puntosPorSegmento;
            this.tipo = tipo;
        }
    }
}
