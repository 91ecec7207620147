package com.cyvivan.apk.activity.write.generator;

/**
 * A generator page (Fragment_gen_*): it asks for a new batch of names and takes the answer, an
 * ApiResponse whose data holds "nameArr". Pages name the two steps either requestData/onDataLoaded
 * or loadData/handleResult; each name hands on to its other name, so a page answers to both.
 */
public interface GeneratorCallback {

    default void requestData() {
        loadData();
    }

    default void loadData() {
        requestData();
    }

    default void onDataLoaded(Object value) {
        handleResult(value);
    }

    default void handleResult(Object value) {
        onDataLoaded(value);
    }
}
