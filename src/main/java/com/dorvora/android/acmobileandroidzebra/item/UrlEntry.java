/*
 * Pairs a URL with a title through public fields; title starts empty and url starts null.
 */
package com.dorvora.android.acmobileandroidzebra.item;

public class UrlEntry {
	public String url;
	public String title = "";

	public String getUrl() { return this.url; }
	public void setUrl(String url) {
		this.url = url;
	}
}
