/*
 * Gson model wrapping only an outline list of CourseModule nodes, which is null when the key is
 * absent.
 */
package api.model2;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class OutlineListResponse {

    @Expose
    @SerializedName("outline")
    private ArrayList<CourseModule> outline;

    public ArrayList<CourseModule> getOutline() {
        return outline;
    }
}
