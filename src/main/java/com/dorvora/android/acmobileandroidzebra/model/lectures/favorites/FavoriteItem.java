package com.dorvora.android.acmobileandroidzebra.model.lectures.favorites;

import v8.a_2;
import v8.c_2;

/**
 * Both fields default to 0 and can be changed through setters.
 */
public class FavoriteItem
{
    @a_2
    @c_2("index_time")
    int indexTime;

    @a_2
    @c_2("favorite_num")
    int favoriteNum;

    public int getFavoriteNum() {
        return favoriteNum;
    }

    public int getIndexTime() {
        return indexTime;
    }

    public void setFavoriteNum(int favoriteNum) {
        this.favoriteNum = favoriteNum;
    }

    public void setIndexTime(int indexTime) {
        this.indexTime = indexTime;
    }
}
