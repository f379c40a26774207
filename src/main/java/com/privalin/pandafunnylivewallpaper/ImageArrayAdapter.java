/*
 * Supplies list rows that pair an image resource with a checkable text label, checking only the
 * row at selectedIndex. Rows are reused when a convertView is given, and entries and imageIds are
 * read in parallel by position, so imageIds needs at least as many elements as entries.
 */
package com.privalin.pandafunnylivewallpaper;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;
import android.widget.ImageView;

public class ImageArrayAdapter
			extends ArrayAdapter<CharSequence>
{
	private int layout;
	private int[] imageIds = null;
	private int selectedIndex;
	
	public ImageArrayAdapter(Context context, int layout, CharSequence[] entries, int[] imageIds, int selectedIndex)
	{
		super(context, layout, entries);
		
		this.layout = layout;
		this.imageIds = imageIds;
		this.selectedIndex = selectedIndex;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		View row = convertView;
		
		if (row == null)
		{
			row = LayoutInflater.from(getContext()).inflate(layout, parent, false);
		}
		
		ImageView image = (ImageView) row.findViewById(R.id.image);
		
		// A zero id means no image, and clearing the drawable keeps a reused row from still
		// showing the previous row's image.
		if (imageIds[position] != 0)
			image.setImageResource(imageIds[position]);
		else
			image.setImageDrawable(null);
		
		CheckedTextView check = (CheckedTextView) row.findViewById(R.id.check);
		check.setText(getItem(position));
		// A selectedIndex outside the entry range leaves every row unchecked.
		check.setChecked(position == selectedIndex);
		
		return row;
	}
}
