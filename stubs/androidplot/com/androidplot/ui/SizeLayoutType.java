// Stand-in for AndroidPlot 0.9.x, which is not served: only what HistoricoGrafica1/2 use.
package com.androidplot.ui;

public enum SizeLayoutType { ABSOLUTE }
