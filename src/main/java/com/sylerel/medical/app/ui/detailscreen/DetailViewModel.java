/*
 * Loads a Detail on a background thread, once per ViewModel instance, and exposes it as LiveData;
 * loadDetail must be called before getDetail, which returns null until then.
 */
package com.sylerel.medical.app.ui.detailscreen;

import android.app.Application;
import android.arch.lifecycle.AndroidViewModel;
import android.arch.lifecycle.LiveData;
import android.arch.lifecycle.MutableLiveData;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;

import com.sylerel.medical.app.data.models.Detail;

import unnamed.AppLogger;

public class DetailViewModel extends AndroidViewModel{

    private LiveData<Detail> detail;

    public DetailViewModel(@NonNull Application application) {
        super(application);
    }

    public void loadDetail(final Bundle bundle) {
        // Later calls, such as after a rotation, keep the existing LiveData and ignore the new
        // bundle.
        if (this.detail != null) {
            return;
        }

        detail = fetchDetail(bundle);
    }

    private LiveData<Detail> fetchDetail(final Bundle bundle) {
        final MutableLiveData<Detail> data = new MutableLiveData<Detail>();
        // postValue hands the result to the main thread; if the constructor throws, the error is
        // only logged, the LiveData never gets a value and observers are never called.
        AsyncTask.execute(() -> {
            // code runs in a background thread
            try {
                Detail result = new Detail(getApplication().getBaseContext(), bundle);
                data.postValue(result);
            } catch (Exception ex) {
                AppLogger.logException(ex, "Failed to load data from db");
            }
        });

        return data;
    }

    public LiveData<Detail> getDetail() {
        return detail;
    }
}
