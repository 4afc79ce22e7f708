/*
 * Parses a '$'-separated object id string into parts. The first part chooses the browse category,
 * and "0" alone marks the root. For the FOLDERS category, the constructor also takes a title and a
 * folder name from the trailing parts. Each getLevelN asks the category for the depth of container
 * N and uses it as an index into the parts, so results depend on both the category and how many
 * parts exist. Equality and hashing use only the raw id string.
 */
package com.pribenix.upnp.browse2;

import android.net.Uri;
import android.text.TextUtils;

import com.pribenix.upnp.log.EncodingChecks;
import com.pribenix.upnp.log.PathUtil;
import com.pribenix.upnp.browse2.ContentCategories.ContentCategory;

import java.util.ArrayList;
import java.util.List;

public class ObjectId {
	
	private String objectId = null;
	private String[] parts = null;
	private ContentCategory category = null;
	private boolean root = false;
	private String folderName = null;
	private String title = null;
	private boolean titleDecoded = false;
	
	public ObjectId (String objectId){
		
		this.objectId = objectId;
		
		// The parts are null for a null or empty id, and getPartCount then reports 0.
		parts = splitId(objectId);
		
		if ("0".equals(this.objectId))
			root = true;
		else{
  
			int partCount = getPartCount();
			
			if (parts != null && partCount > 0){
				
				int lastIndex = partCount - 1;
				int lastButOneIndex = lastIndex - 1;
				
				// An unknown first part leaves the category null, so every getLevelN returns null.
				category = ContentCategory.fromIdString(parts[0]);
				
				if (category == ContentCategory.FOLDERS){
					
					// FOLDERS lists only container 6, so its depth is 1 and a title needs at least
					// three parts. For "6$a$b", the parts are [6, a, b] and the title is "b".
					int foldersIdLevel = category.depthOf(6);
					
					if (partCount > foldersIdLevel + 1){
					
						title = parts [lastIndex];
	
						// An encoded title is kept as it is. The folder name is taken from the
						// part before it only when there are at least four parts.
						if (EncodingChecks.isEncoded(title)){
		
							/*
							 * The title stays encoded; the part before it is the folder name
							 */
							if (partCount > foldersIdLevel + 2)
								folderName = parts [lastButOneIndex];
							
						}
						else {
		
							// The decoded title is treated as a path, and its parent path becomes
							// the folder name.
							title = Uri.decode(title);
							titleDecoded = true;
							folderName = PathUtil.getParentPath(title);
							
						}
					}
				}
			}
		}
	}
	
	public String getObjectId() {
		return objectId;
	}
	
	/**
	 * Uses '$' as the only separator. The method is protected, so subclasses can change how ids
	 * are split.
	 */
	protected String[] splitId(String objectId){
		
		String[] result;
		
		if (objectId != null && (! objectId.isEmpty())){
		
			TextUtils.StringSplitter splitter = new TextUtils.SimpleStringSplitter('$');
			splitter.setString(objectId);
			List<String> resultList = new ArrayList<String>();
			for (String part : splitter) resultList.add(part);
			result = resultList.toArray(new String[resultList.size()]);
			
		}
		else
			result = null;
		
		return result;
		
	}
	
	public boolean isRoot() {
		return root;
	}
	
	public ContentCategory getCategory() {
		return category;
	}
	
	/**
	 * For "3$x$y" the category is ARTISTS and depthOf(2) is 2. There are 3 parts, which is more
	 * than 2, so the result is parts[2], "y". The depth > 0 check rejects the -1 returned for an
	 * absent container.
	 */
	public String getLevel2() {
		
		String result = null;
		
		int depth = -1;
		
		if (category != null)
			depth = category.depthOf(2);	
		
		if (depth > 0 && getPartCount() > depth)
			result = parts [depth];
		
		return result;
		
	}

	public String getLevel3() {
		
		String result = null;
		
		int depth = -1;
		
		if (category != null)
			depth = category.depthOf(3);
		
		if (depth > 0 && getPartCount() > depth)
			result = parts [depth];
		
		return result;
		
	}
	
	/**
	 * A plain String with the same text also counts as equal. A null id is never equal to
	 * anything.
	 */
	@Override
	public boolean equals(Object object){

		boolean result = false;
		String idString = null;
		
		if (object instanceof String)
			idString = (String)object;
		else if (object instanceof ObjectId)
			idString = ((ObjectId)object).getObjectId();

		if (objectId != null && idString != null){
			result = objectId.equals(idString);
		}
		
		return result;
		
	}

	public String getLevel4() {
		
		String result = null;
		
		int depth = -1;
		
		if (category != null)
			depth = category.depthOf(4);	
		
		if (depth > 0 && getPartCount() > depth)
			result = parts [depth];
		
		return result;
		
	}
	
	public String getLevel5() {
		
		String result = null;
		
		int depth = -1;
		
		if (category != null)
			depth = category.depthOf(5);
		
		if (depth > 0 && getPartCount() > depth)
			result = parts [depth];
		
		return result;
		
	}
	
	public String getLevel6() {
		
		String result = null;
		
		int depth = -1;
		
		if (category != null)
			depth = category.depthOf(6);
		
		if (depth > 0 && getPartCount() > depth)
			result = parts [depth];
		
		return result;
		
	}

	/**
	 * Hashes only the id string, which keeps hashCode consistent with equals.
	 */
	@Override
	public int hashCode() {
		return (objectId != null) ? objectId.hashCode() : 0;
	}

	public int getPartCount() {
		return (parts != null) ? parts.length : 0;
	}
	
	public String getTitle() {
		return title;
	}

	@Override
	public String toString() {
		return objectId;
	}
	
}
