// Stand-in for AndroidPlot 0.9.x, which is not served: only what HistoricoGrafica1/2 use.
package com.androidplot.ui;

/** Columns and rows of the legend table. */
public class DynamicTableModel {
    public final int columnas, filas;

    public DynamicTableModel(int columnas, int filas) {
        this.columnas = columnas;
        this.filas = filas;
    }
}
