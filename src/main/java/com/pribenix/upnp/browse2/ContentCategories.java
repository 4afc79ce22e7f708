/*
 * Defines the browse categories that can open an object id. Each category has a numeric id, a
 * label and an ordered list of container ids. The position of a container id in that list gives
 * its depth in the object id path.
 */
package com.pribenix.upnp.browse2;

import java.util.ArrayList;

public class ContentCategories {

	public static enum ContentCategory {
		
		/**
		 * Arguments are the numeric id, the label, and then the container ids in path order. For
		 * example, ARTISTS puts container 3 at depth 1, 2 at depth 2 and 1 at depth 3.
		 */
		SONGS(1, "SONGS", 1),
		ALBUMS(2, "ALBUMS", 2, 1),
		ARTISTS(3, "ARTISTS", 3, 2, 1),
		GENRES(4, "GENRES", 4, 3, 1),
		PLAYLISTS(5, "PLAYLISTS", 5, 1),
		FOLDERS(6, "FOLDER", 6),
		GENRES2(7, "GENRES", 4, 1),
		;
		
		int						numericId;
		String					label;
		ArrayList<Integer>		containerIds;
		
		ContentCategory(int numericId, String label, int... containerIdArray){
			
			containerIds = new ArrayList<Integer>();
			this.numericId = numericId;
			this.label = label;
			
			for (int containerId: containerIdArray)
				containerIds.add(containerId);
			
		}
		
		/**
		 * Returns the first constant, in declaration order, whose numeric id as text equals the
		 * string. Null, empty or unmatched input gives null.
		 */
		public static ContentCategory fromIdString(String idString){
			
			ContentCategory result = null;
			if (idString != null && (! idString.isEmpty())){
				
				for (ContentCategory category: ContentCategory.values()){
					if (category.matchesId(idString)){
						result = category;
						break;
					}
				}
			}
			
			return result;
			
		}
		
		/**
		 * Returns the one-based position of the container id. For ARTISTS, depthOf(2) finds index
		 * 1 and returns 2. An absent id gives -1.
		 */
		public int depthOf(int containerId){

			int depth = containerIds.indexOf(containerId);
			if (depth >= 0)
				depth++; // Since index is zero-based
			else
				depth = -1;
			
			return depth;
			
		}
		
		public String getIdString(){
			
			return String.valueOf(numericId);
			
		}
		
		public boolean matchesId(String idString){
			
			return getIdString().equals(idString);
			
		}
		
	}
	
}
