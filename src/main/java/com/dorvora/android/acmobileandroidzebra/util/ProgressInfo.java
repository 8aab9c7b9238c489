/*
 * Holds a name plus three int progress values (index, total and count), exposed through getters
 * only.
 */
package com.dorvora.android.acmobileandroidzebra.util;

public class ProgressInfo {
	
	private String name;
	private int index;
	private int total;
	private int count;
	
	public int getCount() {
		return count;
	}
	public int getTotal() {
		return total;
	}
	public int getIndex() {
		return index;
	}
	public String getName() {
		return name;
	}
	
}
