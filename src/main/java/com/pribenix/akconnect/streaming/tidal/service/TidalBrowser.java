/*
 * Turns a grouping id into one page of ContentObject rows for the Tidal browsing tree, and also
 * serves the user's own playlists and keyword search. The public browse looks up a tree node
 * through the tree manager and expands its children. A lone variable child is fetched page by
 * page. Several children are listed only on the first page, with static children shown as folders
 * and variable children fetched inline. Every fetch runs a blocking Retrofit call through the
 * delegate's service, wraps each result with its absolute position, and writes any failure into
 * the caller's exception object. initialize must be called once before getInstance.
 */
package com.pribenix.akconnect.streaming.tidal.service;

import android.content.Context;

import com.pribenix.akconnect.model.media2.ContentObject;
import com.pribenix.akconnect.streaming.tidal.items.AlbumItem;
import com.pribenix.akconnect.streaming.tidal.items.ArtistItem;
import com.pribenix.akconnect.streaming.tidal.items.CategoryItem;
import com.pribenix.akconnect.streaming.tidal.items.FolderItem;
import com.pribenix.akconnect.streaming.tidal.items.TidalPlaylistItem;
import com.pribenix.akconnect.streaming.tidal.items.TrackItem;
import com.pribenix.akconnect.streaming.tidal.request.TidalServiceException;
import com.pribenix.akconnect.streaming.tidal.service.TidalCategory.Filter;
import com.pribenix.akconnect.streaming.tidal.service.TidalTreeManager.TidalAlbumsItem;
import com.pribenix.akconnect.streaming.tidal.service.TidalTreeManager.TidalArtistsItem;
import com.pribenix.akconnect.streaming.tidal.service.TidalTreeManager.TidalCategoryItem;
import com.pribenix.akconnect.streaming.tidal.service.TidalTreeManager.TidalPlaylistsItem;
import com.pribenix.akconnect.streaming.tidal.service.TidalTreeManager.TidalTracksItem;
import com.pribenix.akconnect.streaming.tidal.service.TidalTreeManager.TidalTreeItem;
import com.pribenix.akconnect.streaming.tidal.service.TidalTreeManager.TidalTreeType;
import com.pribenix.akconnect.streaming.tidal.service.TidalTreeManager.TidalVarTreeItem;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import retrofit2.Response;

/**
 * Errors that occur while loading a page are reported
 * through the TidalServiceException parameter.
 */
public class TidalBrowser {

	/**
	 * Process-wide instance. It is created only by initialize and read by getInstance, which
	 * throws while it is still null.
	 */
	private static TidalBrowser mInstance = null;
	
	/**
	 * Built from the context passed to initialize. It maps grouping ids to tree nodes and supplies
	 * the template items that search and getMyPlaylists attach to their rows.
	 */
	private final TidalTreeManager mTreeManager;
	
	private TidalBrowser(Context context) {
		mTreeManager = new TidalTreeManager(context);
	}
	
	/**
	 * Chooses a fetch helper by the runtime kind of varItem: category, playlists, artists, albums
	 * or tracks. It returns null when the delegate or varItem is null, or when varItem is none of
	 * these five kinds. The parent node is passed on only to getTracks, which reads its tree type.
	 * getCategories receives no limit.
	 */
	private List<ContentObject> browse(TidalServiceDelegate delegate, TidalTreeItem item, TidalVarTreeItem varItem, String groupingId, int offset, int limit, TidalServiceException exception) {
		
		List<ContentObject> items = null;
		
		if (delegate != null && varItem != null) {
			if (varItem instanceof TidalCategoryItem) {
				items = getCategories(delegate, (TidalCategoryItem) varItem, groupingId, offset, exception);
			} else if (varItem instanceof TidalPlaylistsItem) {
				items = getPlaylists(delegate, (TidalPlaylistsItem) varItem, groupingId, offset, limit, exception);
			} else if (varItem instanceof TidalArtistsItem) {
				items = getArtists(delegate, (TidalArtistsItem) varItem, groupingId, offset, limit, exception);
			} else if (varItem instanceof TidalAlbumsItem) {
				items = getAlbums(delegate, (TidalAlbumsItem) varItem, groupingId, offset, limit, exception);
			} else if (varItem instanceof TidalTracksItem) {
				items = getTracks(delegate, item, (TidalTracksItem) varItem, groupingId, offset, limit, exception);
			}
		}
		
		return items;
	}
	
	/**
	 * Replaces every occurrence of "{user}" with the delegate's user id, so "a/{user}/b" with user
	 * id 42 becomes "a/42/b". A null or empty url is returned as is, and the delegate is not
	 * consulted in that case. For a non-empty url, String.replace throws NullPointerException if
	 * the user id is null.
	 */
	private String completeUrl(TidalServiceDelegate delegate, String url) {
		String completeUrl = url;
		
		if (completeUrl != null && !completeUrl.isEmpty()) {
			completeUrl = completeUrl.replace("{user}", delegate.getUserId());
		}
		
		return completeUrl;
	}
	
	/**
	 * Returns null when the node has no usable url, and otherwise a list that may be empty. An
	 * empty list also results when the request failed, and the failure is then recorded in
	 * exception. Favorites and catalog albums use different endpoints and response shapes, but
	 * both number their rows from the offset the server reports.
	 */
	private List<ContentObject> getAlbums(TidalServiceDelegate delegate, TidalAlbumsItem albumsItem, String groupingId, int offset, int limit, TidalServiceException exception) {
		List<ContentObject> items = null;
		
		String url = completeUrl(delegate, albumsItem.getUrl());
		
		if (url != null && !url.isEmpty()) {
			// With a null or NONE sort option, both order and direction are null and are passed
			// through to the service call that way.
			String order = getSortOrder(delegate, albumsItem.getProperty().getSortOption());
			String direction = getSortDirection(delegate, albumsItem.getProperty().getSortOption());
			
			// The list is created only after the url check. This lets callers tell "no endpoint"
			// (null) from "nothing returned" (empty).
			items = new ArrayList<ContentObject>();
			
			if (albumsItem.getProperty().isFavorite()) {
				TidalItemList<TidalFavorite<TidalAlbum>> favorites = null;
				
				try {
					// The favorites request carries the session id but no app token, unlike the
					// catalog request below.
					Response<TidalItemList<TidalFavorite<TidalAlbum>>> response = delegate.getService().getFavoriteAlbums(url, delegate.getSessionId(), delegate.getCountryCode(), order, direction, offset, limit).execute();
					
					if (response.isSuccessful()) {
						favorites = response.body();
					} else {
						// When the error body cannot be turned into a TidalError, the generic
						// 500/999 pair is recorded instead.
						TidalError error = TidalServiceHelper.parseError(response);
						if (error != null) {
							exception.setError(error.getStatus(), error.getSubStatus(), error.getUserMessage());
						} else {
							exception.setError(500, 999, "Unknown error");
						}
						favorites = null;
					}
				} catch (Exception e) {
					// Network-level failures (IOException) are recorded as -1. Any other exception
					// thrown while building, running or converting the call is recorded as -2.
					if (e instanceof IOException) {
						exception.setError(-1, 0, null); 
					} else {
						exception.setError(-2, 0, null);
					}
					favorites = null;
				}
				
				if (favorites != null) {
					// The requested offset is replaced by the one the server echoes, so positions
					// follow the page the server actually returned.
					offset = favorites.getOffset();
					
					List<TidalFavorite<TidalAlbum>> fs = favorites.getItems();
					if (fs != null && !fs.isEmpty()) {
						int count = fs.size();
						for (int i = 0; i < count; i++) {
							TidalAlbum album = fs.get(i).getItem();
							// Favorite wrappers without an album are skipped, but i still
							// advances. If entry 1 of a page at offset 50 is empty, the rows get
							// positions 50, 52, 53 and so on.
							if (album != null) {
								items.add(new AlbumItem(albumsItem, groupingId, album, offset + i));
							}
						}
					}
				}
				
			} else {
				TidalItemList<TidalAlbum> albums = null;
				
				try {
					Response<TidalItemList<TidalAlbum>> response = delegate.getService().getAlbums(url, delegate.getAppToken(), delegate.getSessionId(), delegate.getCountryCode(), order, direction, offset, limit).execute();
					
					if (response.isSuccessful()) {
						albums = response.body();
					} else {
						TidalError error = TidalServiceHelper.parseError(response);
						if (error != null) {
							exception.setError(error.getStatus(), error.getSubStatus(), error.getUserMessage());
						} else {
							exception.setError(500, 999, "Unknown error");
						}
						albums = null;
					}
				} catch (Exception e) {
					if (e instanceof IOException) {
						exception.setError(-1, 0, null);
					} else {
						exception.setError(-2, 0, null);
					}
					albums = null;
				}
				
				if (albums != null) {
					offset = albums.getOffset();
					
					List<TidalAlbum> as = albums.getItems();
					if (as != null && !as.isEmpty()) {
						int count = as.size();
						for (int i = 0; i < count; i++) {
							TidalAlbum album = as.get(i);
							// Catalog entries are not null-checked, unlike the favorites branch,
							// so each list element becomes a row as it stands.
							items.add(new AlbumItem(albumsItem, groupingId, album, offset + i));
						}
					}
				}
			}
		}
		
		return items;
	}
	
	/**
	 * Mirrors getAlbums for artists. It returns null without a url, and otherwise a possibly empty
	 * list. Favorites omit the app token, and rows are numbered from the server-reported offset.
	 */
	private List<ContentObject> getArtists(TidalServiceDelegate delegate, TidalArtistsItem artistsItem, String groupingId, int offset, int limit, TidalServiceException exception) {
		List<ContentObject> items = null;
		
		String url = completeUrl(delegate, artistsItem.getUrl());
		
		if (url != null && !url.isEmpty()) {
			String order = getSortOrder(delegate, artistsItem.getProperty().getSortOption());
			String direction = getSortDirection(delegate, artistsItem.getProperty().getSortOption());
			
			items = new ArrayList<ContentObject>();
			
			if (artistsItem.getProperty().isFavorite()) {
				TidalItemList<TidalFavorite<TidalArtist>> favorites = null;
				
				try {
					// Same parameter shape as the favorite albums request: session id, country
					// code, sort and paging, with no app token.
					Response<TidalItemList<TidalFavorite<TidalArtist>>> response = delegate.getService().getFavoriteArtists(url, delegate.getSessionId(), delegate.getCountryCode(), order, direction, offset, limit).execute();
					
					if (response.isSuccessful()) {
						favorites = response.body();
					} else {
						TidalError error = TidalServiceHelper.parseError(response);
						if (error != null) {
							exception.setError(error.getStatus(), error.getSubStatus(), error.getUserMessage());
						} else {
							exception.setError(500, 999, "Unknown error");
						}
						favorites = null;
					}
				} catch (Exception e) {
					if (e instanceof IOException) {
						exception.setError(-1, 0, null);
					} else {
						exception.setError(-2, 0, null);
					}
					favorites = null;
				}
				
				if (favorites != null) {
					// Positions restart from the server's offset. For a server offset of 20 and
					// three artists, the positions are 20, 21 and 22.
					offset = favorites.getOffset();
					
					List<TidalFavorite<TidalArtist>> fs = favorites.getItems();
					if (fs != null && !fs.isEmpty()) {
						int count = fs.size();
						for (int i = 0; i < count; i++) {
							TidalArtist artist = fs.get(i).getItem();
							// Favorite wrappers with no artist are dropped, and their index leaves
							// a gap in the positions.
							if (artist != null) {
								items.add(new ArtistItem(artistsItem, groupingId, artist, offset + i));
							}
						}
					}
				}
				
			} else {
				TidalItemList<TidalArtist> artists = null;
				
				try {
					// The catalog request passes both the app token and the session id.
					Response<TidalItemList<TidalArtist>> response = delegate.getService().getArtists(url, delegate.getAppToken(), delegate.getSessionId(), delegate.getCountryCode(), order, direction, offset, limit).execute();
					
					if (response.isSuccessful()) {
						artists = response.body();
					} else {
						TidalError error = TidalServiceHelper.parseError(response);
						if (error != null) {
							exception.setError(error.getStatus(), error.getSubStatus(), error.getUserMessage());
						} else {
							exception.setError(500, 999, "Unknown error");
						}
						artists = null;
					}
				} catch (Exception e) {
					if (e instanceof IOException) {
						exception.setError(-1, 0, null);
					} else {
						exception.setError(-2, 0, null);
					}
					artists = null;
				}
				
				if (artists != null) {
					offset = artists.getOffset();
					
					List<TidalArtist> as = artists.getItems();
					if (as != null && !as.isEmpty()) {
						int count = as.size();
						for (int i = 0; i < count; i++) {
							TidalArtist artist = as.get(i);
							items.add(new ArtistItem(artistsItem, groupingId, artist, offset + i));
						}
					}
				}
			}
		}
		
		return items;
	}
	
	/**
	 * Categories are not paged. The request has no offset or limit, and the whole list arrives at
	 * once. Only a call with offset 0 fetches, and any later page gets an empty list, which ends
	 * paging. A null return still means the node had no url.
	 */
	private List<ContentObject> getCategories(TidalServiceDelegate delegate, TidalCategoryItem categoryItem, String groupingId, int offset, TidalServiceException exception) {
		List<ContentObject> items = null;
		
		String url = completeUrl(delegate, categoryItem.getUrl());
		
		if (url != null && !url.isEmpty()) {
			items = new ArrayList<ContentObject>();
			
			if (offset == 0) { // if offset is not 0, then no category will be returned.
				List<TidalCategory> categories = null;
				
				try {
					// Only the app token and country code are sent; no session id is needed here.
					Response<List<TidalCategory>> response = delegate.getService().getCategories(url, delegate.getAppToken(), delegate.getCountryCode()).execute();
					
					if (response.isSuccessful()) {
						categories = response.body();
					} else {
						TidalError error = TidalServiceHelper.parseError(response);
						if (error != null) {
							exception.setError(error.getStatus(), error.getSubStatus(), error.getUserMessage());
						} else {
							exception.setError(500, 999, "Unknown error");
						}
						categories = null;
					}
				} catch (Exception e) {
					if (e instanceof IOException) {
						exception.setError(-1, 0, null);
					} else {
						exception.setError(-2, 0, null);
					}
					categories = null;
				}
				
				// The position of each row is its index i in the full response, not its index
				// among the kept rows. If four categories come back and the filter keeps indexes 0
				// and 2, the rows get positions 0 and 2.
				if (categories != null && !categories.isEmpty()) {
					Filter filter = categoryItem.getFilter();
					int count = categories.size();
					for (int i = 0; i < count; i++) {
						TidalCategory category = categories.get(i);
						// The node's filter decides which categories are listed. Categories
						// rejected by hasCategory produce no row.
						if (category.hasCategory(filter)) {
							items.add(new CategoryItem(categoryItem, groupingId, category, i));
						}
					}
				}
			}
		}
		
		return items;
	}
	
	/**
	 * Throws IllegalStateException until initialize has created the instance.
	 */
	public static TidalBrowser getInstance() {
		if (mInstance == null) {
			throw new IllegalStateException("Not initialized. You must call TidalBrowser.initialize() before getInstance()");
		}
		
		return mInstance;
	}
	
	/**
	 * Mirrors getAlbums for playlists. Each row also receives the delegate's user id, which the
	 * album, artist and track rows do not.
	 */
	private List<ContentObject> getPlaylists(TidalServiceDelegate delegate, TidalPlaylistsItem playlistsItem, String groupingId, int offset, int limit, TidalServiceException exception) {
		List<ContentObject> items = null;
		
		String url = completeUrl(delegate, playlistsItem.getUrl());
		
		if (url != null && !url.isEmpty()) {
			String order = getSortOrder(delegate, playlistsItem.getProperty().getSortOption());
			String direction = getSortDirection(delegate, playlistsItem.getProperty().getSortOption());
			
			items = new ArrayList<ContentObject>();
			
			if (playlistsItem.getProperty().isFavorite()) {
				TidalItemList<TidalFavorite<TidalPlaylist>> favorites = null;
				
				try {
					// Favorites request with session id, country, sort and paging. The app token
					// is not sent.
					Response<TidalItemList<TidalFavorite<TidalPlaylist>>> response = delegate.getService().getFavoritePlaylists(url, delegate.getSessionId(), delegate.getCountryCode(), order, direction, offset, limit).execute();
					
					if (response.isSuccessful()) {
						favorites = response.body();
					} else {
						TidalError error = TidalServiceHelper.parseError(response);
						if (error != null) {
							exception.setError(error.getStatus(), error.getSubStatus(), error.getUserMessage());
						} else {
							exception.setError(500, 999, "Unknown error");
						}
						favorites = null;
					}
				} catch (Exception e) {
					if (e instanceof IOException) {
						exception.setError(-1, 0, null);
					} else {
						exception.setError(-2, 0, null);
					}
					favorites = null;
				}
				
				if (favorites != null) {
					offset = favorites.getOffset();
					
					List<TidalFavorite<TidalPlaylist>> fs = favorites.getItems();
					if (fs != null && !fs.isEmpty()) {
						int count = fs.size();
						for (int i = 0; i < count; i++) {
							TidalPlaylist playlist = fs.get(i).getItem();
							// Null playlists inside favorite wrappers are skipped. Their index
							// still counts toward the following positions.
							if (playlist != null) {
								items.add(new TidalPlaylistItem(playlistsItem, groupingId, playlist, delegate.getUserId(), offset + i));
							}
						}
					}
				}
			} else {
				TidalItemList<TidalPlaylist> playlists = null;
				
				try {
					// The catalog playlists request sends both the app token and the session id.
					Response<TidalItemList<TidalPlaylist>> response = delegate.getService().getPlaylists(url, delegate.getAppToken(), delegate.getSessionId(), delegate.getCountryCode(), order, direction, offset, limit).execute();
					
					if (response.isSuccessful()) {
						playlists = response.body();
					} else {
						TidalError error = TidalServiceHelper.parseError(response);
						if (error != null) {
							exception.setError(error.getStatus(), error.getSubStatus(), error.getUserMessage());
						} else {
							exception.setError(500, 999, "Unknown error");
						}
						playlists = null;
					}
				} catch (Exception e) {
					if (e instanceof IOException) {
						exception.setError(-1, 0, null);
					} else {
						exception.setError(-2, 0, null);
					}
					playlists = null;
				}
				
				if (playlists != null) {
					offset = playlists.getOffset();
					
					List<TidalPlaylist> ps = playlists.getItems();
					if (ps != null && !ps.isEmpty()) {
						int count = ps.size();
						for (int i = 0; i < count; i++) {
							TidalPlaylist playlist = ps.get(i);
							// The user id is read from the delegate again for each row, not cached
							// once for the loop.
							items.add(new TidalPlaylistItem(playlistsItem, groupingId, playlist, delegate.getUserId(), offset + i));
						}
					}
				}
			}
		}
		
		return items;
	}
	
	/**
	 * Returns null for a null or NONE option. Otherwise the delegate's stored direction for this
	 * option wins, then the option's default. If neither exists, the result is null. The result is
	 * the query-string form sent to the service.
	 */
	private String getSortDirection(TidalServiceDelegate delegate, TidalSortOption option) {
		String sortDirection = null;
		
		if (option != null && option != TidalSortOption.NONE) {
			TidalSortDirection direction = delegate.getSortDirection(option);
			if (direction == null) {
				direction = option.getDefaultDirection();
			}
			
			sortDirection = direction != null ? direction.getQueryString() : null;
		}
		
		return sortDirection;
	}
	
	/**
	 * Same lookup as getSortDirection, applied to the sort order. The precedence is delegate
	 * choice, then option default, then null, and a null or NONE option gives null.
	 */
	private String getSortOrder(TidalServiceDelegate delegate, TidalSortOption option) {
		String sortOrder = null;
		
		if (option != null && option != TidalSortOption.NONE) {
			TidalSortOrder order = delegate.getSortOrder(option);
			if (order == null) {
				order = option.getDefaultOrder();
			}
			
			sortOrder = order != null ? order.getQueryString() : null;
		}
		
		return sortOrder;
	}
	
	/**
	 * Three cases. Favorites use the favorite tracks endpoint. When the parent node is a playlist,
	 * the playlist tracks endpoint is used with a fixed order. Any other parent uses the catalog
	 * tracks endpoint with the computed sort. It returns null without a url, and otherwise a
	 * possibly empty list.
	 */
	private List<ContentObject> getTracks(TidalServiceDelegate delegate, TidalTreeItem item, TidalTracksItem tracksItem, String groupingId, int offset, int limit, TidalServiceException exception) {
		List<ContentObject> items = null;
		
		String url = completeUrl(delegate, tracksItem.getUrl());
		
		if (url != null && !url.isEmpty()) {
			String order = getSortOrder(delegate, tracksItem.getProperty().getSortOption());
			String direction = getSortDirection(delegate, tracksItem.getProperty().getSortOption());
			
			items = new ArrayList<ContentObject>();
			
			if (tracksItem.getProperty().isFavorite()) {
				TidalItemList<TidalFavorite<TidalTrack>> favorites = null;
				
				try {
					// Favorite tracks are requested with the resolved sort order and direction and
					// without the app token.
					Response<TidalItemList<TidalFavorite<TidalTrack>>> response = delegate.getService().getFavoriteTracks(url, delegate.getSessionId(), delegate.getCountryCode(), order, direction, offset, limit).execute();
					
					if (response.isSuccessful()) {
						favorites = response.body();
					} else {
						TidalError error = TidalServiceHelper.parseError(response);
						if (error != null) {
							exception.setError(error.getStatus(), error.getSubStatus(), error.getUserMessage());
						} else {
							exception.setError(500, 999, "Unknown error");
						}
						favorites = null;
					}
				} catch (Exception e) {
					if (e instanceof IOException) {
						exception.setError(-1, 0, null);
					} else {
						exception.setError(-2, 0, null);
					}
					favorites = null;
				}
				
				if (favorites != null) {
					offset = favorites.getOffset();
					
					List<TidalFavorite<TidalTrack>> fs = favorites.getItems();
					if (fs != null && !fs.isEmpty()) {
						int count = fs.size();
						for (int i = 0; i < count; i++) {
							TidalTrack track = fs.get(i).getItem();
							// A favorite wrapper with no track is skipped, and the gap stays in
							// the positions.
							if (track != null) {
								items.add(new TrackItem(tracksItem, groupingId, track, offset + i));
							}
						}
					}
				}
				
			} else {
				// The parent node decides the endpoint, so item must be non-null whenever a
				// non-favorite tracks node is browsed.
				TidalTreeType itemType = item.getProperty().getTreeType();
				
				if (itemType == TidalTreeType.PLAYLIST) {
					TidalItemList<TidalPlaylistTrack> tracks = null;
					
					try {
						// playlist tracks are always requested in playlist index order
						Response<TidalItemList<TidalPlaylistTrack>> response = delegate.getService().getPlaylistTracks(url, delegate.getSessionId(), delegate.getCountryCode(), TidalSortOrder.INDEX.getQueryString(), TidalSortDirection.ASC.getQueryString(), offset, limit).execute();
						
						if (response.isSuccessful()) {
							tracks = response.body();
						} else {
							TidalError error = TidalServiceHelper.parseError(response);
							if (error != null) {
								exception.setError(error.getStatus(), error.getSubStatus(), error.getUserMessage());
							} else {
								exception.setError(500, 999, "Unknown error");
							}
							tracks = null;
						}
					} catch (Exception e) {
						if (e instanceof IOException) {
							exception.setError(-1, 0, null);
						} else {
							exception.setError(-2, 0, null);
						}
						tracks = null;
					}
					
					if (tracks != null) {
						// Positions follow the server's offset here too. The computed order and
						// direction are not used on this path, because the request fixes index
						// order ascending.
						offset = tracks.getOffset();
						
						List<TidalPlaylistTrack> ts = tracks.getItems();
						if (ts != null && !ts.isEmpty()) {
							int count = ts.size();
							for (int i = 0; i < count; i++) {
								TidalTrack track = ts.get(i).getItem();
								// Playlist entries without a track item are skipped, so a page may
								// hold fewer rows than the server returned.
								if (track != null) {
									items.add(new TrackItem(tracksItem, groupingId, track, offset + i));
								}
							}
						}
					}
					
				} else {
					TidalItemList<TidalTrack> tracks = null;
					
					try {
						// Catalog tracks use the resolved sort and pass both the app token and the
						// session id.
						Response<TidalItemList<TidalTrack>> response = delegate.getService().getTracks(url, delegate.getAppToken(), delegate.getSessionId(), delegate.getCountryCode(), order, direction, offset, limit).execute();
						
						if (response.isSuccessful()) {
							tracks = response.body();
						} else {
							TidalError error = TidalServiceHelper.parseError(response);
							if (error != null) {
								exception.setError(error.getStatus(), error.getSubStatus(), error.getUserMessage());
							} else {
								exception.setError(500, 999, "Unknown error");
							}
							tracks = null;
						}
					} catch (Exception e) {
						if (e instanceof IOException) {
							exception.setError(-1, 0, null);
						} else {
							exception.setError(-2, 0, null);
						}
						tracks = null;
					}
					
					if (tracks != null) {
						offset = tracks.getOffset();
						
						List<TidalTrack> ts = tracks.getItems();
						if (ts != null && !ts.isEmpty()) {
							int count = ts.size();
							for (int i = 0; i < count; i++) {
								TidalTrack track = ts.get(i);
								items.add(new TrackItem(tracksItem, groupingId, track, offset + i));
							}
						}
					}
				}
			}
		}
		
		return items;
	}
	
	/**
	 * Synchronized so that concurrent first calls create a single instance. Once the instance
	 * exists, later calls do nothing, including calls with a different context.
	 */
	public synchronized static void initialize(Context context) {
		if (mInstance == null) {
			mInstance = new TidalBrowser(context);
		}
	}

	/**
	 * Returns null when the grouping id matches no node or the node has no children. Otherwise it
	 * returns a list, empty when nothing applies. The same exception object is handed to every
	 * child fetch made for this call.
	 */
	public List<ContentObject> browse(TidalServiceDelegate delegate, String groupingId, int offset, int limit, TidalServiceException exception) {
		
		TidalTreeItem item = mTreeManager.findTreeItem(groupingId);
		
		List<ContentObject> items = null;
		
		if (item != null) {
			TidalTreeItem [] children = item.getChildItems();
			if (children != null && children.length > 0) {
				items = new ArrayList<ContentObject>();
				TidalTreeItem first = children[0];
				
				// A node whose only child is variable is paged with the caller's offset and limit.
				// For example, a node with one tracks child at offset 40 and limit 20 forwards
				// exactly those values.
				if (children.length == 1 && first instanceof TidalVarTreeItem) {
					List<ContentObject> cs = browse(delegate, item, (TidalVarTreeItem) first, groupingId, offset, limit, exception);
					if (cs != null && !cs.isEmpty()) {
						items.addAll(cs);
					}
				} else if (offset == 0) {
					int count = children.length;
					for (int i = 0; i < count; i++) {
						
						TidalTreeItem child = children[i];
						
						if (child instanceof TidalVarTreeItem) {
							// Each variable child here receives offset 0 and the caller's limit,
							// so only its first page is merged into the listing.
							List<ContentObject> cs = browse(delegate, item, (TidalVarTreeItem) child, groupingId, offset, limit, exception);
							if (cs != null && !cs.isEmpty()) {
								items.addAll(cs);
							}
						} else {
							// A static child becomes a folder row whose position is its index
							// among the node's children.
							items.add(new FolderItem(child, groupingId, i));
						}
					}
				}
			}
		}
		
		return items;
	}
	
	/**
	 * Never returns null. Failures leave an empty list and record the error in exception. The
	 * user's playlists are fetched by user id, newest first (date added, descending), with session
	 * id but without app token.
	 */
	public List<ContentObject> getMyPlaylists(TidalServiceDelegate delegate, int offset, int limit, TidalServiceException exception) {
		List<ContentObject> items = new ArrayList<ContentObject>();
		
		TidalItemList<TidalPlaylist> playlists = null;
		
		try {
			Response<TidalItemList<TidalPlaylist>> response = delegate.getService().getMyPlaylists(delegate.getSessionId(), delegate.getUserId(), delegate.getCountryCode(), TidalSortOrder.DATE_ADDED.getQueryString(), TidalSortDirection.DESC.getQueryString(), offset, limit).execute();
			
			if (response.isSuccessful()) {
				playlists = response.body();
			} else {
				TidalError error = TidalServiceHelper.parseError(response);
				if (error != null) {
					exception.setError(error.getStatus(), error.getSubStatus(), error.getUserMessage());
				} else {
					exception.setError(500, 999, "Unknown error");
				}
				playlists = null;
			}
		} catch (Exception e) {
			if (e instanceof IOException) {
				exception.setError(-1, 0, null);
			} else {
				exception.setError(-2, 0, null);
			}
			playlists = null;
		}
		
		if (playlists != null) {
			// The server's offset replaces the requested one before rows are numbered, as in the
			// tree fetchers.
			offset = playlists.getOffset();
			
			List<TidalPlaylist> ps = playlists.getItems();
			if (ps != null && !ps.isEmpty()) {
				// A template playlists node comes from the tree manager, and only when there is at
				// least one playlist to wrap. Rows get a null grouping id because they do not
				// belong to a browsed tree node.
				TidalPlaylistsItem playlistsItem = mTreeManager.createPlaylistsItem();
				int i = 0;
				int count = ps.size();
				
				for (; i < count; i++) {
					TidalPlaylist playlist = ps.get(i);
					items.add(new TidalPlaylistItem(playlistsItem, null, playlist, delegate.getUserId(), offset + i));
				}
			}
		}
		
		return items;
	}
	
	/**
	 * Returns null when the keyword is null or empty, or when no search type is given. Otherwise
	 * it returns a list that may be empty. The enum constant's name is sent as the type, and only
	 * the matching section of the result is turned into rows. Positions come from that section's
	 * own offset.
	 */
	public List<ContentObject> search(TidalServiceDelegate delegate, String keyword, TidalSearchType searchType, int offset, int limit, TidalServiceException exception) {
		List<ContentObject> items = null;
		
		if (keyword != null && !keyword.isEmpty() && searchType != null) {
			items = new ArrayList<ContentObject>();
			
			try {
				// Search sends the app token and country code only; no session id is passed.
				Response<TidalSearchResult> response = delegate.getService().search(delegate.getAppToken(), keyword, delegate.getCountryCode(), searchType.name(), offset, limit).execute();
				if (response.isSuccessful()) {
					TidalSearchResult result = response.body();
					if (result != null) {
						if (searchType == TidalSearchType.TRACKS) {
							TidalItemList<TidalTrack> tracks = result.getTracks();
							if (tracks != null) {
								offset = tracks.getOffset();
								List<TidalTrack> ts = tracks.getItems();
								if (ts != null && !ts.isEmpty()) {
									// Each section uses a fresh template node from the tree
									// manager, created only when the section has items. Its rows
									// carry a null grouping id.
									TidalTracksItem item = mTreeManager.createTracksItem();
									int i = 0;
									int count = ts.size();
									for (; i < count; i++) {
										TidalTrack track = ts.get(i);
										items.add(new TrackItem(item, null, track, offset + i));
									}
								}
							}
						} else if (searchType == TidalSearchType.ALBUMS) {
							TidalItemList<TidalAlbum> albums = result.getAlbums();
							if (albums != null) {
								offset = albums.getOffset();
								List<TidalAlbum> as = albums.getItems();
								if (as != null && !as.isEmpty()) {
									TidalAlbumsItem item = mTreeManager.createAlbumsItem();
									int i = 0;
									int count = as.size();
									for (; i < count; i++) {
										TidalAlbum album = as.get(i);
										items.add(new AlbumItem(item, null, album, offset + i));
									}
								}
							}
						} else if (searchType == TidalSearchType.ARTISTS) {
							TidalItemList<TidalArtist> artists = result.getArtists();
							if (artists != null) {
								offset = artists.getOffset();
								List<TidalArtist> as = artists.getItems();
								if (as != null && !as.isEmpty()) {
									TidalArtistsItem item = mTreeManager.createArtistsItem();
									int i = 0;
									int count = as.size();
									for (; i < count; i++) {
										TidalArtist artist = as.get(i);
										items.add(new ArtistItem(item, null, artist, offset + i));
									}
								}
							}
						} else if (searchType == TidalSearchType.PLAYLISTS) {
							TidalItemList<TidalPlaylist> playlists = result.getPlaylists();
							if (playlists != null) {
								offset = playlists.getOffset();
								List<TidalPlaylist> ps = playlists.getItems();
								if (ps != null && !ps.isEmpty()) {
									TidalPlaylistsItem item = mTreeManager.createPlaylistsItem();
									int i = 0;
									int count = ps.size();
									for (; i < count; i++) {
										TidalPlaylist playlist = ps.get(i);
										// Playlist rows from search also carry the delegate's user
										// id, like the playlist rows built elsewhere in this
										// class.
										items.add(new TidalPlaylistItem(item, null, playlist, delegate.getUserId(), offset + i));
									}
								}
							}
						}
					}
				} else {
					// Unlike the other fetchers, no result variable is reset here. The list
					// created above is simply returned empty with the error recorded.
					TidalError error = TidalServiceHelper.parseError(response);
					if (error != null) {
						exception.setError(error.getStatus(), error.getSubStatus(), error.getUserMessage());
					} else {
						exception.setError(500, 999, "Unknown error");
					}
				}
			} catch (Exception e) {
				// The same -1 for IOException and -2 for any other exception applies. The list is
				// still returned, and it may already hold rows if the failure happened while they
				// were being built.
				if (e instanceof IOException) {
					exception.setError(-1, 0, null);
				} else {
					exception.setError(-2, 0, null);
				}
			}
		}
		
		return items;
	}
}
