/*
 * Holds one observable Boolean; setFlag posts the value, so it may be called off the main thread,
 * and rapid calls may collapse to the last one.
 */
package app.course;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

public class BooleanStateViewModel extends ViewModel {

    private MutableLiveData<Boolean> flag = new MutableLiveData<>();

    public LiveData<Boolean> getFlag() {
        return flag;
    }

    public void setFlag(Boolean flag) {
        this.flag.postValue(flag);
    }
}
