package app.course;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import com.dorvora.android.acmobileandroidzebra.item.CourseProgress;
import com.dorvora.android.acmobileandroidzebra.item.MenuObject;

import java.util.ArrayList;

/**
 * ViewModel holding menu data.
 */
public class MenuViewModel extends ViewModel {
    /**
     * Title.
     */
    private MutableLiveData<String> titleLiveData = new MutableLiveData<>();
    /**
     * Sub title.
     */
    private MutableLiveData<String> subtitleLiveData = new MutableLiveData<>();
    /**
     * Description.
     */
    private MutableLiveData<String> descriptionLiveData = new MutableLiveData<>();
    /**
     * Course progress.
     */
    private MutableLiveData<CourseProgress> progressLiveData = new MutableLiveData<>();
    /**
     * Menu list.
     */
    private MutableLiveData<ArrayList> menuListLiveData = new MutableLiveData<>();
    /**
     * Course detail list.
     */
    private MutableLiveData<ArrayList> secondMenuListLiveData = new MutableLiveData<>();
    /**
     * Root menu items.
     */
    private MutableLiveData<MenuObject[]> menuArrayLiveData = new MutableLiveData<>();
    /**
     * Menu items.
     */
    private MutableLiveData<MenuObject[]> secondMenuArrayLiveData = new MutableLiveData<>();

    /**
     * Set all the menu values.
     *
     * @param courseTitle Course title.
     * @param courseSubtitle Course subtitle.
     * @param courseDescription Course description.
     * @param progress Course progress.
     * @param menuList Root menu list.
     * @param detailList Menu details list.
     * @param data Root menu object list.
     * @param menuItem Menu object.
     */
    public void postMenu(String courseTitle, String courseSubtitle, String courseDescription,
                         CourseProgress progress, ArrayList menuList, ArrayList detailList,
                         MenuObject[] data, MenuObject[] menuItem)
    {
        // Each argument goes to its own field in the order listed. Null arguments are passed
        // through and are not skipped.
        titleLiveData.setValue(courseTitle);
        subtitleLiveData.setValue(courseSubtitle);
        descriptionLiveData.setValue(courseDescription);
        progressLiveData.setValue(progress);
        menuListLiveData.setValue(menuList);
        secondMenuListLiveData.setValue(detailList);
        menuArrayLiveData.setValue(data);
        secondMenuArrayLiveData.setValue(menuItem);
    }
}
