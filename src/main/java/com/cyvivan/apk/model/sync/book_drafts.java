/*
 * Holds one draft of a book as a data object that Jackson can map to JSON, with its content kept
 * in two strings, stroke_data and other_data. initWithBook_uuid creates a new local draft with a
 * fresh uuid, the current user and device name, a shared creation time, index 0 and a dirty flag
 * of 1, but it does not assign either content string. Existing records come in through the
 * seventeen-argument constructor, or through the no-argument constructor followed by setters.
 */
package com.cyvivan.apk.model.sync;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.cyvivan.apk.db.DataSyncManager;
import com.cyvivan.apk.utils.TOOLS;

public class book_drafts extends basicModel {
    private String book_uuid;
    private String title;
    private String category;
    /**
     * initWithBook_uuid does not assign this, nor other_data, so callers fill both after creating
     * a draft.
     */
    private String stroke_data;
    private String other_data;
    private long draft_index;
    private String parent_list;
    private String parent_list_data;
    private String uuid;
    private String user_uuid;
    private long created_at;
    private long updated_at;
    private long modify_at;

    @JsonProperty(value = "USN")
    private long USN;
    private String editDevice;

    private long is_delete;
    private long is_dirty;

    /**
     * Leaves every String null and every long 0; initWithBook_uuid starts from this state.
     */
    public book_drafts() {
        
    }

    /**
     * TOOLS.nullToStringValue runs before the setters, so each value set below wins over whatever
     * it put in place. The user uuid comes from DataSyncManager's current user, so the call throws
     * NullPointerException if getCurrentUser() returns null.
     */
    public static book_drafts initWithBook_uuid(String book_uuid) {
        book_drafts instance = new book_drafts();
        TOOLS.nullToStringValue(instance);
        instance.setUuid(TOOLS.createNewUUID());
        instance.setTitle("未命名");
        instance.setCategory("");
        instance.setBook_uuid(book_uuid);
        instance.setUser_uuid(DataSyncManager.getInstance().getCurrentUser().getUuid());
        // A single clock read gives all three timestamps the same value T, so a fresh draft
        // satisfies created_at == updated_at == modify_at == T.
        long createTime = TOOLS.getNowDateTimeTOMilliSeconds();
        instance.setUpdated_at(createTime);
        instance.setModify_at(createTime);
        instance.setCreated_at(createTime);
        instance.setIs_dirty(1);
        instance.setEditDevice(DataSyncManager.getInstance().getDeviceName());
        instance.setDraft_index(0);
        instance.setParent_list("");
        instance.setParent_list_data("");
        return instance;
    }

    /**
     * Stores all seventeen arguments as given, with no checks and no generated uuid or timestamps.
     * created_at, updated_at, modify_at and USN are adjacent longs, as are is_delete and is_dirty,
     * so a swapped pair still compiles.
     */
    public book_drafts(String book_uuid, String title, String category, String stroke_data, String other_data, long draft_index, String parent_list, String parent_list_data, String uuid, String user_uuid, long created_at, long updated_at, long modify_at, long USN, String editDevice, long is_delete, long is_dirty) {
        this.book_uuid = book_uuid;
        this.title = title;
        this.category = category;
        this.stroke_data = stroke_data;
        this.other_data = other_data;
        this.draft_index = draft_index;
        this.parent_list = parent_list;
        this.parent_list_data = parent_list_data;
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

    public String getBook_uuid() {
        return book_uuid;
    }

    // Drafts have no separate brief; it is backed by the title.
    @Override
    @JsonIgnore
    public String getBrief() {
        return title;
    }

    public String getCategory() {
        return category;
    }

    public long getCreated_at() {
        return created_at;
    }

    public long getDraft_index() {
        return draft_index;
    }

    @Override
    public String getEditDevice() {
        return editDevice;
    }

    @Override
    public long getIs_delete() {
        return is_delete;
    }

    @Override
    public long getIs_dirty() {
        return is_dirty;
    }

    @Override
    public long getModify_at() {
        return modify_at;
    }

    public String getOther_data() {
        return other_data;
    }

    @Override
    public String getParent_list() {
        return parent_list;
    }

    @Override
    public String getParent_list_data() {
        return parent_list_data;
    }

    public String getStroke_data() {
        return stroke_data;
    }

    @Override
    public String getTitle() {
        return title;
    }

    @Override
    @JsonIgnore
    public long getUSN() {
        return USN;
    }

    public long getUpdated_at() {
        return updated_at;
    }

    public String getUser_uuid() {
        return user_uuid;
    }

    @Override
    public String getUuid() {
        return uuid;
    }

    public void setBook_uuid(String book_uuid) {
        this.book_uuid = book_uuid;
    }

    @Override
    @JsonIgnore
    public void setBrief(String brief) {
        this.title = brief;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public void setCreated_at(long created_at) {
        this.created_at = created_at;
    }

    public void setDraft_index(long draft_index) {
        this.draft_index = draft_index;
    }

    @Override
    public void setEditDevice(String editDevice) {
        this.editDevice = editDevice;
    }

    @Override
    public void setIs_delete(long is_delete) {
        this.is_delete = is_delete;
    }

    @Override
    public void setIs_dirty(long is_dirty) {
        this.is_dirty = is_dirty;
    }

    @Override
    public void setModify_at(long modify_at) {
        this.modify_at = modify_at;
    }

    public void setOther_data(String other_data) {
        this.other_data = other_data;
    }

    @Override
    public void setParent_list(String parent_list) {
        this.parent_list = parent_list;
    }

    @Override
    public void setParent_list_data(String parent_list_data) {
        this.parent_list_data = parent_list_data;
    }

    public void setStroke_data(String stroke_data) {
        this.stroke_data = stroke_data;
    }

    @Override
    public void setTitle(String title) {
        this.title = title;
    }

    @Override
    public void setUSN(long USN) {
        this.USN = USN;
    }

    public void setUpdated_at(long updated_at) {
        this.updated_at = updated_at;
    }

    public void setUser_uuid(String user_uuid) {
        this.user_uuid = user_uuid;
    }

    /**
     * Replaces the uuid generated by initWithBook_uuid; nothing here checks its format or whether
     * it is unique.
     */
    @Override
    public void setUuid(String uuid) {
        this.uuid = uuid;
    }
}
