package com.dorvora.android.acmobileandroidzebra.model.forum;

import com.dorvora.android.acmobileandroidzebra.model.participant.Participant;

import v8.a_2;
import v8.c_2;

public class ForumItem2
{
	@a_2
	@c_2("type")
	private int type;
	@a_2
	@c_2("courseCode")
	private int courseCode;
	@a_2
	@c_2("path")
	private String path;
	@a_2
	@c_2("sequence")
	private int sequence;
	@a_2
	@c_2("itemId")
	private int itemId;
	@a_2
	@c_2("forumId")
	private int forumId;
	/**
	 * startAt and endAt are raw Strings, and nothing here parses them.
	 */
	@a_2
	@c_2("startAt")
	private String startAt;
	@a_2
	@c_2("endAt")
	private String endAt;
	@a_2
	@c_2("participationStatus")
	private String participationStatus;
	@a_2
	@c_2("participantCount")
	private int participantCount;
	@a_2
	@c_2("name")
	private String name;
	@a_2
	@c_2("canEdit")
    private boolean canEdit;

	/**
	 * Unlike the other fields, this has no annotations and is set only through setItemDetail.
	 */
	private Participant itemDetail;

	public int getForumId()
	{
		return forumId;
	}

	public int getItemId()
	{
		return itemId;
	}

	public String getName()
	{
		return name;
	}

	public int getParticipantCount()
	{
		return participantCount;
	}

	public String getParticipationStatus()
	{
		return participationStatus;
	}

	public Participant getItemDetail() { return itemDetail; }

	public boolean isCanEdit() {
		return canEdit;
	}

	public void setItemDetail(Participant itemDetail){ this.itemDetail = itemDetail; }
}
