// Stand-in for AndroidPlot 0.9.x, which is not served: only what HistoricoGrafica1/2 use.
package com.androidplot.xy;

import android.content.Context;
import android.content.res.XmlResourceParser;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.Log;

import org.xmlpull.v1.XmlPullParser;

/** The line's paint; configure reads linePaint.color from a formatter XML resource. */
public class LineAndPointFormatter {
    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Object pointLabelFormatter;
    private CatmullRomInterpolator.Params interpolationParams;

    public LineAndPointFormatter() {
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setStrokeWidth(4);
    }

    public void configure(Context context, int xmlId) {
        try {
            XmlResourceParser xml = context.getResources().getXml(xmlId);
            while (xml.next() != XmlPullParser.END_DOCUMENT) {
                if (xml.getEventType() != XmlPullParser.START_TAG) continue;
                for (int i = 0; i < xml.getAttributeCount(); i++) {
                    // Only the linePaint.color attribute is applied, unlike AndroidPlot's
                    // configure, which also sets the other formatter properties the XML names.
                    if (xml.getAttributeName(i).equals("linePaint.color"))
                        linePaint.setColor(Color.parseColor(xml.getAttributeValue(i)));
                }
            }
            xml.close();
        } catch (Exception e) {
            Log.d("ANDROIDPLOT", "Excepcion en configure: " + e);
        }
    }

    public Paint getLinePaint() {
        return linePaint;
    }

    public void setPointLabelFormatter(Object pointLabelFormatter) {
        // The label formatter is kept but never used, so no point labels appear.
        this.pointLabelFormatter = pointLabelFormatter;
    }

    public void setInterpolationParams(CatmullRomInterpolator.Params interpolationParams) {
        this.interpolationParams = interpolationParams;
    }
}
