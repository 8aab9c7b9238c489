package com.dorvora.android.acmobileandroidzebra.courseitems;

public class TxCourseItemBbs extends TxCourseItemGeneral {

    private int order;
    private int spacing;
    private int margin;
    /**
     * Boxed Boolean: null until setSelected is called, so unboxing getSelected() throws before
     * then.
     */
    private Boolean selected;
    private int depth;

    public Boolean getSelected() {
        return selected;
    }

    /**
     * Separate from the inherited level.
     */
    public int getDepth() {
        return depth;
    }

    public void setSelected(Boolean selected) {
        this.selected = selected;
    }

    public void setDepth(int depth) {
        this.depth = depth;
    }

    public void setSpacing(int spacing) {
        this.spacing = spacing;
    }

    public void setMargin(int margin) {
        this.margin = margin;
    }

    public void setOrder(int order) {
        this.order = order;
    }

    public int getOrder() {
        return order;
    }
}
