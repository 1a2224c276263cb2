// Stand-in for MPAndroidChart's BarChart: draws each entry as a bar from zero, optionally with a gradient.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;

/**
 * No highlighting, bar shadows, borders or stacked segments here, unlike MPAndroidChart's
 * BarChart.
 */
public class BarChart extends Chart<BarData> {
    public BarChart(Context context) {
        super(context);
    }

    public BarChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BarChart(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected float xPadding() {
        return getData() == null ? 0f : getData().getBarWidth() / 2f;
    }

    private float baseValue() {
        YAxis axis = getAxisLeft();
        return Math.max(axis.getAxisMinimum(), Math.min(0f, axis.getAxisMaximum()));
    }

    @Override
    protected void drawData(Canvas canvas, RectF content) {
        float half = getData().getBarWidth() / 2f;
        float base = baseValue();
        paint.setStyle(Paint.Style.FILL);
        for (IBarDataSet set : getData().getDataSets()) {
            int[] gradient = set.getGradientColors();
            paint.setColor(set.getColor());
            for (BarEntry e : set.getEntries()) {
                float bottom = toPy(base);
                float top = toPy(base + (e.getY() - base) * phaseY);
                paint.setShader(gradient == null ? null
                        : new LinearGradient(0f, bottom, 0f, top, gradient[0], gradient[1], Shader.TileMode.CLAMP));
                canvas.drawRect(toPx(e.getX() - half), Math.min(top, bottom), toPx(e.getX() + half), Math.max(top, bottom), paint);
            }
        }
        paint.setShader(null);
    }

    @Override
    protected void drawValues(Canvas canvas, RectF content) {
        for (IBarDataSet set : getData().getDataSets()) {
            if (!set.isDrawValuesEnabled()) continue;
            for (BarEntry e : set.getEntries()) {
                float x = toPx(e.getX());
                if (x < content.left || x > content.right) continue;
                // Each value is placed at a fixed offset above the bar's end, negative values
                // included; MPAndroidChart draws a negative value below its bar.
                drawValue(canvas, set, e.getY(), x, toPy(baseValue() + (e.getY() - baseValue()) * phaseY) - px(4f));
            }
        }
    }
}
