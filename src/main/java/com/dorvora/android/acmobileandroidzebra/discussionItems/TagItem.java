package com.dorvora.android.acmobileandroidzebra.discussionItems;

import java.io.Serializable;

/**
 * Serializable tag with a selection flag. selected is a boxed Boolean and is null until set, so
 * unboxing it while unset throws.
 */
public class TagItem implements Serializable {

    private static final long serialVersionUID = -3547518138746036607L;

    private Boolean selected;
    private String name;

    /**
     * @return the name
     */
    public String getName() {
        return name;
    }

    /**
     * @return the selected
     */
    public Boolean getSelected() {
        return selected;
    }

    /**
     * @param name the name to set
     */
    public void setName(String name) {
        this.name = name;
    }

    /**
     * @param selected the selected to set
     */
    public void setSelected(Boolean selected) {
        this.selected = selected;
    }

}
