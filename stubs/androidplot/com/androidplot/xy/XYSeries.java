// Stand-in for AndroidPlot 0.9.x, which is not served: only what HistoricoGrafica1/2 use.
package com.androidplot.xy;

/** A titled list of (x, y) points. */
public interface XYSeries {
    String getTitle();

    int size();

    Number getX(int index);

    Number getY(int index);
}
