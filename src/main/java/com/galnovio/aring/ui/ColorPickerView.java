/*
 * Layout that joins a ColorClickWheel with a transparency seek bar and a default button. The bar's
 * progress is transparency, the inverse of alpha: progress p means alpha 255 - p. Moving the bar
 * only changes the alpha the wheel draws. When the wheel reports a pick, colorChanged keeps its
 * RGB and replaces its alpha with the bar's before calling the listener. initialize must be called
 * after the colors and listener are set; each child view is looked up by id and skipped if the
 * layout lacks it.
 */
package com.galnovio.aring.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.galnovio.aring.R;
import com.galnovio.aring.ui.ColorClickWheel.OnColorChangedListener;

public class ColorPickerView extends LinearLayout implements OnColorChangedListener {
	private OnColorChangedListener mListener;
	private SeekBar mTransparenceBar;
	private TextView mTransparenceText;
	private ColorClickWheel mColorWheel;
	private int mInitialColor;
	private int mDefaultColor;
	
	public ColorPickerView(Context context) {
		this(context, null);
	}
	
    public ColorPickerView(Context context, AttributeSet attrs) {
        super(context, attrs);

    }
    
    public void restoreToDefault() {
    	// Turns the default color's alpha byte into bar progress; e.g. 0x80FF0000 has alpha 128,
    	// giving progress 127. The bar, label and wheel are then reset to match.
    	int progress = 255 - ((mDefaultColor >> 24) & 0xff);
    	if (mTransparenceBar != null) {
    		mTransparenceBar.setProgress(progress);
    	}
    	if (mTransparenceText != null) {
    		mTransparenceText.setText(String.format(getContext().getString(R.string.transparence_x), progress));
    	}
    	if (mColorWheel != null) {
    		mColorWheel.setColor(mDefaultColor);
    		mColorWheel.setAlpha(255 - progress);
    		mColorWheel.invalidate();
    	}
    }
    
    public void initialize() {
    	// Registering this view as the wheel's listener routes picks through colorChanged here.
    	mColorWheel = (ColorClickWheel) findViewById(R.id.ccw_color);
    	if (mColorWheel != null) {
    		mColorWheel.setListener(this);
    		mColorWheel.setColor(mInitialColor);
    	}
    	
    	mTransparenceBar = (SeekBar) findViewById(R.id.sb_transparence);
    	mTransparenceText = (TextView) findViewById(R.id.tv_transparence);
    	if (mTransparenceText != null) {
    		mTransparenceText.setText(String.format(getContext().getString(R.string.transparence_x), 255 - (mInitialColor >> 24) & 0xff));
    	}
    	if (mTransparenceBar != null) {
    		mTransparenceBar.setProgress(255 - (mInitialColor >> 24) & 0xff);
    		mTransparenceBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				
				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {
				}
				
				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {
				}
				
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					// The label and the wheel follow every bar move; the listener is not called
					// until the wheel is clicked.
					if (mTransparenceText != null) {
						mTransparenceText.setText(String.format(getContext().getString(R.string.transparence_x), progress));
					}
					if (mColorWheel != null) {
						mColorWheel.setAlpha(255 - progress);
						mColorWheel.invalidate();
					}
				}
			});
    	}
    	
    	Button btnDefault = (Button) findViewById(R.id.btn_default);
    	if (btnDefault != null) {
    		btnDefault.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					restoreToDefault();
				}
			});
    	}
    }
    
    public OnColorChangedListener getListener() {
		return mListener;
	}

	public void setListener(OnColorChangedListener listener) {
		this.mListener = listener;
	}

	public void setInitialColor(int initialColor) {
		this.mInitialColor = initialColor;
	}

	@Override
	public void colorChanged(int color) {
		// use the progress to change the transparence
		if (mListener != null) {
			// Without a bar the result is opaque. E.g. wheel color 0xFF00FF00 with progress 55
			// gives alpha 200 (0xC8) and the color 0xC800FF00; the mask drops the wheel's own
			// alpha.
			int transparence = mTransparenceBar == null ? 255 : 255 - mTransparenceBar.getProgress();
			mListener.colorChanged(((color & 0x00ffffff) | ((transparence << 24) & 0xff000000)));
		}
	}

	public int getDefaultColor() {
		return mDefaultColor;
	}

	public void setDefaultColor(int defaultColor) {
		this.mDefaultColor = defaultColor;
	}

}
