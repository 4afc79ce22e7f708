/*
 * Reads genre, artist and album tags for music tracks with Android's MediaMetadataRetriever and
 * caches the results per track in an LRU cache. Each ExtractTask does the extraction and is also
 * its own listener. Its success, error and cancel callbacks all go through storeResult, which
 * caches only non-null results and always drops the track's pending entry, so failed or empty
 * extractions are not cached. cancelAll cancels every pending task and empties the pending map.
 */
package com.pribenix.akconnect.model;

import android.media.MediaMetadataRetriever;
import android.support.v4.util.LruCache;

import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Callable;

import com.pribenix.akconnect.model.media2.MusicTrack2;
import com.pribenix.akconnect.task.CallableTask;
import com.pribenix.akconnect.task.TaskListener;
import com.pribenix.upnp.log.LogUtil;

class MetadataLoader {
	private final String tag = LogUtil.getTag(getClass());
	private final int cacheSize = 1000;
	/**
	 * LruCache's default entry size is one, so this holds up to 1000 tracks and evicts the least
	 * recently used one beyond that.
	 */
	private final LruCache<MusicTrack2, Metadata> cache = new LruCache<MusicTrack2, Metadata>(cacheSize);
	/**
	 * Maps each track to its extraction in progress; the synchronized wrapper makes single puts
	 * and removes atomic.
	 */
	private final Map<MusicTrack2, ExtractTask> pending = Collections.synchronizedMap(new HashMap<MusicTrack2, ExtractTask>());
	
	/**
	 * Holds one track's extracted tags; a null field means the tag was not found.
	 */
	private class Metadata {
		private String genre = null;
		private String artist = null;
		private String album = null;
		private Long bitDepth = null;
		private Long sampleRate = null;
		
		void setGenre(String genre) {
			this.genre = genre;
		}
		
		void setArtist(String artist) {
			this.artist = artist;
		}
		
		void setAlbum(String album) {
			this.album = album;
		}
		
		@Override
		public String toString() {
			// Locale.US keeps the text independent of the device locale, and null fields print as
			// "(NOT FOUND)".
			return String.format(Locale.US, 
					"Genre: %s, Artist: %s, Album: %s, Bitdepth: %s, Samplerate: %s", 
					genre != null ? genre : "(NOT FOUND)",
					artist != null ? artist : "(NOT FOUND)",
					album != null ? album : "(NOT FOUND)", 
					bitDepth != null ? bitDepth.toString() : "(NOT FOUND)",
					sampleRate != null ? sampleRate.toString() : "(NOT FOUND)");
		}
	}
	
	/**
	 * Acts as the work to run and as the listener for its own outcome, and both roles report back
	 * to the owner.
	 */
	private class ExtractTask extends CallableTask<Metadata> implements TaskListener<Metadata>, Callable {
		MetadataLoader owner;
		private MusicTrack2 key;
		
		// Prefers the local file path and falls back to the remote URL.
		public Metadata hasError() throws Exception {
			// Stays null when both the file path and the resource URI are null or empty, so the
			// task completes with null and nothing gets cached.
			Metadata result = null;
			if((key.getFilePath() != null && !key.getFilePath().isEmpty()) || (key.getResourceUri() != null && !key.getResourceUri().isEmpty())) {	
				if(LogUtil.isEnabled()) LogUtil.error(owner.tag, "##### START METADATA EXTRACTOR !!! #####");
				MediaMetadataRetriever retriever = new MediaMetadataRetriever();
				try {
					final String filePath = key.getFilePath();
					if(filePath != null && !filePath.isEmpty()) {
						retriever.setDataSource(filePath);
					} else {
						// A remote URI needs a header map, and an empty one sends no extra
						// headers.
						retriever.setDataSource(key.getResourceUri(), new HashMap<String, String>());
					}
					// Metadata is an inner class of MetadataLoader, so it is created through the
					// owner instance.
					result = owner.new Metadata();
					result.setGenre(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE));
					result.setArtist(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST));
					result.setAlbum(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM));
					if(LogUtil.isEnabled()) LogUtil.error(owner.tag, String.format(Locale.US, "##### FINISHED METADATA EXTRACTOR(%s) !!! #####", result.toString()));
				} catch (Exception e) {
					throw e;
				} finally {
					// Releasing in finally frees the retriever's native resources whether
					// extraction succeeded or threw.
					retriever.release();
				}
			}
			return result;
		}

		@Override
		public void onSuccess(Metadata result) {
			// A null result here, as when no source was set, only clears the pending entry.
			owner.storeResult(key, result);
		}

		@Override
		public void onError(Exception e) {
			if(LogUtil.isEnabled()) LogUtil.error(owner.tag, String.format(Locale.US, "EXCEPTION OCCURRED(message - %s)", e != null ? e.getMessage() : "EXCEPTION is NULL!"));
			owner.storeResult(key, null);
		}

		@Override
		public void onCancelled() {
			owner.storeResult(key, null);
		}

		@Override
		public Object call() throws Exception {
			// Delegates so the task can also run as a plain Callable.
			return hasError();
		}
	}
	
	private void storeResult(MusicTrack2 key, Metadata result) {
		// Null results are not cached, so a later request for the same track can try again.
		if(result != null) cache.put(key, result);
		pending.remove(key);
	}
	
	void cancelAll() {
		for(ExtractTask task : pending.values()) {
			// Passing true asks CallableTask to interrupt a running extraction as well.
			task.cancel(true);
		}
		// Clearing after the loop means a later storeResult for a cancelled task finds no entry to
		// remove.
		pending.clear();
	}
}
