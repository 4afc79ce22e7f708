/*
 * Appends the track items from a media list to an existing user playlist, using the synchronous
 * RequestTask flow. createCall first fetches the playlist with a blocking call to obtain its ETag
 * and track count. It then builds the append call from a comma-joined list of track IDs and that
 * count. If any step fails or no track qualifies, it returns null and no append request is made.
 * On delivery, the delegate is told the contents changed only when no error status was recorded.
 */
package com.pribenix.akconnect.streaming.tidal.request;

import android.support.annotation.NonNull;

import com.pribenix.akconnect.model.media2.ContentObject;
import com.pribenix.akconnect.model.media2.MediaItem;
import com.pribenix.akconnect.model.request.Callback2;
import com.pribenix.akconnect.streaming.tidal.items.TidalPlaylistItem;
import com.pribenix.akconnect.streaming.tidal.items.TrackItem;
import com.pribenix.akconnect.streaming.tidal.service.TidalPlaylist;
import com.pribenix.akconnect.streaming.tidal.service.TidalService;
import com.pribenix.akconnect.streaming.tidal.service.TidalServiceDelegate;
import com.pribenix.akconnect.streaming.tidal.service.TidalServiceHelper;

import java.io.IOException;
import java.util.List;

import retrofit2.Call;
import retrofit2.Response;

public class AddPlaylistItemsTask extends RequestTask<Void, Void>
{

	private final ContentObject playlist;
	private final List<MediaItem> items;
	
	public AddPlaylistItemsTask(@NonNull TidalServiceDelegate delegate, ContentObject playlist, List<MediaItem> items, Callback2<Void> callback)
	{
		super(delegate, callback);
		this.playlist = playlist;
		this.items = items;
	}

	@Override
	Void parseResult(@NonNull Void response)
	{
		return response;
	}
	
	@Override
	Call<Void> createCall(@NonNull TidalService service, @NonNull TidalServiceDelegate delegate)
	{
		Call<Void>	call = null;
		
		// The target must be a user playlist and at least one item must be supplied; otherwise no
		// request of any kind is made.
		if (this.playlist != null && this.items != null && !this.items.isEmpty() && this.playlist instanceof TidalPlaylistItem)
		{
			String	uuid = ((TidalPlaylistItem)this.playlist).getUuid();
			
			if (uuid != null && !uuid.isEmpty())
			{
				TidalPlaylist	tidalPlaylist = null;
				String			eTag = null;
				
				// The current playlist and its ETag are needed to append items
				try
				{
					Call<TidalPlaylist> getCall = service.getPlaylist(delegate.getSessionId(), uuid, delegate.getCountryCode());
					
					if (getCall != null)
					{
						// execute() blocks the calling thread until the playlist fetch completes.
						Response<TidalPlaylist> response = getCall.execute();
						
						if (response.isSuccessful())
						{
							tidalPlaylist = response.body();
							// The ETag is read only when the body is present, so an empty body
							// leaves both values null and stops the append.
							eTag = (tidalPlaylist != null) ? TidalServiceHelper.getETag(response) : null;
						}
						else
						{
							// Recording the error sets status, which later keeps finishWithChanges
							// from reporting changed contents.
							recordError(response);
						}
					}
				}
				catch (IOException e)
				{
					recordException(e);
				}
				
				// Both the playlist and its ETag are required; without either, the method returns
				// a null call.
				if (tidalPlaylist != null && eTag != null)
				{
					StringBuilder	trackIds = new StringBuilder();
					
					// Non-track items are skipped. For example, tracks with IDs 11, 12 and 13 and
					// one album produce "11,12,13".
					for (MediaItem item : this.items)
					{
						if (item instanceof TrackItem)
						{
							if (trackIds.length() > 0)
								trackIds.append(",");
							
							trackIds.append(((TrackItem)item).getTrackId());
						}
					}
					
					if (trackIds.length() > 0)
						call = service.addPlaylistItems(delegate.getSessionId(), eTag, uuid, trackIds.toString(), tidalPlaylist.getNumberOfTracks());
				}
			}
		}
		
		return call;
	}
	
	@Override
	protected boolean deliverResult(Void result)
	{
		return finishWithChanges(result);
	}

	protected boolean finishWithChanges(Void result)
	{
		boolean r = super.deliverResult(result);
		
		// A null status means neither the fetch nor the append recorded an error.
		if (this.status == null)
		{
			this.delegate.onChangeContents();
		}
		
		return r;
	}
}
