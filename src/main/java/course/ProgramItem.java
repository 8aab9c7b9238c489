package course;

/**
 * A program of the course list (/menu program entries): id, name and its images.
 */
public class ProgramItem {
    private int id;
    private String name;
    private String imageUrl;
    private String campusImageUrl;

    public void setId(int id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public void setCampusImageUrl(String campusImageUrl) {
        this.campusImageUrl = campusImageUrl;
    }
}
