/*
 * Holds a label and a nullable Boolean; isError returns the same Boolean as getEnabled, so it too
 * can be null.
 */
package api.model2;

public class LabelFlag {
    private String label;
    private Boolean enabled;

    public LabelFlag(String label, Boolean enabled) {
        this.label = label;
        this.enabled = enabled;
    }

    public String getLabel() {
        return label;
    }

    public Boolean getEnabled() {
        return enabled;
    }

    public Boolean isError() {
        return getEnabled();
    }
}
