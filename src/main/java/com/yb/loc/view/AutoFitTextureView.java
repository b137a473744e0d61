/*
 * Texture view whose measured size keeps a set width-to-height ratio by enlarging one side beyond
 * the space offered; a zero ratio uses the offered size.
 */
package com.yb.loc.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.TextureView;
import android.view.View;

public class AutoFitTextureView extends TextureView {
	private int ratioWidth = 0;
	private int ratioHeight = 0;

	public AutoFitTextureView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		int width = View.MeasureSpec.getSize(widthMeasureSpec);
		int height = View.MeasureSpec.getSize(heightMeasureSpec);
		if (0 == ratioWidth || 0 == ratioHeight) {
			setMeasuredDimension(width, height);
		} else {
			// Example: offered 1080x1920 with ratio 3:4, 1920*3/4 is 1440 and 1080 is not larger,
			// so it measures 1440x1920; integer division truncates.
			if (width > height * ratioWidth / ratioHeight) {
				setMeasuredDimension(width, width * ratioHeight / ratioWidth);
			} else {
				setMeasuredDimension(height * ratioWidth / ratioHeight, height);
			}
		}
	}
}
