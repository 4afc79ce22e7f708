/*
 * Subclasses Cling's AudioBroadcast so the factory can build broadcasts empty or from a generic
 * Cling item.
 */
package com.pribenix.upnp.item;

import org.fourthline.cling.support.model.item.AudioBroadcast;

public class BroadcastItem extends AudioBroadcast {

	public BroadcastItem(){
		
	}
	
	public BroadcastItem(org.fourthline.cling.support.model.item.Item item) {
		super(item);
	}

	
}
