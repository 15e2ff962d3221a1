package com.peldatia.punchpangpang;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Checkable;
import android.widget.ImageView;
import android.widget.Toast;

import com.peldatia.utillity.imageeditor.ImageUtil;
import com.peldatia.utillity.imageeditor.ShapeHelper;
import com.peldatia.utillity.imageeditor.Util;
import com.norlanix.manping.R;
import com.norlanix.manping.data.FlowiconData;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Shows the picked image under a square crop frame the user can drag and resize, and lets them
 * pick the icon shape. "Next" writes the square as PNG (to FlowiconData's temp path in flowicon
 * mode, otherwise to the "outputImagePath" extra) and returns RESULT_OK with SHAPE_TYPE_KEY.
 * "Gallery" returns RESULT_PICK_AGAIN so the caller opens the picker again.
 */
public class ImageCropActivity extends Activity {
	/** Result code meaning "pick another picture". */
	public static final int RESULT_PICK_AGAIN = 101;

	private static final int[] SHAPE_IDS = { R.id.shape_rectangle,
			R.id.shape_rounded_ractangle, R.id.shape_circle };
	private static final int[] SHAPES = { ShapeHelper.SHAPE_RECTANGLE,
			ShapeHelper.SHAPE_ROUNDED_RECTANGLE, ShapeHelper.SHAPE_CIRCLE };

	ImageView imageView;
	CropView cropView;
	Bitmap bitmap;
	private boolean flowicon = false;
	private int shape = ShapeHelper.DEFAULT_SHAPE;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.croputil_cropimage);

		Intent intent = getIntent();
		flowicon = intent.getBooleanExtra("flowicon", false);
		bitmap = loadBitmap(intent.getStringExtra("selectedImagePath"));
		if (bitmap == null) {
			Toast.makeText(this, R.string.flowcon_setting_icon_fail, Toast.LENGTH_SHORT).show();
			finish();
			return;
		}
		imageView = (ImageView) findViewById(R.id.image);
		imageView.setImageBitmap(bitmap);
		// The frame is drawn by a view laid over the image in the same FrameLayout.
		cropView = new CropView(this);
		((ViewGroup) findViewById(R.id.frameLayout1)).addView(cropView,
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		cropView.reset();

		for (int i = 0; i < SHAPE_IDS.length; i++) {
			final int s = SHAPES[i];
			View v = findViewById(SHAPE_IDS[i]);
			if (v == null)
				continue;
			if (v instanceof Checkable && ((Checkable) v).isChecked())
				shape = s;
			v.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View view) {
					shape = s;
					cropView.invalidate();
				}
			});
		}
		findViewById(R.id.button1).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				setResult(RESULT_PICK_AGAIN);
				finish();
			}
		});
		findViewById(R.id.button2).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				onClickNext();
			}
		});
		View rotate = findViewById(R.id.rotate);
		if (rotate != null) {
			rotate.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					rotate();
				}
			});
		}
	}

	/**
	 * resizeTempBitmapFile writes a copy at most 620 px wide with the EXIF rotation applied. If it
	 * fails (or cannot save) the original is decoded here instead, sampled down and rotated.
	 */
	private Bitmap loadBitmap(String path) {
		if (path == null)
			return null;
		String resized = ImageUtil.resizeTempBitmapFile(this, path);
		if (resized == null)
			resized = path;
		try {
			BitmapFactory.Options opt = ImageUtil.getBitmapOption(resized, new BitmapFactory.Options());
			opt.inSampleSize = Math.max(opt.outWidth / 620, 1);
			Bitmap bmp = BitmapFactory.decodeFile(resized, opt);
			if (resized.equals(path)) {
				if (bmp != null)
					bmp = ImageUtil.rotateBitmap(bmp, path);
			} else {
				new File(resized).delete();
			}
			return bmp;
		} catch (OutOfMemoryError e) {
			return null;
		}
	}

	private void rotate() {
		Matrix matrix = new Matrix();
		matrix.setRotate(90);
		try {
			Bitmap old = bitmap;
			bitmap = Bitmap.createBitmap(old, 0, 0, old.getWidth(), old.getHeight(), matrix, true);
			imageView.setImageBitmap(bitmap);
			if (old != bitmap)
				old.recycle();
			cropView.reset();
		} catch (OutOfMemoryError e) {
			e.printStackTrace();
		}
	}

	private void onClickNext() {
		RectF r = cropView.crop;
		int side = Math.min(Math.round(r.width()), Math.min(bitmap.getWidth(), bitmap.getHeight()));
		int left = Math.max(0, Math.min(Math.round(r.left), bitmap.getWidth() - side));
		int top = Math.max(0, Math.min(Math.round(r.top), bitmap.getHeight() - side));
		Bitmap cropped = Bitmap.createBitmap(bitmap, left, top, side, side);

		String path = flowicon ? FlowiconData.getInstance().getImageTempPath()
				: getIntent().getStringExtra("outputImagePath");
		if (!save(cropped, path)) {
			Toast.makeText(this, R.string.flowcon_setting_icon_fail, Toast.LENGTH_SHORT).show();
			return;
		}
		Intent result = new Intent();
		result.putExtra(ShapeHelper.SHAPE_TYPE_KEY, shape);
		setResult(RESULT_OK, result);
		finish();
	}

	private static boolean save(Bitmap bmp, String path) {
		if (path == null)
			return false;
		File file = new File(path);
		if (file.getParentFile() != null)
			file.getParentFile().mkdirs();
		FileOutputStream out = null;
		try {
			out = new FileOutputStream(file);
			return bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		} finally {
			Util.closeSilently(out);
		}
	}

	@Override
	protected void onDestroy() {
		if (imageView != null)
			imageView.setImageDrawable(null);
		if (bitmap != null)
			bitmap.recycle();
		super.onDestroy();
	}

	/**
	 * Draws the square crop frame (and the chosen shape inside it) over the fit-centred image.
	 * Dragging inside moves the square; dragging a corner resizes it about the opposite corner.
	 * The square is kept in bitmap pixels, at least PHOTO_INFRA_MIN_SIZE wide where the image
	 * allows it.
	 */
	class CropView extends View {
		final RectF crop = new RectF();
		private final Paint dimPaint = new Paint();
		private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		private final float density;
		private float scale, offX, offY;
		private float lastX, lastY, anchorX, anchorY, dirX, dirY;
		private int mode = 0; // 0 none, 1 move, 2 resize

		CropView(Context context) {
			super(context);
			density = context.getResources().getDisplayMetrics().density;
			dimPaint.setColor(0x99000000);
			linePaint.setColor(0xFFFFFFFF);
			linePaint.setStyle(Paint.Style.STROKE);
		}

		/** A centred square of 80 % of the shorter side. */
		void reset() {
			float side = 0.8f * Math.min(bitmap.getWidth(), bitmap.getHeight());
			float l = (bitmap.getWidth() - side) / 2, t = (bitmap.getHeight() - side) / 2;
			crop.set(l, t, l + side, t + side);
			invalidate();
		}

		/** Same mapping as the ImageView's fitCenter, which fills the same frame. */
		private void layoutImage() {
			scale = Math.min((float) getWidth() / bitmap.getWidth(), (float) getHeight() / bitmap.getHeight());
			offX = (getWidth() - bitmap.getWidth() * scale) / 2;
			offY = (getHeight() - bitmap.getHeight() * scale) / 2;
		}

		@Override
		protected void onDraw(Canvas canvas) {
			if (bitmap == null || getWidth() == 0)
				return;
			layoutImage();
			float l = offX + crop.left * scale, t = offY + crop.top * scale;
			float r = offX + crop.right * scale, b = offY + crop.bottom * scale;
			int w = getWidth(), h = getHeight();
			canvas.drawRect(0, 0, w, t, dimPaint);
			canvas.drawRect(0, b, w, h, dimPaint);
			canvas.drawRect(0, t, l, b, dimPaint);
			canvas.drawRect(r, t, w, b, dimPaint);

			linePaint.setStrokeWidth(density);
			canvas.drawRect(l, t, r, b, linePaint);
			linePaint.setStrokeWidth(2 * density);
			RectF frame = new RectF(l, t, r, b);
			float round = 0.95f * ShapeHelper.getRoundFactor(frame.width(), shape);
			if (shape == ShapeHelper.SHAPE_CIRCLE)
				canvas.drawCircle(frame.centerX(), frame.centerY(), frame.width() / 2, linePaint);
			else
				canvas.drawRoundRect(frame, round, round, linePaint);

			linePaint.setStyle(Paint.Style.FILL);
			float handle = 5 * density;
			canvas.drawCircle(l, t, handle, linePaint);
			canvas.drawCircle(r, t, handle, linePaint);
			canvas.drawCircle(l, b, handle, linePaint);
			canvas.drawCircle(r, b, handle, linePaint);
			linePaint.setStyle(Paint.Style.STROKE);
		}

		@Override
		public boolean onTouchEvent(MotionEvent event) {
			if (bitmap == null || scale == 0)
				return false;
			float x = (event.getX() - offX) / scale;
			float y = (event.getY() - offY) / scale;
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				float slop = 24 * density / scale;
				boolean nearLeft = Math.abs(x - crop.left) < slop, nearRight = Math.abs(x - crop.right) < slop;
				boolean nearTop = Math.abs(y - crop.top) < slop, nearBottom = Math.abs(y - crop.bottom) < slop;
				if ((nearLeft || nearRight) && (nearTop || nearBottom)) {
					mode = 2;
					anchorX = nearLeft ? crop.right : crop.left;
					anchorY = nearTop ? crop.bottom : crop.top;
					dirX = nearLeft ? -1 : 1;
					dirY = nearTop ? -1 : 1;
				} else if (crop.contains(x, y)) {
					mode = 1;
				} else {
					mode = 0;
				}
				break;
			case MotionEvent.ACTION_MOVE:
				if (mode == 1) {
					float dx = Math.max(-crop.left, Math.min(x - lastX, bitmap.getWidth() - crop.right));
					float dy = Math.max(-crop.top, Math.min(y - lastY, bitmap.getHeight() - crop.bottom));
					crop.offset(dx, dy);
					invalidate();
				} else if (mode == 2) {
					resize(x, y);
					invalidate();
				}
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				mode = 0;
				break;
			}
			lastX = x;
			lastY = y;
			return true;
		}

		/** Grows or shrinks the square from the anchored corner towards (x, y). */
		private void resize(float x, float y) {
			float max = Math.min(dirX > 0 ? bitmap.getWidth() - anchorX : anchorX,
					dirY > 0 ? bitmap.getHeight() - anchorY : anchorY);
			float min = Math.min(ImageUtil.PHOTO_INFRA_MIN_SIZE, max);
			float side = Math.max(dirX * (x - anchorX), dirY * (y - anchorY));
			side = Math.max(Math.min(side, max), min);
			float ex = anchorX + dirX * side, ey = anchorY + dirY * side;
			crop.set(Math.min(anchorX, ex), Math.min(anchorY, ey), Math.max(anchorX, ex), Math.max(anchorY, ey));
		}
	}
}
