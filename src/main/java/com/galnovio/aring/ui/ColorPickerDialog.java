/*
 * Dialog that shows a ColorPickerView inflated from R.layout.color_picker, primed with the initial
 * and default colors. The first color the view reports goes to the listener, if any, and the
 * dialog then dismisses itself, so each opening yields at most one pick.
 */
package com.galnovio.aring.ui;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;

import com.galnovio.aring.R;
import com.galnovio.aring.ui.ColorClickWheel.OnColorChangedListener;

public class ColorPickerDialog extends Dialog {
	private OnColorChangedListener mListener;
	private int mInitialColor;
	private int mDefaultColor;
	
	public ColorPickerDialog(Context context, OnColorChangedListener listener, 
			int initialColor, int defaultColor) {
		super(context);
		mListener = listener;
		mInitialColor = initialColor;
		mDefaultColor = defaultColor;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		OnColorChangedListener l = new OnColorChangedListener() {
			@Override
			public void colorChanged(int color) {
				if (mListener != null) {
					mListener.colorChanged(color);
				}
				ColorPickerDialog.this.dismiss();
			}
		};
		// The setters must run before initialize, which reads the initial color and wires up the
		// wheel, the bar and the default button.
		ColorPickerView cpv = (ColorPickerView) LayoutInflater.from(getContext()).inflate(R.layout.color_picker, null);
		cpv.setListener(l);
		cpv.setInitialColor(mInitialColor);
		cpv.setDefaultColor(mDefaultColor);
		cpv.initialize();
		setContentView(cpv);
		setTitle(getContext().getString(R.string.pick_color_and_transparence));
	}
}
