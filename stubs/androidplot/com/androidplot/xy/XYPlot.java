// Stand-in for AndroidPlot 0.9.x, which is not served: only what HistoricoGrafica1/2 use.
package com.androidplot.xy;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.androidplot.ui.AnchorPosition;
import com.androidplot.ui.DynamicTableModel;
import com.androidplot.ui.Size;
import com.androidplot.ui.XLayoutStyle;
import com.androidplot.ui.YLayoutStyle;

import java.text.Format;
import java.util.ArrayList;
import java.util.List;

/**
 * Keeps what it is given and draws each added series as a line, scaled to the boundaries (or to
 * the data where none were set), in its formatter's colour.
 */
public class XYPlot extends View {

    /** A label's text paint. */
    public static class TextLabelWidget {
        private final Paint labelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

        public Paint getLabelPaint() {
            return labelPaint;
        }
    }

    /** Where the legend goes and how it is laid out. */
    public static class LegendWidget {
        public DynamicTableModel tableModel;
        public Size iconSize;
        public float x, y;
        public XLayoutStyle xStyle;
        public YLayoutStyle yStyle;
        public AnchorPosition anchor;
        public float[] padding;

        public void setTableModel(DynamicTableModel tableModel) {
            this.tableModel = tableModel;
        }

        public void setIconSize(Size iconSize) {
            this.iconSize = iconSize;
        }

        public void position(float x, XLayoutStyle xStyle, float y, YLayoutStyle yStyle, AnchorPosition anchor) {
            this.x = x;
            this.xStyle = xStyle;
            this.y = y;
            this.yStyle = yStyle;
            this.anchor = anchor;
        }

        public void setPadding(float left, float top, float right, float bottom) {
            padding = new float[]{left, top, right, bottom};
        }
    }

    /** The paints and offsets of the grid and its tick labels. */
    public static class GraphWidget {
        public Paint rangeGridLinePaint, domainGridLinePaint, domainOriginTickLabelPaint, domainTickLabelPaint;
        public float domainTickLabelVerticalOffset, domainTickLabelHorizontalOffset, rangeTickLabelHorizontalOffset;
        public float domainLabelOrientation, rangeLabelOrientation;

        public void setRangeGridLinePaint(Paint paint) {
            rangeGridLinePaint = paint;
        }

        public void setDomainGridLinePaint(Paint paint) {
            domainGridLinePaint = paint;
        }

        public void setDomainOriginTickLabelPaint(Paint paint) {
            domainOriginTickLabelPaint = paint;
        }

        public void setDomainTickLabelPaint(Paint paint) {
            domainTickLabelPaint = paint;
        }

        public void setDomainTickLabelVerticalOffset(float offset) {
            domainTickLabelVerticalOffset = offset;
        }

        public void setDomainTickLabelHorizontalOffset(float offset) {
            domainTickLabelHorizontalOffset = offset;
        }

        public void setRangeTickLabelHorizontalOffset(float offset) {
            rangeTickLabelHorizontalOffset = offset;
        }

        public void setDomainLabelOrientation(float orientation) {
            domainLabelOrientation = orientation;
        }

        public void setRangeLabelOrientation(float orientation) {
            rangeLabelOrientation = orientation;
        }
    }

    private final TextLabelWidget domainLabelWidget = new TextLabelWidget();
    private final LegendWidget legendWidget = new LegendWidget();
    private final GraphWidget graphWidget = new GraphWidget();
    private final List<XYSeries> series = new ArrayList<>();
    private final List<LineAndPointFormatter> formatters = new ArrayList<>();
    private String title, domainLabel, rangeLabel;
    private Number domainMin, domainMax, rangeMin, rangeMax;
    private double domainStep, rangeStep;
    private int ticksPerDomainLabel, ticksPerRangeLabel;
    private Format domainValueFormat, rangeValueFormat;

    public XYPlot(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getTitle() {
        return title;
    }

    public void setDomainLabel(String domainLabel) {
        this.domainLabel = domainLabel;
    }

    public void setRangeLabel(String rangeLabel) {
        this.rangeLabel = rangeLabel;
    }

    public TextLabelWidget getDomainLabelWidget() {
        return domainLabelWidget;
    }

    public LegendWidget getLegendWidget() {
        return legendWidget;
    }

    public GraphWidget getGraphWidget() {
        return graphWidget;
    }

    public void addSeries(XYSeries serie, LineAndPointFormatter formatter) {
        series.add(serie);
        formatters.add(formatter);
        invalidate();
    }

    public List<XYSeries> getSeriesSet() {
        return series;
    }

    public LineAndPointFormatter getFormatter(XYSeries serie) {
        return formatters.get(series.indexOf(serie));
    }

    public void setDomainBoundaries(Number min, Number max, BoundaryMode mode) {
        domainMin = min;
        domainMax = max;
    }

    public void setRangeBoundaries(Number min, Number max, BoundaryMode mode) {
        rangeMin = min;
        rangeMax = max;
    }

    public void setDomainStep(XYStepMode mode, double value) {
        domainStep = value;
    }

    public void setRangeStep(XYStepMode mode, double value) {
        rangeStep = value;
    }

    public void setTicksPerDomainLabel(int ticks) {
        ticksPerDomainLabel = ticks;
    }

    public void setTicksPerRangeLabel(int ticks) {
        ticksPerRangeLabel = ticks;
    }

    public void setDomainValueFormat(Format format) {
        domainValueFormat = format;
    }

    public void setRangeValueFormat(Format format) {
        rangeValueFormat = format;
    }

    public Format getRangeValueFormat() {
        return rangeValueFormat;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Only the series are drawn, as straight lines stretched over the whole view with no
        // margins; unlike AndroidPlot, no title, axis labels, grid, tick labels or legend appear,
        // so every widget setting, step, tick count and value format stored above has no visible
        // effect.
        double xMin = Double.MAX_VALUE, xMax = -Double.MAX_VALUE, yMin = Double.MAX_VALUE, yMax = -Double.MAX_VALUE;
        for (XYSeries s : series) {
            for (int i = 0; i < s.size(); i++) {
                xMin = Math.min(xMin, s.getX(i).doubleValue());
                xMax = Math.max(xMax, s.getX(i).doubleValue());
                yMin = Math.min(yMin, s.getY(i).doubleValue());
                yMax = Math.max(yMax, s.getY(i).doubleValue());
            }
        }
        if (domainMin != null) { xMin = domainMin.doubleValue(); xMax = domainMax.doubleValue(); }
        if (rangeMin != null) { yMin = rangeMin.doubleValue(); yMax = rangeMax.doubleValue(); }
        // When there are no points and no boundaries, or all x or all y values are equal, the view
        // stays blank, unlike AndroidPlot, which still draws its empty graph. Example: one series
        // [3, 3] with no range set gives yMax == yMin, so nothing is drawn.
        if (xMax <= xMin || yMax <= yMin) return;
        float ancho = getWidth(), alto = getHeight();
        for (int n = 0; n < series.size(); n++) {
            XYSeries s = series.get(n);
            for (int i = 1; i < s.size(); i++) {
                canvas.drawLine((float) ((s.getX(i - 1).doubleValue() - xMin) / (xMax - xMin) * ancho),
                        (float) (alto - (s.getY(i - 1).doubleValue() - yMin) / (yMax - yMin) * alto),
                        (float) ((s.getX(i).doubleValue() - xMin) / (xMax - xMin) * ancho),
                        (float) (alto - (s.getY(i).doubleValue() - yMin) / (yMax - yMin) * alto),
                        formatters.get(n).getLinePaint());
            }
        }
    }
}
