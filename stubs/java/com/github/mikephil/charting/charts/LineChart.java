// Stand-in for MPAndroidChart's LineChart: draws each data set as a line through its entries, with optional fill and circles.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class LineChart extends Chart<LineData> {
    public LineChart(Context context) {
        super(context);
    }

    public LineChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LineChart(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    private static List<Entry> sorted(ILineDataSet set) {
        List<Entry> entries = new ArrayList<>(set.getEntries());
        // Sorts a copy of the entries by x, so the list order does not matter here; the library
        // draws entries in list order and expects them already sorted by x.
        Collections.sort(entries, (a, b) -> Float.compare(a.getX(), b.getX()));
        return entries;
    }

    @Override
    protected void drawData(Canvas canvas, RectF content) {
        for (ILineDataSet set : getData().getDataSets()) {
            List<Entry> entries = sorted(set);
            if (entries.isEmpty()) continue;
            Path line = new Path();
            for (int i = 0; i < entries.size(); i++) {
                float x = toPx(entries.get(i).getX()), y = toPy(entries.get(i).getY() * phaseY);
                if (i == 0) line.moveTo(x, y);
                else line.lineTo(x, y);
            }
            if (set.isDrawFilledEnabled() && entries.size() > 1) {
                Path fill = new Path(line);
                // The fill closes down to the bottom of the content area, not to the fill line
                // that a fill formatter picks, as in the library.
                fill.lineTo(toPx(entries.get(entries.size() - 1).getX()), content.bottom);
                fill.lineTo(toPx(entries.get(0).getX()), content.bottom);
                fill.close();
                Drawable drawable = set.getFillDrawable();
                canvas.save();
                canvas.clipPath(fill);
                if (drawable != null) {
                    drawable.setBounds((int) content.left, (int) content.top, (int) content.right, (int) content.bottom);
                    drawable.draw(canvas);
                } else {
                    canvas.drawColor((set.getColor() & 0x00FFFFFF) | 0x55000000);
                }
                canvas.restore();
            }
            paint.setShader(null);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(px(set.getLineWidth()));
            paint.setColor(set.getColor());
            canvas.drawPath(line, paint);
            if (!set.isDrawCirclesEnabled()) continue;
            paint.setStyle(Paint.Style.FILL);
            for (Entry e : entries) {
                float x = toPx(e.getX()), y = toPy(e.getY() * phaseY);
                paint.setColor(set.getCircleColor());
                canvas.drawCircle(x, y, px(set.getCircleRadius()), paint);
                if (set.getCircleHoleRadius() > 0f) {
                    paint.setColor(set.getCircleHoleColor());
                    canvas.drawCircle(x, y, px(set.getCircleHoleRadius()), paint);
                }
            }
        }
    }

    @Override
    protected void drawValues(Canvas canvas, RectF content) {
        for (ILineDataSet set : getData().getDataSets()) {
            if (!set.isDrawValuesEnabled()) continue;
            for (Entry e : set.getEntries()) {
                float x = toPx(e.getX());
                if (x < content.left || x > content.right) continue;
                drawValue(canvas, set, e.getY(), x, toPy(e.getY() * phaseY) - px(set.getCircleRadius() + 4f));
            }
        }
    }
}
