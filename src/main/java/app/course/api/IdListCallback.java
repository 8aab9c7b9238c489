/*
 * Single-method callback that receives a loaded list of integer ids.
 */
package app.course.api;

import java.util.ArrayList;

public interface IdListCallback {
    void onIdsLoaded(ArrayList<Integer> ids);
}
