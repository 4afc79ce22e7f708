/*
 * Names where something is placed, each with a fixed int code; fromValue returns null for unknown
 * codes.
 */
package com.pribenix.akconnect.model;

public enum Placement {
	TOP(0),
	BOTTOM(1),
	CURRENT_SONG(2);

	private int value;
	
	Placement(int value) {
		this.value = value;
	}
	
	public static Placement fromValue(int value) {
		for (Placement placement : values()) {
			if(placement.getValue() == value) {
				return placement;
			}
		}
		return null;
	}
	
	public int getValue() {
		return value;
	}
};
