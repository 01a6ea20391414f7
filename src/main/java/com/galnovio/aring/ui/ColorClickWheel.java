/*
 * Draws a hue ring around a centre preview circle and turns touches into colour choices: a touch
 * on the ring sets mColor from its angle and redraws, and lifting a finger on the centre hands
 * mColor to the listener. The preview shows mColor's RGB with the alpha from setAlpha, while the
 * listener gets mColor as stored.
 */
package com.galnovio.aring.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.SweepGradient;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * A hue ring around a circle in the current colour. Touching the ring picks its hue; a tap on the
 * centre circle reports the current colour to the listener.
 */
public class ColorClickWheel extends View {

	public interface OnColorChangedListener {
		void colorChanged(int color);
	}

	private static final int[] HUES = { 0xFFFF0000, 0xFFFF00FF, 0xFF0000FF, 0xFF00FFFF, 0xFF00FF00,
			0xFFFFFF00, 0xFFFF0000 };

	private OnColorChangedListener mListener;
	private final Paint mRingPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint mCenterPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private int mColor = Color.RED;
	private int mAlpha = 255;

	public ColorClickWheel(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Centred at 0,0 because onDraw moves the origin to the view's centre first.
		mRingPaint.setShader(new SweepGradient(0, 0, HUES, null));
		mRingPaint.setStyle(Paint.Style.STROKE);
	}

	public void setListener(OnColorChangedListener listener) {
		mListener = listener;
	}

	public void setColor(int color) {
		mColor = color;
	}

	/**
	 * The alpha (0..255) that the centre circle previews.
	 */
	public void setAlpha(int alpha) {
		mAlpha = alpha;
	}

	private float radius() {
		return Math.min(getWidth(), getHeight()) / 2f;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float r = radius();
		canvas.translate(getWidth() / 2f, getHeight() / 2f);
		mRingPaint.setStrokeWidth(r / 3);
		// A stroke r/3 wide centred on 5/6 r covers the band from 2/3 r to r.
		canvas.drawCircle(0, 0, r * 5 / 6, mRingPaint);
		mCenterPaint.setColor((mColor & 0x00FFFFFF) | (mAlpha << 24));
		canvas.drawCircle(0, 0, r / 3, mCenterPaint);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		float x = event.getX() - getWidth() / 2f;
		float y = event.getY() - getHeight() / 2f;
		double distance = Math.sqrt(x * x + y * y);
		float r = radius();
		// Touches between r/3 and r pick a hue, including the gap inside the drawn ring.
		if (distance <= r / 3) {
			if (event.getAction() == MotionEvent.ACTION_UP && mListener != null) {
				mListener.colorChanged(mColor);
			}
		} else if (distance <= r) {
			// Screen y grows downward, so y is negated for a counter-clockwise angle: straight
			// above the centre gives 90, straight left 180, and negative angles move into 0..360.
			float hue = (float) Math.toDegrees(Math.atan2(-y, x));
			mColor = Color.HSVToColor(new float[] { hue < 0 ? hue + 360 : hue, 1f, 1f });
			invalidate();
		}
		// Consuming every event keeps the gesture here, so the ACTION_UP on the centre arrives.
		return true;
	}
}
