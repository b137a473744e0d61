// Stand-in for the contrarywind Android-PickerView WheelView: a small wheel that draws the current
// item (with its label) and two neighbours each side, and turns by drag, fling or a tap on a neighbour.
package com.contrarywind.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;

import com.contrarywind.adapter.WheelAdapter;
import com.contrarywind.listener.OnItemSelectedListener;

public class WheelView extends View {
    /** Rows drawn each side of the current item. */
    private static final int SIDE_ROWS = 2;

    private final Paint centerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint outerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float itemHeight;
    private final int touchSlop;
    private final int minFlingVelocity;

    private WheelAdapter<?> adapter;
    private OnItemSelectedListener listener;
    private boolean cyclic = true;
    private String label;
    private int currentItem;

    private VelocityTracker velocityTracker;
    private float downY;
    private float lastY;
    private float dragOffset;
    private boolean dragging;
    private int itemAtDown;

    public WheelView(Context context) {
        this(context, null);
    }

    public WheelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        float textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 18,
                getResources().getDisplayMetrics());
        centerPaint.setTextSize(textSize);
        centerPaint.setColor(0xff2a2a2a);
        outerPaint.setTextSize(textSize);
        outerPaint.setColor(0xffa8a8a8);
        linePaint.setColor(0xffd5d5d5);
        linePaint.setStrokeWidth(Math.max(1f, textSize / 18));
        itemHeight = textSize * 2.2f;
        ViewConfiguration vc = ViewConfiguration.get(context);
        touchSlop = vc.getScaledTouchSlop();
        minFlingVelocity = vc.getScaledMinimumFlingVelocity();
    }

    public void setCyclic(boolean cyclic) {
        this.cyclic = cyclic;
        invalidate();
    }

    /** Text drawn after the current item, e.g. a unit. */
    public void setLabel(String label) {
        this.label = label;
        requestLayout();
        invalidate();
    }

    /** Keeps the current index, moved into the new item range. */
    public void setAdapter(WheelAdapter<?> adapter) {
        this.adapter = adapter;
        currentItem = clamp(currentItem);
        requestLayout();
        invalidate();
    }

    public WheelAdapter<?> getAdapter() {
        return adapter;
    }

    public void setOnItemSelectedListener(OnItemSelectedListener listener) {
        this.listener = listener;
    }

    /** Moves to {@code index} (kept in range) without telling the listener. */
    public void setCurrentItem(int index) {
        currentItem = clamp(index);
        invalidate();
    }

    public int getCurrentItem() {
        return currentItem;
    }

    private int count() {
        return adapter == null ? 0 : adapter.getItemsCount();
    }

    private int clamp(int index) {
        int n = count();
        if (n == 0) {
            return Math.max(0, index);
        }
        return Math.max(0, Math.min(n - 1, index));
    }

    /** Item shown {@code offset} rows from the current one, or -1 for an empty row. */
    private int itemAt(int offset) {
        int n = count();
        if (n == 0) {
            return -1;
        }
        int index = currentItem + offset;
        if (cyclic) {
            return ((index % n) + n) % n;
        }
        return index >= 0 && index < n ? index : -1;
    }

    /** Turns by one row; false when a non-cyclic wheel is at its end. */
    private boolean step(int direction) {
        int next = itemAt(direction);
        if (next < 0 || count() < 2) {
            return false;
        }
        currentItem = next;
        return true;
    }

    private String textOf(int index) {
        Object item = adapter.getItem(index);
        return item == null ? "" : String.valueOf(item);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        float widest = 0;
        for (int i = 0; i < count(); i++) {
            widest = Math.max(widest, centerPaint.measureText(textOf(i)));
        }
        if (label != null) {
            widest += centerPaint.measureText(label);
        }
        int wantWidth = (int) Math.ceil(widest + itemHeight) + getPaddingLeft() + getPaddingRight();
        int wantHeight = (int) Math.ceil(itemHeight * (2 * SIDE_ROWS + 1)) + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(resolveSize(wantWidth, widthMeasureSpec), resolveSize(wantHeight, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float width = getWidth();
        float cx = width / 2;
        float cy = getHeight() / 2f;
        canvas.drawLine(0, cy - itemHeight / 2, width, cy - itemHeight / 2, linePaint);
        canvas.drawLine(0, cy + itemHeight / 2, width, cy + itemHeight / 2, linePaint);
        for (int row = -SIDE_ROWS; row <= SIDE_ROWS; row++) {
            int index = itemAt(row);
            if (index < 0) {
                continue;
            }
            Paint paint = row == 0 ? centerPaint : outerPaint;
            String text = textOf(index);
            String after = row == 0 && label != null ? label : "";
            float textWidth = paint.measureText(text);
            float total = textWidth + paint.measureText(after);
            float baseline = cy + row * itemHeight + dragOffset - (paint.descent() + paint.ascent()) / 2;
            float x = cx - total / 2;
            canvas.drawText(text, x, baseline, paint);
            if (after.length() > 0) {
                canvas.drawText(after, x + textWidth, baseline, paint);
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled() || count() == 0) {
            return super.onTouchEvent(event);
        }
        if (velocityTracker == null) {
            velocityTracker = VelocityTracker.obtain();
        }
        velocityTracker.addMovement(event);
        float y = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downY = y;
                lastY = y;
                dragOffset = 0;
                dragging = false;
                itemAtDown = currentItem;
                if (getParent() != null) {
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                return true;
            case MotionEvent.ACTION_MOVE:
                if (!dragging && Math.abs(y - downY) > touchSlop) {
                    dragging = true;
                }
                if (dragging) {
                    drag(y - lastY);
                }
                lastY = y;
                invalidate();
                return true;
            case MotionEvent.ACTION_UP:
                if (dragging) {
                    velocityTracker.computeCurrentVelocity(1000);
                    float velocity = velocityTracker.getYVelocity();
                    if (Math.abs(velocity) > minFlingVelocity) {
                        // A fling turns about a tenth of a second's worth of rows further.
                        int rows = (int) (velocity * 0.1f / itemHeight);
                        int direction = rows > 0 ? -1 : 1;
                        for (int i = 0; i < Math.abs(rows) && step(direction); i++) {
                            // stepped
                        }
                    }
                } else {
                    int row = Math.round((y - getHeight() / 2f) / itemHeight);
                    if (row != 0 && Math.abs(row) <= SIDE_ROWS && itemAt(row) >= 0) {
                        currentItem = itemAt(row);
                    }
                    performClick();
                }
                endGesture();
                return true;
            case MotionEvent.ACTION_CANCEL:
                endGesture();
                return true;
            default:
                return true;
        }
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }

    /** Moves the rows by {@code dy} px; each half row crossed turns the wheel one item. */
    private void drag(float dy) {
        dragOffset += dy;
        while (dragOffset > itemHeight / 2) {
            if (!step(-1)) {
                dragOffset = 0;
                return;
            }
            dragOffset -= itemHeight;
        }
        while (dragOffset < -itemHeight / 2) {
            if (!step(1)) {
                dragOffset = 0;
                return;
            }
            dragOffset += itemHeight;
        }
    }

    private void endGesture() {
        dragOffset = 0;
        dragging = false;
        if (velocityTracker != null) {
            velocityTracker.recycle();
            velocityTracker = null;
        }
        invalidate();
        if (currentItem != itemAtDown && listener != null) {
            listener.onItemSelected(currentItem);
        }
    }
}
