/*
 * Turns one RenderingControl LastChange event into the volume and mute values reported for a
 * single instance. Either value stays null when the event does not carry it, and a null instance
 * ID means instance 0.
 */
package com.pribenix.upnp.event.renderingcontrol;

import org.fourthline.cling.model.types.UnsignedIntegerFourBytes;
import org.fourthline.cling.support.lastchange.LastChange;
import org.fourthline.cling.support.renderingcontrol.lastchange.RenderingControlVariable;

public class RenderingControlState
{
	private Integer volume = null;
	private Boolean mute = null;

	public RenderingControlState(UnsignedIntegerFourBytes instanceId, LastChange eventValue)
	{
		if (eventValue != null)
		{
			if (instanceId == null)
				instanceId = new UnsignedIntegerFourBytes(0);

			RenderingControlVariable.Volume volume = eventValue.getEventedValue(instanceId, RenderingControlVariable.Volume.class);
			if (volume != null && volume.getValue() != null)
				this.volume = volume.getValue().getVolume();

			RenderingControlVariable.Mute mute = eventValue.getEventedValue(instanceId, RenderingControlVariable.Mute.class);
			if (mute != null && mute.getValue() != null)
				this.mute = mute.getValue().getMute();
		}
	}

	public RenderingControlState(LastChange eventValue)
	{
		this(null, eventValue);
	}

	public Integer getVolume()
	{
		return volume;
	}

	public Boolean getMute()
	{
		return mute;
	}
}
