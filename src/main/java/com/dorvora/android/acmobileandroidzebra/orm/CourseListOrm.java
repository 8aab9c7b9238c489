package com.dorvora.android.acmobileandroidzebra.orm;

import java.io.Serializable;

/**
 * Serializable holder for one course row. Setters store their argument as given, with no checks or
 * conversion.
 */
public class CourseListOrm implements Serializable{
	/**
	 * Keep this value fixed: instances serialized earlier will only deserialize while it matches.
	 */
	private static final long serialVersionUID = 8270985727041622349L;
	/**
	 * Boxed Boolean, so getSelected returns null until setSelected is called, unlike the int
	 * fields.
	 */
	@SuppressWarnings("unused")
	private Boolean selected;

	private int position;
	
	@SuppressWarnings("unused")
	private String courseTitle;
	
	@SuppressWarnings("unused")
	private String courseCode;
	
	@SuppressWarnings("unused")
	private String title;
	
	private String description;

	@SuppressWarnings("unused")
	private String department;
	
	@SuppressWarnings("unused")
	private String semester;
	
	@SuppressWarnings("unused")
	private String location;
	
	@SuppressWarnings("unused")
	private String roomNumber;
	
	@SuppressWarnings("unused")
	private String instructorName;
	
	@SuppressWarnings("unused")
	private String startTime;
	
	@SuppressWarnings("unused")
	private String endTime;
	
	private String courseSubject;
	
	private String courseNumber;
	
	/**
	 * The int fields default to 0 when never set, so 0 cannot be told apart from a value that was
	 * not provided.
	 */
	private int termYear;
	
	private int sectionNumber;
	
	private int enrolled;

	private int capacity;

	private int maxStudents;
	
	private int waitlist;

	private int grade;
	
	private int credits;
	
	@SuppressWarnings("unused")
	private int duration;

	public void setCourseTitle(String semester) {
		this.semester = semester;
	}

	public void setLocation(String location) {
		this.location = location;
	}

	public void setDuration(int duration) {
		this.duration = duration;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setSelected(Boolean selected) {
		this.selected = selected;
	}

	public void setCapacity(int capacity) {
		this.capacity = capacity;
	}

	public void setWaitlist(int waitlist) {
		this.waitlist = waitlist;
	}

	public void setGrade(int grade) {
		this.grade = grade;
	}

	public void setInstructorName(String instructorName) {
		this.instructorName = instructorName;
	}

	public void setMaxStudents(int maxStudents) {
		this.maxStudents = maxStudents;
	}

	public int getPosition() {
		return position;
	}

	public int getSectionNumber() {
		return sectionNumber;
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

	public String getDepartment() {
		return department;
	}

	public int getTermYear() {
		return termYear;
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

	public Boolean getSelected() {
		return selected;
	}

	public int getMaxStudents() {
		return maxStudents;
	}

	public void setPosition(int position) {
		this.position = position;
	}

	public void setCourseNumber(String courseNumber) {
		this.courseNumber = courseNumber;
	}

	public void setSectionNumber(int sectionNumber) {
		this.sectionNumber = sectionNumber;
	}

	public void setCourseCode(String courseCode) {
		this.courseCode = courseCode;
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

	public void setDepartment(String department) {
		this.department = department;
	}

	public void setCourseTitle2(String courseTitle) {
		this.courseTitle = courseTitle;
	}

	public void setRoomNumber(String roomNumber) {
		this.roomNumber = roomNumber;
	}

	public void setEnrolled(int enrolled) {
		this.enrolled = enrolled;
	}

	public void setTermYear(int termYear) {
		this.termYear = termYear;
	}

	public void setEndTime(String endTime) {
		this.endTime = endTime;
	}

	public void setStartTime(String startTime) {
		this.startTime = startTime;
	}

	public String getProgramName() {
		return getSemester();
	}

	public int getCourseId() {
		return getCredits();
	}

	public int getId() {
		return getCredits();
	}

	public String getStartDate() {
		return getTitle();
	}

	public String getEndDate() {
		return getDescription();
	}

	public int getRoleType() {
		return getDuration();
	}

	public int getVersion() {
		return getMaxStudents();
	}
}
