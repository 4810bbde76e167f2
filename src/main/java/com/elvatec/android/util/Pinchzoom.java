package com.elvatec.android.util;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * An ImageView that fits its image in the view, lets two fingers zoom it between the fitted size
 * and setMaxZoom times that, and lets one finger pan the zoomed image. The image is kept centred
 * where it is smaller than the view and kept against the edges where it is larger.
 */
public class Pinchzoom extends ImageView {

	private Matrix matrix;
	private ScaleGestureDetector scaleDetector;
	private float maxZoom = 3f;
	// Zoom over the fitted size; 1 is fitted.
	private float zoom = 1f;
	private float lastX, lastY;
	private boolean dragging;

	public Pinchzoom(Context context) {
		super(context);
		init(context);
	}

	public Pinchzoom(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(Context context) {
		matrix = new Matrix();
		scaleDetector = new ScaleGestureDetector(context, new ScaleListener());
		setScaleType(ScaleType.MATRIX);
		fitImage();
	}

	/**
	 * The largest zoom over the fitted size; 1 turns zooming off.
	 */
	public void setMaxZoom(float max) {
		maxZoom = max;
		if (zoom > maxZoom) {
			fitImage();
		}
	}

	@Override
	public void setImageDrawable(Drawable drawable) {
		super.setImageDrawable(drawable);
		fitImage();
	}

	@Override
	public void setImageResource(int resId) {
		super.setImageResource(resId);
		fitImage();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		fitImage();
	}

	// Scales the image to fit the view, centred, and resets the zoom. The ImageView constructor
	// sets an XML src before init has run, hence the null check.
	private void fitImage() {
		if (matrix == null) {
			return;
		}
		zoom = 1f;
		matrix.reset();
		Drawable drawable = getDrawable();
		int viewWidth = getWidth();
		int viewHeight = getHeight();
		if (drawable != null && viewWidth > 0 && viewHeight > 0
				&& drawable.getIntrinsicWidth() > 0 && drawable.getIntrinsicHeight() > 0) {
			float imageWidth = drawable.getIntrinsicWidth();
			float imageHeight = drawable.getIntrinsicHeight();
			float scale = Math.min(viewWidth / imageWidth, viewHeight / imageHeight);
			matrix.setScale(scale, scale);
			matrix.postTranslate((viewWidth - imageWidth * scale) / 2f, (viewHeight - imageHeight * scale) / 2f);
		}
		setImageMatrix(matrix);
	}

	// Where the image now lies in the view.
	private RectF imageBounds() {
		Drawable drawable = getDrawable();
		RectF bounds = new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
		matrix.mapRect(bounds);
		return bounds;
	}

	private void keepInView() {
		RectF bounds = imageBounds();
		matrix.postTranslate(correction(bounds.left, bounds.right, getWidth()),
				correction(bounds.top, bounds.bottom, getHeight()));
	}

	private static float correction(float start, float end, float viewSize) {
		if (end - start <= viewSize) {
			return (viewSize - (end - start)) / 2f - start;
		}
		if (start > 0) {
			return -start;
		}
		if (end < viewSize) {
			return viewSize - end;
		}
		return 0;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (getDrawable() == null) {
			return super.onTouchEvent(event);
		}
		scaleDetector.onTouchEvent(event);

		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			lastX = event.getX();
			lastY = event.getY();
			dragging = true;
			break;
		case MotionEvent.ACTION_MOVE:
			if (dragging && !scaleDetector.isInProgress() && zoom > 1f) {
				matrix.postTranslate(event.getX() - lastX, event.getY() - lastY);
				keepInView();
				setImageMatrix(matrix);
			}
			lastX = event.getX();
			lastY = event.getY();
			break;
		case MotionEvent.ACTION_POINTER_DOWN:
		case MotionEvent.ACTION_POINTER_UP:
			// Panning waits for a fresh touch once a second finger has been used.
			dragging = false;
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			dragging = false;
			break;
		}
		return true;
	}

	/**
	 * True only while zoomed with image left to pan that way, so a ViewPager around this view
	 * swipes pages when the image is not zoomed.
	 */
	@Override
	public boolean canScrollHorizontally(int direction) {
		if (zoom <= 1f || getDrawable() == null) {
			return false;
		}
		RectF bounds = imageBounds();
		if (direction < 0) {
			return bounds.left < 0;
		}
		return bounds.right > getWidth();
	}

	private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
		@Override
		public boolean onScale(ScaleGestureDetector detector) {
			float newZoom = Math.max(1f, Math.min(zoom * detector.getScaleFactor(), maxZoom));
			float factor = newZoom / zoom;
			zoom = newZoom;
			matrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
			keepInView();
			setImageMatrix(matrix);
			return true;
		}
	}

}
