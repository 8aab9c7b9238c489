package com.dorvora.android.acmobileandroidzebra.model.lectures.favorites;

import java.util.ArrayList;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class FavoritesResponse
{
    @Expose
    @SerializedName("success")
    private Boolean success;
    @Expose
    @SerializedName("items")
    private ArrayList<FavoriteItem> items;

    /**
     * Starts with an empty list, so getItems is non-null on a fresh instance. Gson replaces the
     * list when "items" is present and sets it to null for an explicit JSON null.
     */
    public FavoritesResponse()
    {
        items = new ArrayList<>();
    }

    public ArrayList<FavoriteItem> getItems()
    {
        return items;
    }

}
