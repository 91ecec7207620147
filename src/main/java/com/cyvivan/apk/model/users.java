/*
 * Plain user profile record mapped to JSON by Gson through @SerializedName, whose keys equal the
 * field names. It holds identity (id, uuid, name, email, phone), a token, timestamps kept as
 * strings, and numeric flags for sync state and membership. Each field has a matching getter and
 * setter with no logic.
 */
package com.cyvivan.apk.model;

import com.google.gson.annotations.SerializedName;

/**
 * 用户
 */


@SuppressWarnings("unused")
public class users {

    /**
     * Leaves strings null and numbers 0; Gson can use this no-arg constructor when building
     * instances from JSON.
     */
    public users() {}

    @SerializedName("id")
    private long id;
    @SerializedName("uuid")
    private String uuid;
    @SerializedName("name")
    private String name;
    @SerializedName("email")
    private String email;
    /**
     * Timestamps are kept as text here, unlike the long times in the sync models, and no parsing
     * happens in this class.
     */
    @SerializedName("created_at")
    private String created_at;
    @SerializedName("iconurl")
    private String iconurl;
    @SerializedName("updated_at")
    private String updated_at;
    @SerializedName("phone")
    private String phone;
    /**
     * Returned exactly as stored; the field is neither transient nor excluded, so Gson's toJson
     * output includes it.
     */
    @SerializedName("token")
    private String token;
    /**
     * Both flags are longs; this class only stores them and gives their values no meaning.
     */
    @SerializedName("isNewRegister")
    private long isNewRegister;
    @SerializedName("isFirstSync")
    private long isFirstSync;
    /**
     * Long, the same type as the USN fields on the synced records.
     */
    @SerializedName("lastUSN")
    private long lastUSN;
    /**
     * vip and vip_forever are longs while vip_last is a string; nothing here keeps them consistent
     * with one another.
     */
    @SerializedName("vip")
    private long vip;
    @SerializedName("vip_forever")
    private long vip_forever;
    @SerializedName("vip_last")
    private String vip_last;


    /**
     * Assigns all fifteen fields in declaration order with no validation.
     */
    public users(long id, String uuid, String name, String email, String created_at, String iconurl, String updated_at, String phone, String token, long isNewRegister, long isFirstSync, long lastUSN, long vip, long vip_forever, String vip_last) {
        this.id = id;
        this.uuid = uuid;
        this.name = name;
        this.email = email;
        this.created_at = created_at;
        this.iconurl = iconurl;
        this.updated_at = updated_at;
        this.phone = phone;
        this.token = token;
        this.isNewRegister = isNewRegister;
        this.isFirstSync = isFirstSync;
        this.lastUSN = lastUSN;
        this.vip = vip;
        this.vip_forever = vip_forever;
        this.vip_last = vip_last;
    }

    public String getCreated_at() {
        return created_at;
    }

    public String getEmail() {
        return email;
    }

    public String getIconurl() {
        return iconurl;
    }

    public long getId() {
        return id;
    }

    public long getIsFirstSync() {
        return isFirstSync;
    }

    public long getIsNewRegister() {
        return isNewRegister;
    }

    public long getLastUSN() {
        return lastUSN;
    }

    public String getName() {
        return name;
    }

    public String getPhone() {
        return phone;
    }

    public String getToken() {
        return token;
    }

    public String getUpdated_at() {
        return updated_at;
    }

    public String getUuid() {
        return uuid;
    }

    public long getVip() {
        return vip;
    }

    public long getVip_forever() {
        return vip_forever;
    }

    public String getVip_last() {
        return vip_last;
    }

    public void setCreated_at(String created_at) {
        this.created_at = created_at;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setIconurl(String iconurl) {
        this.iconurl = iconurl;
    }

    public void setId(long id) {
        this.id = id;
    }

    public void setIsFirstSync(long isFirstSync) {
        this.isFirstSync = isFirstSync;
    }

    public void setIsNewRegister(long isNewRegister) {
        this.isNewRegister = isNewRegister;
    }

    public void setLastUSN(long lastUSN) {
        this.lastUSN = lastUSN;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public void setUpdated_at(String updated_at) {
        this.updated_at = updated_at;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public void setVip(long vip) {
        this.vip = vip;
    }

    public void setVip_forever(long vip_forever) {
        this.vip_forever = vip_forever;
    }

    public void setVip_last(String vip_last) {
        this.vip_last = vip_last;
    }
}
