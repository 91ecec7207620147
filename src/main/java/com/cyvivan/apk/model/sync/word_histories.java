/*
 * Holds one syncable per-day record. date_key is a calendar-date string and date_list is free text
 * that starts empty, alongside the same sync fields the other models carry (uuid, owning user,
 * three timestamps, USN, editing device, delete and dirty flags). initNew stamps a new dirty
 * record with today's date key, the current user and the device name. The title, brief and
 * parent-list accessors it overrides keep no state: each getter returns "" and each setter drops
 * its argument.
 */
package com.cyvivan.apk.model.sync;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.cyvivan.apk.db.DataSyncManager;
import com.cyvivan.apk.utils.TOOLS;

import java.text.SimpleDateFormat;
import java.util.Date;

public class word_histories extends basicModel {

    private String date_list;

    private String date_key;

    private String uuid;

    private String user_uuid;

    private long created_at;

    private long updated_at;

    private long modify_at;

    @JsonProperty("USN")
    private long USN;

    private String editDevice;

    private long is_delete;

    private long is_dirty;

    /**
     * Creates a record for the current day. One clock reading fills created_at, updated_at and
     * modify_at, so they start equal, and is_dirty starts at 1.
     */
    public static word_histories initNew() {
        word_histories behaviorHistories = new word_histories();
        // Called before the setters and direct assignments below, so the values they write are the
        // ones that remain.
        TOOLS.nullToStringValue(behaviorHistories);

        String temp = TOOLS.createNewUUID();
        behaviorHistories.setUuid(temp);

        behaviorHistories.setUser_uuid(DataSyncManager.getInstance().getCurrentUser().getUuid());

        Long now = TOOLS.getNowDateTimeTOMilliSeconds();
        behaviorHistories.setUpdated_at(now);
        behaviorHistories.setModify_at(now);
        behaviorHistories.setCreated_at(now);
        behaviorHistories.setIs_dirty(1L);
        behaviorHistories.setEditDevice(DataSyncManager.getInstance().getDeviceName());
        // Uses the device's default time zone, so the same instant can give different keys on
        // devices in different zones. The pattern yields a four-digit year, a two-digit month and
        // a two-digit day joined by hyphens. A new formatter is made on each call, so no
        // SimpleDateFormat instance is shared between threads.
        behaviorHistories.date_key = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
        behaviorHistories.date_list = "";
        return behaviorHistories;
    }

    public word_histories() {
    }

    /**
     * Assigns all eleven fields in declaration order without checks.
     */
    public word_histories(String date_list, String date_key, String uuid, String user_uuid, long created_at, long updated_at, long modify_at, long USN, String editDevice, long is_delete, long is_dirty) {
        this.date_list = date_list;
        this.date_key = date_key;
        this.uuid = uuid;
        this.user_uuid = user_uuid;
        this.created_at = created_at;
        this.updated_at = updated_at;
        this.modify_at = modify_at;
        this.USN = USN;
        this.editDevice = editDevice;
        this.is_delete = is_delete;
        this.is_dirty = is_dirty;
    }


    public String getDate_list() {
        return date_list;
    }

    public void setDate_list(String date_list) {
        this.date_list = date_list;
    }

    public String getDate_key() {
        return date_key;
    }

    public void setDate_key(String date_key) {
        this.date_key = date_key;
    }

    @Override
    public String getUuid() {
        return uuid;
    }

    @Override
    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public String getUser_uuid() {
        return user_uuid;
    }

    public void setUser_uuid(String user_uuid) {
        this.user_uuid = user_uuid;
    }

    public long getCreated_at() {
        return created_at;
    }

    public void setCreated_at(long created_at) {
        this.created_at = created_at;
    }

    public long getUpdated_at() {
        return updated_at;
    }

    public void setUpdated_at(long updated_at) {
        this.updated_at = updated_at;
    }

    @Override
    public long getModify_at() {
        return modify_at;
    }

    @Override
    public void setModify_at(long modify_at) {
        this.modify_at = modify_at;
    }

    @Override
    @JsonIgnore
    public long getUSN() {
        return USN;
    }

    @Override
    public void setUSN(long USN) {
        this.USN = USN;
    }

    @Override
    public String getEditDevice() {
        return editDevice;
    }

    @Override
    public void setEditDevice(String editDevice) {
        this.editDevice = editDevice;
    }

    @Override
    public long getIs_delete() {
        return is_delete;
    }

    @Override
    public void setIs_delete(long is_delete) {
        this.is_delete = is_delete;
    }

    @Override
    public long getIs_dirty() {
        return is_dirty;
    }

    @Override
    public void setIs_dirty(long is_dirty) {
        this.is_dirty = is_dirty;
    }


    /**
     * Returns "" and keeps no title, so setTitle below has no effect on later reads.
     */
    @Override
    public String getTitle() {
        return "";
    }

    @Override
    public void setTitle(String title) {

    }

    @Override
    public String getBrief() {
        return "";
    }

    @Override
    public void setBrief(String brief) {
    }

    @JsonIgnore
    @Override
    public void setParent_list_data(String parentListData) {
    }

    @JsonIgnore
    @Override
    public String getParent_list_data() {
        return "";
    }

    /**
     * Same as the pair above: parent_list is never stored, and its getter always returns "".
     */
    @JsonIgnore
    @Override
    public void setParent_list(String parentList) {
    }

    @JsonIgnore
    @Override
    public String getParent_list() {
        return "";
    }
}
