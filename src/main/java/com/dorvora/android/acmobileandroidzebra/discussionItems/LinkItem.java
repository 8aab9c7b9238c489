/*
 * Holds one link's file name, href, url, target, position and title as a serializable object. Only
 * fileName, href and url have getters.
 */
package com.dorvora.android.acmobileandroidzebra.discussionItems;

import java.io.Serializable;

public class LinkItem implements Serializable {

    private static final long serialVersionUID = -3017781734156185672L;

    /**
     * The fields have no access modifier, so other classes in this package can read and write them
     * directly, bypassing the setters.
     */
    String fileName;
    String href;
    String url;
    String target;
    int position;
    String title;

    /**
     * @return the fileName
     */
    public String getFileName() {
        return fileName;
    }

    /**
     * @return the href
     */
    public String getHref() {
        return href;
    }

    /**
     * @return the url
     */
    public String getUrl() {
        return url;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public void setHref(String href) {
        this.href = href;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    /**
     * The parameter named link is what ends up in the url field, so getUrl returns this value.
     */
    public void setUrl(String link) {
        this.url = link;
    }

    public void setTarget(String target) {
        this.target = target;
    }

    public void setTitle(String title) {
        this.title = title;
    }

}
