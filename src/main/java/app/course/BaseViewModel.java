package app.course;

import android.app.Application;

import androidx.annotation.NonNull;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.MutableLiveData;

import api.model2.LabelFlag;

import com.dorvora.android.acmobileandroidzebra.util.ACMobileApplication;
import com.dorvora.android.acmobileandroidzebra.util.AppLog;
import com.dorvora.android.acmobileandroidzebra.util.TextUtil;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.net.SocketTimeoutException;
import java.util.Locale;
import java.util.function.Consumer;

import retrofit2.Response;

/**
 * ViewModel for all view models.
 * <p>
 * Handle error responses and subscriptions.
 */
public class BaseViewModel extends AndroidViewModel {
    /**
     * Manage all subscriptions of inheriting {@link BaseViewModel}.
     */
    CompositeDisposable disposables = new CompositeDisposable();

    public MutableLiveData<LabelFlag> errorLiveData = new MutableLiveData<>();
    public MutableLiveData<okhttp3.ResponseBody> errorBodyLiveData = new MutableLiveData<>();

    public BaseViewModel(@NonNull Application application) {
        super(application);
        // Subclasses call their own inject method after this one, so a subclass is injected twice:
        // here and in its constructor.
        ACMobileApplication.getAppComponent().injectBaseViewModel(this);
    }

    /**
     * Post the error body.
     *
     * @param body Error body.
     */
    private <T> void postErrorBody(okhttp3.ResponseBody body) {
        errorBodyLiveData.postValue(body);
    }

    /**
     * Handle error response from network request.
     *
     * @param t Server error.
     * @return Failed request response with error message.
     */
    private <T> Response<T> toErrorResponse(Throwable t) {
        if (t instanceof SocketTimeoutException) {
            // Only a default locale whose display language is exactly "English" gets the English
            // text; every other language gets the Japanese text.
            String message = (Locale.getDefault().getDisplayLanguage().equals("English") ?
                    TextUtil.ERROR_ENG :
                    TextUtil.ERROR_JAPAN).getString();
            errorLiveData.postValue(new LabelFlag(message, true));
        } else {
            // The message may be null when the throwable carries none.
            errorLiveData.postValue(new LabelFlag(t.getMessage(), false));
            AppLog.error(t.getMessage());
        }

        okhttp3.ResponseBody body = okhttp3.ResponseBody.create(
                okhttp3.MediaType.parse("application/json"),
                "{ \"error\": \"Request failed\" }"
        );

        postErrorBody(body);

        // Instead of rethrowing, builds a replacement Response from code 500 and the fixed JSON
        // body, which was already posted above.
        return Response.error(500, body);
    }

    /**
     * Handle request response.
     *
     * @param response Response from api request.
     */
    private void handleResponse(Consumer respond, Response response) {
        // respond runs only when response.isSuccessful() is true, and the posted error body is then cleared
        // to null. Otherwise respond is not called.
        if (response.isSuccessful()) {
            respond.accept(response.body());
            errorBodyLiveData.postValue(null);
        } else {
            postErrorBody(response.errorBody());
        }
    }

    /**
     * After view model cleared, dispose all open api subscriptions.
     */
    @Override
    protected void onCleared() {
        super.onCleared();
        disposables.clear();
    }

    /**
     * Add disposable.
     *
     * @param disposable Current api subscription.
     */
    void addDisposable(Disposable disposable) {
        disposables.add(disposable);
    }

    /**
     * Subscribe to network request.
     *
     * @param observable Observable with data.
     * @param respond Handler for successful responses.
     */
    protected <T> void subscribe(Observable<Response<T>> observable, Consumer<T> respond) {
        // Every request is tracked in disposables, and failures pass through toErrorResponse
        // before handleResponse.
        addDisposable(
                observable
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .onErrorReturn(this::toErrorResponse)
                        .subscribe(response -> handleResponse(respond, response))
        );
    }
}
