/*
 * Gson request body carrying one forum id as "forum_id", set through the constructor.
 */
package com.dorvora.android.acmobileandroidzebra.model.course;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class ForumIdRequest
{
	@Expose
	@SerializedName("forum_id")
	int forumId;

	public ForumIdRequest(int id)
	{
		forumId = id;
	}
}
