/*
 * Model of a reacting account, filled by Gson from id, display_name, image_url, reaction_date and
 * uuid, and also passed through Android Parcels. writeToParcel and the private Parcel constructor
 * move accountId, displayName, reactionDate and uuid in that exact order. Getters cover every
 * field except accountId.
 */
package com.dorvora.android.acmobileandroidzebra.model.reaction_message;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class Accounts implements Parcelable, Serializable
{
    @Expose
    @SerializedName("id")
    private String accountId;
    @Expose
    @SerializedName("display_name")
    private String displayName;
    @Expose
    @SerializedName("image_url")
    private String imageUrl;
    @Expose
    @SerializedName("reaction_date")
    private String reactionDate;
    @Expose
    @SerializedName("uuid")
    private int uuid;


    /**
     * Private, so outside code gets instances through CREATOR, or through Gson, which can build
     * objects without a usable constructor. Parcel values are positional, so these reads must
     * mirror the order used in writeToParcel.
     */
    private Accounts(Parcel in) {
        accountId = in.readString();
        displayName = in.readString();
        reactionDate = in.readString();
        uuid = in.readInt();
    }

    /**
     * Android finds this static CREATOR field to rebuild Accounts objects and arrays from a
     * Parcel.
     */
    public static final Creator<Accounts> CREATOR = new Creator<Accounts>() {
        @Override
        public Accounts createFromParcel(Parcel in) {
            return new Accounts(in);
        }

        @Override
        public Accounts[] newArray(int size) {
            return new Accounts[size];
        }
    };

    public String getDisplayName() {
        return displayName;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public String getReactionDate() {
        return reactionDate;
    }

    public int getUuid() {
        return uuid;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        // Writes in the order the Parcel constructor reads: accountId, displayName, reactionDate,
        // then uuid.
        parcel.writeString(accountId);
        parcel.writeString(displayName);
        parcel.writeString(reactionDate);
        parcel.writeInt(uuid);
    }
}
