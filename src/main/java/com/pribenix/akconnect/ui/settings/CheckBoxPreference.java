/*
 * A preference whose whole row shows its checked state as the row view's selected state. A click
 * toggles the state and then notifies the optional listener. The state survives instance-state
 * save and restore through CheckBoxSavedState. The last bound row view is kept so that setChecked
 * can update the visible row at once.
 */
package com.pribenix.akconnect.ui.settings;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceViewHolder;
import android.util.AttributeSet;
import android.view.View;

public class CheckBoxPreference extends Preference implements View.OnClickListener
{
	private boolean checked = false;
	/**
	 * The most recently bound row, or null before the first bind; setChecked and onBindViewHolder
	 * both keep its selected state equal to checked.
	 */
	private View itemView = null;

	private OnCheckedChangeListener listener = null;

	public CheckBoxPreference(Context context)
	{
		super(context);
	}

	public CheckBoxPreference(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public CheckBoxPreference(Context context, AttributeSet attrs, int defStyleAttr)
	{
		super(context, attrs, defStyleAttr);
	}

	public void setOnCheckedChangeListener(OnCheckedChangeListener listener)
	{
		this.listener = listener;
	}

	/**
	 * Calls from code update the row but do not notify the listener; only a click does.
	 */
	public void setChecked(boolean checked)
	{
		this.checked = checked;

		if(itemView != null)
		{
			itemView.setSelected(checked);
		}
	}

	@Override
	public void onBindViewHolder(PreferenceViewHolder holder)
	{
		super.onBindViewHolder(holder);

		// Rows can be recycled and rebound, so the reference is refreshed on every bind and the
		// selected state is applied again.
		itemView = holder.itemView;

		if(itemView != null)
		{
			itemView.setClickable(true);
			itemView.setOnClickListener(this);
			itemView.setSelected(checked);
		}
	}

	@Override
	public void onClick(View view)
	{
		// The state is toggled before notifying, so the listener gets the new value; an unchecked
		// box passes true.
		setChecked(!checked);

		if(listener != null)
		{
			listener.onCheckedChanged(this, checked);
		}
	}

	@Override
	protected void onRestoreInstanceState(Parcelable state)
	{
		// Any state not created by this class, including null, goes to the base class unchanged.
		if((state != null) && (state instanceof CheckBoxSavedState))
		{
			CheckBoxSavedState savedState = (CheckBoxSavedState)state;

			setChecked(savedState.isChecked());
			super.onRestoreInstanceState(savedState.getSuperState());
		}
		else
		{
			super.onRestoreInstanceState(state);
		}
	}

	@Override
	protected Parcelable onSaveInstanceState()
	{
		final Parcelable supeState = super.onSaveInstanceState();

		// Wraps the base class state so the base class can unwrap its own part on restore.
		return new CheckBoxSavedState(supeState, checked);
	}

	public interface OnCheckedChangeListener
	{
		void onCheckedChanged(Preference preference, boolean checked);
	}
	
	private static class CheckBoxSavedState extends BaseSavedState
	{
		private boolean checked = false;

		private CheckBoxSavedState(Parcel source)
		{
			super(source);
			// Reads the base fields first and then one byte, matching writeToParcel; a nonzero
			// byte means checked.
			checked = (source.readByte() != 0);
		}

		CheckBoxSavedState(Parcelable superState, boolean checked)
		{
			super(superState);
			this.checked = checked;
		}

		boolean isChecked()
		{
			return checked;
		}

		@Override
		public void writeToParcel(Parcel dest, int flags)
		{
			super.writeToParcel(dest, flags);
			dest.writeByte((byte)(checked ? 1 : 0));
		}

		public static final Creator<CheckBoxSavedState> CREATOR = new Creator<CheckBoxSavedState>()
		{
			@Override
			public CheckBoxSavedState createFromParcel(Parcel source)
			{
				return new CheckBoxSavedState(source);
			}

			@Override
			public CheckBoxSavedState[] newArray(int size)
			{
				return new CheckBoxSavedState[size];
			}
		};
	}
}
