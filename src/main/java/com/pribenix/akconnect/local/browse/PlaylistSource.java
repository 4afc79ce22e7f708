/*
 * Lists each row of the playlist query as a PLAYLIST container, with the playlist _ID as its id
 * and its name as its title. queryPlaylists takes no arguments, so parentId plays no part in
 * choosing the rows.
 */
package com.pribenix.akconnect.local.browse;

import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;

import com.pribenix.akconnect.local.item.LocalContainer;
import com.pribenix.akconnect.model.media2.ContainerType;
import com.pribenix.upnp.log.QueryBuilder;

public class PlaylistSource extends BaseMediaList {
	public PlaylistSource(Context context, String parentId) {
		super(context, parentId);
		this.setProgressListener(MediaQueries.queryPlaylists());
	}

	@Override
	protected void loadItems() {
		Cursor cursor = null;
		try {
			cursor = QueryBuilder.query(getContext(), getProgressListener());
			if (cursor != null && cursor.moveToFirst()) {
				do {
					String	id			= cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Playlists._ID));
					String	name		= cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Playlists.NAME));
					addAlbum(new LocalContainer(getFilter(), id, name, ContainerType.PLAYLIST));
				} while (cursor.moveToNext());
			}
		} catch (Exception e) {
			// A failure stops reading rows; the exception is printed and the cursor is still
			// closed in finally.
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}
}
