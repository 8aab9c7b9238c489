/*
 * One row of a video index: title, time label, thumbnail, start offset in milliseconds, watched
 * flag, view count and an attached comment, each with a getter and setter.
 */
package com.dorvora.android.acmobileandroidzebra.item;

import java.io.Serializable;

/**
 * Serializing a row also serializes its comment, so that LecCommentItem object must be
 * Serializable too.
 */
public class VideoIndexRow implements Serializable {
  private String title;
  private String timeLabel;
  private String thumbnail;
  /**
   * An Integer of milliseconds reaches about 24.8 days at most, and null means the offset was
   * never set.
   */
  private Integer startMillis;
  /**
   * watched and viewCount start as false and 0 rather than null, unlike the other fields.
   */
  private Boolean watched = false;
  private Integer viewCount = 0;
  private LecCommentItem comment;

  public Boolean getWatched() {
    return watched;
  }

  public Integer getViewCount() {
    return viewCount;
  }

  public LecCommentItem getComment() {
    return comment;
  }

  public String getTitle() {
    return title;
  }

  public String getTimeLabel() {
    return timeLabel;
  }

  public Integer getStartMillis() {
    return startMillis;
  }

  public String getThumbnail() {
    return thumbnail;
  }

  public void setWatched(Boolean watched) {
    this.watched = watched;
  }

  public void setViewCount(Integer viewCount) {
    this.viewCount = viewCount;
  }

  public void setComment(LecCommentItem comment) {
    this.comment = comment;
  }

  public void setTitle(String title) {
    this.title = title;
  }

  public void setTimeLabel(String timeLabel) {
    this.timeLabel = timeLabel;
  }

  public void setStartMillis(Integer startMillis) {
    this.startMillis = startMillis;
  }

  public void setThumbnail(String thumbnail) {
    this.thumbnail = thumbnail;
  }
}
