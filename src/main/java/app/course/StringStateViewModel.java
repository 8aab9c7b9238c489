/*
 * Holds three observable text values that callers can both read and write, since the getters hand
 * out the MutableLiveData itself.
 */
package app.course;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

public class StringStateViewModel extends ViewModel {

    private MutableLiveData<String> firstText = new MutableLiveData<>();
    private MutableLiveData<String> secondText = new MutableLiveData<>();
    private MutableLiveData<String> thirdText = new MutableLiveData<>();

    public MutableLiveData<String> getFirstText() {
        return firstText;
    }

    public MutableLiveData<String> getSecondText() {
        return secondText;
    }

    public MutableLiveData<String> getThirdText() {
        return thirdText;
    }

    /**
     * setValue must run on the main thread, and observers see three separate updates in this
     * order, not one combined change.
     */
    public void setTexts(String first, String second, String third) {
        this.firstText.setValue(first);
        this.secondText.setValue(second);
        this.thirdText.setValue(third);
    }
}
