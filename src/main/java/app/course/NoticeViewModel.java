/*
 * Runs the application component's inject on itself at construction and keeps noticeData as
 * private LiveData for a NoticeDataResponse; repository is package-private so
 * NoticeViewModelInjector can set it.
 */
package app.course;

import android.app.Application;

import androidx.annotation.NonNull;
import androidx.lifecycle.MutableLiveData;

import com.dorvora.android.acmobileandroidzebra.model.NoticeDataResponse;
import com.dorvora.android.acmobileandroidzebra.util.ACMobileApplication;

import app.api.ApiService;

public class NoticeViewModel extends BaseViewModel  {
    ApiService repository;
    private final MutableLiveData<NoticeDataResponse> noticeData = new MutableLiveData<>();

    public NoticeViewModel(@NonNull Application application) {
        super(application);
        ACMobileApplication.getAppComponent().inject(this);
    }
}
