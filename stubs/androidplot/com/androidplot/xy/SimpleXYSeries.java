// Stand-in for AndroidPlot 0.9.x, which is not served: only what HistoricoGrafica1/2 use.
package com.androidplot.xy;

import java.util.ArrayList;
import java.util.List;

/** A series of y values whose x is the index of each value. */
public class SimpleXYSeries implements XYSeries {
    public enum ArrayFormat { Y_VALS_ONLY }

    private final List<Number> valores;
    private final String titulo;

    public SimpleXYSeries(List<? extends Number> valores, ArrayFormat formato, String titulo) {
        this.valores = new ArrayList<Number>(valores);
        this.titulo = titulo;
    }

    @Override
    public String getTitle() {
        return titulo;
    }

    @Override
    public int size() {
        return valores.size();
    }

    @Override
    public Number getX(int index) {
        return index;
    }

    @Override
    public Number getY(int index) {
        return valores.get(index);
    }
}
