/*
 * Serializable holder for one row of a file manager list. It carries the file name, type, size,
 * last-modified and note text, the folder path and the thumbnail URL. It also holds a selection
 * flag and the linked LearningParams, PrgDetail and update message objects. It has only plain
 * getters and setters with no checks, so every field stays null until it is set.
 */
package com.dorvora.android.acmobileandroidzebra.adapter;

import com.dorvora.android.acmobileandroidzebra.item.LearningParams;
import com.dorvora.android.acmobileandroidzebra.item.PrgDetail;
import com.dorvora.android.acmobileandroidzebra.message.UpdateFileManagerRowMsg;

import java.io.Serializable;

public class FileManagerRow implements Serializable {
	/**
	 * Kept fixed so serialized rows stay readable while the field set is unchanged. Writing
	 * succeeds only when learningParams, prgDetail and updateMsg are each null or serializable
	 * themselves.
	 */
	private static final long serialVersionUID = -6022515630245801764L;
	private String type;
	private String size;
	private String lastModified;
	private LearningParams learningParams;
	private String folderPath;
	private UpdateFileManagerRowMsg updateMsg;
	/**
	 * A Boolean, so it can be null as well as true or false. Unboxing getSelected() into a boolean
	 * throws when the value is null.
	 */
	private Boolean selected;
	private PrgDetail prgDetail;
	private String thumbnailUrl;
	private String fileName;
	private String note;

	public String getNote() {
		return note;
	}

	public String getFolderPath() {
		return folderPath;
	}

	public LearningParams getLearningParams() {
		return learningParams;
	}

	public String getLastModified() {
		return lastModified;
	}

	public String getSize() {
		return size;
	}

	public String getType() {
		return type;
	}

	public UpdateFileManagerRowMsg getUpdateMsg() {
		return updateMsg;
	}

	public Boolean getSelected() {
		return selected;
	}

	public PrgDetail getPrgDetail() {
		return prgDetail;
	}

	public String getThumbnailUrl() {
		return thumbnailUrl;
	}

	public String getFileName() {
		return fileName;
	}

	public void setNote(String note) {
		this.note = note;
	}

	public void setFolderPath(String folderPath) {
		this.folderPath = folderPath;
	}

	public void setLearningParams(LearningParams learningParams) {
		this.learningParams = learningParams;
	}

	public void setLastModified(String lastModified) {
		this.lastModified = lastModified;
	}

	public void setSize(String size) {
		this.size = size;
	}

	public void setType(String type) {
		this.type = type;
	}

	public void setUpdateMsg(UpdateFileManagerRowMsg updateMsg) {
		this.updateMsg = updateMsg;
	}

	public void setSelected(Boolean selected) {
		this.selected = selected;
	}

	public void setPrgDetail(PrgDetail prgDetail) {
		this.prgDetail = prgDetail;
	}

	public void setThumbnailUrl(String thumbnailUrl) {
		this.thumbnailUrl = thumbnailUrl;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

}
