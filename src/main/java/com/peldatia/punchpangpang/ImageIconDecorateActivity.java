/*
 * Shows a picked image in ImageIconDecorateView, lets the user pick the outline color from a grid
 * and set its width and alpha with two sliders, then saves the rendered view as a PNG. onCreate
 * must read the "SHAPE_TYPE_KEY" and "flowicon" extras before initView, because initView uses them
 * to choose the source file and the view's shape. With flowicon set, the image is read from
 * FlowiconData's temp path and written to its image path. Otherwise the "outputImagePath" extra is
 * both read and overwritten. The alpha slider runs inverted: stroke alpha is 255 minus progress.
 */
package com.peldatia.punchpangpang;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.peldatia.utillity.imageeditor.ColorPickerAdapter;
import com.peldatia.utillity.imageeditor.ImageIconDecorateView;
import com.peldatia.utillity.imageeditor.Util;
import com.norlanix.manping.ManPing;
import com.norlanix.manping.R;
import com.norlanix.manping.data.FlowiconData;
import com.norlanix.manping.util.DisplayHelper;
import com.norlanix.manping.util.RecycleUtils;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;

public class ImageIconDecorateActivity extends Activity {
	GridView gridViewColors;
	ImageIconDecorateView imageView;
	TextView strokeWidthText;
	TextView strokeAlphaText;
	SeekBar seekStrokeWidth;
	SeekBar seekAlpha;

	private boolean flowicon = false;
	private int shape = 3;

	private Uri getImageUri(String path) {
		return Uri.fromFile(new File(path));
	}

	/**
	 * Keeps only the pixels inside a circle: the circle is drawn first, then SRC_IN draws the
	 * bitmap only where that circle left coverage. The circle is sized from the width alone, so a
	 * 200x300 bitmap gets a circle centred at (100,100) with radius 100.
	 */
	public Bitmap cropCircle(Bitmap bitmap) {
		Bitmap output = Bitmap.createBitmap(bitmap.getWidth(),
				bitmap.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);

		final Paint paint = new Paint();
		final Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());

		paint.setAntiAlias(true);
		paint.setSubpixelText(true);

		canvas.drawARGB(0, 0, 0, 0);
		canvas.drawCircle(bitmap.getWidth() / 2, bitmap.getWidth() / 2,
				bitmap.getWidth() / 2, paint);

		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		paint.setFilterBitmap(true);
		canvas.drawBitmap(bitmap, rect, rect, paint);

		return output;
	}

	public void initView() {
		gridViewColors = (GridView) findViewById(R.id.gridViewColors);
		gridViewColors.setVisibility(android.view.View.VISIBLE);
		gridViewColors.setAdapter(new ColorPickerAdapter(this));
		gridViewColors
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						// Each grid cell's tag must hold an Integer color, which goes straight to
						// the view as the stroke color.
						Integer color = (Integer) view.getTag();
						imageView.setStrokeColor(color);
						Log.d("LOG4 color", color + " <--");
					}
				});
		strokeWidthText = (TextView) findViewById(R.id.seekStrokeWidthText);
		strokeAlphaText = (TextView) findViewById(R.id.seekAlphaText);

		imageView = (ImageIconDecorateView) findViewById(R.id.decoratePreview);
		BitmapFactory.Options opt = new BitmapFactory.Options();
		opt.inDither = true;
		Bitmap image = BitmapFactory.decodeFile(
				flowicon ? FlowiconData.getInstance().getImageTempPath()
						: getIntent().getStringExtra("outputImagePath"), opt);
		Bitmap.createScaledBitmap(image, image.getWidth(),
				image.getHeight(), true);
		imageView.setImageBitmap(image);
		imageView.setShape(shape);
		imageView.setStrokeColor(0xFFB9E4D0);
		seekStrokeWidth = (SeekBar) findViewById(R.id.seekStrokeWidth);
		// This runs before the listener is attached, so it only positions the slider; the view
		// already starts at width 10.
		seekStrokeWidth.setProgress(10);
		seekStrokeWidth
				.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onProgressChanged(SeekBar seekBar,
							int progress, boolean fromUser) {
						onWidthChanged(progress);
					}
				});
		seekAlpha = (SeekBar) findViewById(R.id.seekAlpha);
		// This also runs before its listener is attached, so no alpha reaches the view here until
		// the explicit call at the end of this method.
		seekAlpha.setProgress(51);
		seekAlpha.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				onAlphaChanged(progress);
				Log.d("JQ", "progress : " + progress);
			}
		});

		// This label uses progress*100/255, while onAlphaChanged uses 100-(255-progress)*100/255;
		// for 51 both give 20.
		int percent = (seekAlpha.getProgress() * 100) / 255;
		strokeWidthText.setText(getResources().getString(
				R.string.icon_strokewidth)
				+ " " + seekStrokeWidth.getProgress());
		strokeAlphaText.setText(getResources().getString(
				R.string.icon_strokealpha)
				+ " " + percent + " %");

		// Applies the slider's starting value: progress 51 gives alpha 204 and the label 20 %.
		this.onAlphaChanged(seekAlpha.getProgress());
	}

	public void onAlphaChanged(int progress) {
		imageView.setStrokeAlpha(255 - progress);
		// The label shows transparency rather than opacity: progress 0 gives alpha 255 and 0 %,
		// and progress 255 gives alpha 0 and 100 %.
		int pp = (255 - progress) * 100;
		pp = 100 - pp / 255;
		strokeAlphaText.setText(getResources().getString(
				R.string.icon_strokealpha)
				+ " " + pp + " %");
	}

	/**
	 * Resets width to 10 and progress to 51 (alpha 204, as the slider maps it). setProgress calls
	 * the listeners only when the value actually changes.
	 */
	public void onClickBack(View view) {
		// The view is set directly because a slider that already sits at 51 or 10 fires no
		// listener.
		imageView.setStrokeAlpha(255 - 51);
		imageView.setStrokeWidth(10);
		seekAlpha.setProgress(51);
		seekStrokeWidth.setProgress(10);

		int percent = (seekAlpha.getProgress() * 100) / 255;
		strokeWidthText.setText(getResources().getString(
				R.string.icon_strokewidth)
				+ " " + seekStrokeWidth.getProgress());
		strokeAlphaText.setText(getResources().getString(
				R.string.icon_strokealpha)
				+ " " + percent + " %");
	}

	public void onClickConfirm(View view) {
		ManPing.mInited = true;
		// The drawing cache captures the view as displayed, image plus outline, at the view's size
		// rather than the source image's size.
		imageView.setDrawingCacheEnabled(true);
		imageView.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);
		imageView.buildDrawingCache();
		Bitmap bitmap = imageView.getDrawingCache();

		Uri mSaveUri = null;
		// In flowicon mode the result goes to FlowiconData's image path, which is a different file
		// from the temp path the preview was loaded from.
		String imagePath = !flowicon ? getIntent().getExtras().getString(
				"outputImagePath") : FlowiconData.getInstance().getImagePath();
		mSaveUri = getImageUri(imagePath);
		Log.d("LOG4 imagePath", imagePath + " <--");

		if (mSaveUri == null) {
			Toast.makeText(this, "mSaveUri is null", Toast.LENGTH_SHORT).show();
			return;
		}

		OutputStream outputStream = null;
		boolean saved = false;
		try {
			outputStream = getContentResolver().openOutputStream(mSaveUri);
			if (outputStream != null) {
				// PNG keeps the transparent pixels around the shape, and the quality argument has
				// no effect for PNG. saved stays false if no stream opened or compress fails.
				saved = bitmap.compress(Bitmap.CompressFormat.PNG, 100, outputStream);
			}
		} catch (IOException ex) {
			ex.printStackTrace();
		} finally {
			if (outputStream != null) {
				Util.closeSilently(outputStream);
			}
		}
		// On failure the activity stays open and sets no result.
		if (!saved) {
			Toast.makeText(this, "Failed to save image", Toast.LENGTH_SHORT).show();
			return;
		}
		Bundle extras = new Bundle();
		extras.putString("selectedImagePath", imagePath);

		// The result intent carries the saved file's Uri string as its action and the path under
		// "selectedImagePath".
		setResult(RESULT_OK,
				new Intent(mSaveUri.toString()).putExtras(extras));
		finish();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		if (DisplayHelper.getDisplayWidth(this) <= 480)
			setContentView(R.layout.ldpi_croputil_decorate_icon);
		else
			setContentView(R.layout.croputil_decorate_icon);

		Intent intent = getIntent();
		if (intent != null) {
			// Shape defaults to 3, which the view draws as a circle.
			shape = intent.getIntExtra("SHAPE_TYPE_KEY", 3);
			flowicon = intent.getExtras().getBoolean("flowicon");
		}
		initView();
	}

	@Override
	protected void onDestroy() {
		RecycleUtils.recursiveRecycle(getWindow().getDecorView());
		super.onDestroy();
	}

	public void onWidthChanged(int progress) {
		// Slider progress is used directly as the stroke width in pixels, so 0 draws no outline.
		imageView.setStrokeWidth(progress);
		strokeWidthText.setText(getResources().getString(
				R.string.icon_strokewidth)
				+ " " + progress);
	}
}
