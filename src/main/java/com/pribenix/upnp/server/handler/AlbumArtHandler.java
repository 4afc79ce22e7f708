/*
 * Serves album-art images and audio files from the device's media store, on the port from
 * UpnpConfig passed to the superclass constructor. The config's URI builder classifies a request
 * URI, and its decoded tail is treated as either a media ID or a file path. A resolver turns that
 * value into a FileInfo, which is checked on disk before a response with DLNA headers is built.
 * Hook overrides record sessions in a SessionManager and drive a WakeLockManager, and c() closes
 * every recorded session.
 */
package com.pribenix.upnp.server.handler;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import com.pribenix.upnp.log.AppUtil;
import com.pribenix.upnp.log.EncodingChecks;
import com.pribenix.upnp.log.LogUtil;
import com.pribenix.upnp.log.MediaType;
import com.pribenix.upnp.log.WakeLockManager;
import com.pribenix.upnp.uri.UpnpConfig;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.Locale;
import java.util.Map;

public class AlbumArtHandler extends a.a.a.b {
	private final String logTag = LogUtil.getTag(this.getClass());
	
	private static final Uri ALBUM_ART_URI = Uri.parse("content://media/external/audio/albumart");

	private final WeakReference<Context> contextRef;
	private final UpnpConfig config;
	
	private final SessionManager sessions;
	private WakeLockManager responseTracker = null;

	public AlbumArtHandler(Context context, UpnpConfig config) {
		super(null, config.getWebServerPort(), null, true);

		this.contextRef = new WeakReference<Context>(context);
		this.config = config;
		this.sessions = new SessionManager();
		
		this.responseTracker = new WakeLockManager(context, this.config, this.logTag);
	}

	/**
	 * Returns null once the Context has been garbage collected, since only a weak reference is
	 * held; the content-resolver calls below then throw and the request ends in the 500 response.
	 */
	protected Context getContext() {
		return this.contextRef.get();
	}
	
	protected UpnpConfig getConfig() {
		return this.config;
	}
	
	@Override
	protected a.a.a.a_2.h a(a.a.a.a_2.f session) {
		// A session is recorded only when both the response and its a() value are non-null; c()
		// later closes everything recorded here.
		a.a.a.a_2.h response = super.a(session);
		if (response != null && response.a() != null) {
			// save session to close later.
			this.sessions.addSession(session, response);
		}
		return response;
	}

	@Override
	protected void a(a.a.a.a_2.f session, a.a.a.a_2.h response) {
		super.a(session, response);
		
		String responseMessage = response.a();
		
		if (LogUtil.isEnabled()) {
			LogUtil.debug(this.logTag, "willSendResponse (" + responseMessage + ")");
		}
		this.responseTracker.acquire();
	}

	@Override
	protected void b(a.a.a.a_2.f session, a.a.a.a_2.h response) {
		super.b(session, response);
		String responseMessage = response.a();
		if (LogUtil.isEnabled()) {
			LogUtil.debug(this.logTag, "didSendResponse (" + responseMessage + ")");
		}
		this.responseTracker.releaseWithDefaultDelay();
	}

	@Override
	public void b() throws IOException {
		super.b();
	}

	@Override
	public a.a.a.a_2.h a(String uri, a.a.a.a_2.g method, Map<String, String> headers, Map<String, String> parms, Map<String, String> files) {
		FileInfo info = null;
		a.a.a.a_2.h response = null;
		
		try {
			// Album-art URIs are tested before audio-item URIs, so a URI matching both is served
			// as album art; with no config or URI builder, info stays null and the request falls
			// through to 404.
			if (this.config != null && this.config.getUriBuilder() != null) {
				if (this.config.getUriBuilder().isAlbumArtUri(uri)) {
					String albumId = extractAlbumId(uri);
					if (albumId != null && !albumId.isEmpty()) {
						info = resolveAlbumArt(albumId);
					}
				} else if (this.config.getUriBuilder().isAudioItemUri(uri)) {
					String trackPath = extractTrackPath(uri);
					if (trackPath != null && !trackPath.isEmpty()) {
						info = resolveAudioFile(trackPath);
					}
				}
			}
	
			if (info != null && info.getPath() != null) {
				String filename = info.getPath();
				File file = new File(filename);
				// A missing or zero-length file gets a 204 with a text body rather than a 404,
				// which covers a default-art path whose asset copy produced no file.
				if (!file.exists() || file.length() <= 0) {
					return new a.a.a.a_2.h(
						a.a.a.a_2.h.a_3.NO_CONTENT,
						"text/plain",
						"Error 204, File is empty."
					);
				} else {
					response = a(new File(filename), info.getMimeType(), headers);
					if (response != null) {
						// ADD DLNA headers to the response
						response.a("realTimeInfo.dlna.org", "DLNA.ORG_TLAG=*");
						response.a("contentFeatures.dlna.org", "");
						response.a("transferMode.dlna.org", "Streaming");
						response.a("Server", "DLNADOC/1.50 UPnP/1.0 Cling/2.0");
						return response;
					}
				}
			}
		} catch (Exception e) {
			// Any exception from resolution, including a NumberFormatException from an ID that
			// EncodingChecks accepted but Integer.parseInt rejects, becomes a 500 response.
			e.printStackTrace();
			response = new a.a.a.a_2.h(
				a.a.a.a_2.h.a_3.INTERNAL_ERROR,
				"text/plain",
				"INTERNAL ERROR: Unexpected error occurred."
			);
			return response;
		}
		
		response = new a.a.a.a_2.h(
			a.a.a.a_2.h.a_3.NOT_FOUND,
			"text/plain",
			"Error 404, File not found."
		);

		return response;
	}
	
	public String extractAlbumId(String uri) {
		String fileId = null;
		
		if (uri != null && !uri.isEmpty() && this.config != null && this.config.getUriBuilder() != null) {
			int startPos = -1;
			
			String prefix = this.config.getUriBuilder().getAlbumArtPath();
			startPos = uri.indexOf(prefix);
			
			// Everything after the first occurrence of the prefix is URL-decoded; with a prefix of
			// /art/, the URI /art/%2Fmusic%2Fcover.jpg yields /music/cover.jpg.
			fileId = Uri.decode(uri.substring(startPos + prefix.length()));
		}
		
		return fileId;
	}
	
	public String extractTrackPath(String uri) {
		String fileId = null;
		
		if (uri != null && !uri.isEmpty() && this.config != null && this.config.getUriBuilder() != null) {
			int startPos = -1;
			
			String prefix = this.config.getUriBuilder().getAudioItemPath();
			startPos = uri.indexOf(prefix);
			
			fileId = Uri.decode(uri.substring(startPos + prefix.length()));
			
			// For an ID-style value the extension is stripped, so 42.mp3 becomes 42; file paths
			// keep their extension because resolveAudioFile matches the full path and reads the
			// MIME type from it.
			if (!isFilePath(fileId)) {
				int endPos = fileId.lastIndexOf('.');
				if (endPos >= 0) {
					fileId = fileId.substring(0, endPos);
				}
			}
		}
		
		return fileId;
	}

	private FileInfo resolveAlbumArt(String fileId) throws Exception {
		Cursor mediaCursor = null;

		String filename = null;
		String mimeType = null;

		// A path is served only if some MediaStore album row has exactly that album_art value;
		// otherwise FileInfo carries a null path and the caller answers 404. The MIME type here is
		// always image/jpeg.
		if (isFilePath(fileId)) {
			if (isKnownMediaPath(MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI, MediaStore.Audio.Albums.ALBUM_ART, fileId)) {
				filename = fileId;
			}
			mimeType = "image/jpeg";
		} else {
			int albumId = Integer.parseInt(fileId);
			String[] columns = new String[] { "album_id", "_data" };

			Uri uri = ContentUris.withAppendedId(ALBUM_ART_URI, albumId);
			try {
				mediaCursor = getContext().getContentResolver().query(uri, columns, null, null, null);
				if (mediaCursor != null && mediaCursor.moveToFirst()) {
					filename = mediaCursor.getString(mediaCursor.getColumnIndexOrThrow("_data"));
					mimeType = "image/jpeg";
				}
			} finally {
				if (mediaCursor != null) {
					mediaCursor.close();
				}
			}
			
			// When the stored file is missing, the image is decoded through the content resolver
			// and cached as PNG. If decoding or caching fails, or the row gave no path, the
			// bundled default is used; an existing file is returned with image/jpeg.
			Bitmap bm = null;
			if (filename != null) {
				File f = new File(filename);
				if (!f.exists()) {
					bm = null;
					
					try {
						ParcelFileDescriptor pfd = getContext().getContentResolver().openFileDescriptor(uri, "r");
						if (pfd != null) {
							FileDescriptor fd = pfd.getFileDescriptor();
							bm = BitmapFactory.decodeFileDescriptor(fd);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
					
					if (bm != null) {
						filename = cacheAlbumArt(bm, albumId);
						mimeType = "image/png";
					}
					if (bm == null || filename == null) {
						filename = defaultAlbumArt();
						mimeType = "image/jpeg";
					}
				}
			} else {
				filename = defaultAlbumArt();
				mimeType = "image/jpeg";
			}
		}

		return new FileInfo(filename, mimeType);
	}

	private String defaultAlbumArt() {
		String filename = null;
		
		Context context = getContext();
		if (context != null) {
			File cacheDir = context.getCacheDir();
			if (cacheDir != null) {
                // The default image lives in the cache directory and is copied from the assets
                // only on first use; the path is returned whether or not the copy produced a file.
                filename = String.format(Locale.US, "%s/%s", cacheDir.getAbsolutePath(), "list_no_album_art_01.jpg");
                
                File file = new File(filename);
                if (!file.exists()){
                    AppUtil.copyAssetToFile(context, cacheDir.getAbsolutePath(), "list_no_album_art_01.jpg");
                }
			}
		}
		
		return filename;
	}
	
	private String cacheAlbumArt(Bitmap bm, int albumId) {
		Context context = getContext();
		if (context == null || context.getCacheDir() == null) {
			return null;
		}
		// One file per album, so album 7 becomes album_art_7.png and is overwritten on each call;
		// null is returned when compress reports failure or writing throws.
		File file = new File(context.getCacheDir(), String.format(Locale.US, "album_art_%d.png", albumId));
		FileOutputStream out = null;
		try {
			out = new FileOutputStream(file);
			return bm.compress(Bitmap.CompressFormat.PNG, 100, out) ? file.getAbsolutePath() : null;
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	private boolean isKnownMediaPath(Uri contentUri, String column, String path) {
		Cursor cursor = null;
		try {
			// The path is bound as a selection argument and must match the column value exactly;
			// any matching row counts as known.
			cursor = getContext().getContentResolver().query(contentUri, new String[] { column }, column + "=?", new String[] { path }, null);
			return cursor != null && cursor.moveToFirst();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	private FileInfo resolveAudioFile(String fileId) throws Exception {
		Cursor mediaCursor = null;

		String filename = null;
		String mimeType = null;
		
		if (isFilePath(fileId)) {
			if (isKnownMediaPath(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, MediaStore.Audio.Media.DATA, fileId)) {
				filename = fileId;
			}
			MediaType mediaType = MediaType.fromFileName(fileId);
			mimeType = (mediaType != null) ? mediaType.toString() : MediaType.AUDIO_UNKNOWN.toString();
		} else {	// mediaId
			try {
				int _id = Integer.parseInt(fileId);
				Uri uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
				String[] columns = { MediaStore.Audio.Media.DATA, MediaStore.Audio.Media.MIME_TYPE };
				// The selection is formatted from the parsed int rather than the raw string, and
				// the MIME type comes from the MediaStore row.
				String selection = String.format(Locale.US, "%s=%d", MediaStore.Audio.Media._ID, _id);
	
				mediaCursor = getContext().getContentResolver().query(uri, columns, selection, null, null);
				if (mediaCursor != null && mediaCursor.moveToFirst()) {
					filename = mediaCursor.getString(mediaCursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA));
					mimeType = mediaCursor.getString(mediaCursor.getColumnIndexOrThrow(MediaStore.Audio.Media.MIME_TYPE));
				}
			} finally {
				if (mediaCursor != null) {
					mediaCursor.close();
				}
			}
		}

		// Unlike resolveAlbumArt, a miss returns null rather than a FileInfo with a null path; the
		// caller treats both as 404.
		return (filename != null) ? new FileInfo(filename, mimeType) : null;
	}
	
	private boolean isFilePath(String fileId) {
		String nameOnly = fileId;
		// Only the text before the last dot is checked, so 42.mp3 is judged by 42; anything
		// EncodingChecks.isMediaId rejects counts as a path. A null fileId throws, so callers
		// check first.
		int endPos = fileId.lastIndexOf('.');
		if (endPos >= 0) {
			nameOnly = fileId.substring(0, endPos);
		}
		return !EncodingChecks.isMediaId(nameOnly);
	}
	
	@Override
	public void c() {
		super.c();
		
		// clear sockets pool.
		this.sessions.closeAllSessions();
		
		this.responseTracker.release(true);
	}
	
	/**
	 * Pairs a resolved path with its MIME type; the path may be null, which the request method
	 * treats as not found.
	 */
	private class FileInfo {
		private String path;
		private String mimeType;

		FileInfo(String path, String mimeType) {
			this.path = path;
			this.mimeType = mimeType;
		}

		String getPath() {
			return this.path;
		}

		String getMimeType() {
			return this.mimeType;
		}
	}
}
