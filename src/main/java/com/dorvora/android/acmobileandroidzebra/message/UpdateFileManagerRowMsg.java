/*
 * Immutable, serializable snapshot of one file row's progress: a key, a VideoFileStatus, a
 * whole-number percent, and total and downloaded amounts as doubles. The constructor sets every
 * field, and getters expose all of them except total.
 */
package com.dorvora.android.acmobileandroidzebra.message;

import com.dorvora.android.acmobileandroidzebra.enumtype.VideoFileStatus;

import java.io.Serializable;

public class UpdateFileManagerRowMsg implements Serializable {
    /**
     * A fixed serialVersionUID keeps Java serialization compatible across builds as long as the
     * field layout stays the same.
     */
    private static final long serialVersionUID = -5005230335575911652L;
    private int percent;
    private VideoFileStatus status;
    private String key;
    private double total, downloaded;


    public UpdateFileManagerRowMsg(String key, VideoFileStatus status,
			int percent, double total, double downloaded) {
		super();
		this.key = key;
		this.status = status;
		this.percent = percent;
		this.total = total;
		this.downloaded = downloaded;
	}



	public double getDownloaded() {
		return downloaded;
	}


	public String getKey() {
		return key;
	}


	public int getPercent() {
		return percent;
	}


	public VideoFileStatus getStatus() {
		return status;
	}

	@Override
	public String toString() {
    	// Appends name=value pairs in field order with no separator between pairs, so key "a" and
    	// percent 40 give "key=astatus=...percent=40total=...".
    	return new StringBuffer().append("key").append("=").append(key)
    			.append("status").append("=").append(status)
    			.append("percent").append("=").append(percent)
    			.append("total").append("=").append(total)
    			.append("downloaded").append("=").append(downloaded)
    			.toString();
    }

}
