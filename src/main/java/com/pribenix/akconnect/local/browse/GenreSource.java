/*
 * Lists every row of the genres query set in the constructor as a GENRE container, using the
 * genre's _ID as its id and its name as its title.
 */
package com.pribenix.akconnect.local.browse;

import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;

import com.pribenix.akconnect.local.item.LocalContainer;
import com.pribenix.akconnect.model.media2.ContainerType;
import com.pribenix.upnp.log.QueryBuilder;

public class GenreSource extends BaseMediaList
{
	public GenreSource(Context context, String parentId) {
		super(context, parentId);
		this.setProgressListener(MediaQueries.queryGenres(null));
	}

	@Override
	protected void loadItems() {
		Cursor cursor = null;
		try {
			cursor = QueryBuilder.query(getContext(), getProgressListener());
			if (cursor != null && cursor.moveToFirst()) {
				do {
					String	id		= cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Genres._ID));
					String	name	= cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Genres.NAME));
					addAlbum(new LocalContainer(getFilter(), id, name, ContainerType.GENRE));
				} while (cursor.moveToNext());
			}
		} catch (Exception e) {
			// A failure stops the loop; the exception is printed and the cursor is still closed in
			// finally.
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}
}
