package com.dorvora.android.acmobileandroidzebra.model.course;

import java.util.Map;

import v8.a_2;
import v8.c_2;

public class CourseMessageCountResponse
{
    @a_2
    @c_2("code")
    private String code;
    @a_2
    @c_2("message")
    private String message;
    @a_2
    @c_2("data")
    private Map<String, MessageCount> data;

    /**
     * Returns the map as stored, which may be null. Its keys are Strings.
     */
    public Map<String, MessageCount> getData()
    {
        return data;
    }


	public static class MessageCount {
		@a_2
		@c_2("msg_count")
		private int msgCount;
		@a_2
		@c_2("msg_unread")
		private int msgUnread;


		/**
		 * Only the unread count is exposed; msgCount has no getter.
		 */
		public int getUnread()
		{
			return msgUnread;
		}
	}
}
