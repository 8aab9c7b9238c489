package app.model;

/**
 * Plain holder with no checks: strings stay null and priority stays 0 until set, and setters
 * accept null.
 */
public class MediaItem {
    private String name;
    private String url;
    private String path;
    private String title;
    private int priority;
    private String author;
    private String host;

    public String getName() {
        return name;
    }

    public String getUrl() {
        return url;
    }

    public String getPath() {
        return path;
    }

    public String getTitle() {
        return title;
    }

    public int getPriority() {
        return priority;
    }

    public String getAuthor() {
        return author;
    }

    public String getHost() {
        return host;
    }

    public void setName(String txt) {
        this.name = txt;
    }

    public void setUrl(String txt) {
        this.url = txt;
    }

    public void setPath(String txt) {
        this.path = txt;
    }

    public void setTitle(String txt) {
        this.title = txt;
    }

    public void setPriority(int src) {
        this.priority = src;
    }

    public void setAuthor(String txt) {
        this.author = txt;
    }

    public void setHost(String txt) {
        this.host = txt;
    }

}
