/*
 * Every constructor passes straight to the support-library checkbox preference; only binding
 * differs: the parent binds the row first, then its title view is switched out of single-line
 * mode.
 */
package com.sellevel.lagufelix;

import android.content.Context;
import android.support.v7.preference.CheckBoxPreference;
import android.support.v7.preference.PreferenceViewHolder;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * Checkbox preference whose title may span multiple lines.
 */
public class CustomCheckboxPreference extends CheckBoxPreference
{

	public CustomCheckboxPreference(Context context, AttributeSet attrs, int defStyle, int defStyleRes)
	{
		super(context, attrs, defStyle, defStyleRes);
	}

	public CustomCheckboxPreference(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
	}

	public CustomCheckboxPreference(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public CustomCheckboxPreference(Context context)
	{
		super(context);
	}

	/**
	 * Binds the created View to the preference.
	 */
	@Override public final void onBindViewHolder(PreferenceViewHolder view)
	{
		super.onBindViewHolder(view);
		// The title is found by the platform's title id, and the cast expects that view to be a
		// TextView.
		TextView title = (TextView)view.findViewById(android.R.id.title);
		// Layouts without such a view are left as the parent bound them.
		if (title != null) title.setSingleLine(false);
	}

}
