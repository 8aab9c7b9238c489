/*
 * Stores eighteen values in final fields at construction. When accept receives a response, it
 * passes them, plus that response, to CampusUtils.onFavoriteListResponse. The fields keep
 * references, not copies. So changes made to itemList, the course items or prgDetail between
 * construction and accept are what the callback sees, and the Context stays reachable for as long
 * as the instance is. Consumer2 hands accept a plain Object, so the cast there is the only type
 * check on the response.
 */
package com.dorvora.android.acmobileandroidzebra.util;

import android.content.Context;

import app.db.FavoriteCountDao;
import app.function.Consumer2;

import com.dorvora.android.acmobileandroidzebra.courseitems.CourseItemLec;
import com.dorvora.android.acmobileandroidzebra.courseitems.TxCourseItemLec;
import com.dorvora.android.acmobileandroidzebra.enumtype.AirSearchType;
import com.dorvora.android.acmobileandroidzebra.enumtype.VideoSourceProtocol;
import com.dorvora.android.acmobileandroidzebra.item.PrgDetail;

import java.util.ArrayList;

/**
 * Holds every argument CampusUtils.onFavoriteListResponse needs, so it can run later as a callback with
 * the response appended last. The fields follow that method's parameter order.
 */
public final class ResponseConsumer implements Consumer2 {
    public final FavoriteCountDao service;
    public final String url;
    public final String title;
    public final String fileName;
    public final PrgDetail prgDetail;
    public final VideoSourceProtocol protocol;
    public final Context context;
    public final int sourceId;
    public final AirSearchType searchType;
    public final String keyword;
    public final String keywordText;
    public final boolean enabled;
    public final ArrayList itemList;
    public final int count;
    public final TxCourseItemLec txCourseItem;
    public final CourseItemLec courseItem;
    public final int position;
    public final int index;

    /**
     * Arguments are stored without checks, so a null given here reaches onFavoriteListResponse
     * unchanged.
     */
    public ResponseConsumer(FavoriteCountDao service, String url, String title, String fileName, PrgDetail prgDetail, VideoSourceProtocol protocol, Context context, int sourceId, AirSearchType searchType, String keyword, String keywordText, boolean enabled, ArrayList itemList, int count, TxCourseItemLec txCourseItem, CourseItemLec courseItem, int position, int index) {
        this.service = service;
        this.url = url;
        this.title = title;
        this.fileName = fileName;
        this.prgDetail = prgDetail;
        this.protocol = protocol;
        this.context = context;
        this.sourceId = sourceId;
        this.searchType = searchType;
        this.keyword = keyword;
        this.keywordText = keywordText;
        this.enabled = enabled;
        this.itemList = itemList;
        this.count = count;
        this.txCourseItem = txCourseItem;
        this.courseItem = courseItem;
        this.position = position;
        this.index = index;
    }

    @Override
    public final void accept(Object response) {
        // A response that is not a retrofit2.Response throws ClassCastException here.
        CampusUtils.onFavoriteListResponse(this.service, this.url, this.title, this.fileName, this.prgDetail, this.protocol, this.context, this.sourceId, this.searchType, this.keyword, this.keywordText, this.enabled, this.itemList, this.count, this.txCourseItem, this.courseItem, this.position, this.index, (retrofit2.Response)response);
    }
}
