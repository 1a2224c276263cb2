// Stand-in for com.weigan.loopview.LoopView: a small looping wheel of text items, turned by dragging; reports the item it settles on.
package com.weigan.loopview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import java.util.ArrayList;
import java.util.List;

public class LoopView extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private List<String> items = new ArrayList<>();
    private OnItemSelectedListener listener;
    private int selectedItem;
    private int selectedAtTouch;
    private int outerTextColor = 0xFFAFAFAF;
    private int centerTextColor = 0xFF313131;
    private int dividerColor = 0xFFC5C5C5;
    private float textSize;
    private int itemsVisibleCount = 9;
    private float lineSpacingMultiplier = 2f;
    private float dragOffset;
    private float lastTouchY;

    public LoopView(Context context) {
        this(context, null);
    }

    public LoopView(Context context, AttributeSet attrs) {
        super(context, attrs);
        textSize = 16f * getResources().getDisplayMetrics().density;
    }

    public void setListener(OnItemSelectedListener listener) {
        this.listener = listener;
    }

    public void setItems(List<String> items) {
        this.items = new ArrayList<>(items);
        selectedItem = Math.max(0, Math.min(selectedItem, this.items.size() - 1));
        requestLayout();
        invalidate();
    }

    public void setInitPosition(int initPosition) {
        setCurrentPosition(initPosition);
    }

    public void setCurrentPosition(int position) {
        if (position < 0 || position >= items.size()) return;
        selectedItem = position;
        dragOffset = 0f;
        invalidate();
    }

    public int getSelectedItem() {
        return selectedItem;
    }

    public void setTypeface(Typeface typeface) {
        paint.setTypeface(typeface);
        invalidate();
    }

    public void setOuterTextColor(int color) {
        outerTextColor = color;
        invalidate();
    }

    public void setCenterTextColor(int color) {
        centerTextColor = color;
        invalidate();
    }

    public void setDividerColor(int color) {
        dividerColor = color;
        invalidate();
    }

    public void setTextSize(float size) {
        textSize = size * getResources().getDisplayMetrics().density;
        requestLayout();
        invalidate();
    }

    public void setItemsVisibleCount(int count) {
        itemsVisibleCount = count;
        requestLayout();
    }

    public void setLineSpacingMultiplier(float multiplier) {
        lineSpacingMultiplier = multiplier;
        requestLayout();
    }

    private float itemHeight() {
        return textSize * Math.max(1f, lineSpacingMultiplier);
    }

    private int wrap(int index) {
        int n = items.size();
        return ((index % n) + n) % n;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        paint.setTextSize(textSize);
        float widest = 0f;
        for (String item : items) widest = Math.max(widest, paint.measureText(item));
        int width = (int) widest + getPaddingLeft() + getPaddingRight();
        int height = (int) (itemHeight() * itemsVisibleCount) + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float itemHeight = itemHeight();
        float centerY = getHeight() / 2f;
        paint.setColor(dividerColor);
        paint.setStrokeWidth(getResources().getDisplayMetrics().density);
        canvas.drawLine(0f, centerY - itemHeight / 2f, getWidth(), centerY - itemHeight / 2f, paint);
        canvas.drawLine(0f, centerY + itemHeight / 2f, getWidth(), centerY + itemHeight / 2f, paint);
        if (items.isEmpty()) return;
        paint.setTextSize(textSize);
        paint.setTextAlign(Paint.Align.CENTER);
        Paint.FontMetrics fm = paint.getFontMetrics();
        int half = itemsVisibleCount / 2 + 1;
        for (int i = -half; i <= half; i++) {
            float y = centerY + dragOffset + i * itemHeight;
            paint.setColor(Math.abs(y - centerY) < itemHeight / 2f ? centerTextColor : outerTextColor);
            canvas.drawText(items.get(wrap(selectedItem + i)), getWidth() / 2f, y - (fm.ascent + fm.descent) / 2f, paint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (items.isEmpty()) return false;
        float itemHeight = itemHeight();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastTouchY = event.getY();
                selectedAtTouch = selectedItem;
                getParent().requestDisallowInterceptTouchEvent(true);
                return true;
            // The wheel moves only while the finger does: there is no fling and no scrolling after
            // release, unlike the library's LoopView, which keeps turning after a fling and eases
            // onto an item.
            case MotionEvent.ACTION_MOVE:
                dragOffset += event.getY() - lastTouchY;
                lastTouchY = event.getY();
                while (dragOffset > itemHeight / 2f) {
                    selectedItem = wrap(selectedItem - 1);
                    dragOffset -= itemHeight;
                }
                while (dragOffset < -itemHeight / 2f) {
                    selectedItem = wrap(selectedItem + 1);
                    dragOffset += itemHeight;
                }
                invalidate();
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                dragOffset = 0f;
                invalidate();
                if (selectedItem != selectedAtTouch && listener != null) listener.onItemSelected(selectedItem);
                return true;
            default:
                return true;
        }
    }
}
