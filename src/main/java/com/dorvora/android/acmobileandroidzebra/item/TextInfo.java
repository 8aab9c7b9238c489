/*
 * Holds a title, subtitle and description, each starting as an empty string rather than null;
 * RemoteInfoLoader.fetchInfo returns one built from its parsed response.
 */
package com.dorvora.android.acmobileandroidzebra.item;

public class TextInfo {
	private String title = "";
	private String subtitle = "";
	private String description = "";

	public String getSubtitle() { return subtitle; }
	public String getDescription() { return description; }
	public String getTitle() { return title; }

	public void setSubtitle(String subtitle) {
		this.subtitle = subtitle;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public void setTitle(String title) {
		this.title = title;
	}
}
