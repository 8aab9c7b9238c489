package com.dorvora.android.acmobileandroidzebra.model.lectures.favorites;

import java.util.ArrayList;

import v8.a_2;
import v8.c_2;

public class FavoritesResponse
{
    @a_2
    @c_2("success")
    private Boolean success;
    @a_2
    @c_2("items")
    private ArrayList<FavoriteItem> items;

    /**
     * Starts with an empty list, so getItems returns non-null until the field is replaced.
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
