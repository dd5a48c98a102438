/*
 * A TextView whose four constructors each pass to the matching TextView constructor and then set
 * the typeface that TypefaceHelper.get returns for "font.otf".
 */
package com.welnedex.doorlockscreen.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import com.welnedex.doorlockscreen.common.TypefaceHelper;

public class TextViewLock extends TextView
{

	@SuppressLint("NewApi")
	public TextViewLock(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes)
	{
		super(context, attrs, defStyleAttr, defStyleRes);
		setType(context);
	}

	public TextViewLock(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		setType(context);
	}

	public TextViewLock(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		setType(context);
	}

	public TextViewLock(Context context)
	{
		super(context);
		setType(context);
	}

	private void setType(Context context)
	{
		// If getting the typeface throws, the exception is dropped and the view keeps the typeface
		// it already had.
		try
		{

			setTypeface(TypefaceHelper.get(context, "font.otf"));
		}
		catch (Exception e)
		{
		}
	}


}
