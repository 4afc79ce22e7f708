/*
 * Builds QueryBuilder descriptions for the device's MediaStore audio and file tables. Each static
 * factory pairs a content URI with one of the projection arrays declared here, a selection with ?
 * placeholders, its selection arguments and a sort order. Nothing here runs a query: callers
 * receive the QueryBuilder and execute it themselves. The track-by-id, genre-member and
 * playlist-member factories return null for a null or empty id. The album and genre factories
 * parse a non-null id as a number and fall back to the whole table when the id is null.
 */
package com.pribenix.akconnect.local.browse;

import android.net.Uri;
import android.provider.BaseColumns;
import android.provider.MediaStore;

import com.pribenix.upnp.log.QueryBuilder;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class MediaQueries {

    /**
     * Base URI for album cover images; buildAlbumArtUri appends an album id to it as the last path
     * segment.
     */
    public static final Uri ALBUM_ART_URI = Uri.parse("content://media/external/audio/albumart");

	/**
	 * Projection shared by the track queries on the audio media table and by the genre member URI.
	 */
	public static final String[] TRACK_COLUMNS = new String[] {
			  MediaStore.Audio.Media._ID,
			  MediaStore.Audio.Media.TITLE,
			  MediaStore.Audio.Media.DATA, 
			  MediaStore.Audio.Media.COMPOSER,
			  MediaStore.Audio.Media.ARTIST,
			  MediaStore.Audio.Media.MIME_TYPE,
			  MediaStore.Audio.Media.SIZE,
			  MediaStore.Audio.Media.DURATION,
			  MediaStore.Audio.Media.ALBUM,
			  MediaStore.Audio.Media.ALBUM_ID,
			  MediaStore.Audio.Media.TRACK,
			  MediaStore.Audio.Media.YEAR
		};

	/**
	 * Playlist member rows keep the track id in audio_id. The alias exposes it under _id, so the
	 * remaining columns and the id line up with TRACK_COLUMNS.
	 */
	public static final String[] TRACK_ALIAS_COLUMNS = new String[] {
			  "audio_id AS _id",
			  MediaStore.Audio.Media.TITLE,
			  MediaStore.Audio.Media.DATA, 
			  MediaStore.Audio.Media.COMPOSER,
			  MediaStore.Audio.Media.ARTIST,
			  MediaStore.Audio.Media.MIME_TYPE,
			  MediaStore.Audio.Media.SIZE,
			  MediaStore.Audio.Media.DURATION,
			  MediaStore.Audio.Media.ALBUM,
			  MediaStore.Audio.Media.ALBUM_ID,
			  MediaStore.Audio.Media.TRACK,
			  MediaStore.Audio.Media.YEAR
		};
	
	public static final String[] ALBUM_COLUMNS = new String[] {
		  MediaStore.Audio.Albums._ID,
		  MediaStore.Audio.Albums.ALBUM,
		  MediaStore.Audio.Albums.ALBUM_ART,
		  MediaStore.Audio.Albums.ARTIST,
		  MediaStore.Audio.Albums.NUMBER_OF_SONGS
	};
	
	public static final String[] ARTIST_COLUMNS = new String[]{
		  MediaStore.Audio.Artists._ID,
		  MediaStore.Audio.Artists.ARTIST,
		  MediaStore.Audio.Artists.NUMBER_OF_ALBUMS
	};

	public static final String[] GENRE_COLUMNS = new String[]{
		  MediaStore.Audio.Genres._ID,
		  MediaStore.Audio.Genres.NAME
	};

	public static final String[] PLAYLIST_COLUMNS = new String[] {
		MediaStore.Audio.Playlists._ID,
		MediaStore.Audio.Playlists.NAME
	};
	
	/**
	 * Columns read from the generic files table, including PARENT, which queryFiles filters on.
	 */
	public static final String[] FILE_COLUMNS = new String[] {
		MediaStore.Files.FileColumns._ID,
		MediaStore.Files.FileColumns.MEDIA_TYPE,
		MediaStore.Files.FileColumns.MIME_TYPE,
		MediaStore.Files.FileColumns.PARENT,
		MediaStore.Files.FileColumns.TITLE,
		MediaStore.Files.FileColumns.DISPLAY_NAME,
		MediaStore.Files.FileColumns.DATA,
		MediaStore.Files.FileColumns.SIZE
	};


    /**
     * Every artist, with no selection, sorted by name using the LOCALIZED collation.
     */
    public static QueryBuilder queryArtists() {
    	return new QueryBuilder(
    						MediaStore.Audio.Artists.EXTERNAL_CONTENT_URI, 
    						ARTIST_COLUMNS,
    						null, null, 
    						null, 
    						MediaStore.Audio.Artists.ARTIST + " COLLATE LOCALIZED ASC");
    }
    
    /**
     * A null or empty id gives null instead of a builder, so callers must check the result before
     * running it.
     */
    public static QueryBuilder queryTrackById(String id) {
        if ( id == null || id.isEmpty()) {
            return null;
        }
        return new QueryBuilder(
        					MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
        					TRACK_COLUMNS,
        					String.format(Locale.US, "%s=? AND %s=1", BaseColumns._ID, MediaStore.Audio.Media.IS_MUSIC),
        					new String[] {id},
        					null,
        					MediaStore.Audio.Media.TITLE + " COLLATE LOCALIZED ASC");
    }

    /**
     * Scopes tracks to an artist, an album, both, or neither. Each given id appends "AND column=?"
     * and adds one argument in the same order, keeping placeholders and arguments aligned. The
     * sort comes from the first scope set: artist gives artist key, album key, track, title; album
     * alone gives album key, track, title; neither gives title. Example: artistId "7" and albumId
     * "3" give "is_music=1 AND artist_id=? AND album_id=?" with arguments ["7","3"] and the artist
     * sort.
     */
    public static QueryBuilder queryTracks(String artistId, String albumId) {
    	StringBuilder where = new StringBuilder(MediaStore.Audio.Media.IS_MUSIC + "=1");    	
    	// ids are passed as selection arguments, not written into the SQL
    	List<String> whereArgs = new ArrayList<String>();
    	// Stays null until a scope picks an order, so the artist branch, checked first, wins when
    	// both ids are given.
    	String sortOrder = null;
    	
    	if ( artistId != null)  {
    		if ( where.length() > 0 ) {
    			where.append(" AND ");
    		}
    		where.append(String.format(Locale.US, "%s=?", MediaStore.Audio.Media.ARTIST_ID));
    		whereArgs.add(artistId);
    		if ( sortOrder == null ) {
    			sortOrder = MediaStore.Audio.Media.ARTIST_KEY 
    						+ ", " + MediaStore.Audio.Media.ALBUM_KEY
    						+ ", " + MediaStore.Audio.Media.TRACK 
    						+ ", " + MediaStore.Audio.Media.TITLE + " COLLATE LOCALIZED ASC";
    		}
    	}

    	if ( albumId != null ) {
    		if ( where.length() > 0 ) {
    			where.append(" AND ");
    		}
    		where.append(String.format(Locale.US, "%s=?", MediaStore.Audio.Media.ALBUM_ID));
    		whereArgs.add(albumId);
    		if ( sortOrder == null ) {
    			sortOrder = MediaStore.Audio.Media.ALBUM_KEY
    					+ ", " + MediaStore.Audio.Media.TRACK 
    					+ ", " + MediaStore.Audio.Media.TITLE + " COLLATE LOCALIZED ASC";
    		}
    	}        
    	
    	if ( sortOrder == null ) {
    		sortOrder = MediaStore.Audio.Media.TITLE + " COLLATE LOCALIZED ASC";
    	}
        
    	return new QueryBuilder(
        					MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, 
        					TRACK_COLUMNS,
        					where.length() > 0 ? where.toString() : null,
        					whereArgs.isEmpty() ? null : whereArgs.toArray(new String[whereArgs.size()]),
        					null,
        					sortOrder);
    }

	/**
	 * Lists playlists whose name is not empty, sorted by name with the default collation.
	 */
	public static QueryBuilder queryPlaylists() {
		return new QueryBuilder(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, PLAYLIST_COLUMNS, 
				MediaStore.Audio.Playlists.NAME + "!=''", null, null, MediaStore.Audio.Playlists.NAME);
	}

	/**
	 * A null or empty genre id gives null; a non-numeric one makes Long.parseLong throw
	 * NumberFormatException.
	 */
	public static QueryBuilder queryGenreTracks(final String genreId) {
		if ( genreId == null || genreId.isEmpty() ) {
			return null;
		}
    	// The genre is selected through the members URI, so the selection only has to keep music
    	// rows.
    	return new QueryBuilder(
        					MediaStore.Audio.Genres.Members.getContentUri("external", Long.parseLong(genreId)),
        					TRACK_COLUMNS,
        					MediaStore.Audio.Media.IS_MUSIC + "=1",
        					null,
        					null,
        					MediaStore.Audio.Media.TITLE + " COLLATE LOCALIZED ASC");
	}

	/**
	 * Lists rows whose PARENT equals parentId, or "0" when parentId is null, and whose DATA
	 * matches path followed by LIKE wildcards. The results are ordered by is_music, then by path,
	 * ignoring case.
	 */
	public static QueryBuilder queryFiles(String path, String parentId) {
		return new QueryBuilder(
							MediaStore.Files.getContentUri("external"),
							FILE_COLUMNS,
							String.format(Locale.US, "%s=? AND %s LIKE ?", 
											MediaStore.Files.FileColumns.PARENT, 
											MediaStore.Files.FileColumns.DATA), 
							new String[] {(parentId == null) ? "0" : parentId, path + "%%"}, 
							null,
							MediaStore.Audio.Media.IS_MUSIC + ", " + MediaStore.Files.FileColumns.DATA + " COLLATE NOCASE");
	}

	/**
	 * Returns the members of one playlist in their stored play order. A null or empty id gives
	 * null, and a non-numeric id throws NumberFormatException.
	 */
	public static QueryBuilder queryPlaylistMembers(String playlistId) {
		if ( playlistId == null || playlistId.isEmpty() ) {
			return null;
		}
		return new QueryBuilder(MediaStore.Audio.Playlists.Members.getContentUri("external", Long.parseLong(playlistId)), 
				TRACK_ALIAS_COLUMNS, null, null, null, MediaStore.Audio.Playlists.Members.PLAY_ORDER);
	}

	/**
	 * With an artistId, the query goes through that artist's albums URI; with null, it covers
	 * every album. Both cases sort by album name.
	 */
	public static QueryBuilder queryAlbums(String artistId) {
		return new QueryBuilder(
							(artistId != null) ? MediaStore.Audio.Artists.Albums.getContentUri("external", Long.parseLong(artistId)) : MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI, 
							ALBUM_COLUMNS,
							null, null, null,
							MediaStore.Audio.Albums.ALBUM + " COLLATE LOCALIZED ASC");
	}
	
	/**
	 * With an audioId, the query lists only the genres of that track; the id is parsed as an int,
	 * so it must fit that range. With null, it lists all genres.
	 */
	public static QueryBuilder queryGenres(String audioId) {
		return new QueryBuilder(
							(audioId != null) ? MediaStore.Audio.Genres.getContentUriForAudioId("external", Integer.parseInt(audioId)) : MediaStore.Audio.Genres.EXTERNAL_CONTENT_URI,
							GENRE_COLUMNS,
							null, null, null,
							MediaStore.Audio.Genres.NAME + " COLLATE LOCALIZED ASC");
	}
	
	/**
	 * Reads only the ALBUM_ART column of the album row whose _id equals albumId.
	 */
	public static QueryBuilder queryAlbumArt(String albumId) {
		return new QueryBuilder(
							MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI, 
							new String[] {MediaStore.Audio.Albums.ALBUM_ART},
							BaseColumns._ID + "=?",
							new String[] {String.valueOf(albumId)},
							null, null);
	}
	
    /**
     * Creates an album art uri based on the album ID
     * @return The album art uri
     */
    public static Uri buildAlbumArtUri(String albumId) {
    	// A null or empty id returns null; otherwise, for example, album id 42 becomes
    	// ALBUM_ART_URI with a final path segment of 42.
    	return (albumId == null || albumId.isEmpty()) ? null : Uri.withAppendedPath(ALBUM_ART_URI, albumId);
    }
}
