/*
 * An ImageView that draws the image and then an outline from strokeColor, strokeAlpha and
 * strokeWidth. Shape 3 gets a stroked circle; any other shape gets a rounded-rectangle frame built
 * off-screen by getRectangleOverDraw, with its corner radius taken from
 * ShapeHelper.getRoundFactor. Each setter stores its value and invalidates, so onDraw rebuilds the
 * paints, and for rectangles the overdraw bitmap, on every draw.
 */
package com.peldatia.utillity.imageeditor;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.Region;
import android.util.AttributeSet;
import android.widget.ImageView;

@SuppressLint("DrawAllocation")
public class ImageIconDecorateView extends ImageView {
	@SuppressWarnings("unused")
	private static final String TAG = "ImageIconDecorateView";

	public ImageIconDecorateView(Context context) {
		super(context);
	}

	public ImageIconDecorateView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ImageIconDecorateView(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * Builds a ring: it fills the whole bitmap with the stroke color, clears what lies outside the
	 * outer rounded rectangle, then clears the inner rounded rectangle inset by strokeWidth. It
	 * relies on the view having been measured.
	 */
	private Bitmap getRectangleOverDraw() {
		int outWidth = this.getMeasuredWidth();
		int outHeight = this.getMeasuredHeight();
		float round = 0.95f * ShapeHelper.getRoundFactor(outWidth, shape);
		Bitmap overDraw = Bitmap.createBitmap(outWidth, outHeight,
				Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(overDraw);
		Paint outerPaint = new Paint();
		outerPaint.setAntiAlias(true);
		outerPaint.setDither(true);
		outerPaint.setFilterBitmap(true);
		outerPaint.setColor(strokeColor);
		// setAlpha after setColor replaces the color's own alpha, so 0xFFB9E4D0 with alpha 204 is
		// drawn at 204.
		outerPaint.setAlpha(strokeAlpha);
		outerPaint.setStyle(Paint.Style.FILL);
		canvas.drawPaint(outerPaint);
		Path outerPath = new Path();
		outerPath.addRoundRect(new RectF(0, 0, outWidth, outHeight), round,
				round, Path.Direction.CW);
		canvas.save();
		canvas.clipPath(outerPath, Region.Op.DIFFERENCE);
		canvas.drawColor(0, PorterDuff.Mode.CLEAR);
		canvas.restore();
		Path innerPath = new Path();
		// The inner radius shrinks as the stroke widens, so the ring's inner corner stays
		// proportionate: with round 40 and width 10, round2 = 40 - 40*0.25*0.6 = 34.
		float round2 = round - (round * (strokeWidth / 40.0f)) * 0.6f;
		innerPath.addRoundRect(new RectF(strokeWidth, strokeWidth, outWidth
				- strokeWidth, outHeight - strokeWidth), round2, round2,
				Path.Direction.CW);
		// Restoring dropped the earlier DIFFERENCE clip, so the inner clear is not limited by the
		// outer clip.
		canvas.clipPath(innerPath, Region.Op.INTERSECT);
		canvas.drawColor(0, PorterDuff.Mode.CLEAR);
		return overDraw;

	}

	/**
	 * strokeColor starts at 0 (transparent) until a setter runs; the activity sets shape and color
	 * right after loading the image.
	 */
	int shape = 0;
	int strokeAlpha = 102;
	int strokeColor;
	int strokeWidth = 10;

	public int getShape() {
		return shape;
	}

	public int getStrokeAlpha() {
		return strokeAlpha;
	}

	public int getStrokeColor() {
		return strokeColor;
	}

	public int getStrokeWidth() {
		return strokeWidth;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		Paint paint = new Paint();
		paint.setAntiAlias(true);
		paint.setDither(true);
		paint.setFilterBitmap(true);
		paint.setStrokeWidth(strokeWidth);
		paint.setColor(strokeColor);
		paint.setAlpha(strokeAlpha);
		paint.setStyle(Paint.Style.STROKE);
		final int outWidth = this.getMeasuredWidth();
		final int outHeight = this.getMeasuredHeight();

		// shape 3 is the circle
		if (strokeWidth > 0) {
			if (shape == 3) {
				// A stroke straddles its path, so pulling the radius in by half the width keeps
				// the outer edge at the view's edge: height 200 and width 10 give radius 95.2,
				// with the stroke spanning 90.2 to 100.2.
				canvas.drawCircle(0.5f * outWidth, 0.5f * outHeight,
						0.5f * outHeight - strokeWidth / 2.0f + 0.2f, paint);
			} else {
				// The overdraw pixels already carry strokeAlpha, so this paint draws them opaque.
				// Example: 204 stays 204.
				paint.setAlpha(255);
				canvas.drawBitmap(getRectangleOverDraw(), 0, 0, paint);
			}

		}
		// draw - masking
		paint.setStrokeWidth(0);
		paint.setColor(Color.TRANSPARENT);
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
		if (shape != 3) {
			float round = 0.95f * ShapeHelper.getRoundFactor(outWidth, shape);
			canvas.drawRoundRect(
					new RectF(0, 0, outWidth, outHeight), 
					round, round, paint);
		} else {
			canvas.drawCircle(0.5f * outWidth, 0.5f * outHeight,
					0.5f * outHeight, paint);
		}
		canvas.save();

	}

	public void setShape(int shape) {
		this.shape = shape;
		invalidate();
	}

	public void setStrokeAlpha(int strokeAlpha) {
		this.strokeAlpha = strokeAlpha;
		invalidate();
	}

	public void setStrokeColor(int strokeColor) {
		this.strokeColor = strokeColor;
		invalidate();
	}

	public void setStrokeWidth(int strokeWidth) {
		this.strokeWidth = strokeWidth;
		invalidate();
	}
}
