/*
 * A preference row with a SeekBar under the standard title and summary, storing whole values from
 * 0 to 14. Each drag step the user makes is offered to the change listener and saved at once, and
 * a rejected step moves the bar back.
 */
package net.valvafen.rttraffic16.logic;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.SeekBar;

/**
 * Preference holding an int from 0 to 14, set with a SeekBar shown under its title.
 */
public class SeekBarPreference extends Preference implements SeekBar.OnSeekBarChangeListener {

	private static final int MAX_VALUE = 14;

	private int mValue;

	public SeekBarPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected View onCreateView(ViewGroup parent) {
		LinearLayout layout = new LinearLayout(getContext());
		layout.setOrientation(LinearLayout.VERTICAL);
		// The standard view goes first, so the SeekBar is child 1, which onBindView relies on.
		layout.addView(super.onCreateView(parent));
		layout.addView(new SeekBar(getContext()));
		return layout;
	}

	@Override
	protected void onBindView(View view) {
		super.onBindView(view);
		SeekBar seekBar = (SeekBar) ((ViewGroup) view).getChildAt(1);
		// The listener is detached while the bar is reset, so binding a recycled view persists
		// nothing; progress set from code also arrives with fromUser false and is ignored below.
		seekBar.setOnSeekBarChangeListener(null);
		seekBar.setMax(MAX_VALUE);
		seekBar.setProgress(mValue);
		seekBar.setOnSeekBarChangeListener(this);
	}

	@Override
	protected Object onGetDefaultValue(TypedArray a, int index) {
		return a.getInt(index, 0);
	}

	@Override
	protected void onSetInitialValue(boolean restorePersistedValue, Object defaultValue) {
		if (restorePersistedValue) {
			mValue = getPersistedInt(mValue);
		} else {
			mValue = (Integer) defaultValue;
			persistInt(mValue);
		}
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		if (!fromUser) {
			return;
		}
		if (callChangeListener(progress)) {
			mValue = progress;
			persistInt(mValue);
		} else {
			// Moving the bar back calls this method again with fromUser false, and that call
			// returns at once.
			seekBar.setProgress(mValue);
		}
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
	}
}
