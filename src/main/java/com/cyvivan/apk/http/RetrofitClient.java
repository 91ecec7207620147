/*
 * Builds one shared OkHttp client and Retrofit ApiService in a static initializer, so both exist
 * once the class is first touched; getApi only returns the stored instance. Every request passes
 * an interceptor that adds Accept. While user info is stored in DataSyncManager, it also adds an
 * Authorization header read at send time, so logging in or out takes effect on the next call.
 * Responses go through a default Gson converter and come back as RxJava 2 Observables.
 */
package com.cyvivan.apk.http;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.cyvivan.apk.db.DataSyncManager;
import com.cyvivan.apk.utils.TOOLS;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

public class RetrofitClient {

    /**
     * Read once when the class initializes, so DataSyncManager must already hold the final base
     * URL. Retrofit requires it to end with a slash for the relative paths to resolve.
     */
    private static final String BASE_URL = DataSyncManager.getInstance().BASE_URL;
    /**
     * Applies to reads and writes only; the connect timeout keeps OkHttp's default.
     */
    private static final long TIMEOUT_SECONDS = 30;

    private static OkHttpClient client;
    private static ApiService api;

    static {
        client = new OkHttpClient.Builder()
                .addInterceptor(new Interceptor() {
                    @Override
                    public Response intercept(Chain chain) throws IOException {
                        Request original = chain.request();
                        Request.Builder requestBuilder = original.newBuilder();
                        requestBuilder.addHeader("Accept", "application/json");
                        // 本地有用户信息时才添加 Authorization 头
                        if (!TOOLS.isNullOrEmpty(DataSyncManager.getInstance().getUserInfoJson())) {
                            requestBuilder.addHeader("Authorization", DataSyncManager.getInstance().getAuthHeader());
                        }
                        return chain.proceed(requestBuilder.build());
                    }
                })
                .addInterceptor(new HttpLoggingInterceptor(new HttpLoggingInterceptor.Logger() {
                    @Override
                    public void log(String message) {
                    }
                }).setLevel(HttpLoggingInterceptor.Level.BASIC))
                .readTimeout(TIMEOUT_SECONDS, TimeUnit.SECONDS)
                .writeTimeout(TIMEOUT_SECONDS, TimeUnit.SECONDS)
                .build();

        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(BASE_URL)
                .addConverterFactory(GsonConverterFactory.create())
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .client(client)
                .build();

        api = retrofit.create(ApiService.class);
    }

    /**
     * Gson that writes null fields and keeps Java field names unchanged as JSON keys.
     */
    private static Gson createGson() {
        return new GsonBuilder()
                .serializeNulls()
                .setFieldNamingPolicy(FieldNamingPolicy.IDENTITY)
                .create();
    }

    public static ApiService getApi() {
        return api;
    }
}
