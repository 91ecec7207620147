/*
 * Observer base for API calls. onNext routes each ApiResponse by its code to handleSuccess or
 * handleFailure. Transport errors, and a missing network at subscribe time, are logged and end the
 * current DataSyncManager sync.
 */
package com.cyvivan.apk.http;

import android.content.Context;
import android.util.Log;

import com.cyvivan.apk.db.DataSyncManager;
import com.cyvivan.apk.utils.TOOLS;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

public abstract class BaseObserver<T> implements Observer<ApiResponse<T>> {

    private static final String TAG = "hantu";
    private Context context;

    protected BaseObserver(Context context) {
        // Keeps the application context rather than the one passed in, so the observer does not
        // hold on to an Activity.
        this.context = context.getApplicationContext();
    }

    protected BaseObserver() {
    }

    @Override
    public void onNext(ApiResponse<T> response) {
        if (response.isSuccess()) {
            handleSuccess(response);
        } else {
            handleFailure(response);
        }
    }

    protected abstract void handleSuccess(ApiResponse<T> response);

    protected abstract void handleFailure(ApiResponse<T> response);

    @Override
    public void onError(Throwable e) {
        Log.e(TAG,"BaseObserver 网络出错了 onError::-------------------> " + e.toString());
        DataSyncManager.getInstance().finishSync();
    }

    @Override
    public void onSubscribe(Disposable d) {
        // With no network the subscription is disposed at once, so the sync is finished here
        // instead of waiting for a later callback.
        if (!TOOLS.isNetworkAvailable(DataSyncManager.getInstance().context)) {
            if (!d.isDisposed()) {
                d.dispose();
            }
            DataSyncManager.getInstance().finishSync();
            Log.d(TAG," -------------------> 没有网络");
        }
    }

    @Override
    public void onComplete() {

    }
}
