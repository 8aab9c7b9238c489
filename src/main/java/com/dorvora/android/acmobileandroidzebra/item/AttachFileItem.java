/*
 * Describes one attached file as a serializable bean: its IDs, link, name, path, MIME type, label
 * and local, deleted and downloaded flags, plus an optional in-memory bitmap that is held only
 * softly. Callers fill it through setters and read it back through getters. Several extra setters
 * and getMimeType forward to the same fields under other names, so either name changes one value.
 * The bitmap is kept out of serialization, so a copy restored from a stream starts without one.
 */
package com.dorvora.android.acmobileandroidzebra.item;

import android.graphics.Bitmap;

import java.io.Serializable;
import java.lang.ref.SoftReference;

public class AttachFileItem implements Serializable {
	/**
	 * Fixed stream version: changing it makes instances serialized earlier fail to deserialize
	 * with InvalidClassException.
	 */
	private static final long serialVersionUID = 8064880532015474082L;
	/**
	 * Transient, so serialization skips it and it is null after deserialization; the soft
	 * reference also lets the garbage collector clear the bitmap under memory pressure.
	 */
	private transient SoftReference<Bitmap> bitmapRef;
    private boolean deleted;
    private String fileId;
    private String href;
    private String fileName;
    private boolean localFile;
    private String path;
    private String type;
    private String label;
    /**
     * Written by setDownloaded and serialized with the object, but no getter reads it in this
     * class.
     */
    private boolean downloaded;

    
    /**
     * Returns null in two cases: no bitmap was set since construction or deserialization, or the
     * collector has already cleared the soft reference. Callers must be ready to reload the image.
     */
    public Bitmap getBitmap() {
        if(bitmapRef == null) {
            return null;
        }
        return bitmapRef.get();
    }
    
    public String getFileId() {
        return fileId;
    }

    public String getHref() {
        return href;
    }

    public String getFileName() {
        return fileName;
    }

    public String getPath() {
        return path;
    }

    public String getType() {
        return type;
    }

    public String getLabel() {
        return label;
    }

    public boolean isDeleted() {
        return deleted;
    }

    public boolean isLocalFile() {
        return localFile;
    }

    /**
     * Each call wraps the bitmap in a new soft reference; passing null makes getBitmap return
     * null.
     */
    public void setBitmap(Bitmap bitmap) {
        bitmapRef = new SoftReference<Bitmap>(bitmap);
    }

    public void setDeleted(boolean deleted) {
        this.deleted = deleted;
    }

    public void setFileId(String fileId) {
        this.fileId = fileId;
    }

    public void setHref(String href) {
        this.href = href;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public void setLocalFile(boolean localFile) {
        this.localFile = localFile;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public void setDownloaded(boolean downloaded) {
        this.downloaded = downloaded;
    }

    /**
     * Reads the same type field as getType, and setMimeType writes it as setType does.
     */
    public String getMimeType() {
        return getType();
    }

    public void setMimeType(String mimeType) {
        setType(mimeType);
    }

    public void setUri(String uri) {
        setLabel(uri);
    }

    public void setLocal(boolean local) {
        setLocalFile(local);
    }

    public void setFileSize(String fileSize) {
        setFileName(fileSize);
    }

    /**
     * Builds the class name followed by one key=value pair per line, each ending in CR LF.
     * fileName, label, downloaded and the bitmap are left out, and unset strings print as null.
     */
    @Override
    public String toString() {
        StringBuffer buffer = new StringBuffer();
        buffer.append(getClass().getName())
                .append("\r\n")
                .append("path").append("=").append(path)
                .append("\r\n")
                .append("type").append("=").append(type)
                .append("\r\n")
                .append("fileId").append("=").append(fileId)
                .append("\r\n")
                .append("localFile").append("=").append(localFile)
                .append("\r\n")
                .append("href").append("=").append(href)
                .append("\r\n")
                .append("deleted").append("=").append(deleted)
                .append("\r\n");
        return buffer.toString();
    }
}
