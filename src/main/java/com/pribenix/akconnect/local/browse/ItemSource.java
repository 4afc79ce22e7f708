/*
 * The contract the browse queries use: set a range and a filter, then call load.
 */
package com.pribenix.akconnect.local.browse;

import com.pribenix.akconnect.model.media2.ContentObject;

import java.util.List;

public interface ItemSource {
	void setRange(long startIndex, long maxCount);
	void setFilter(String filter);
	List<ContentObject> load();
}
