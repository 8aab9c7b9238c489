/*
 * Serializable wrapper around a single courseMeta string, written and read through its setter and
 * getter.
 */
package com.dorvora.android.acmobileandroidzebra.orm;

import java.io.Serializable;

public class MetaListCourse implements	Serializable{

	private String courseMeta;

	public String getCourseMeta() {
		return courseMeta;
	}

	public void setCourseMeta(String courseMeta) {
		this.courseMeta = courseMeta;
	}
	
	
}
