/*
 * Fetches the favorite slides for a course code, authorization and slide id through ApiService and
 * publishes the FavoritesResponse to favorites. The constructor runs the application component's
 * inject on itself before creating the LiveData, and loadFavorites needs repository to be set.
 */
package app.course;

import android.app.Application;

import androidx.annotation.NonNull;
import androidx.lifecycle.MutableLiveData;

import com.dorvora.android.acmobileandroidzebra.model.lectures.favorites.FavoritesResponse;
import com.dorvora.android.acmobileandroidzebra.util.ACMobileApplication;

import app.api.ApiService;

public class FavoritesViewModel extends BaseViewModel {
    ApiService repository;
    public MutableLiveData<FavoritesResponse> favorites;

    public FavoritesViewModel(@NonNull Application application) {
        super(application);

        ACMobileApplication.getAppComponent().inject(this);
        favorites = new MutableLiveData<>();
    }

    private void postFavorite(final FavoritesResponse data) {
        if (favorites != null) {
            favorites.postValue(data);
        }
    }

    /**
     * Each call subscribes anew, so results from overlapping calls overwrite one another in
     * favorites in arrival order.
     */
    public void loadFavorites(final String courseCode, final String authorization, final int slideId) {
        subscribe(
                this.repository.getFavoriteSlides(courseCode, authorization, slideId),
                this::postFavorite
        );
    }
}
