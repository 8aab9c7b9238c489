/*
 * Gson response that extends StatusMessage with an UnreadCountData payload under "data". It adds
 * no accessor for that payload.
 */
package com.dorvora.android.acmobileandroidzebra.model.course;

import api.model2.StatusMessage;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class UnreadCountResponse extends StatusMessage
{
	@Expose
	@SerializedName("data")
	private UnreadCountData data;
}
