package model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * A tag put on a message, holding its set of values.
 */
public class RateTag {
    @Expose
    @SerializedName("valueset")
    private ValueSet valueSet;

    public ValueSet getValueSet() {
        return valueSet;
    }

    /**
     * The values of a tag.
     */
    public static class ValueSet {
        @Expose
        @SerializedName("item")
        private List<RateTagValue> items;

        public List<RateTagValue> getItems() {
            return items;
        }
    }
}
