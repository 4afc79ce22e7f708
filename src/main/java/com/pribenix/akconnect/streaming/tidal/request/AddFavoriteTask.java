/*
 * Marks one content item as a favourite through the asynchronous callback request flow. createCall
 * chooses the service endpoint from the item's runtime type and passes the delegate's session,
 * user and country together with the item's own identifier. deliverResult first reports to the
 * callback and then, on success only, tells the delegate which item was added.
 */
package com.pribenix.akconnect.streaming.tidal.request;

import android.content.Context;
import android.support.annotation.NonNull;

import com.pribenix.akconnect.model.media2.ContentObject;
import com.pribenix.akconnect.model.request.Callback2;
import com.pribenix.akconnect.streaming.tidal.items.AlbumItem;
import com.pribenix.akconnect.streaming.tidal.items.ArtistItem;
import com.pribenix.akconnect.streaming.tidal.items.TidalPlaylistItem;
import com.pribenix.akconnect.streaming.tidal.items.TrackItem;
import com.pribenix.akconnect.streaming.tidal.service.TidalService;
import com.pribenix.akconnect.streaming.tidal.service.TidalServiceDelegate;

import retrofit2.Call;

public class AddFavoriteTask extends CallbackRequestTask<Void, Void>
{

	private ContentObject item = null;
	
	public AddFavoriteTask(Context context, @NonNull TidalServiceDelegate delegate, ContentObject item, Callback2<Void> callback)
	{
		super(context, delegate, callback);
		this.item = item;
	}

	@Override
	protected Call<Void> createCall(@NonNull TidalService service, @NonNull TidalServiceDelegate delegate)
	{
		Call<Void>	call = null;
		
		// An item that is none of the four handled types leaves the call null, so start enqueues
		// nothing and neither the callback nor the delegate is ever notified.
		if (this.item instanceof TidalPlaylistItem)
			call = service.addFavoritePlaylists(delegate.getSessionId(), delegate.getUserId(), delegate.getCountryCode(), ((TidalPlaylistItem)item).getUuid());
		else if (this.item instanceof AlbumItem)
			call = service.addFavoriteAlbums(delegate.getSessionId(), delegate.getUserId(), delegate.getCountryCode(), ((AlbumItem)item).getAlbumId());
		else if (this.item instanceof ArtistItem)
			call = service.addFavoriteArtists(delegate.getSessionId(), delegate.getUserId(), delegate.getCountryCode(), ((ArtistItem)item).getId());
		else if (this.item instanceof TrackItem)
			call = service.addFavoriteTracks(delegate.getSessionId(), delegate.getUserId(), delegate.getCountryCode(), ((TrackItem)item).getTrackId());
		
		return call;
	}

	@Override
	void deliverResult(int code, int subCode, String message)
	{
		// The callback is told first, receiving a null exception on success, and the delegate is
		// notified afterwards.
		super.deliverResult(code, subCode, message);
		
		// Code 0 means the server accepted the request, so the delegate only hears about
		// favourites that were actually added.
		if (code == 0)
		{
			this.delegate.onAddFavorite(this.item);
		}
	}
	
	@Override
	void handleBody(@NonNull Void body)
	{
		// The response has no body; completion is reported by deliverResult
	}

}
