package com.dorvora.android.acmobileandroidzebra.courseitems;

/**
 * Adds layout fields. The ints default to 0, and the setters apply no range checks.
 */
public class TxCourseItemInfo extends TxCourseItemGeneral {

    private static final long serialVersionUID = -7306274847402643611L;

    private String separator;
    private String suffix;
    private int pageSize;
    /**
     * Boxed Boolean: getEnabled() returns null until setEnabled is called, and unboxing it then
     * throws.
     */
    private Boolean enabled;
    private String prefix;
    private int rowCount;
    private int columnCount;
    /**
     * header and footer are independent of the inherited title and caption.
     */
    private String footer;
    private String header;

    public int getRowCount() {
        return rowCount;
    }

    public int getColumnCount() {
        return columnCount;
    }

    public String getHeader() {
        return header;
    }

    public String getFooter() {
        return footer;
    }

    public int getPageSize() {
        return pageSize;
    }

    public String getPrefix() {
        return prefix;
    }

    public String getSuffix() {
        return suffix;
    }

    public String getSeparator() {
        return separator;
    }

    public Boolean getEnabled() {
        return enabled;
    }

    public void setRowCount(int rowCount) {
        this.rowCount = rowCount;
    }

    public void setColumnCount(int columnCount) {
        this.columnCount = columnCount;
    }

    public void setHeader(String header) {
        this.header = header;
    }

    public void setFooter(String footer) {
        this.footer = footer;
    }

    public void setPageSize(int pageSize) {
        this.pageSize = pageSize;
    }

    public void setPrefix(String prefix) {
        this.prefix = prefix;
    }

    public void setSuffix(String suffix) {
        this.suffix = suffix;
    }

    public void setSeparator(String separator) {
        this.separator = separator;
    }

    public void setEnabled(Boolean enabled) {
        this.enabled = enabled;
    }
}
