/*
 * Folder item whose constructor stores the title as path, so getName() returns the folder title.
 */
package com.dorvora.android.acmobileandroidzebra.courseitems;

import api.model.CourseItem2;

public class CourseItemFolder extends CourseItemGeneral implements CourseItem2 {

    public CourseItemFolder(String folderTitle) {
        this.setPath(folderTitle);
    }
}
