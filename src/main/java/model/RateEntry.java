/*
 * Gson-mapped record of one tagged discussion message, read from one entry of the tagged resource
 * list. Gson fills the fields from the JSON keys named in @SerializedName, and the class offers
 * getters only. The nested Author and Rate objects hold the author's uuid and the star value.
 */
package model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * One tagged discussion message: where it is (forum, thread, message), who wrote it, its star
 * rating and its tags.
 */
public class RateEntry {
    @Expose
    @SerializedName("author")
    private Author author;
    @Expose
    @SerializedName("fid")
    private int forumId;
    @Expose
    @SerializedName("forumname")
    private String forumName;
    @Expose
    @SerializedName("mid")
    private int mid;
    /**
     * The JSON key msgguid, not mid, lands here; mid has its own field above.
     */
    @Expose
    @SerializedName("msgguid")
    private int messageId;
    @Expose
    @SerializedName("title")
    private String title;
    @Expose
    @SerializedName("treeid")
    private int treeId;
    @Expose
    @SerializedName("rate")
    private Rate rate;
    /**
     * Null when the entry has no tag key, since Gson leaves unmatched fields at their defaults.
     */
    @Expose
    @SerializedName("tag")
    private List<RateTag> tags;

    public Author getAuthor() {
        return author;
    }

    public int getForumId() {
        return forumId;
    }

    public String getForumName() {
        return forumName;
    }

    public int getMid() {
        return mid;
    }

    public int getMessageId() {
        return messageId;
    }

    public String getTitle() {
        return title;
    }

    public int getTreeId() {
        return treeId;
    }

    public Rate getRate() {
        return rate;
    }

    public List<RateTag> getTags() {
        return tags;
    }

    /**
     * The message's author.
     */
    public static class Author {
        @Expose
        @SerializedName("uuid")
        private int uuid;

        public int getUuid() {
            return uuid;
        }
    }

    /**
     * The star count given to the message.
     */
    public static class Rate {
        /**
         * Boxed, so an absent or null value stays null rather than 0; callers that unbox it must
         * check first.
         */
        @Expose
        @SerializedName("value")
        private Integer value;

        public Integer getValue() {
            return value;
        }
    }
}
