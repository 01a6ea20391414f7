/*
 * Draws a fixed 200 by 30 pixel bar, one vertical line per column, colored from a map of integer
 * keys to colors and rounded into half circles at both ends. updateView keeps the given map (an
 * empty one becomes a single gray key 0), copies its keys into times sorted by Util.selectSort
 * with "asc", and invalidates. onDraw then sweeps the columns while setPaintColor steps through
 * times, sharing index and paint, which onDraw resets after each pass.
 */
package com.galnovio.aring.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.galnovio.aring.util.Util;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class TimeBarView extends View {
	
	private static final int MEASURE_WIDTH = 200;
	private static final int MEASURE_HEIGHT = 30;
	private static final float R = MEASURE_HEIGHT/2;
	
	private static final int DEFALUT_COLOR = Color.LTGRAY;
	private static final int TIME = 24 * 60;
	
	private Map<Integer, Integer> pointMap = new HashMap<Integer, Integer>();
	private int index = 0;
	/**
	 * Column x is compared with key x*7, so columns 0 to 199 span keys 0 to 1393.
	 */
	private float offset = 7.0F;
	private Paint paint;
	private int[] times;
	
	
	public TimeBarView(Context context) {
		this(context, null);
	}
	
	public TimeBarView(Context context, AttributeSet attrs) {
		super(context, attrs);
		paint = new Paint();
		paint.setColor(DEFALUT_COLOR);
		updateView(pointMap);
	}
	
	public TimeBarView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		paint = new Paint();
		paint.setColor(DEFALUT_COLOR);
		updateView(pointMap);
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		for (int i=0; i<MEASURE_WIDTH; i++) {
			setPaintColor(i);
			float startY = 0;
			float stopY = MEASURE_HEIGHT;
			
			// round off both ends of the bar
			if (i <= R || i >= (MEASURE_WIDTH) - R) {
				// Circle of radius 15: column 5 gives half-height sqrt(225-100), about 11.2, so
				// its line spans about 3.8 to 26.2.
				float h = getH(i);
				startY = R - h;
				stopY = R + h;
			}
			canvas.drawLine(i, startY, i, stopY, paint);
		}
		paint.setColor(DEFALUT_COLOR);
		index = 0;
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		setMeasuredDimension(MEASURE_WIDTH, MEASURE_HEIGHT);
	}
	
	private float getH(int x) {
		float my_x = x;
		if (my_x > R) {
			my_x = (float) (MEASURE_WIDTH) - my_x;
		}
		return (float) Math.sqrt(R * R - (R - my_x) * (R - my_x));
	}
	
	private void setPaintColor(int x) {
		// At most one step per column, and the color carries over to later columns: with keys 0
		// and 480, column 1 (7) takes key 0's color and column 69 (483) takes key 480's.
		if (times != null && times.length > 0 && index < times.length && x*offset > times[index]) {
			paint.setColor(pointMap.get(times[index]));
			index++;
		}
	}
	
	public void updateView(Map<Integer, Integer> points) {
		if (points.size() > 0) {
			pointMap = points;
		} else {
			pointMap = new HashMap<Integer, Integer>();
			pointMap.put(0, DEFALUT_COLOR);
		}
		
		if (pointMap.size() > 0) {
			times = new int[pointMap.size()];
			int i = 0;
			for (Iterator<Integer> iter = pointMap.keySet().iterator(); iter.hasNext();) {
				times[i++] = iter.next();
			}
			Util.selectSort(times, "asc");
		}
		
		invalidate();
	}
	

}
