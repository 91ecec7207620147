/*
 * Serializable settings holder for a book: a classify string, a hideRealTime long and a list of
 * string maps for custom buttons. Getters return the stored objects themselves, so changing the
 * returned list changes this setting.
 */
package com.cyvivan.apk.model;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

public class BookSetting implements Serializable {

    private String classify;
    private long hideRealTime;
    private List<Map<String,String>> customButtonArr;

    public String getClassify() {
        return classify;
    }

    public List<Map<String, String>> getCustomButtonArr() {
        return customButtonArr;
    }

    public long getHideRealTime() {
        return hideRealTime;
    }

    public void setClassify(String classify) {
        this.classify = classify;
    }

    public void setCustomButtonArr(List<Map<String, String>> customButtonArr) {
        this.customButtonArr = customButtonArr;
    }

    public void setHideRealTime(long hideRealTime) {
        this.hideRealTime = hideRealTime;
    }
}
