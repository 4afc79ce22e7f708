/*
 * Turns one UPnP AVTransport LastChange event into a snapshot of the transport's URIs, metadata,
 * track count, durations, state and status for a single instance. The constructor reads each
 * variable independently. A field stays null when the event does not carry that variable or its
 * value is empty. That lets callers tell "not reported" apart from a real value. Metadata strings
 * go to DidlObjectFactory.parse, and duration strings are converted to milliseconds.
 */
package com.pribenix.upnp.event.avtransport;

import com.pribenix.upnp.didl.DidlObjectFactory;

import org.fourthline.cling.model.ModelUtil;
import org.fourthline.cling.model.types.UnsignedIntegerFourBytes;
import org.fourthline.cling.support.avtransport.lastchange.AVTransportVariable;
import org.fourthline.cling.support.lastchange.LastChange;
import org.fourthline.cling.support.model.DIDLObject;
import org.fourthline.cling.support.model.TransportState;
import org.fourthline.cling.support.model.TransportStatus;

public class AvTransportState
{
	private String		currentUri				= null;
	private DIDLObject	currentUriMetaData		= null;
	private String		nextUri					= null;
	private DIDLObject	nextUriMetaData			= null;
	private Integer		numberOfTracks			= null;
	private Long		currentMediaDurationMs	= null;
	private Long		currentTrackDurationMs	= null;
	private TransportState transportState		= null;
	private TransportStatus transportStatus		= null;

	/**
	 * A null event leaves every field null; a null instance means instance 0, the default
	 * AVTransport instance ID.
	 */
	public AvTransportState(UnsignedIntegerFourBytes instance, LastChange eventValue)
	{
		if (eventValue != null)
		{
			if (instance == null)
				instance = new UnsignedIntegerFourBytes(0);

			// Each lookup below follows the same pattern: ask the event for one variable class on
			// this instance and copy its value only when both the variable and its value exist.
			AVTransportVariable.AVTransportURI currentUri = eventValue.getEventedValue(instance, AVTransportVariable.AVTransportURI.class);
			if (currentUri != null && currentUri.getValue() != null)
				this.currentUri = currentUri.getValue().toString();

			AVTransportVariable.AVTransportURIMetaData currentUriMetaData = eventValue.getEventedValue(instance, AVTransportVariable.AVTransportURIMetaData.class);
			if (currentUriMetaData != null && currentUriMetaData.getValue() != null)
				this.currentUriMetaData = DidlObjectFactory.parse(currentUriMetaData.getValue());

			AVTransportVariable.NextAVTransportURI nextUri = eventValue.getEventedValue(instance, AVTransportVariable.NextAVTransportURI.class);
			if (nextUri != null && nextUri.getValue() != null)
				this.nextUri = nextUri.getValue().toString();

			AVTransportVariable.NextAVTransportURIMetaData nextUriMetaData = eventValue.getEventedValue(instance, AVTransportVariable.NextAVTransportURIMetaData.class);
			if (nextUriMetaData != null && nextUriMetaData.getValue() != null)
				this.nextUriMetaData = DidlObjectFactory.parse(nextUriMetaData.getValue());

			AVTransportVariable.NumberOfTracks numberOfTracks = eventValue.getEventedValue(instance, AVTransportVariable.NumberOfTracks.class);
			if (numberOfTracks != null && numberOfTracks.getValue() != null)
				this.numberOfTracks = numberOfTracks.getValue().getValue().intValue();

			AVTransportVariable.CurrentMediaDuration currentMediaDuration = eventValue.getEventedValue(instance, AVTransportVariable.CurrentMediaDuration.class);
			if (currentMediaDuration != null)
			{
				// Durations arrive as time strings; an empty string is skipped so the field stays
				// null rather than becoming zero.
				String timeString = currentMediaDuration.getValue();
				if (timeString != null && !timeString.isEmpty())
				{
					try
					{
						// fromTimeString yields whole seconds, so for example "0:03:25" gives 205
						// and is stored as 205000 ms; a parse failure is printed and leaves the
						// field null.
						this.currentMediaDurationMs = ModelUtil.fromTimeString(timeString) * 1000L;
					}
					catch (Exception e)
					{
						e.printStackTrace();
					}
				}
			}

			AVTransportVariable.CurrentTrackDuration currentTrackDuration = eventValue.getEventedValue(instance, AVTransportVariable.CurrentTrackDuration.class);
			if (currentTrackDuration != null)
			{
				String timeString = currentTrackDuration.getValue();
				if (timeString != null && !timeString.isEmpty())
				{
					try
					{
						// Same conversion as the media duration, applied to the current track
						// only.
						this.currentTrackDurationMs = ModelUtil.fromTimeString(timeString) * 1000L;
					}
					catch (Exception e)
					{
						e.printStackTrace();
					}
				}
			}
			
			AVTransportVariable.TransportState transportState = eventValue.getEventedValue(instance, AVTransportVariable.TransportState.class);
			if (transportState != null && transportState.getValue() != null)
			{
				this.transportState = transportState.getValue();
			}

			AVTransportVariable.TransportStatus transportStatus = eventValue.getEventedValue(instance, AVTransportVariable.TransportStatus.class);
			if (transportStatus != null && transportStatus.getValue() != null)
			{
				this.transportStatus = transportStatus.getValue();
			}
		}
	}

	/**
	 * Shortcut for instance 0.
	 */
	public AvTransportState(LastChange eventValue)
	{
		this(null, eventValue);
	}

	public String getCurrentUri()
	{
		return currentUri;
	}
	public DIDLObject getCurrentUriMetaData()
	{
		return currentUriMetaData;
	}
	public TransportState getTransportState()
	{
		return transportState;
	}
	public TransportStatus getTransportStatus()
	{
		return transportStatus;
	}
}
