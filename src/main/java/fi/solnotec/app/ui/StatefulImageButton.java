/*
 * An ImageButton that cycles through a list of image resources on each click, wrapping back to the
 * first after the last. Every constructor registers the button as its own click listener. onClick
 * advances the index, updateState wraps it and applies the matching image and optional background,
 * and then the listener is given the new index. Setting the resources or the state directly also
 * goes through updateState.
 */
package fi.solnotec.app.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;

import java.util.Arrays;

public class StatefulImageButton extends ImageButton implements View.OnClickListener
{
	protected int[] mStateImageResources;
	protected int[] mStateBackgroundResources;
	/**
	 * Index into the resource arrays; updateState wraps it by the image count, so with three
	 * images an index of 3 becomes 0.
	 */
	protected int mStateIndex = 0;
	protected OnStateChangeListener mListener = null;
	
	public interface OnStateChangeListener
	{
		public void onStateChanged(StatefulImageButton button, int state);
	}
	
	public StatefulImageButton(Context context)
	{
		super(context);
		init();
	}
	
	public StatefulImageButton(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		init();
	}
	
	public StatefulImageButton(Context context, AttributeSet attrs,
			int defStyle)
	{
		super(context, attrs, defStyle);
		init();
	}
	
	public StatefulImageButton(Context context, AttributeSet attrs,
			int defStyleAttr, int defStyleRes)
	{
		super(context, attrs, defStyleAttr, defStyleRes);
		init();
	}
	
	private void init()
	{
		setOnClickListener(this);
	}
	
	public void setState(int state)
	{
		mStateIndex = state;
		updateState();
	}
	
	public void setStateChangeListener(OnStateChangeListener listener)
	{
		mListener = listener;
	}
	
	public void setStateImageResources(int... imageResources)
	{
		mStateImageResources = Arrays.copyOf(imageResources, imageResources.length);
		updateState();
	}
	
	public void setStateBackgroundResources(int... backgroundResources)
	{
		mStateBackgroundResources = Arrays.copyOf(backgroundResources, backgroundResources.length);
		updateState();
	}
	
	public void onClick(View v)
	{
		// With no images there is nothing to cycle, so the index stays put and the listener is not
		// called.
		if(mStateImageResources == null || mStateImageResources.length == 0)
		{
			return;
		}
		// The index is advanced before updateState wraps it, so the listener gets the wrapped
		// value (2 plus one becomes 0 with three images).
		mStateIndex++;
		updateState();
		if(mListener != null)
		{
			mListener.onStateChanged(this, mStateIndex);
		}
	}
	
	public void updateState()
	{
		if(mStateImageResources == null || mStateImageResources.length == 0)
		{
			return;
		}
		mStateIndex %= mStateImageResources.length;
		if(mStateImageResources != null && mStateIndex < mStateImageResources.length)
		{
			setImageResource(mStateImageResources[mStateIndex]);
		}
		// Backgrounds are optional and may be fewer than the images; a state past their end leaves
		// the last applied background in place.
		if(mStateBackgroundResources != null && mStateIndex < mStateBackgroundResources.length)
		{
			setBackgroundResource(mStateBackgroundResources[mStateIndex]);
		}
	}
}
