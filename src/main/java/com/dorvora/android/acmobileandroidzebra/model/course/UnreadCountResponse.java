package com.dorvora.android.acmobileandroidzebra.model.course;

import api.model2.StatusMessage;

import v8.a_2;
import v8.c_2;

/**
 * Adds a data field to StatusMessage. The field has no getter.
 */
public class UnreadCountResponse extends StatusMessage
{
	@a_2
	@c_2("data")
	private UnreadCountData data;
}
