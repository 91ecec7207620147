/*
 * Holds one draft of a book as a data object that Jackson can map to JSON, with extra fields for
 * the draft's JSON body, its byte size and its word count. New drafts come from initWithBook_uuid,
 * which stamps a fresh uuid, the current user and device name, one shared creation time and a
 * dirty flag of 1. Existing records come in through the eighteen-argument constructor, or through
 * the no-argument constructor followed by setters. Brief and title share one field, and the JSON
 * name for USN is set on the field while its getter is ignored.
 */
package com.cyvivan.apk.model.sync;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.cyvivan.apk.db.DataSyncManager;
import com.cyvivan.apk.utils.TOOLS;

public class book_draft_rts extends basicModel {
    private String book_uuid;
    private String title;
    private String category;
    private String json_data;
    private long draft_index;
    private long total_size_bytes;
    private long words;
    private String parent_list;
    private String parent_list_data;
    private String uuid;
    private String user_uuid;
    private long created_at;
    private long updated_at;
    /**
     * At creation, created_at, updated_at and modify_at all get the same millisecond value; after
     * that, only their setters change them.
     */
    private long modify_at;

    @JsonProperty(value = "USN")
    private long USN;
    private String editDevice;

    private long is_delete;
    /**
     * A long flag rather than a boolean; initWithBook_uuid sets it to 1 but does not assign
     * is_delete.
     */
    private long is_dirty;
    
    /**
     * Leaves every String null and every long 0; initWithBook_uuid starts from here and then fills
     * the fields.
     */
    public book_draft_rts() {
        
    }

    /**
     * Builds a new local draft for the given book. TOOLS.nullToStringValue runs first on the empty
     * instance, so every setter after it overrides whatever it assigned. The user uuid is read
     * through DataSyncManager's current user, so the call throws NullPointerException if
     * getCurrentUser() returns null.
     */
    public static book_draft_rts initWithBook_uuid(String book_uuid) {
        book_draft_rts instance = new book_draft_rts();
        TOOLS.nullToStringValue(instance);
        instance.setUuid(TOOLS.createNewUUID());
        instance.setTitle("未命名");
        instance.setCategory("");
        instance.setBook_uuid(book_uuid);
        instance.setJson_data("");
        instance.setDraft_index(0);
        instance.setTotal_size_bytes(0);
        instance.setWords(0);
        instance.setBook_uuid(book_uuid);
        instance.setUser_uuid(DataSyncManager.getInstance().getCurrentUser().getUuid());
        // One clock read feeds all three timestamps, so a new draft has created_at == updated_at
        // == modify_at; a separate read per setter could leave them a millisecond or more apart.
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
     * Copies all eighteen arguments into fields as given, with no defaults or checks. created_at,
     * updated_at, modify_at and USN are adjacent longs, as are is_delete and is_dirty, so swapping
     * a pair still compiles.
     */
    public book_draft_rts(String book_uuid, String title, String category, String json_data, long draft_index, long total_size_bytes, long words, String parent_list, String parent_list_data, String uuid, String user_uuid, long created_at, long updated_at, long modify_at, long USN, String editDevice, long is_delete, long is_dirty) {
        this.book_uuid = book_uuid;
        this.title = title;
        this.category = category;
        this.json_data = json_data;
        this.draft_index = draft_index;
        this.total_size_bytes = total_size_bytes;
        this.words = words;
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

    public String getJson_data() {
        return json_data;
    }

    @Override
    public long getModify_at() {
        return modify_at;
    }

    @Override
    public String getParent_list() {
        return parent_list;
    }

    @Override
    public String getParent_list_data() {
        return parent_list_data;
    }

    @Override
    public String getTitle() {
        return title;
    }

    public long getTotal_size_bytes() {
        return total_size_bytes;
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

    public long getWords() {
        return words;
    }

    public void setBook_uuid(String book_uuid) {
        this.book_uuid = book_uuid;
    }

    @Override
    @JsonIgnore
    public void setBrief(String title) {
        this.title = title;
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

    /**
     * Does not update total_size_bytes or words, so callers must keep those in step with the body
     * themselves.
     */
    public void setJson_data(String json_data) {
        this.json_data = json_data;
    }

    @Override
    public void setModify_at(long modify_at) {
        this.modify_at = modify_at;
    }

    @Override
    public void setParent_list(String parent_list) {
        this.parent_list = parent_list;
    }

    @Override
    public void setParent_list_data(String parent_list_data) {
        this.parent_list_data = parent_list_data;
    }

    @Override
    public void setTitle(String title) {
        this.title = title;
    }

    public void setTotal_size_bytes(long total_size_bytes) {
        this.total_size_bytes = total_size_bytes;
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

    @Override
    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public void setWords(long words) {
        this.words = words;
    }
}
