/*
 * Draws a bitmap image as a filled circle. onDraw builds a scale-and-centre matrix, sets it on a
 * clamped BitmapShader held by the shared paint, and paints a circle whose diameter is the view's
 * shorter side. Other drawables, and a view not yet laid out, fall back to ImageView's own
 * drawing.
 */
package com.garvirel.android.ke.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * ImageView that draws its image as a circle: scaled to cover the view, centred, and clipped to
 * the largest circle that fits.
 */
public class RoundedImageView extends ImageView {

	/**
	 * Reused on every draw, with its shader replaced each time; anti-aliasing smooths the circle's
	 * edge.
	 */
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Matrix matrix = new Matrix();

	public RoundedImageView(Context context) {
		super(context);
	}

	public RoundedImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/** A bitmap image is drawn as a circle; any other drawable (the app sets none) as usual. */
	@Override
	protected void onDraw(Canvas canvas) {
		Drawable drawable = getDrawable();
		int width = getWidth();
		int height = getHeight();
		if (!(drawable instanceof BitmapDrawable) || width == 0 || height == 0) {
			super.onDraw(canvas);
			return;
		}
		Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
		// The larger ratio makes the image cover both sides, so one axis overflows and is cropped.
		// Example: a 100x50 bitmap in a 200x200 view gives max(2, 4) = 4, so the image becomes
		// 400x200.
		float scale = Math.max((float) width / bitmap.getWidth(),
				(float) height / bitmap.getHeight());
		matrix.setScale(scale, scale);
		// Centres the scaled image. In the example the x offset is (200 - 400) / 2 = -100 and the
		// y offset is 0.
		matrix.postTranslate((width - bitmap.getWidth() * scale) / 2f,
				(height - bitmap.getHeight() * scale) / 2f);
		BitmapShader shader = new BitmapShader(bitmap, Shader.TileMode.CLAMP,
				Shader.TileMode.CLAMP);
		shader.setLocalMatrix(matrix);
		paint.setShader(shader);
		// A radius of half the shorter side keeps the circle inside the view, and so inside the
		// covering image.
		canvas.drawCircle(width / 2f, height / 2f, Math.min(width, height) / 2f, paint);
	}
}
