package com.dorvora.android.acmobileandroidzebra.model.forum;

import v8.a_2;
import v8.c_2;

/**
 * No constructor or setters. itemId and join are package-private and default to 0 and false.
 */
public class ForumJoinRequest
{
	@a_2
	@c_2("item_id")
	int itemId;
	@a_2
	@c_2("join")
	boolean join;
}
