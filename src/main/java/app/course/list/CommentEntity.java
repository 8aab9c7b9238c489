package app.course.list;

import com.dorvora.android.acmobileandroidzebra.item.LecCommentItem;

/**
 * One row of the local lecture comment table, as read and written by CommentSyncManager. The row
 * id (_id) is the local comment id; commentId is the id the server gave the comment (0 while it
 * exists only locally).
 */
public class CommentEntity {
    private int id;
    private int status;
    private String accountId;
    private Integer commentId;
    private int courseCode;
    private int prgId;
    private Long updateDate;
    private Long cleanUpdateDate;
    private int second;
    private String body;
    private int type;
    private String commentImage;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public String getAccountId() {
        return accountId;
    }

    public void setAccountId(String accountId) {
        this.accountId = accountId;
    }

    public Integer getCommentId() {
        return commentId;
    }

    public void setCommentId(Integer commentId) {
        this.commentId = commentId;
    }

    public int getCourseCode() {
        return courseCode;
    }

    public void setCourseCode(int courseCode) {
        this.courseCode = courseCode;
    }

    public int getPrgId() {
        return prgId;
    }

    public void setPrgId(int prgId) {
        this.prgId = prgId;
    }

    public Long getUpdateDate() {
        return updateDate;
    }

    public void setUpdateDate(Long updateDate) {
        this.updateDate = updateDate;
    }

    public Long getCleanUpdateDate() {
        return cleanUpdateDate;
    }

    public void setCleanUpdateDate(Long cleanUpdateDate) {
        this.cleanUpdateDate = cleanUpdateDate;
    }

    public int getSecond() {
        return second;
    }

    public void setSecond(int second) {
        this.second = second;
    }

    public String getBody() {
        return body;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getCommentImage() {
        return commentImage;
    }

    public void setCommentImage(String commentImage) {
        this.commentImage = commentImage;
    }

    /**
     * The comment as CommentSyncManager's item form, with the columns mapped the way it stores an
     * item: the server id as serverCommentId, prg_id as prgPerId, second as second, type as type
     * and the image as imageUrl. The local row id becomes the comment id.
     */
    public LecCommentItem toLecCommentItem() {
        LecCommentItem item = new LecCommentItem();
        item.setCommentId(id);
        item.setStatus(LecCommentItem.Status.getStatus(status));
        item.setServerCommentId(commentId);
        item.setPrgPerId(prgId);
        item.setTimestamp(updateDate);
        item.setSecond(second);
        item.setText(body);
        item.setType(type);
        item.setImageUrl(commentImage);
        return item;
    }
}
