/*
 * A preference holding an integer from 0 to 100, edited with a seek bar and persisted under the
 * preference's own key. When built with a positive number it also shows a check box, whose state
 * is stored as a separate boolean under "seekBarEnabled" plus that number, for example
 * "seekBarEnabled3". onCreateView builds the widgets, onBindView loads the stored values into them
 * and attaches listeners, and the listeners write each change back at once.
 */
package com.privalin.pandafunnylivewallpaper;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;

public class SeekBarPreference
			extends Preference
			implements SeekBar.OnSeekBarChangeListener, CompoundButton.OnCheckedChangeListener
{
	private static final int MAX_VALUE = 100;
	
	// the sprite's number, from 1; 0 for a seek bar without check box
	private int number = 0;
	/**
	 * Starting value of 10, also the fallback when XML gives no default or nothing is stored yet.
	 */
	private int value = 10;
	
	public SeekBarPreference(Context context, Bitmap image, int number)
	{
		super(context);
		
		this.number = number;
		setIcon(new BitmapDrawable(context.getResources(), image));
	}
	
	public SeekBarPreference(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}
	
	@Override
	protected Object onGetDefaultValue(TypedArray a, int index)
	{
		return a.getInt(index, value);
	}
	
	@Override
	protected void onSetInitialValue(boolean restoreValue, Object defaultValue)
	{
		// When a value is already stored it is read back, with the current value as fallback;
		// otherwise the default is adopted and stored.
		if (restoreValue)
		{
			value = getPersistedInt(value);
		}
		else
		{
			value = (Integer) defaultValue;
			persistInt(value);
		}
	}
	
	@Override
	protected View onCreateView(ViewGroup parent)
	{
		LinearLayout layout = new LinearLayout(getContext());
		layout.setOrientation(LinearLayout.VERTICAL);
		// Keeps the standard title, summary and icon view above the seek bar row.
		layout.addView(super.onCreateView(parent));
		
		LinearLayout row = new LinearLayout(getContext());
		
		SeekBar seekBar = new SeekBar(getContext());
		seekBar.setId(android.R.id.progress);
		seekBar.setMax(MAX_VALUE);
		// Zero width with weight 1 lets the seek bar take all the width the check box leaves.
		row.addView(seekBar, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
		
		// With number 0 no check box exists, so the lookup in onBindView returns null and is
		// skipped there.
		if (number > 0)
		{
			CheckBox checkBox = new CheckBox(getContext());
			checkBox.setId(android.R.id.checkbox);
			row.addView(checkBox);
		}
		
		layout.addView(row);
		
		return layout;
	}
	
	@Override
	protected void onBindView(View view)
	{
		super.onBindView(view);
		
		SeekBar seekBar = (SeekBar) view.findViewById(android.R.id.progress);
		// Detaching the listener keeps the restored value from firing onProgressChanged and
		// persisting it again.
		seekBar.setOnSeekBarChangeListener(null);
		seekBar.setProgress(value);
		seekBar.setOnSeekBarChangeListener(this);
		
		CheckBox checkBox = (CheckBox) view.findViewById(android.R.id.checkbox);
		
		if (checkBox != null)
		{
			checkBox.setOnCheckedChangeListener(null);
			// Defaults to true, so a sprite stays enabled until its box is unchecked.
			checkBox.setChecked(getSharedPreferences().getBoolean("seekBarEnabled" + number, true));
			checkBox.setOnCheckedChangeListener(this);
		}
	}
	
	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
	{
		value = progress;
		// Stored on every progress step rather than when the drag ends, which is why both tracking
		// callbacks are empty.
		persistInt(value);
	}
	
	@Override
	public void onStartTrackingTouch(SeekBar seekBar)
	{
	}
	
	@Override
	public void onStopTrackingTouch(SeekBar seekBar)
	{
	}
	
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
	{
		getSharedPreferences().edit().putBoolean("seekBarEnabled" + number, isChecked).commit();
	}
}
