package com.elvatec.android.util;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

/**
 * An ImageView whose height follows its width when a ratio above zero is set.
 */
public class ResizableImageViewtrending extends ImageView {
	private int widthw;

	public ResizableImageViewtrending(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	private double mHeightRatio;
	private Drawable drawable;

	/**
	 * Sets the view's height ratio.
	 * 
	 * @param ratio
	 */
	public void setHeight(double ratio) {
		// Layout is requested only when the value actually changes.
		if (ratio != mHeightRatio) {
			mHeightRatio = ratio;
			requestLayout();
		}
	}

	/**
	 * Gets the view's height ratio.
	 * 
	 * @return the height ratio
	 */
	public double getHeightRatio() {
		return mHeightRatio;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Get the drawable
		drawable = getDrawable();

		if (mHeightRatio > 0) {
			// Set the resultant width and height
			int width = 0;
			width = View.MeasureSpec.getSize(widthMeasureSpec);
			// Needs a drawable whenever the ratio is above zero. For example, width 720, ratio 400
			// and intrinsic width 360 give ceil(720 * 400 / 360) = 800.
			int height = (int) Math.ceil(width * mHeightRatio / drawable.getIntrinsicWidth());
			setMeasuredDimension(width, height);
		} else {
			// With a ratio of zero or less, normal ImageView measuring applies.
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}

	}
}
