/*
 * Holds one locally stored settings record: a UUID key, a JSON payload kept as an unparsed string,
 * and an update timestamp, all read and written through plain getters and setters.
 */
package com.cyvivan.apk.model;

/**
 * 本地设置模型
 */

@SuppressWarnings("unused")
public class local_setting {

    private String  UUID;
    private String  JsonDataStr;
    private long    updated_at;

    /**
     * Leaves both strings null and updated_at at 0 until the setters fill them.
     */
    public local_setting() {}

    public local_setting(String uuid, String jsonDataStr, long updated_at) {
        this.UUID = uuid;
        this.JsonDataStr = jsonDataStr;
        this.updated_at = updated_at;
    }

    public String getJsonDataStr() {
        return JsonDataStr;
    }

    public String getUUID() {
        return UUID;
    }

    public long getUpdated_at() {
        return updated_at;
    }

    public void setJsonDataStr(String jsonDataStr) {
        JsonDataStr = jsonDataStr;
    }

    public void setUUID(String UUID) {
        this.UUID = UUID;
    }

    public void setUpdated_at(long updated_at) {
        this.updated_at = updated_at;
    }

}
