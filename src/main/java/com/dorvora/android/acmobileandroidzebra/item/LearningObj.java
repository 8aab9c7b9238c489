/*
 * Holds the descriptive strings of one learning object: name, type, URL, code, description,
 * keywords, author, language, version and thumbnail. Every field starts as an empty string, so
 * getters return "" rather than null until a setter runs, and setters store values as given.
 */
package com.dorvora.android.acmobileandroidzebra.item;

import java.io.Serializable;

public class LearningObj implements Serializable {
	/**
	 * Fixed stream version: changing it makes earlier serialized copies unreadable.
	 */
	private static final long serialVersionUID = 4784712844847175594L;
	/**
	 * keywords has only a setter here but is still serialized.
	 */
	private String objectName = "";
    private String objectType = "";
    private String objectUrl = "";
    private String objectCode = "";
    private String description = "";
    private String keywords = "";
    private String author = "";
    private String language = "";
    private String version = "";
    private String thumbnail = "";

    public String getObjectName() {
        return objectName;
    }

    public String getObjectType() {
        return objectType;
    }

    /**
     * Returned as stored; no URL format is checked.
     */
    public String getObjectUrl() {
        return objectUrl;
    }

    public String getObjectCode() {
        return objectCode;
    }

    public String getThumbnail() {
        return thumbnail;
    }

    public String getDescription() {
        return description;
    }

    public String getLanguage() {
        return language;
    }

    public String getAuthor() {
        return author;
    }

    public String getVersion() {
        return version;
    }

    /**
     * These setters accept null, which then replaces the empty-string default and is returned by
     * the matching getter.
     */
    public void setObjectName(String objectName) {
        this.objectName = objectName;
    }

    public void setObjectType(String objectType) {
        this.objectType = objectType;
    }

    public void setObjectUrl(String objectUrl) {
        this.objectUrl = objectUrl;
    }

    public void setObjectCode(String objectCode) {
        this.objectCode = objectCode;
    }

    public void setThumbnail(String thumbnail) {
        this.thumbnail = thumbnail;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public void setKeywords(String keywords) {
        this.keywords = keywords;
    }

    public void setAuthor(String author) {
        this.author = author;
    }

    public void setVersion(String version) {
        this.version = version;
    }
}
