package com.cyreno.solitaire;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.preference.ListPreference;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

/**
 * A list setting whose choices show a picture beside their name. The picture of a choice is the
 * drawable named key_value in lower case (for the card face list "cfpref_std_bold"); a choice
 * with no such drawable shows its name only.
 */
public class ImageListPreference extends ListPreference
{
	public ImageListPreference(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	private int getImageID(int index)
	{
		CharSequence[] values = getEntryValues();
		String name = (getKey() + "_" + values[index]).toLowerCase();
		return getContext().getResources().getIdentifier("drawable/" + name, null, getContext().getPackageName());
	}

	@Override
	protected void onPrepareDialogBuilder(AlertDialog.Builder builder)
	{
		final CharSequence[] entries = getEntries();
		final int selected = findIndexOfValue(getValue());

		ArrayAdapter<CharSequence> adapter = new ArrayAdapter<CharSequence>(getContext(), R.layout.image_list_row, R.id.imageListText, entries)
		{
			@Override
			public View getView(int position, View convertView, ViewGroup parent)
			{
				View row = super.getView(position, convertView, parent);
				ImageView image = (ImageView) row.findViewById(R.id.imageListImage);
				int id = getImageID(position);
				if (id != 0)
				{
					image.setImageResource(id);
					image.setVisibility(View.VISIBLE);
				}
				else
				{
					image.setVisibility(View.GONE);
				}
				return row;
			}
		};

		builder.setSingleChoiceItems(adapter, selected, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
				String value = getEntryValues()[which].toString();
				// Same as ListPreference: the listener may refuse the choice.
				if (callChangeListener(value))
				{
					setValue(value);
				}
				dialog.dismiss();
			}
		});
		builder.setPositiveButton(null, null);
	}
}
