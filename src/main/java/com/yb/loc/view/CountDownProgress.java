/*
 * Draws a three-second countdown ring. startCountDown stamps the start time and posts tick, which
 * redraws every 50 ms on the main thread and reposts itself until no time is left. Progress is
 * never stored: onDraw and tick both derive it from the uptime clock through remainingMs, so a
 * late tick only delays a redraw, not the end. A startTime of 0 means idle, and drawing, the end
 * step and detaching all rely on that.
 */
package com.yb.loc.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

import com.yb.loc.R;

/**
 * A ring that empties over a few seconds with the seconds left in its middle. When it is empty the
 * listener's onFinished runs once. Detaching the view stops the count.
 */
public class CountDownProgress extends View {
	public interface CountDownListener {
		void onFinished();

		/** Not driven by this view: the count always ends in onFinished. */
		void onTimeout();
	}

	private static final long DURATION_MS = 3000;
	private static final long TICK_MS = 50;
	private static final int DEFAULT_SIZE_DP = 60;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint arcPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF oval = new RectF();
	private CountDownListener listener;
	/** uptimeMillis when the count began; 0 while not counting. */
	private long startTime;

	private final Runnable tick = new Runnable() {
		@Override
		public void run() {
			invalidate();
			if (remainingMs() > 0) {
				handler.postDelayed(this, TICK_MS);
			} else {
				// Cleared before the listener runs, so a startCountDown called from onFinished
				// keeps its new start time.
				startTime = 0;
				if (null != listener) {
					listener.onFinished();
				}
			}
		}
	};

	public CountDownProgress(Context context, AttributeSet attrs) {
		super(context, attrs);
		float density = getResources().getDisplayMetrics().density;
		ringPaint.setStyle(Paint.Style.STROKE);
		ringPaint.setStrokeWidth(4 * density);
		ringPaint.setColor(Color.parseColor("#ffdddddd"));
		arcPaint.setStyle(Paint.Style.STROKE);
		arcPaint.setStrokeWidth(4 * density);
		arcPaint.setStrokeCap(Paint.Cap.ROUND);
		arcPaint.setColor(getResources().getColor(R.color.mainColor));
		textPaint.setTextAlign(Paint.Align.CENTER);
		textPaint.setTextSize(16 * density);
		textPaint.setColor(getResources().getColor(R.color.mainColor));
	}

	public void setCountDownListener(CountDownListener listener) {
		this.listener = listener;
	}

	/**
	 * Starts, or restarts, the count from the full time.
	 */
	public void startCountDown() {
		// Dropping a pending tick first keeps a restart from running two tick chains at once.
		handler.removeCallbacks(tick);
		startTime = SystemClock.uptimeMillis();
		invalidate();
		handler.postDelayed(tick, TICK_MS);
	}

	/**
	 * For a count started at uptime 10000, a call at 11200 gives 3000 - 1200 = 1800. After 13000
	 * the result stays at 0.
	 */
	private long remainingMs() {
		if (0 == startTime) {
			return 0;
		}
		return Math.max(0, DURATION_MS - (SystemClock.uptimeMillis() - startTime));
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Asks for a 60 dp square. resolveSize lets an exact or smaller size from the parent win.
		int size = (int) (DEFAULT_SIZE_DP * getResources().getDisplayMetrics().density);
		setMeasuredDimension(resolveSize(size, widthMeasureSpec), resolveSize(size, heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// The oval is inset by half the stroke width and centred on the shorter side, so the whole
		// ring stays inside the view.
		float half = ringPaint.getStrokeWidth() / 2;
		float side = Math.min(getWidth(), getHeight());
		float left = (getWidth() - side) / 2 + half;
		float top = (getHeight() - side) / 2 + half;
		oval.set(left, top, left + side - 2 * half, top + side - 2 * half);
		canvas.drawOval(oval, ringPaint);
		long remaining = remainingMs();
		// The sweep starts at twelve o'clock and shrinks with time, so 1800 ms left gives 360 *
		// 1800 / 3000 = 216 degrees.
		canvas.drawArc(oval, -90, 360f * remaining / DURATION_MS, false, arcPaint);
		// Rounds up, so 1800 ms shows 2, 1 ms shows 1, and only 0 shows 0.
		String seconds = String.valueOf((remaining + 999) / 1000);
		// Shifts the baseline by half the ascent-plus-descent so the digits sit centred in the
		// ring.
		float baseline = oval.centerY() - (textPaint.descent() + textPaint.ascent()) / 2;
		canvas.drawText(seconds, oval.centerX(), baseline, textPaint);
	}

	@Override
	protected void onDetachedFromWindow() {
		// Stops the chain and marks the view idle, so onFinished does not run after detaching.
		handler.removeCallbacks(tick);
		startTime = 0;
		super.onDetachedFromWindow();
	}
}
