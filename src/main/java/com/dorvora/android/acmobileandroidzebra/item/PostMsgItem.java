/*
 * Holds one message post as a Serializable bean: account and auth token, fid and treeid, course,
 * title, plain and HTML body, reply target, attachments, draft and anonymity flags, and an error
 * status and message. Callers fill it through setters and read it back through getters. Only
 * setBody changes its input: it turns null or the text "null" into "". getCourseId,
 * getParentMessageId/setParentMessageId and getRecipient reuse cid, replyTo and authorName under
 * other names, and toString writes a subset of the fields as name=value lines.
 */
package com.dorvora.android.acmobileandroidzebra.item;

import com.dorvora.android.acmobileandroidzebra.util.MessageDbUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Serializable message item. String fields start as "" so callers can skip null checks, except
 * courseName and sectionName, which start as null; date also starts as null.
 */
public class PostMsgItem implements Serializable {

	/**
	 * Fixed so that instances serialized earlier still deserialize; changing it makes reading them
	 * fail with InvalidClassException.
	 */
	private static final long serialVersionUID = 4818110043121994238L;
	private String accountId = "";
	private String authToken = "";
	// BBS tree ID
	private String fid = "";
	private String treeid = "";
	// Post item's course name
	private String courseName;
	private String cid = "";
	private String forumname = "";
	/**
	 * Starts as "0" rather than "", so an unset reservation status reads as "0".
	 */
	private String reserveStatus = "0";
	private String reserveDate = "";
	private String sectionName;
	private int floor = 0;
	private int index = 0;
	private String author = "";
	private String replyTo = "";
	private boolean draft = false;
	private boolean anonymous = false;
	/**
	 * Starts at MessageDbUtil.NO_ERROR; setErrorStatus stores any int without checking it against
	 * other values.
	 */
	private int errorStatus = MessageDbUtil.NO_ERROR;
	private String errorMessage = "";
	private boolean saveAsDraft = false;
	private String title = "";
	private String body = "";
	private String htmlContent = "";
	/**
	 * A mutable list owned by this item, which setAttachments swaps for the caller's own list;
	 * after setAttachments(null), addAttachment throws NullPointerException.
	 */
	private List<AttachFileItem> attachments = new ArrayList<>();
	private String sid = "";
	private String authorName = "";
	private String draftId = "";
	private Date date = null;

	public boolean isAnonymous() {
		return anonymous;
	}

	public boolean isSaveAsDraft() {
		return saveAsDraft;
	}

	public void setAccountId(String accountId) {
		this.accountId = accountId;
	}

	public void setAttachments(List<AttachFileItem> attachments) {
		this.attachments = attachments;
	}

	public void setFloor(int floor) {
		this.floor = floor;
	}

	public void setIndex(int index) {
		this.index = index;
	}

	public void setAuthToken(String authToken) {
		this.authToken = authToken;
	}

	public void setAuthor(String author) {
		this.author = author;
	}

	public void setBody(String messageBody) {
		// setBody is the only setter that normalizes its input: null and the four-letter text
		// "null" both become "", so setBody("null") makes getBody() return "". The other String
		// setters store null as given, so their getters can return null despite the "" defaults.
		if (messageBody == null || messageBody.equals("null")) {
			this.body = "";
		} else {
			this.body = messageBody;
		}
	}

	public void setCid(String cid) {
		this.cid = cid;
	}

	public void setSectionName(String sectionName) {
		this.sectionName = sectionName;
	}

	public void setDraft(boolean draft) {
		this.draft = draft;
	}

	public void setDraftId(String draftId) {
		this.draftId = draftId;
	}

	public void setAnonymous(boolean anonymous) {
		this.anonymous = anonymous;
	}

	public void setErrorMessage(String errorMessage) {
		this.errorMessage = errorMessage;
	}

	public void setErrorStatus(int errorStatus) {
		this.errorStatus = errorStatus;
	}

	public void setFid(String fid) {
		this.fid = fid;
	}

	public void setForumname(String forumname) {
		this.forumname = forumname;
	}

	public void setHtmlContent(String htmlContent) {
		this.htmlContent = htmlContent;
	}

	public void setAuthorName(String authorName) {
		this.authorName = authorName;
	}

	public void setCourseName(String courseName) {
		this.courseName = courseName;
	}

	public void setReplyTo(String replyTo) {
		this.replyTo = replyTo;
	}

	public void setReserveDate(String reserveDate) {
		this.reserveDate = reserveDate;
	}

	public void setReserveStatus(String reserveStatus) {
		this.reserveStatus = reserveStatus;
	}

	public void setSaveAsDraft(boolean saveAsDraft) {
		this.saveAsDraft = saveAsDraft;
	}

	public void setSid(String sid) {
		this.sid = sid;
	}

	public void addAttachment(AttachFileItem attachFileItem) {
		// Appends to whatever list is current, including one passed to setAttachments, so that
		// caller's list grows too.
		this.attachments.add(attachFileItem);
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getAccountId() {
		return accountId;
	}

	public void setTreeid(String treeid) {
		this.treeid = treeid;
	}

	public List<AttachFileItem> getAttachments() {
		// Returns the live list, not a copy, so changes made through it change this item.
		return attachments;
	}

	public void setDate(Date date) {
		this.date = date;
	}

	public int getFloor() {
		return floor;
	}

	public int getIndex() {
		return index;
	}

	public String getAuthToken() {
		return authToken;
	}

	public String getAuthor() {
		return author;
	}

	public String getBody() {
		return body;
	}

	public String getCid() {
		return cid;
	}

	public String getSectionName() {
		return sectionName;
	}

	public String getDraftId() {
		return draftId;
	}

	public String getErrorMessage() {
		return errorMessage;
	}

	public int getErrorStatus() {
		return errorStatus;
	}

	public String getFid() {
		return fid;
	}

	public String getForumname() {
		return forumname;
	}

	public String getHtmlContent() {
		return htmlContent;
	}

	public String getAuthorName() {
		return authorName;
	}

	public String getCourseName() {
		return courseName;
	}

	public String getReplyTo() {
		return replyTo;
	}

	public String getReserveDate() {
		return reserveDate;
	}

	/**
	 * Writes one "name=value" pair per line, each ending in CRLF. Only the listed fields appear;
	 * sectionName, courseName, reserveStatus, reserveDate, floor, index, anonymous, authorName,
	 * attachments and date are not included, and new fields must be added here by hand.
	 */
	@Override
	public String toString() {
		StringBuffer sb = new StringBuffer()
				.append(this.getClass().getName()).append("\r\n")
				.append("accountId").append("=").append(accountId).
						append("\r\n")
				.append("authToken").append("=").append(authToken)
				.append("\r\n").append("fid").append("=").append(fid)
				.append("\r\n").append("cid").append("=").append(cid)
				.append("\r\n").append("forumname").append("=")
				.append(forumname).append("\r\n").append("author")
				.append("=").append(author).append("\r\n")
				.append("replyTo").append("=").append(replyTo)
				.append("\r\n").append("draft").append("=")
				.append(draft).append("\r\n").append("saveAsDraft")
				.append("=").append(saveAsDraft).append("\r\n")
				.append("title").append("=").append(title)
				.append("\r\n").append("body").append("=").append(body)
				.append("\r\n").append("htmlContent").append("=")
				.append(htmlContent).append("\r\n").append("sid")
				.append("=").append(sid).append("\r\n")
				.append("draftId").append("=").append(draftId)
				.append("\r\n").append("treeid").append("=")
				.append(treeid).append("\r\n").append("errorStatus").append("=")
				.append(errorStatus).append("\r\n")
				.append("errorMessage").append("=").append(errorMessage)
				.append("\r\n");
		return sb.toString();
	}

	public String getReserveStatus() {
		return reserveStatus;
	}

	public String getSid() {
		return sid;
	}

	public String getTitle() {
		return title;
	}

	public String getTreeid() {
		return treeid;
	}

	public Date getDate() {
		return date;
	}

	public boolean isDraft() {
		return draft;
	}

	public String getCourseId() {
		// Same value as getCid; there is no separate course ID field.
		return getCid();
	}

	public String getParentMessageId() {
		// getParentMessageId and setParentMessageId read and write replyTo, so they always agree
		// with getReplyTo and setReplyTo.
		return getReplyTo();
	}

	public void setParentMessageId(String parentMessageId) {
		setReplyTo(parentMessageId);
	}

	public String getRecipient() {
		// Returns authorName, not author.
		return getAuthorName();
	}
}
