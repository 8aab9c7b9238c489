/*
 * Gson model of a forum item in a course, holding ids, course code, path, sequence, start and end
 * times, participation status, participant count, name and an edit flag. itemDetail is not mapped
 * from the JSON. It is attached afterward through setItemDetail and read back with getItemDetail.
 */
package com.dorvora.android.acmobileandroidzebra.model.forum;

import discussion.Participant;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class ForumItem2
{
	@Expose
	@SerializedName("type")
	private int type;
	@Expose
	@SerializedName("courseCode")
	private int courseCode;
	@Expose
	@SerializedName("path")
	private String path;
	@Expose
	@SerializedName("sequence")
	private int sequence;
	@Expose
	@SerializedName("itemId")
	private int itemId;
	@Expose
	@SerializedName("forumId")
	private int forumId;
	/**
	 * Start and end times are kept as raw strings; nothing in this class parses them.
	 */
	@Expose
	@SerializedName("startAt")
	private String startAt;
	@Expose
	@SerializedName("endAt")
	private String endAt;
	@Expose
	@SerializedName("participationStatus")
	private String participationStatus;
	@Expose
	@SerializedName("participantCount")
	private int participantCount;
	@Expose
	@SerializedName("name")
	private String name;
	@Expose
	@SerializedName("canEdit")
    private boolean canEdit;

	/**
	 * Carries no Gson annotations. Within this class, only setItemDetail assigns it.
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
