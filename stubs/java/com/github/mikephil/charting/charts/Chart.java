// Stand-in for MPAndroidChart's Chart/BarLineChartBase: keeps data, axes and settings, draws plainly, scrolls sideways and reports taps.
package com.github.mikephil.charting.charts;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.LimitLine;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.ChartData;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.formatter.ValueFormatter;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.interfaces.datasets.IDataSet;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;
import com.github.mikephil.charting.utils.ViewPortHandler;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public abstract class Chart<T extends ChartData<? extends IDataSet<? extends Entry>>> extends ViewGroup {
    private static final float MIN_OFFSET_DP = 15f;
    private final XAxis xAxis = new XAxis();
    private final YAxis axisLeft = new YAxis();
    private final YAxis axisRight = new YAxis();
    private final Legend legend = new Legend();
    private final Description description = new Description();
    private final ViewPortHandler viewPortHandler = new ViewPortHandler();
    private final ValueFormatter plainFormatter = new ValueFormatter();
    protected final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private T data;
    private OnChartValueSelectedListener selectionListener;
    private boolean drawMarkers = true;
    private boolean pinchZoom;
    private boolean scaleYEnabled = true;
    private boolean doubleTapToZoomEnabled = true;
    private boolean autoScaleMinMaxEnabled;
    private float extraLeftOffset;
    private float visibleXRangeMinimum;
    private float visibleXRangeMaximum;
    private float xMin, xMax;
    private float xScroll;
    private float touchDownX, lastTouchX;
    private boolean dragging;
    protected float phaseY = 1f;

    public Chart(Context context) {
        this(context, null);
    }

    public Chart(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public Chart(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setWillNotDraw(false);
        calculateOffsets();
    }

    public T getData() {
        return data;
    }

    public void setData(T data) {
        this.data = data;
        xScroll = 0f;
        notifyDataSetChanged();
    }

    public void clear() {
        data = null;
        invalidate();
    }

    public void notifyDataSetChanged() {
        if (data != null) {
            float[] b = data.getBounds();
            if (b == null) b = new float[]{0f, 0f, 0f, 0f};
            xMin = b[0] - xPadding();
            xMax = b[1] + xPadding();
            axisLeft.calculate(b[2], b[3]);
            axisRight.calculate(b[2], b[3]);
        }
        calculateOffsets();
        invalidate();
    }

    public XAxis getXAxis() {
        return xAxis;
    }

    public YAxis getAxisLeft() {
        return axisLeft;
    }

    public YAxis getAxisRight() {
        return axisRight;
    }

    public Legend getLegend() {
        return legend;
    }

    public Description getDescription() {
        return description;
    }

    public ViewPortHandler getViewPortHandler() {
        return viewPortHandler;
    }

    public void setOnChartValueSelectedListener(OnChartValueSelectedListener listener) {
        selectionListener = listener;
    }

    public void setDrawMarkers(boolean enabled) {
        drawMarkers = enabled;
    }

    /**
     * Stored only: this stub has no zoom gestures, whereas the library scales both axes together
     * on a two-finger pinch when this is enabled.
     */
    public void setPinchZoom(boolean enabled) {
        pinchZoom = enabled;
    }

    public boolean isScaleYEnabled() {
        return scaleYEnabled;
    }

    /**
     * Stored only, as this stub never zooms; in the library this allows zooming along the y axis.
     */
    public void setScaleYEnabled(boolean enabled) {
        scaleYEnabled = enabled;
    }

    public boolean isDoubleTapToZoomEnabled() {
        return doubleTapToZoomEnabled;
    }

    /**
     * Stored only: a double tap here is handled as an ordinary tap, while the library zooms in on
     * it when this is enabled.
     */
    public void setDoubleTapToZoomEnabled(boolean enabled) {
        doubleTapToZoomEnabled = enabled;
    }

    public boolean getAutoScaleMinMaxEnabled() {
        return autoScaleMinMaxEnabled;
    }

    /**
     * Stored only: the y axis here always spans the whole data, while the library refits its
     * minimum and maximum to the visible entries as the chart scrolls.
     */
    public void setAutoScaleMinMaxEnabled(boolean enabled) {
        autoScaleMinMaxEnabled = enabled;
    }

    public float getExtraLeftOffset() {
        return extraLeftOffset;
    }

    public void setExtraLeftOffset(float offset) {
        extraLeftOffset = offset;
        calculateOffsets();
    }

    public void setVisibleXRangeMinimum(float minXRange) {
        visibleXRangeMinimum = minXRange;
        clampScroll();
    }

    public void setVisibleXRangeMaximum(float maxXRange) {
        visibleXRangeMaximum = maxXRange;
        clampScroll();
    }

    /**
     * Only scrolls back to the left edge, since this stub has no zoom to reset as the library
     * does.
     */
    public void fitScreen() {
        xScroll = 0f;
        invalidate();
    }

    public void resetViewPortOffsets() {
        calculateOffsets();
    }

    public void animateY(int durationMillis) {
        ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f).setDuration(durationMillis);
        animator.addUpdateListener(a -> {
            phaseY = (float) a.getAnimatedValue();
            invalidate();
        });
        animator.start();
    }

    /**
     * The x duration is ignored: only the y values animate here, while the library also animates
     * along x.
     */
    public void animateXY(int durationMillisX, int durationMillisY) {
        animateY(durationMillisY);
    }

    // Half of a bar's width on each side of the data, so edge bars are not cut.
    protected float xPadding() {
        return 0f;
    }

    protected abstract void drawData(Canvas canvas, RectF content);

    protected abstract void drawValues(Canvas canvas, RectF content);

    protected float px(float dp) {
        return dp * getResources().getDisplayMetrics().density;
    }

    protected float visibleXRange() {
        float range = xMax - xMin;
        if (visibleXRangeMaximum > 0f && range > visibleXRangeMaximum) range = visibleXRangeMaximum;
        if (range < visibleXRangeMinimum) range = visibleXRangeMinimum;
        return range > 0f ? range : 1f;
    }

    protected float toPx(float x) {
        RectF c = viewPortHandler.getContentRect();
        return c.left + (x - (xMin + xScroll)) / visibleXRange() * c.width();
    }

    protected float toPy(float y) {
        RectF c = viewPortHandler.getContentRect();
        float range = axisLeft.getAxisMaximum() - axisLeft.getAxisMinimum();
        return c.bottom - (y - axisLeft.getAxisMinimum()) / (range > 0f ? range : 1f) * c.height();
    }

    protected void drawValue(Canvas canvas, IDataSet<?> set, float value, float x, float y) {
        ValueFormatter formatter = set.getValueFormatter() != null ? set.getValueFormatter() : plainFormatter;
        applyText(set.getValueTypeface(), set.getValueTextSize(), set.getValueTextColor());
        paint.setTextAlign(Paint.Align.CENTER);
        canvas.drawText(formatter.getFormattedValue(value), x, y, paint);
    }

    private void applyText(android.graphics.Typeface typeface, float sizeDp, int color) {
        paint.setShader(null);
        paint.setStyle(Paint.Style.FILL);
        paint.setTypeface(typeface);
        paint.setTextSize(px(sizeDp));
        paint.setColor(color);
    }

    private float textHeight(AxisBase axis) {
        applyText(axis.getTypeface(), axis.getTextSize(), axis.getTextColor());
        Paint.FontMetrics fm = paint.getFontMetrics();
        return fm.descent - fm.ascent;
    }

    private String label(AxisBase axis, float value, float step) {
        if (axis.getValueFormatter() != null) return axis.getValueFormatter().getFormattedValue(value);
        int digits = step >= 1f || step <= 0f ? 0 : (int) Math.ceil(-Math.log10(step));
        return String.format(Locale.getDefault(), "%." + digits + "f", value);
    }

    // Label positions from min to max: evenly spaced when forced, else on round steps no finer than the granularity.
    private List<Float> labelValues(AxisBase axis, float min, float max) {
        List<Float> values = new ArrayList<>();
        int count = axis.getLabelCount();
        if (count <= 1 || max <= min) {
            values.add(min);
            return values;
        }
        float step = (max - min) / (count - 1);
        if (axis.isForceLabelsEnabled()) {
            for (int i = 0; i < count; i++) values.add(min + i * step);
            return values;
        }
        double magnitude = Math.pow(10, Math.floor(Math.log10(step)));
        step = (float) (Math.ceil(step / magnitude) * magnitude);
        if (axis.isGranularityEnabled() && step < axis.getGranularity()) step = axis.getGranularity();
        for (double v = Math.ceil(min / step) * step; v <= max + step * 1e-3; v += step) values.add((float) v);
        return values;
    }

    private float labelStep(List<Float> values) {
        return values.size() > 1 ? values.get(1) - values.get(0) : 1f;
    }

    private void calculateOffsets() {
        float left = 0f, right = 0f, top = 0f, bottom = 0f;
        if (axisLeft.isEnabled() && axisLeft.isDrawLabelsEnabled()) left = widestLabel(axisLeft) + px(axisLeft.getXOffset());
        if (axisRight.isEnabled() && axisRight.isDrawLabelsEnabled()) right = widestLabel(axisRight) + px(axisRight.getXOffset());
        if (xAxis.isEnabled() && xAxis.isDrawLabelsEnabled()) {
            float h = textHeight(xAxis) + px(xAxis.getYOffset());
            XAxis.XAxisPosition p = xAxis.getPosition();
            if (p == XAxis.XAxisPosition.BOTTOM || p == XAxis.XAxisPosition.BOTH_SIDED) bottom = h;
            if (p == XAxis.XAxisPosition.TOP || p == XAxis.XAxisPosition.BOTH_SIDED) top = h;
        }
        float min = px(MIN_OFFSET_DP);
        viewPortHandler.restrainViewPort(px(extraLeftOffset) + Math.max(min, left), Math.max(min, top),
                Math.max(min, right), Math.max(min, bottom));
    }

    private float widestLabel(YAxis axis) {
        List<Float> values = labelValues(axis, axis.getAxisMinimum(), axis.getAxisMaximum());
        applyText(axis.getTypeface(), axis.getTextSize(), axis.getTextColor());
        float widest = 0f;
        for (float v : values) widest = Math.max(widest, paint.measureText(label(axis, v, labelStep(values))));
        return widest;
    }

    private void clampScroll() {
        xScroll = Math.max(0f, Math.min(xScroll, (xMax - xMin) - visibleXRange()));
        invalidate();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        viewPortHandler.setChartDimens(w, h);
        calculateOffsets();
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
    }

    /**
     * The legend, the description and the right axis are kept but never drawn here, while the
     * library draws each of them when it is enabled.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        RectF c = viewPortHandler.getContentRect();
        if (data == null) {
            applyText(null, 12f, Color.rgb(247, 189, 51));
            paint.setTextAlign(Paint.Align.CENTER);
            canvas.drawText("No chart data available.", getWidth() / 2f, getHeight() / 2f, paint);
            return;
        }
        float visMin = xMin + xScroll, visMax = visMin + visibleXRange();
        List<Float> xValues = labelValues(xAxis, (float) Math.ceil(visMin), visMax);
        List<Float> yValues = labelValues(axisLeft, axisLeft.getAxisMinimum(), axisLeft.getAxisMaximum());
        paint.setStyle(Paint.Style.STROKE);
        paint.setShader(null);
        paint.setStrokeWidth(px(1f));
        if (axisLeft.isEnabled() && axisLeft.isDrawGridLinesEnabled()) {
            paint.setColor(axisLeft.getGridColor());
            paint.setPathEffect(axisLeft.getGridDashPathEffect());
            for (float v : yValues) canvas.drawLine(c.left, toPy(v), c.right, toPy(v), paint);
        }
        if (xAxis.isEnabled() && xAxis.isDrawGridLinesEnabled()) {
            paint.setColor(xAxis.getGridColor());
            paint.setPathEffect(xAxis.getGridDashPathEffect());
            for (float v : xValues) canvas.drawLine(toPx(v), c.top, toPx(v), c.bottom, paint);
        }
        paint.setPathEffect(null);
        if (axisLeft.isEnabled() && axisLeft.isDrawAxisLineEnabled()) {
            paint.setColor(axisLeft.getAxisLineColor());
            canvas.drawLine(c.left, c.top, c.left, c.bottom, paint);
        }
        if (xAxis.isEnabled() && xAxis.isDrawAxisLineEnabled()) {
            paint.setColor(xAxis.getAxisLineColor());
            float y = xAxis.getPosition() == XAxis.XAxisPosition.TOP ? c.top : c.bottom;
            canvas.drawLine(c.left, y, c.right, y, paint);
        }
        for (LimitLine line : axisLeft.getLimitLines()) {
            float y = toPy(line.getLimit());
            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(line.getLineColor());
            paint.setStrokeWidth(px(line.getLineWidth()));
            canvas.drawLine(c.left, y, c.right, y, paint);
            applyText(line.getTypeface(), line.getTextSize(), line.getTextColor());
            paint.setTextAlign(Paint.Align.RIGHT);
            canvas.drawText(line.getLabel(), c.right, y - px(line.getYOffset()), paint);
        }
        canvas.save();
        canvas.clipRect(c);
        drawData(canvas, c);
        canvas.restore();
        drawValues(canvas, c);
        if (axisLeft.isEnabled() && axisLeft.isDrawLabelsEnabled()) {
            applyText(axisLeft.getTypeface(), axisLeft.getTextSize(), axisLeft.getTextColor());
            paint.setTextAlign(Paint.Align.RIGHT);
            for (float v : yValues) {
                canvas.drawText(label(axisLeft, v, labelStep(yValues)), c.left - px(axisLeft.getXOffset()),
                        toPy(v) + paint.getTextSize() / 3f, paint);
            }
        }
        if (xAxis.isEnabled() && xAxis.isDrawLabelsEnabled()) {
            float h = textHeight(xAxis);
            float y = xAxis.getPosition() == XAxis.XAxisPosition.TOP
                    ? c.top - px(xAxis.getYOffset()) : c.bottom + px(xAxis.getYOffset()) + h * 0.8f;
            paint.setTextAlign(Paint.Align.CENTER);
            for (float v : xValues) {
                String text = label(xAxis, v, labelStep(xValues));
                float half = paint.measureText(text) / 2f;
                float x = Math.max(half, Math.min(getWidth() - half, toPx(v)));
                canvas.drawText(text, x, y, paint);
            }
        }
    }

    /**
     * Only a sideways drag and a single tap are handled; the library also zooms by pinch and
     * double tap and lets a drag fling on.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (data == null) return false;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                touchDownX = lastTouchX = event.getX();
                dragging = false;
                return true;
            case MotionEvent.ACTION_MOVE:
                if (Math.abs(event.getX() - touchDownX) > ViewConfiguration.get(getContext()).getScaledTouchSlop()) {
                    dragging = true;
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                if (dragging) {
                    xScroll -= (event.getX() - lastTouchX) / viewPortHandler.getContentRect().width() * visibleXRange();
                    clampScroll();
                }
                lastTouchX = event.getX();
                return true;
            case MotionEvent.ACTION_UP:
                if (!dragging) select(event.getX());
                return true;
            default:
                return true;
        }
    }

    /**
     * Only tells the listener; the library also draws a highlight on the chosen entry.
     */
    private void select(float touchX) {
        if (selectionListener == null || !data.isHighlightEnabled()) return;
        Entry closest = null;
        int closestSet = -1;
        List<? extends IDataSet<? extends Entry>> sets = data.getDataSets();
        for (int i = 0; i < sets.size(); i++) {
            for (Entry e : sets.get(i).getEntries()) {
                if (closest == null || Math.abs(toPx(e.getX()) - touchX) < Math.abs(toPx(closest.getX()) - touchX)) {
                    closest = e;
                    closestSet = i;
                }
            }
        }
        if (closest == null) selectionListener.onNothingSelected();
        else selectionListener.onValueSelected(closest, new Highlight(closest.getX(), closest.getY(), closestSet));
    }
}
