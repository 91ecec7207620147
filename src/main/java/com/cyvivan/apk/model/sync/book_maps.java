/*
 * Holds one map belonging to a book as a data object that Jackson can map to JSON, with a payload
 * string kept in base64Str. Unlike the two draft models, title and brief are separate fields here.
 * initWithBook_uuid creates a new local map with a fresh uuid, the current user and device name, a
 * shared creation time, a map_index of -1 and a dirty flag of 1. Existing records come in through
 * the sixteen-argument constructor, or through the no-argument constructor followed by setters.
 */
package com.cyvivan.apk.model.sync;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.cyvivan.apk.db.DataSyncManager;
import com.cyvivan.apk.utils.TOOLS;

public class book_maps extends basicModel {
    private String book_uuid;
    private String title;
    private String brief;
    private String base64Str;
    /**
     * Starts at -1 in initWithBook_uuid, while the draft and volume models start their index at 0;
     * compared numerically, -1 sorts before any index of 0 or more.
     */
    private long map_index;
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
    
    public book_maps() {
        
    }

    /**
     * Creates a new local map for the book. Title, brief and base64Str are not assigned here, so
     * the caller fills them afterwards. TOOLS.nullToStringValue runs first, so the setters below
     * override it, and the call throws NullPointerException if getCurrentUser() returns null.
     */
    public static book_maps initWithBook_uuid(String book_uuid) {
        book_maps instance = new book_maps();
        TOOLS.nullToStringValue(instance);
        instance.setUuid(TOOLS.createNewUUID());
        instance.setBook_uuid(book_uuid);
        instance.setUser_uuid(DataSyncManager.getInstance().getCurrentUser().getUuid());
        // One clock read gives created_at, updated_at and modify_at the same value T.
        long createTime = TOOLS.getNowDateTimeTOMilliSeconds();
        instance.setUpdated_at(createTime);
        instance.setModify_at(createTime);
        instance.setCreated_at(createTime);
        instance.setMap_index(-1);
        instance.setIs_dirty(1);
        instance.setEditDevice(DataSyncManager.getInstance().getDeviceName());
        instance.setParent_list("");
        instance.setParent_list_data("");
        return instance;
    }



    /**
     * Copies all sixteen arguments as given, with no checks. Among the adjacent longs, created_at,
     * updated_at, modify_at and USN, a swapped pair still compiles.
     */
    public book_maps(String book_uuid, String title, String brief, String base64Str, long map_index, String parent_list, String parent_list_data, String uuid, String user_uuid, long created_at, long updated_at, long modify_at, long USN, String editDevice, long is_delete, long is_dirty) {
        this.book_uuid = book_uuid;
        this.title = title;
        this.brief = brief;
        this.base64Str = base64Str;
        this.map_index = map_index;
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

    public String getBase64Str() {
        return base64Str;
    }

    public String getBook_uuid() {
        return book_uuid;
    }

    /**
     * Returns the brief field itself, unlike the draft models, where brief reads and writes title.
     */
    @Override
    public String getBrief() {
        return brief;
    }

    public long getCreated_at() {
        return created_at;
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

    public long getMap_index() {
        return map_index;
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

    public void setBase64Str(String base64Str) {
        this.base64Str = base64Str;
    }

    public void setBook_uuid(String book_uuid) {
        this.book_uuid = book_uuid;
    }

    @Override
    public void setBrief(String brief) {
        this.brief = brief;
    }

    public void setCreated_at(long created_at) {
        this.created_at = created_at;
    }

    @Override
    public void setEditDevice(String editDevice) {
        this.editDevice = editDevice;
    }

    /**
     * Takes a long flag rather than a boolean; nothing here limits it to 0 or 1.
     */
    @Override
    public void setIs_delete(long is_delete) {
        this.is_delete = is_delete;
    }

    @Override
    public void setIs_dirty(long is_dirty) {
        this.is_dirty = is_dirty;
    }

    /**
     * Any long is accepted, including the -1 that initWithBook_uuid sets.
     */
    public void setMap_index(long map_index) {
        this.map_index = map_index;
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
}
