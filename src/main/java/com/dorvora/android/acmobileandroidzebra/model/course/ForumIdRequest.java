package com.dorvora.android.acmobileandroidzebra.model.course;

import v8.a_2;
import v8.c_2;

public class ForumIdRequest
{
	@a_2
	@c_2("forum_id")
	int forumId;

	/**
	 * Only sets forumId. The field is package-private and has no getter.
	 */
	public ForumIdRequest(int id)
	{
		forumId = id;
	}
}
