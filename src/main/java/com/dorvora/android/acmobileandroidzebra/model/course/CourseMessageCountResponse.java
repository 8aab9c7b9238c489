/*
 * Gson envelope whose "data" maps string keys to MessageCount entries holding total and unread
 * message counts. getData returns the map, and each entry exposes only its unread count.
 */
package com.dorvora.android.acmobileandroidzebra.model.course;

import java.util.Map;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class CourseMessageCountResponse
{
    @Expose
    @SerializedName("code")
    private String code;
    @Expose
    @SerializedName("message")
    private String message;
    @Expose
    @SerializedName("data")
    private Map<String, MessageCount> data;

    public Map<String, MessageCount> getData()
    {
        return data;
    }


	/**
	 * The per-key counts are primitive ints, so each defaults to 0 when the JSON omits msg_count
	 * or msg_unread.
	 */
	public static class MessageCount {
		@Expose
		@SerializedName("msg_count")
		private int msgCount;
		@Expose
		@SerializedName("msg_unread")
		private int msgUnread;


		public int getUnread()
		{
			return msgUnread;
		}
	}
}
