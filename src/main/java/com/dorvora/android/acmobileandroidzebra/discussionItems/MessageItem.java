/*
 * Holds one discussion message as a serializable, comparable and cloneable object. The constructor
 * seeds a non-null quote list and reaction, while setters fill the remaining fields. compareTo
 * orders messages by entryId and then by level. clone makes a shallow copy whose level is reset to
 * 0, so the copy sorts by entryId together with level-0 items.
 */
package com.dorvora.android.acmobileandroidzebra.discussionItems;

import com.dorvora.android.acmobileandroidzebra.model.quocte.QuoteMessageRichtext;
import com.dorvora.android.acmobileandroidzebra.model.reaction_message.Thumbsup;
import com.dorvora.android.acmobileandroidzebra.model.reaction_message.ThumbsupData;

import app.model.Timing;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Comparable is used raw, so compareTo accepts any Object. Sorting a list that mixes in a
 * non-MessageItem fails at that element with ClassCastException.
 */
public class MessageItem implements Serializable, Comparable, Cloneable {

    private static final long serialVersionUID = 1908151344378999610L;

    private int authorId;
    private String authorName;
    private String title;
    /**
     * tags and links are raw ArrayLists, so nothing checks their element types when they are set
     * or read.
     */
    private ArrayList tags;
    private String createdDate;
    private String editedDate;
    private int unreadCount;
    private int messageCount;
    private String usage;
    private ArrayList<QuoteMessageRichtext> quotes;
    /**
     * read, open and deleted are boxed Booleans and stay null until set. Unboxing one while it
     * is unset throws NullPointerException.
     */
    private Boolean read;
    private String comment;
    private String clientType;
    private String text;
    private String htmlContent;
    private int replyToId;
    private ArrayList<Timing> participants;
    private Boolean open;
    private ArrayList links;
    private String entryId;
    private Boolean deleted;

    private int messageId;
    private int depth;
    /**
     * Starts as a reaction built from false, 0 and an empty list (see the constructor), so it is
     * non-null unless setReaction(null) is called.
     */
    private Thumbsup reaction;

    private int treeId;
    private String messageType;
    private int messageGuid;

    private int forumId;

    /**
     * expanded, level and rate use primitives with explicit defaults, so, unlike the boxed Boolean
     * fields, they never read as null.
     */
    private boolean expanded = false;

    /**
     * level is the second sort key in compareTo, and clone resets it to 0.
     */
    private int level = 0;

    private int rate = 0;

    /**
     * A new instance has an empty quote list and a reaction built from false, 0 and an empty list.
     * tags, participants and links start null.
     */
    public MessageItem() {

        this.quotes = new ArrayList<>();
        this.reaction = new Thumbsup(new ThumbsupData(false,0,new ArrayList<>()));
    }

    public int getMessageCount() {
        return messageCount;
    }

    public int getMessageGuid() {
        return messageGuid;
    }

    public String getMessageType() {
        return messageType;
    }

    public ArrayList<QuoteMessageRichtext> getQuotes() {
        // Returns the stored list itself, not a copy, so adding to the result changes this
        // message's quotes.
        return quotes;
    }

    public int getRate() {
        return rate;
    }

    /**
     * May return null when setRead was never called.
     */
    public Boolean getRead() {
        return read;
    }

    public int getReplyToId() {
        return replyToId;
    }

    public String getComment() {
        return comment;
    }

    public ArrayList getTags() {
        return tags;
    }

    public Thumbsup getReaction() {
        return reaction;
    }

    @Override
    public int compareTo(Object o) {
        // Throws ClassCastException if o is not a MessageItem. Throws NullPointerException if
        // either item's entryId is null.
        MessageItem messageItem = (MessageItem) o;
        // Returns 0 only when the entryId strings match exactly and the levels are equal.
        // Otherwise orders by entryId string, then by level.
        int byEntryId = this.getEntryId().compareTo(messageItem.getEntryId());
        // The entryIds are compared as strings, not numbers. For example, "10" sorts before "9"
        // because '1' is less than '9'.
        if (byEntryId != 0) {
            return byEntryId;
        }
        // Reached only for equal entryIds. For example, levels 2 and 0 give a positive result, so
        // the level-2 item sorts after the level-0 one. Integer.compare avoids the overflow that
        // subtracting levels could cause.
        return Integer.compare(this.getLevel(), messageItem.getLevel());
    }

    /**
     * @return the deleted
     */
    public Boolean getDeleted() {
        // May return null when setDeleted was never called.
        return deleted;
    }

    public String getTitle() {
        return title;
    }

    public int getTreeId() {
        return treeId;
    }

    public int getUnreadCount() {
        return unreadCount;
    }

    /**
     * @return the createdDate
     */
    public String getCreatedDate() {
        return createdDate;
    }

    public boolean isExpanded() {
        return expanded;
    }

    public void setAuthorName(String authorName) {
        this.authorName = authorName;
    }

    public void setAuthorId(int authorId) {
        this.authorId = authorId;
    }

    public void setClientType(String clientType) {
        this.clientType = clientType;
    }

    public void setText(String text) {
        this.text = text;
    }

    public void setDeleted(Boolean deleted) {
        this.deleted = deleted;
    }

    @Override
    public MessageItem clone() {
        try {
            // super.clone copies field values only, so the copy shares the quotes, tags,
            // participants and links lists and the reaction object with the original. A change to
            // a shared list through either object shows up in both.
            MessageItem copy = (MessageItem) super.clone();
            // After this, the copy compares equal to the original in compareTo only if the
            // original's level was already 0.
            copy.setLevel(0);
            return copy;
        } catch (CloneNotSupportedException e) {
            // This class implements Cloneable, so Object.clone does not throw here. The checked
            // exception is only wrapped so that clone needs no throws clause.
            throw new RuntimeException(e);
        }
    }

    /**
     * @return the messageId
     */
    public int getMessageId() {
        return messageId;
    }

    /**
     * @return the depth
     */
    public int getDepth() {
        return depth;
    }

    public void setMessageGuid(int messageGuid) {
        this.messageGuid = messageGuid;
    }

    /**
     * @param depth the depth to set
     */
    public void setDepth(int depth) {
        this.depth = depth;
    }

    public void setMessageType(String messageType) {
        this.messageType = messageType;
    }

    /**
     * @param editedDate the editedDate to set
     */
    public void setEditedDate(String editedDate) {
        this.editedDate = editedDate;
    }

    /**
     * @return the editedDate
     */
    public String getEditedDate() {
        return editedDate;
    }

    public String getAuthorName() {
        return authorName;
    }

    public int getForumId() {
        return forumId;
    }

    public void setForumId(int forumId) {
        this.forumId = forumId;
    }

    public int getAuthorId() {
        return authorId;
    }

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public void setUsage(String usage) {
        this.usage = usage;
    }

    /**
     * Passing null replaces the empty list set by the constructor, and getQuotes then returns
     * null.
     */
    public void setQuotes(ArrayList<QuoteMessageRichtext> quotes) {
        this.quotes = quotes;
    }

    public void setRate(int rate) {
        this.rate = rate;
    }

    public void setParticipants(ArrayList<Timing> participants) {
        this.participants = participants;
    }

    public void setExpanded(boolean expanded) {
        this.expanded = expanded;
    }

    public String getHtmlContent() {
        return htmlContent;
    }

    public void setHtmlContent(String htmlContent) {
        this.htmlContent = htmlContent;
    }

    public String getText() {
        return text;
    }

    public String getEntryId() {
        return entryId;
    }

    public void setEntryId(String entryId) {
        this.entryId = entryId;
    }

    public void setMessageId(int messageId) {
        this.messageId = messageId;
    }

    public void setTreeId(int treeId) {
        this.treeId = treeId;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setTags(ArrayList tags) {
        this.tags = tags;
    }

    public ArrayList<Timing> getParticipants() {
        return participants;
    }

    public void setRead(Boolean read) {
        this.read = read;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public void setMessageCount(int messageCount) {
        this.messageCount = messageCount;
    }

    public void setReplyToId(int replyToId) {
        this.replyToId = replyToId;
    }

    /**
     * Passing null replaces the default reaction, and getReaction then returns null.
     */
    public void setReaction(Thumbsup reaction) {
        this.reaction = reaction;
    }

    public void setOpen(Boolean open) {
        this.open = open;
    }

    /**
     * @return the links
     */
    public ArrayList getLinks() {
        return links;
    }

    /**
     * @param links the links to set
     */
    public void setLinks(ArrayList links) {
        this.links = links;
    }

    public void setUnreadCount(int unreadCount) {
        this.unreadCount = unreadCount;
    }

    public void setCreatedDate(String createdDate) {
        this.createdDate = createdDate;
    }

}
