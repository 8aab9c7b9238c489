/*
 * Gson request body pairing an item id with a join flag. The fields are package-private and have
 * no constructor, so their values come from same-package assignment or from Gson.
 */
package com.dorvora.android.acmobileandroidzebra.model.forum;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class ForumJoinRequest
{
	@Expose
	@SerializedName("item_id")
	int itemId;
	@Expose
	@SerializedName("join")
	boolean join;
}
