/*
 * Shares one list of file-manager rows across the process. The list starts empty rather than null.
 * setRows stores the caller's list itself, so later edits to that list show through getRows.
 */
package app.state;

import com.dorvora.android.acmobileandroidzebra.adapter.FileManagerRow;

import java.util.ArrayList;

public class FileRowCache {
    private static FileRowCache instance;


    public static FileRowCache getInstance() {
        if (instance == null) {
            instance = new FileRowCache();
        }
        return instance;

    }
    
    private ArrayList<FileManagerRow> rows = new ArrayList<>();

    public ArrayList<FileManagerRow> getRows() {
        return rows;
    }
    
    public void setRows(ArrayList<FileManagerRow> rows){
        this.rows = rows;
    }
    
}
