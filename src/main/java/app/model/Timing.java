/*
 * Holds a tag, a label and a duration; only duration has a getter, so tag and label cannot be read
 * back here.
 */
package app.model;

public class Timing {
    private String tag;
    private String label;
    private long duration;

    public long getDuration() {
        return duration;
    }

    public void setTag(String txt) {
        this.tag = txt;
    }

    public void setLabel(String txt) {
        this.label = txt;
    }

    public void setDuration(long src) {
        this.duration = src;
    }
}
