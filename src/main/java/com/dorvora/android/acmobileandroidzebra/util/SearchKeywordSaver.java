/*
 * Writes search keyword rows for a video through the app's content provider. save forwards to
 * saveSearchKeywords, which calls insertSearchKeywords. A SQLiteConstraintException is logged
 * together with the full name instead of being passed on, while other exceptions still reach the
 * caller. Both methods are static synchronized on the class, so inserts from different threads run
 * one at a time.
 */
package com.dorvora.android.acmobileandroidzebra.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteConstraintException;

import com.dorvora.android.acmobileandroidzebra.item.LearningParams;
import com.dorvora.android.acmobileandroidzebra.item.PrgDetail;
import com.dorvora.android.acmobileandroidzebra.provider.SearchVideoProvider;

import java.util.ArrayList;

/**
 * keyword insert
 */
public class SearchKeywordSaver {


	public static void save(PrgDetail prg, LearningParams params, Context context){
		saveSearchKeywords(prg, params, context);
	}

	/**
	 * 検索キーワードを保存する。
	 */
	public static synchronized void saveSearchKeywords(PrgDetail prg, LearningParams params, Context context){

		// insertSearchKeywords locks the same class monitor that is already held here. Java
		// monitors are reentrant, so the nested call does not block.
		try {
			insertSearchKeywords(prg, params, context);
			
		} catch (SQLiteConstraintException e) {
			AppLog.errorThrowable(e.getMessage(), e);
			AppLog.error("VideoKey: " + params.getFullName()); 
		}
	}


    /**
     * 検索キーワードを作成し、insert
     */
	private static synchronized void insertSearchKeywords(PrgDetail prg, LearningParams params, Context context) {

	    //collect search keywords
        ArrayList<String> searchKeywords = new ArrayList<String>();
        // Only the remark is collected, so each call inserts zero rows or one. An empty or null
        // remark inserts nothing.
        if (StringUtil.isNotEmpty(prg.getRemark())) {
            searchKeywords.add(prg.getRemark());//prgDetail.remark
        }

		for (String keyword : searchKeywords) {
            // Each row links the keyword to the key VideoFileDao.encryptKey gives for the full
            // name, with the account id stored as aid.
            String searchKey = VideoFileDao.encryptKey(params.getFullName());
            ContentValues kv = new ContentValues();
            kv.put("video_key", searchKey);
            kv.put("video_keyword", keyword);
            kv.put("aid", params.getAccountId());
            // The insert goes through the ContentResolver. A SQLiteConstraintException thrown
            // during it unwinds to saveSearchKeywords, where it is caught.
            context.getContentResolver().insert(SearchVideoProvider.keywordContentUri, kv);
		}
	}
	
}
