package api.model2;

import java.util.ArrayList;

public class OutlineListResponse {

    @json.Exposed
    @json.JsonName("outline")
    private ArrayList<CourseModule> outline;

    /**
     * Returns the stored list itself, which is null when the outline key is absent.
     */
    public ArrayList<CourseModule> getOutline() {
        return outline;
    }
}
