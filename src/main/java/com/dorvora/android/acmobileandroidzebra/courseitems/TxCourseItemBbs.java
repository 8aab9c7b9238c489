package com.dorvora.android.acmobileandroidzebra.courseitems;

public class TxCourseItemBbs extends TxCourseItemGeneral {

    private int order;
    private int spacing;
    private int margin;
    /**
     * Boxed Boolean: null until setFavorite is called, so unboxing getFavorite() throws before
     * then.
     */
    private Boolean favorite;
    private int forumId;

    public Boolean getFavorite() {
        return favorite;
    }

    /**
     * The forum id, separate from the inherited level.
     */
    public int getForumId() {
        return forumId;
    }

    public void setFavorite(Boolean favorite) {
        this.favorite = favorite;
    }

    public void setForumId(int forumId) {
        this.forumId = forumId;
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
