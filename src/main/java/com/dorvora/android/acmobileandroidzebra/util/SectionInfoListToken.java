/*
 * A Guava TypeToken subclass that keeps the full ArrayList<SectionInfo> type available at runtime.
 */
package com.dorvora.android.acmobileandroidzebra.util;

import com.google.common.reflect.TypeToken;

import java.util.ArrayList;

import app.course.list.SectionInfo;

class SectionInfoListToken extends TypeToken<ArrayList<SectionInfo>>
{
}
