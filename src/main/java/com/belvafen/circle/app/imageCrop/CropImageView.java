package com.belvafen.circle.app.imageCrop;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.widget.ImageView;

/**
 * Shows the image to crop, fitted in the view, with the crop frame over it: the largest centred
 * square when the aspect ratio is fixed, else the whole image. Outside the frame is dimmed;
 * Guidelines.ON adds the thirds lines. getCroppedImage gives that part of the image.
 */
public class CropImageView extends ImageView {

	public enum Guidelines {
		OFF, ON
	}

	private Bitmap bitmap;
	private boolean fixAspectRatio;
	private Guidelines guidelines = Guidelines.OFF;
	private final Paint dimPaint = new Paint();
	private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public CropImageView(Context context) {
		super(context);
		setScaleType(ScaleType.FIT_CENTER);
		dimPaint.setColor(0x99000000);
		linePaint.setColor(Color.WHITE);
		linePaint.setStyle(Paint.Style.STROKE);
		linePaint.setStrokeWidth(2);
	}

	@Override
	public void setImageBitmap(Bitmap bm) {
		bitmap = bm;
		super.setImageBitmap(bm);
	}

	public void setFixedAspectRatio(boolean fixAspectRatio) {
		this.fixAspectRatio = fixAspectRatio;
		invalidate();
	}

	public void setGuidelines(Guidelines guidelines) {
		this.guidelines = guidelines;
		invalidate();
	}

	/**
	 * The framed part of the image at full resolution.
	 */
	public Bitmap getCroppedImage() {
		if (bitmap == null) {
			return null;
		}
		if (!fixAspectRatio) {
			return bitmap;
		}
		int size = Math.min(bitmap.getWidth(), bitmap.getHeight());
		return Bitmap.createBitmap(bitmap, (bitmap.getWidth() - size) / 2, (bitmap.getHeight() - size) / 2, size, size);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (bitmap == null) {
			return;
		}
		RectF image = new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight());
		getImageMatrix().mapRect(image);
		image.offset(getPaddingLeft(), getPaddingTop());
		RectF frame = new RectF(image);
		if (fixAspectRatio) {
			float size = Math.min(image.width(), image.height());
			frame.set(image.centerX() - size / 2, image.centerY() - size / 2, image.centerX() + size / 2, image.centerY() + size / 2);
		}
		canvas.drawRect(image.left, image.top, image.right, frame.top, dimPaint);
		canvas.drawRect(image.left, frame.bottom, image.right, image.bottom, dimPaint);
		canvas.drawRect(image.left, frame.top, frame.left, frame.bottom, dimPaint);
		canvas.drawRect(frame.right, frame.top, image.right, frame.bottom, dimPaint);
		canvas.drawRect(frame, linePaint);
		if (guidelines == Guidelines.ON) {
			for (int i = 1; i < 3; i++) {
				float x = frame.left + frame.width() * i / 3;
				float y = frame.top + frame.height() * i / 3;
				canvas.drawLine(x, frame.top, x, frame.bottom, linePaint);
				canvas.drawLine(frame.left, y, frame.right, y, linePaint);
			}
		}
	}
}
