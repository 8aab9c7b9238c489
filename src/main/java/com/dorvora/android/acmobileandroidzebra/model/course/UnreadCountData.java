package com.dorvora.android.acmobileandroidzebra.model.course;

import v8.a_2;
import v8.c_2;

/**
 * unreadCount is a String, so numeric use needs parsing by the reader.
 */
public class UnreadCountData
{
	@a_2
	@c_2("unread_count")
	String unreadCount;
}
