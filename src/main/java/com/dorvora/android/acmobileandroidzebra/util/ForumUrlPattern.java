/*
 * Composes one anchored regex, forumUrlPattern, from the private parts. It takes http or https, a
 * host starting with len. on a listed domain, numeric course and forum ids, and id and cmplid
 * arguments in either order, with nothing after them.
 */
package com.dorvora.android.acmobileandroidzebra.util;

public class ForumUrlPattern {

	private static String START_DOMAIN              = "len\\.";
	private static String END_TOP_DOMAIN            = "(campus\\.example|(|develop-)school\\.example)";		//必要に応じて追加してください
	private static String COURSE_ID                 = "/course/\\d+/";
	private static String FORUM_ID                  = "forum/\\d+\\?";
	private static String FORUM_ARGS                = "(id=\\d+&cmplid=\\d+|cmplid=\\d+&id=\\d+)";

	public static String forumUrlPattern =  "^http(|s)://" +  START_DOMAIN + END_TOP_DOMAIN + COURSE_ID + FORUM_ID + FORUM_ARGS + "$";
}
