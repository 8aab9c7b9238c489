/*
 * Plain serializable holder for one course-list entry: setters copy values into private fields and
 * getters read them back, with no validation, derived state or call order. Several getters near
 * the end return a different field from the one their name suggests, so callers must go by the
 * field each one reads. Some fields have a setter but no getter and are only carried along when
 * the object is serialized.
 */
package com.dorvora.android.acmobileandroidzebra.orm;

import java.io.Serializable;

public class CourseListOrm implements Serializable{
	/**
	 * Fixed id for Java serialization; if it changes, deserializing previously stored instances
	 * fails with InvalidClassException.
	 */
	private static final long serialVersionUID = 8270985727041622349L;
	/**
	 * Boxed Boolean, so getTermDisplay returns null until setTermDisplay is called, unlike the int
	 * fields.
	 */
	@SuppressWarnings("unused")
	private Boolean termDisplay;

	/**
	 * The int fields start at 0 when never set, so a 0 cannot be told apart from a missing value.
	 */
	private int categoryId;
	
	/**
	 * No getter reads lastAccessDate; setLastAccessDate writes it and it travels only through
	 * serialization.
	 */
	@SuppressWarnings("unused")
	private String lastAccessDate;
	
	@SuppressWarnings("unused")
	private String cmplStart;
	
	@SuppressWarnings("unused")
	private String title;
	
	private String description;

	@SuppressWarnings("unused")
	private String courseImageUrl;
	
	@SuppressWarnings("unused")
	private String semester;
	
	@SuppressWarnings("unused")
	private String roleName;
	
	@SuppressWarnings("unused")
	private String opmlUrl;
	
	@SuppressWarnings("unused")
	private String url;
	
	@SuppressWarnings("unused")
	private String programImageUrl;
	
	@SuppressWarnings("unused")
	private String campusImageUrl;
	
	private String courseSubject;
	
	private String cmplEnd;
	
	private int programId;
	
	private int cmplId;
	
	private int order;

	private int termId;

	private int maxStudents;
	
	private int unreadMessageCount;

	private int unreadNewsCount;
	
	private int credits;
	
	@SuppressWarnings("unused")
	private int duration;

	/**
	 * Writes the semester field, the one getSemester and getProgramName return; title is left
	 * untouched and is set only through setTitle.
	 */
	public void setCourseTitle(String semester) {
		this.semester = semester;
	}

	public void setRoleName(String roleName) {
		this.roleName = roleName;
	}

	public void setDuration(int duration) {
		this.duration = duration;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setTermDisplay(Boolean termDisplay) {
		this.termDisplay = termDisplay;
	}

	public void setTermId(int termId) {
		this.termId = termId;
	}

	public void setUnreadMessageCount(int unreadMessageCount) {
		this.unreadMessageCount = unreadMessageCount;
	}

	public void setUnreadNewsCount(int unreadNewsCount) {
		this.unreadNewsCount = unreadNewsCount;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public void setMaxStudents(int maxStudents) {
		this.maxStudents = maxStudents;
	}

	public int getCategoryId() {
		return categoryId;
	}

	public int getCmplId() {
		return cmplId;
	}

	public String getCourseSubject() {
		return courseSubject;
	}

	public String getDescription() {
		return description;
	}


	public int getCredits() {
		return credits;
	}

	public String getCourseImageUrl() {
		return courseImageUrl;
	}

	public int getProgramId() {
		return programId;
	}

	public String getSemester() {
		return semester;
	}

	public int getDuration() {
		return duration;
	}

	public String getTitle() {
		return title;
	}

	public Boolean getTermDisplay() {
		return termDisplay;
	}

	public int getMaxStudents() {
		return maxStudents;
	}

	public void setCategoryId(int categoryId) {
		this.categoryId = categoryId;
	}

	public void setCmplEnd(String cmplEnd) {
		this.cmplEnd = cmplEnd;
	}

	public void setCmplId(int cmplId) {
		this.cmplId = cmplId;
	}

	public void setCmplStart(String cmplStart) {
		this.cmplStart = cmplStart;
	}

	public void setCourseSubject(String courseSubject) {
		this.courseSubject = courseSubject;
	}

	public void setDescription(String description) {
		this.description = description;
	}


	public void setCredits(int credits) {
		this.credits = credits;
	}

	public void setCourseImageUrl(String courseImageUrl) {
		this.courseImageUrl = courseImageUrl;
	}

	public void setLastAccessDate(String lastAccessDate) {
		this.lastAccessDate = lastAccessDate;
	}

	public void setOpmlUrl(String opmlUrl) {
		this.opmlUrl = opmlUrl;
	}

	public void setOrder(int order) {
		this.order = order;
	}

	public void setProgramId(int programId) {
		this.programId = programId;
	}

	public void setCampusImageUrl(String campusImageUrl) {
		this.campusImageUrl = campusImageUrl;
	}

	public void setProgramImageUrl(String programImageUrl) {
		this.programImageUrl = programImageUrl;
	}

	/**
	 * Returns semester, so it reflects whatever setCourseTitle stored last.
	 */
	public String getProgramName() {
		return getSemester();
	}

	/**
	 * getCourseId and getId both return credits; after setCredits(3), each returns 3.
	 */
	public int getCourseId() {
		return getCredits();
	}

	public int getId() {
		return getCredits();
	}

	/**
	 * getStartDate returns title and getEndDate returns description, not cmplStart or cmplEnd.
	 */
	public String getStartDate() {
		return getTitle();
	}

	public String getEndDate() {
		return getDescription();
	}

	/**
	 * getRoleType returns duration, and getVersion returns maxStudents.
	 */
	public int getRoleType() {
		return getDuration();
	}

	public int getVersion() {
		return getMaxStudents();
	}
}
