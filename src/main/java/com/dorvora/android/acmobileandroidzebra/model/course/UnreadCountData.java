/*
 * Gson model holding "unread_count" as a String, so a numeric JSON value arrives as its text.
 */
package com.dorvora.android.acmobileandroidzebra.model.course;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class UnreadCountData
{
	@Expose
	@SerializedName("unread_count")
	String unreadCount;
}
