/*
 * Lists one level of local storage as browse items by reading MediaStore's Files table. With no
 * folder id and several volumes, loadItems lists each volume as a folder container. With exactly
 * one volume the constructor selects it directly, and with an id it queries the files under that
 * volume's path. A row becomes a folder container when its path is a directory on disk, or an
 * audio item whose metadata comes from lookupSong. lookupSong reads MediaCache and falls back to a
 * track query.
 */
package com.pribenix.akconnect.local.browse;

import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;
import android.provider.MediaStore.Files;

import com.pribenix.akconnect.R;
import com.pribenix.akconnect.local.item.LocalAudioItem;
import com.pribenix.akconnect.local.item.LocalContainer;
import com.pribenix.akconnect.model.media2.ContainerType;
import com.pribenix.akconnect.model.media2.MediaItem;
import com.pribenix.akconnect.util.StorageManager;
import com.pribenix.upnp.log.PathUtil;
import com.pribenix.upnp.log.QueryBuilder;

import java.io.File;

public class FolderSource extends BaseMediaList {
	/**
	 * Parsed as an integer for getPathById, so a non-numeric value throws NumberFormatException in
	 * the constructor. When it is null, loadItems lists the volumes.
	 */
	private String folderId;

	public FolderSource(Context context, String parentId, String sourcePath, String source) {
		super(context, parentId);
		this.folderId = sourcePath;
		if (this.folderId == null) {
			StorageManager.StorageVolume[] volumes = StorageManager.getInstance().getAvailableVolumes();
			if (volumes != null) {
				// With exactly one volume the volume level is skipped and its files are shown at
				// once; with zero or several volumes folderId stays null.
				if (volumes.length == 1) {
					StorageManager.StorageVolume volume = volumes[0];
					this.folderId = String.valueOf(volume.getId());
					// Appends $ and the volume id to the current getFilter value; for volume 3, X
					// becomes X$3.
					this.setFilter2(getFilter() + "$" + folderId);
					this.setProgressListener(MediaQueries.queryFiles(volume.getPath(), null));
				}
			}
		} else {
			// The source argument reaches the files query only on this path; the single-volume
			// path passes null instead.
			this.setProgressListener(MediaQueries.queryFiles(StorageManager.getInstance().getPathById(Integer.parseInt(this.folderId)), source));
		}
	}

	@Override
	protected void loadItems() {
		if (folderId == null) {
			StorageManager.StorageVolume[] volumes = StorageManager.getInstance().getAvailableVolumes();
			// A null or empty volume array yields no items.
			if (volumes != null && volumes.length > 0) {
				for (StorageManager.StorageVolume volume : volumes) {
					String title = null;
					String sourcePath = String.valueOf(volume.getId());

					// Emulated volumes get the internal-storage title and all other volumes the
					// SD-card title.
					if (volume.isEmulated()) {
						title = getContext().getString(R.string.library_internal_storage);
					} else {
						title = getContext().getString(R.string.library_sd_card);
					}

					addAlbum(new LocalContainer(getFilter(), sourcePath, title, ContainerType.FOLDER));
				}
			}
			return;
		}

		Cursor cursor = null;
		try {
			cursor = QueryBuilder.query(getContext(), getProgressListener());
			if (cursor != null && cursor.moveToFirst()) {
				do {
					String id = cursor.getString(cursor.getColumnIndexOrThrow(Files.FileColumns._ID));
					int mediaType = cursor.getInt(cursor.getColumnIndexOrThrow(Files.FileColumns.MEDIA_TYPE));
					String type = cursor.getString(cursor.getColumnIndexOrThrow(Files.FileColumns.MIME_TYPE));
					String sourcePath = cursor.getString(cursor.getColumnIndexOrThrow(Files.FileColumns.DATA));
					long size = cursor.getLong(cursor.getColumnIndexOrThrow(Files.FileColumns.SIZE));
					// Rows without a path are dropped before any type check.
					if (sourcePath == null || sourcePath.isEmpty()) {
						continue;
					}

					String title = PathUtil.getFileName(sourcePath);
					// Whether the path is a directory is decided by the file system, not by the
					// row. Such rows become folder containers that carry the row id and the full
					// path.
					if (new File(sourcePath).isDirectory()) {
						addAlbum(new LocalContainer(getFilter(), id, title, sourcePath, ContainerType.FOLDER));
					} else if (mediaType == Files.FileColumns.MEDIA_TYPE_AUDIO) {
						String genre = null;
						String artist = null;
						String album = null;
						String albumId = null;
						String albumArt = null;
						String composer = null;
						String year = null;
						int trackNumber = 0;
						long duration = 0L;
						// The metadata fields stay null or 0 when lookupSong finds no track row.
						MediaCache.CachedSong song = lookupSong(id);
						if (song != null) {
							genre		= song.getGenre();
							artist		= song.getArtist();
							album		= song.getAlbum();
							albumId		= song.getAlbumId();
							albumArt	= song.getAlbumArtPath();
							composer	= song.getComposer();
							year		= song.getYear();
							trackNumber	= song.getTrackNumber();
							duration	= song.getDuration();
						}

						addSong(new LocalAudioItem(getFilter(), id, title, genre, artist, album, albumId, albumArt, composer, year, trackNumber, duration, sourcePath, size, type));
					} else {
						addSong((MediaItem) null);
					}

				} while (cursor.moveToNext());
			}
		} catch (Exception e) {
			// Any failure stops reading further rows; the exception is printed, not rethrown, and
			// the cursor is still closed.
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	/**
	 * Checks MediaCache first and queries the track only on a miss, then caches what it read.
	 * Genre and album-art path are filled afterwards, each only while it is still null.
	 */
	private MediaCache.CachedSong lookupSong(String trackId) {
		MediaCache.CachedSong song = MediaCache.getInstance().getEntry(trackId);
		if (song == null) {
			Cursor cursor = null;
			try {
				cursor = QueryBuilder.query(getContext(), MediaQueries.queryTrackById(trackId));
				// Only the first row is read; with no row, song stays null and nothing is cached.
				if (cursor != null && cursor.moveToFirst()) {
					String composer				= cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.COMPOSER));
					String artist				= cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.ARTIST));
					long duration				= cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DURATION));
					String album				= cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.ALBUM));
					String albumId				= cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.ALBUM_ID));
					int trackNumber				= cursor.getInt(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.TRACK));
					String year					= cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.YEAR));

					song = new MediaCache.CachedSong();
					song.setArtist(artist);
					song.setAlbum(album);
					song.setAlbumId(albumId);
					song.setComposer(composer);
					song.setYear(year);
					song.setTrackNumber(trackNumber);
					song.setDuration(duration);

					MediaCache.getInstance().putEntry(trackId, song);
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}
		}

		if (song != null) {
			if (song.getGenre() == null) {
				song.setGenre(getGenreName(trackId));
			}

			if (song.getAlbumArtPath() == null) {
				// The album id saved above is what this art-path lookup depends on.
				song.setAlbumArtPath(getAlbumArtPath(song.getAlbumId()));
			}
		}

		return song;
	}
}
