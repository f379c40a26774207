/*
 * Builds a list preference whose choices are background images, found by scanning the drawable
 * class by reflection for names containing "ground" but not "background", "_top", "_bottom" or
 * "blankstub". A leading dynamic-gallery choice is stored as "-1" and the matches as "0", "1" and
 * so on, in field order. The constructor fills the labels, values and image ids, and
 * onSetInitialValue rebuilds the values before the saved value is restored. The dialog then pairs
 * the labels with the image ids in an image adapter.
 */
package com.privalin.pandafunnylivewallpaper;

import android.app.AlertDialog;
import android.content.Context;
import android.content.res.TypedArray;
import android.preference.ListPreference;
import android.util.AttributeSet;
import android.widget.ListAdapter;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

public class BackgroundListPreference
			extends ListPreference
{
	/**
	 * Image ids in the same order as entries and values; slot 0 holds 0 for the dynamic-gallery
	 * choice.
	 */
	private int resourceIds[] = null;
	private List<String> entries = null;
	private List<String> values = null;
	
	public BackgroundListPreference(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.BackgroundListPreference);
	
		ArrayList<Integer> imageIDs = new ArrayList<Integer>();
		entries = new ArrayList<String>();
		values = new ArrayList<String>();
		
        Field[] fields=R.drawable.class.getFields();
      
        int count = 0;
        
        imageIDs.add(0);
        entries.add(context.getResources().getString(R.string.galleryDynamic));
        values.add(String.valueOf(-1));
        
        for (int i = 0; i < fields.length; i++)
        {
	        try
	        {
	        	if((fields[i].getName().contains("ground")) &&
	        		!(fields[i].getName().contains("background")) &&
	        		!(fields[i].getName().contains("_top")) &&
	        		!(fields[i].getName().contains("_bottom")) &&
	        		!(fields[i].getName().contains("blankstub")))
	        	{
	        		// The drawable fields are static, so getInt ignores its argument; a field that
	        		// throws is skipped without being added to any list.
	        		imageIDs.add(fields[i].getInt(i));
	        		// A blank label leaves the image as the only visible content of the row.
	        		entries.add(" ");
	        		
	        		values.add(String.valueOf(count));
	        		count++;
	        	}
	        }
	        catch(Exception e)
	        {
	        }
        }
	
        setEntries(entries.toArray(new CharSequence[entries.size()]));
        setEntryValues(values.toArray(new CharSequence[values.size()]));
        
		resourceIds = new int[imageIDs.size()];

		for(int i = 0; i < resourceIds.length; i++)
		{
			resourceIds[i] = imageIDs.get(i);
		}
		
		a.recycle();
	}
	
	@Override
	protected void onSetInitialValue(boolean restoreValue, Object defaultValue)
	{
		values = new ArrayList<String>();
		values.add(String.valueOf(-1));
		
		Field[] fields=R.drawable.class.getFields();
	      
        int count = 0;
        
        for (int i = 0; i < fields.length; i++)
        {
	        try
	        {
	        	if((fields[i].getName().contains("ground")) &&
		        	!(fields[i].getName().contains("background")) &&
		        	!(fields[i].getName().contains("_top")) &&
		        	!(fields[i].getName().contains("_bottom")) &&
		        	!(fields[i].getName().contains("blankstub")))
	        	{
	        		values.add(String.valueOf(count));
	        		count++;
	        	}
	        }
	        catch(Exception e)
	        {
	        }
        }
        
        // Labels and values both become the numeric strings here, while the dialog still takes its
        // labels from the entries field.
        setEntries(values.toArray(new CharSequence[values.size()]));
        setEntryValues(values.toArray(new CharSequence[values.size()]));
		
		super.onSetInitialValue(restoreValue, defaultValue);
	}
	
	@Override
	protected void onPrepareDialogBuilder(AlertDialog.Builder builder)
	{
		// With nothing stored, "1" is looked up; if at least two images matched, the values are
		// "-1", "0", "1", so it selects index 2.
		int selectedIndex = findIndexOfValue(getSharedPreferences().getString(getKey(), "1"));
		
		ListAdapter adapter = new ImageArrayAdapter(getContext(),
													R.layout.listitem,
													entries.toArray(new CharSequence[entries.size()]),
													resourceIds,
													selectedIndex);
		
		builder.setAdapter(adapter, this);
        
		super.onPrepareDialogBuilder(builder);
	}
}
