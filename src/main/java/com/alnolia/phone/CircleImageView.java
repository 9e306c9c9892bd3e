/*
 * Shows its image clipped to an oval that fills the view. After the normal ImageView drawing,
 * onDraw paints a mask bitmap of the same size with DST_IN, which keeps the already drawn pixels
 * only where the mask has alpha. The view draws into a software layer, so the transfer mode works
 * on the view's own pixels. onLayout keeps the mask the same size as the view.
 */
package com.alnolia.phone;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

@SuppressLint("NewApi")
public class CircleImageView extends ImageView {
	private Paint layerPaint = new Paint() {
		{
			this.setAntiAlias(true);
			this.setFilterBitmap(true);
		}
	};
	private Paint maskPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private Paint imagePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private PorterDuffXfermode xfermode = new PorterDuffXfermode(PorterDuff.Mode.DST_IN);

	// Oval mask drawn over the image with DST_IN so only the circle stays visible.
	private Bitmap mask = null;

	public CircleImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		imagePaint.setXfermode(xfermode);
		setLayerType(View.LAYER_TYPE_SOFTWARE, layerPaint);
	}

	private Bitmap createMaskBitmap(final int width, final int height) {
		// ARGB_8888 keeps an alpha channel, and DST_IN reads that channel to decide which image
		// pixels stay.
		Bitmap maskBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(maskBitmap);
		maskPaint.setColor(0xFFFFCC44);
		canvas.drawColor(0xFF0000);
		// The oval spans the full width and height, so a view that is not square gets an ellipse
		// rather than a circle.
		canvas.drawOval(new RectF(0, 0, width, height), maskPaint);

		return maskBitmap;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// mask stays null until the first layout with a non-zero size, so any earlier draw shows
		// the image unclipped.
		if (mask != null) {
			canvas.drawBitmap(mask, 0, 0, imagePaint);
		}
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right,
			int bottom) {
		super.onLayout(changed, left, top, right, bottom);

		// The mask is made at the first layout with a size and rebuilt when the view size changes.
		if (getWidth() > 0 && getHeight() > 0 && (mask == null
				|| mask.getWidth() != getWidth() || mask.getHeight() != getHeight())) {
			mask = createMaskBitmap(getWidth(), getHeight());
		}
	}
}
