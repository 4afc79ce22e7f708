/*
 * Answers local-library browse and search requests from the device's MediaStore audio data and
 * tells listeners when that data changes. searchByQuery parses an object id: the root yields a
 * fixed list of six category folders, and any other id goes to each category query in turn until
 * one returns a non-null list. The search methods build a one-column LIKE filter and reuse the
 * matching category query. A content observer clears MediaCache and schedules a delayed
 * main-thread dispatch. That dispatch raises a saved generation number and passes it to every
 * registered listener. initialize must run before getInstance, and registerObserver before any
 * change is reported.
 */
package com.pribenix.akconnect.local.browse;

import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.MediaStore;

import com.pribenix.akconnect.R;
import com.pribenix.akconnect.local.item.LocalContainer;
import com.pribenix.akconnect.model.AppPreferences;
import com.pribenix.akconnect.model.BrowseCategory;
import com.pribenix.akconnect.model.media2.ContainerType;
import com.pribenix.akconnect.model.media2.ContentObject;
import com.pribenix.akconnect.util.PermissionUtils;
import com.pribenix.akconnect.util.StorageManager;
import com.pribenix.upnp.browse2.ContentCategories;
import com.pribenix.upnp.browse2.ObjectId;
import com.pribenix.upnp.log.LogUtil;
import com.pribenix.upnp.log.QueryBuilder;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class BrowseManager
{
	// Singleton variable
	private static BrowseManager	instance	= null;

	/**
	 * Held weakly, so getContext returns null once the context has been collected.
	 */
	private final WeakReference<Context> contextRef;
	private final String tag = LogUtil.getTag(BrowseManager.class);
	private final List<Listener> listeners = new ArrayList<Listener>();
	private MessageHandler			handler;
	private ContentObserver			observer;
	private final int				mode;
	/**
	 * The counter handed to listeners. It starts from the value saved in AppPreferences and rises
	 * by one on each dispatch or registerObserver call, and each new value is saved.
	 */
	private long					generation;
	/**
	 * Delay window, in milliseconds, that merges a burst of media changes into one notification.
	 */
	private final int				notifyDelayMs;

	/**
	 * Runs dispatchChange when the delayed DISPATCH_CHANGE message arrives; any other message code
	 * is ignored.
	 */
	private class MessageHandler extends Handler {
		static final int	DISPATCH_CHANGE	= 1;

		MessageHandler(Looper looper) {
			super(looper);
		}

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case DISPATCH_CHANGE:
					dispatchChange();
					break;

				default:
					break;
			}
		}
	}

	public static BrowseManager getInstance() {
		if (instance == null)
			throw new IllegalStateException(
					"Not initialized. You must call BrowseManager.initialize() before getInstance()");
		return instance;
	}

	private BrowseManager(Context context) {
		mode = 1;
		notifyDelayMs = 500;
		generation = 0;
		handler = null;
		// The no-argument Handler binds to the looper of the thread running this constructor, so
		// onChange is delivered on that thread.
		observer = new ContentObserver(new Handler()) {
			@Override
			public void onChange(boolean selfChange, Uri uri) {
				super.onChange(selfChange, uri);
				if (LogUtil.isEnabled()) {
					LogUtil.error(tag, String.format(Locale.US, "##### Content changed(selfChange: %s, uri: %s) #####", selfChange ? "true" : "false", uri));
				}

				// The cache is cleared at once while the listener notification waits out the
				// delay, so loads made in between do not read entries from before the change.
				invalidateCache();
				scheduleNotify();
			}
		};

		contextRef = new WeakReference<Context>(context);
		// Counting resumes from the saved value, so generations keep rising across app restarts
		// instead of starting again at 0.
		generation = AppPreferences.getLastUpdateId(context);
		// Bound to the main looper, so dispatchChange and every listener callback run on the main
		// thread.
		handler = new MessageHandler(Looper.getMainLooper());
	}

	/**
	 * Initialize BrowseManager.
	 * @param context
	 *            Context of the app.
	 */
	public static synchronized void initialize(Context context) {
		// Later calls are ignored and keep the first context; StorageManager is initialized only
		// together with the first instance.
		if (instance == null) {
			instance = new BrowseManager(context);
			StorageManager.initialize(context);
		}
	}

	/**
	 * Builds the root listing: one folder container per category in the order shown, each with no
	 * parent, the category's id string and a localized title.
	 */
	private List<ContentObject> listCategories(long startIndex) {
		// All six categories fit in one page, so any page after the first gets null; maxCount is
		// not used.
		if (startIndex > 0) {
			return null;
		}

		List<ContentObject> categories = new ArrayList<ContentObject>();
		Context context = getContext();

		for (ContentCategories.ContentCategory category : new ContentCategories.ContentCategory[] {
				ContentCategories.ContentCategory.SONGS,
				ContentCategories.ContentCategory.ARTISTS,
				ContentCategories.ContentCategory.ALBUMS,
				ContentCategories.ContentCategory.GENRES2,
				ContentCategories.ContentCategory.FOLDERS,
				ContentCategories.ContentCategory.PLAYLISTS }) {
			String title = null;
			switch (category) {
				case SONGS:
					title = context.getString(R.string.library_songs_u);
					break;
				case ARTISTS:
					title = context.getString(R.string.library_artists_u);
					break;
				case ALBUMS:
					title = context.getString(R.string.library_albums_u);
					break;
				case GENRES2:
					title = context.getString(R.string.library_genres_u);
					break;
				case FOLDERS:
					title = context.getString(R.string.library_folder_u);
					break;
				case PLAYLISTS:
					title = context.getString(R.string.library_playlists_u);
					break;
				default:
					continue;
			}

			LocalContainer container = new LocalContainer(
					null,	// parentId
					category.getIdString(),		// id
					title,	// title
					ContainerType.FOLDER	// type
			);
			categories.add(container);
		}

		return categories;
	}

	// Doubles quotes so the search term stays inside the quoted LIKE pattern
	private static String escapeQuotes(String value) {
		// null passes through unchanged; the input a"b becomes a""b.
		return value == null ? null : value.replace("\"", "\"\"");
	}

	/**
	 * Only a one-part SONGS id is handled; any other id returns null so searchByQuery can try the
	 * next category.
	 */
	private List<ContentObject> querySongs(ObjectId id, long startIndex, long maxCount, String filter) {
		if (id.getCategory() == ContentCategories.ContentCategory.SONGS && id.getPartCount() == 1) {
			SongList songs = new SongList(getContext(), id.getObjectId());
			songs.setRange(startIndex, maxCount);
			songs.setFilter(filter);

			return songs.load();
		}

		return null;
	}

	private List<ContentObject> searchSongs(String query, long startIndex, long maxCount) {
		ObjectId searchRoot = new ObjectId(ContentCategories.ContentCategory.SONGS.getIdString());
		// For the query love the filter reads title like "%love%"; each doubled %% in the format
		// string produces one literal %.
		String filter = String.format(Locale.US, "%s like \"%%%s%%\"", MediaStore.Audio.Media.TITLE, escapeQuotes(query));

		return querySongs(searchRoot, startIndex, maxCount, filter);
	}

	/**
	 * A one-part id lists albums and a two-part id lists the songs chosen by getLevel2; other
	 * depths, or ids of another category, give null.
	 */
	private List<ContentObject> queryAlbums(ObjectId id, long startIndex, long maxCount, String filter) {
		if (id.getCategory() == ContentCategories.ContentCategory.ALBUMS) {
			int partCount = id.getPartCount();
			ItemSource source = null;
			if (partCount == 1) {
				source = new AlbumList(getContext(), id.getObjectId());
			} else if(partCount == 2){
				source = new SongList(getContext(), id.getObjectId(), null, null, id.getLevel2());
			}

			if (source != null) {
				source.setRange(startIndex, maxCount);
				source.setFilter(filter);
			}

			return source != null ? source.load() : null;
		}

		return null;
	}

	private List<ContentObject> searchAlbums(String query, long startIndex, long maxCount) {
		ObjectId searchRoot = new ObjectId(ContentCategories.ContentCategory.ALBUMS.getIdString());
		// The root id has one part, so this filter narrows the album list, not a song list.
		String filter = String.format(Locale.US, "%s like \"%%%s%%\"", MediaStore.Audio.Media.ALBUM, escapeQuotes(query));

		return queryAlbums(searchRoot, startIndex, maxCount, filter);
	}

	/**
	 * One part lists artists, two parts list the albums chosen by getLevel3, and three parts list
	 * the songs chosen by both getLevel3 and getLevel2; other depths give null.
	 */
	private List<ContentObject> queryArtists(ObjectId id, long startIndex, long maxCount, String filter) {
		if (id.getCategory() == ContentCategories.ContentCategory.ARTISTS) {
			int partCount = id.getPartCount();
			ItemSource source = null;
			if (partCount == 1) {
				source = new ArtistList(getContext(), id.getObjectId());
			} else if(partCount == 2){
				source = new AlbumList(getContext(), id.getObjectId(), id.getLevel3());
			} else if(partCount == 3){
				source = new SongList(getContext(), id.getObjectId(), null, id.getLevel3(), id.getLevel2());
			}

			if (source != null) {
				source.setRange(startIndex, maxCount);
				source.setFilter(filter);
			}

			return source != null ? source.load() : null;
		}

		return null;
	}

	private List<ContentObject> searchArtists(String query, long startIndex, long maxCount) {
		ObjectId searchRoot = new ObjectId(ContentCategories.ContentCategory.ARTISTS.getIdString());
		String filter = String.format(Locale.US, "%s like \"%%%s%%\"", MediaStore.Audio.Media.ARTIST, escapeQuotes(query));

		return queryArtists(searchRoot, startIndex, maxCount, filter);
	}

	/**
	 * One part lists genres; two parts list the songs chosen by getLevel4.
	 */
	private List<ContentObject> queryGenres(ObjectId id, long startIndex, long maxCount, String filter) {
		if (id.getCategory() == ContentCategories.ContentCategory.GENRES2) {
			int partCount = id.getPartCount();
			ItemSource source = null;
			if(partCount == 1) {
				source = new GenreSource(getContext(), id.getObjectId());
			} else if (partCount == 2){
				source = new SongList(getContext(), id.getObjectId(), id.getLevel4(), null, null);
			}

			if (source != null) {
				source.setRange(startIndex, maxCount);
				source.setFilter(filter);
			}

			return source != null ? source.load() : null;
		}

		return null;
	}

	/**
	 * One part lists playlists; two parts list the songs chosen by getLevel5.
	 */
	private List<ContentObject> queryPlaylists(ObjectId id, long startIndex, long maxCount, String filter) {
		if (id.getCategory() == ContentCategories.ContentCategory.PLAYLISTS) {
			int partCount = id.getPartCount();
			ItemSource source = null;
			if (partCount == 1) {
				source = new PlaylistSource(getContext(), id.getObjectId());
			} else if (partCount == 2){
				source = new SongList(getContext(), id.getObjectId(), id.getLevel5());
			}

			if (source != null) {
				source.setRange(startIndex, maxCount);
				source.setFilter(filter);
			}

			return source != null ? source.load() : null;
		}

		return null;
	}

	private List<ContentObject> queryFolders(ObjectId id, long startIndex, long maxCount, String filter) {
		// Unlike the other categories, every depth from one part up goes to FolderSource, which
		// receives getLevel6 and getTitle.
		if (id.getCategory() == ContentCategories.ContentCategory.FOLDERS && id.getPartCount() >= 1) {
			FolderSource source = new FolderSource(getContext(), id.getObjectId(), id.getLevel6(), id.getTitle());
			source.setRange(startIndex, maxCount);
			source.setFilter(filter);

			return source.load();
		}
		return null;
	}

	private void invalidateCache() {
		MediaCache.getInstance().clear();
	}

	/**
	 * Increments first and saves before returning: from 7 it stores and returns 8.
	 */
	private long nextGeneration() {
		AppPreferences.setLastUpdateId(getContext(), ++generation);

		return generation;
	}

	/**
	 * Copies under the lock, so a listener may add or remove listeners during the callback loop
	 * without breaking the iteration.
	 */
	private Listener[] snapshotListeners() {
		synchronized (listeners) {
			return listeners.toArray(new Listener[listeners.size()]);
		}
	}

	/**
	 * Each change cancels the pending message and starts a new 500 ms wait. Changes at 0, 200 and
	 * 400 ms produce a single dispatch near 900 ms.
	 */
	private void scheduleNotify() {
		handler.removeMessages(MessageHandler.DISPATCH_CHANGE);
		handler.sendEmptyMessageDelayed(MessageHandler.DISPATCH_CHANGE, notifyDelayMs);
	}

	/**
	 * Every listener receives the same new generation value.
	 */
	private void dispatchChange() {
		long generation = nextGeneration();

		for (Listener listener : snapshotListeners()) {
			listener.onGenerationChanged(generation);
		}
	}

	private Context getContext() {
		return contextRef.get();
	}

	public interface Listener {
		void onGenerationChanged(long generation);
	}

	/**
	 * Only SONGS, ARTISTS and ALBUMS can be searched; other types, or missing storage permission,
	 * give null.
	 */
	public List<ContentObject> searchByType(BrowseCategory type, String query, long startIndex, long maxCount) {
		List<ContentObject> items = null;
		if (PermissionUtils.hasStoragePermissions(getContext()) == false)
			return items;

		if (type == BrowseCategory.SONGS) {
			items = searchSongs(query, startIndex, maxCount);
		} else if (type == BrowseCategory.ARTISTS) {
			items = searchArtists(query, startIndex, maxCount);
		} else if (type == BrowseCategory.ALBUMS) {
			items = searchAlbums(query, startIndex, maxCount);
		}

		return items;
	}

	/**
	 * Returns null without storage permission or when no category query accepts the id. Each query
	 * checks its own category, so at most one of them can return a list, whatever the order of the
	 * chain.
	 */
	public List<ContentObject> searchByQuery(String objectId, long startIndex, long maxCount) {
		List<ContentObject> items = null;
		if (PermissionUtils.hasStoragePermissions(getContext()) == false)
			return items;

		ObjectId id = new ObjectId(objectId);
		if (id.isRoot()) {
			items = listCategories(startIndex);
		} else {
			items = querySongs(id, startIndex, maxCount, null);

			if (items == null) {
				items = queryAlbums(id, startIndex, maxCount, null);
			}

			if (items == null) {
				items = queryArtists(id, startIndex, maxCount, null);
			}

			if (items == null) {
				items = queryGenres(id, startIndex, maxCount, null);
			}

			if (items == null) {
				items = queryPlaylists(id, startIndex, maxCount, null);
			}

			if (items == null) {
				items = queryFolders(id, startIndex, maxCount, null);
			}
		}

		return items;
	}

	public void addListener(Listener listener) {
		synchronized (listeners) {
			// Duplicates, judged by equals, are ignored, so a listener added twice is notified
			// once per dispatch.
			if (!listeners.contains(listener))
				listeners.add(listener);
		}
	}

	/**
	 * True when the track query returns at least one row. Any exception is printed and gives
	 * false, and the cursor is closed in finally.
	 */
	public boolean hasTrack(String trackId) {
		boolean rtn = false;

		Cursor cursor = null;
		try {
			cursor = QueryBuilder.query(getContext(), MediaQueries.queryTrackById(trackId));

			if (cursor != null && cursor.getCount() > 0) {
				rtn = true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}

		return rtn;
	}

	/**
	 * Clears the cache and raises the generation without notifying listeners. It then watches the
	 * external audio URI together with its descendant URIs.
	 */
	public void registerObserver() {
		invalidateCache();
		nextGeneration();

		getContext().getContentResolver().registerContentObserver(android.provider.MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, true, observer);
	}

	public void removeListener(Listener listener) {
		synchronized (listeners) {
			listeners.remove(listener);
		}
	}

	/**
	 * Pending dispatches are dropped first, so no notification fires after unregistering.
	 */
	public void unregisterObserver() {
		handler.removeCallbacksAndMessages(null);
		getContext().getContentResolver().unregisterContentObserver(observer);
	}

	public long getGeneration() {
		return generation;
	}
}
