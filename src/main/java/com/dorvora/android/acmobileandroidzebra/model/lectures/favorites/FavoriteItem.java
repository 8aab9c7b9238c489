/*
 * Mutable Gson model of one lecture favorite, with an index time and a favorite number. Both are
 * ints that default to 0 when the JSON omits them.
 */
package com.dorvora.android.acmobileandroidzebra.model.lectures.favorites;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class FavoriteItem
{
    @Expose
    @SerializedName("index_time")
    int indexTime;

    @Expose
    @SerializedName("favorite_num")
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
