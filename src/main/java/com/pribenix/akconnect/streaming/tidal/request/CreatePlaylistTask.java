/*
 * Creates a new user playlist with the given title and description through the asynchronous
 * callback flow. When the response has a body, handleBody wraps the returned playlist in a content
 * item under a newly built playlists node and passes it to onSuccess. It then tells the delegate
 * that the contents changed, after which the base class reports completion.
 */
package com.pribenix.akconnect.streaming.tidal.request;

import android.content.Context;
import android.support.annotation.NonNull;

import com.pribenix.akconnect.model.media2.ContentObject;
import com.pribenix.akconnect.model.request.Callback2;
import com.pribenix.akconnect.streaming.tidal.items.TidalPlaylistItem;
import com.pribenix.akconnect.streaming.tidal.service.TidalPlaylist;
import com.pribenix.akconnect.streaming.tidal.service.TidalService;
import com.pribenix.akconnect.streaming.tidal.service.TidalServiceDelegate;
import com.pribenix.akconnect.streaming.tidal.service.TidalTreeManager;

import retrofit2.Call;

public class CreatePlaylistTask extends CallbackRequestTask<ContentObject, TidalPlaylist>
{

	private	final String	title;
	private final String	description;
	
	public CreatePlaylistTask(Context context, @NonNull TidalServiceDelegate delegate, String title, String description, Callback2<ContentObject> callback)
	{
		super(context, delegate, callback);
		this.title = title;
		this.description = description;
	}

	@Override
	protected Call<TidalPlaylist> createCall(@NonNull TidalService service, @NonNull TidalServiceDelegate delegate)
	{
		return service.addPlaylist(delegate.getSessionId(), delegate.getUserId(), this.title, this.description);
	}
	
	@Override
	void handleBody(@NonNull TidalPlaylist playlist)
	{
		Callback2<ContentObject> callback = getCallback();
		
		if (callback != null)
		{
			// The parent playlists node is created on the spot from the context, and the
			// delegate's current user ID is passed with the server's playlist.
			callback.onSuccess(this, new TidalPlaylistItem(TidalTreeManager.createPlaylistsItem(this.context), null, playlist, this.delegate.getUserId(), 0), getTag());
		}
		
		// The delegate is notified even when no callback is registered.
		this.delegate.onChangeContents();
	}

}
