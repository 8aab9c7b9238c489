/*
 * Parcelable holder of a quoted message's id and text. writeToParcel flattens both into a
 * two-element string array, with the id as decimal text. The Parcel constructor reads that array
 * back and parses the id, so the two methods must keep the same order and length.
 */
package com.dorvora.android.acmobileandroidzebra.model.quocte;

import android.os.Parcel;
import android.os.Parcelable;

public class QuoteMessageRichtext implements Parcelable {
    private Integer messageId;
    private String text ;

    public QuoteMessageRichtext(int messageId, String text) {
        this.messageId = messageId;
        this.text = text;
    }

    public QuoteMessageRichtext(Parcel parcel) {
        // Pre-sized to 2 because readStringArray fills an array of matching length. For example,
        // id 42 with text "hi" is written as ["42","hi"] and parsed back to 42.
        String[] data = new String[2];
        parcel.readStringArray(data);
        messageId = Integer.parseInt(data[0]);
        text = data[1];
    }

    /**
     * Android looks up this static CREATOR field to rebuild instances and arrays from a Parcel.
     */
    public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
        @Override
        public QuoteMessageRichtext createFromParcel(Parcel in) {
            return new QuoteMessageRichtext(in);
        }

        @Override
        public QuoteMessageRichtext[] newArray(int size) {
            return new QuoteMessageRichtext[size];
        }
    };

    public Integer getMessageId() {
        return messageId;
    }

    public String getText() {
        return text;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        // The string concatenation turns the Integer into decimal text, which parseInt reads back
        // in the Parcel constructor.
        parcel.writeStringArray(new String[]{""+this.messageId, this.text});
    }
}
