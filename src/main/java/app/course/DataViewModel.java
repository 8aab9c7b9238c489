/*
 * Loads course information through ApiService and hands each result to one of three LiveData
 * fields for observers. loadSummary fills primaryData. loadDetails and loadStatus send the
 * identical getInformationList request but publish to secondaryData and tertiaryData respectively.
 * Every request goes through the base class's subscribe, and every result is written with
 * postValue, so it may arrive from any thread.
 */
package app.course;

import android.app.Application;

import androidx.annotation.NonNull;
import androidx.lifecycle.MutableLiveData;

import com.dorvora.android.acmobileandroidzebra.util.ACMobileApplication;

import app.api.ApiService;

public class DataViewModel extends BaseViewModel {
    /**
     * Package-private so DataViewModelInjector can assign it; each load method dereferences it, so
     * calling one while it is unset throws NullPointerException.
     */
    ApiService repository;

    public MutableLiveData<Object> primaryData;
    public MutableLiveData<Object> secondaryData;
    public MutableLiveData<Object> tertiaryData;

    public DataViewModel(@NonNull Application application) {
        super(application);

        // Runs before the three LiveData fields are created; nothing in this class reads them
        // during injection.
        ACMobileApplication.getAppComponent().inject(this);

        primaryData = new MutableLiveData<>();
        secondaryData = new MutableLiveData<>();
        tertiaryData = new MutableLiveData<>();
    }

    private void postPrimary(final Object data) {
        if (primaryData != null) {
            primaryData.postValue(data);
        }
    }

    private void postSecondary(final Object data) {
        if (secondaryData != null) {
            secondaryData.postValue(data);
        }
    }


    private void postTertiary(final Object data) {
        if (tertiaryData != null) {
            tertiaryData.postValue(data);
        }
    }

    public void loadSummary(
        final String courseCode,
        final String authentication,
        final String lookup,
        final String fields
    ) {
        // The summary result is handed to postPrimary, which posts it, so observers of primaryData
        // receive it on the main thread.
        subscribe(
            repository.getInformationDetail(courseCode, authentication, lookup, fields),
            this::postPrimary
        );
    }

    public void loadDetails(
        final String courseCode,
        final String authentication,
        final int userId,
        final int startDate,
        final Integer endDate,
        final Integer from,
        final Integer to,
        final String fields
    ) {
        // Same request and arguments as loadStatus; only the destination, secondaryData, differs.
        // endDate, from and to are boxed Integers, so null can be passed straight to the
        // repository.
        subscribe(
            repository.getInformationList(courseCode, authentication, userId, startDate, endDate, from, to, fields),
            this::postSecondary
        );
    }

    public void loadStatus(
        final String courseCode,
        final String authentication,
        final int userId,
        final int startDate,
        final Integer endDate,
        final Integer from,
        final Integer to,
        final String fields
    ) {
        // Writes to tertiaryData, so a result here never replaces the one held by loadDetails.
        subscribe(
            repository.getInformationList(courseCode, authentication, userId, startDate, endDate, from, to, fields),
            this::postTertiary
        );
    }
}
