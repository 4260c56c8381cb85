/*
 * Lets the user pick a fully saturated, full-brightness colour by hue alone. The dialog view is
 * built in code each time it opens, onBindDialogView sets the bar from the stored colour, and each
 * drag repaints the preview. Only a positive close that the change listener accepts stores the new
 * colour.
 */
package net.valvafen.rttraffic16.logic;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;

/**
 * Dialog preference picking a colour by hue with a SeekBar over a preview; stores it as an ARGB int.
 */
public class ColorDialogPreference extends DialogPreference implements SeekBar.OnSeekBarChangeListener {

	/**
	 * Red is used until an initial or persisted value is loaded.
	 */
	private int mColor = Color.RED;
	private View mPreview;
	private SeekBar mHue;

	public ColorDialogPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected View onCreateDialogView() {
		LinearLayout layout = new LinearLayout(getContext());
		layout.setOrientation(LinearLayout.VERTICAL);
		mPreview = new View(getContext());
		layout.addView(mPreview, LinearLayout.LayoutParams.MATCH_PARENT,
				(int) (48 * getContext().getResources().getDisplayMetrics().density));
		mHue = new SeekBar(getContext());
		// Progress 0 to 359 maps one step to each degree of hue.
		mHue.setMax(359);
		layout.addView(mHue);
		return layout;
	}

	@Override
	protected void onBindDialogView(View view) {
		super.onBindDialogView(view);
		float[] hsv = new float[3];
		Color.colorToHSV(mColor, hsv);
		// Saturation and value of the stored colour are dropped, and the cast truncates: hue 200.7
		// becomes 200. A grey has hue 0, so it reopens as red.
		mHue.setProgress((int) hsv[0]);
		mHue.setOnSeekBarChangeListener(this);
		mPreview.setBackgroundColor(hueToColor(mHue.getProgress()));
	}

	@Override
	protected void onDialogClosed(boolean positiveResult) {
		super.onDialogClosed(positiveResult);
		// Rebuilt from the bar position, so the result is always at full saturation and value.
		int color = hueToColor(mHue.getProgress());
		if (positiveResult && callChangeListener(color)) {
			mColor = color;
			persistInt(mColor);
		}
	}

	@Override
	protected Object onGetDefaultValue(TypedArray a, int index) {
		return a.getInt(index, Color.RED);
	}

	@Override
	protected void onSetInitialValue(boolean restorePersistedValue, Object defaultValue) {
		if (restorePersistedValue) {
			mColor = getPersistedInt(mColor);
		} else {
			// defaultValue comes from onGetDefaultValue, which gives red when the attribute has no
			// int.
			mColor = (Integer) defaultValue;
			persistInt(mColor);
		}
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		mPreview.setBackgroundColor(hueToColor(progress));
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
	}

	private int hueToColor(int hue) {
		return Color.HSVToColor(new float[] { hue, 1f, 1f });
	}
}
