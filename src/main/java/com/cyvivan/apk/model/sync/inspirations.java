/*
 * Holds one syncable note record that belongs to a book: a brief text, long-valued flags, parent
 * links, a time model kept as a JSON string, and the shared sync fields (uuid, owning user, three
 * timestamps, USN, editing device, delete and dirty flags). New records come from
 * initWithBook_uuid, which fills identity, owner, timestamps and device in one pass and marks the
 * record dirty. The title accessors have no field of their own and read and write brief. The time
 * model is rebuilt from time_model_str by loadTimeModel and written back as a whole by
 * saveTimeModelToModel.
 */
package com.cyvivan.apk.model.sync;

import android.text.TextUtils;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.gson.Gson;
import com.cyvivan.apk.db.DataSyncManager;
import com.cyvivan.apk.model.SLNodeInterface;
import com.cyvivan.apk.model.SLTimeModel;
import com.cyvivan.apk.utils.TOOLS;

public class inspirations extends basicModel implements SLNodeInterface{
    private String book_uuid;
    private String brief;
    private long is_on_time_line;
    private String time_model_str;
    private long is_top;
    private String parent_uuid;
    private String parent_list;
    private String parent_list_data;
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
     * Works through the public setters on a fresh no-arg instance. Fields it does not set, such as
     * brief, time_model_str, parent_uuid, is_top, USN and is_delete, keep whatever the constructor
     * and nullToStringValue leave in them.
     */
    public static inspirations initWithBook_uuid(String book_uuid) {
        inspirations inspirations = new inspirations();
        // Runs before any setter, so each value assigned below is the one that stays on the
        // returned object.
        TOOLS.nullToStringValue(inspirations);

        String temp = TOOLS.createNewUUID();
        inspirations.setUuid(temp);
        inspirations.setBook_uuid(book_uuid);

        // Owner is the uuid of the user DataSyncManager reports as current at creation time.
        inspirations.setUser_uuid(DataSyncManager.getInstance().getCurrentUser().getUuid());

        // One clock reading is shared by the three timestamps, so a new record always starts with
        // created_at == updated_at == modify_at; a reading of 5000 gives 5000 for all three.
        Long now = TOOLS.getNowDateTimeTOMilliSeconds();
        inspirations.setUpdated_at(now);
        inspirations.setModify_at(now);
        inspirations.setCreated_at(now);
        // A new record starts with is_dirty set to 1.
        inspirations.setIs_dirty(1L);
        inspirations.setEditDevice(DataSyncManager.getInstance().getDeviceName());
        // Both parent-list strings start as explicit empty strings.
        inspirations.setParent_list("");
        inspirations.setParent_list_data("");

        return inspirations;
    }

    public inspirations() {
    }

    /**
     * Takes all seventeen fields in declaration order and assigns them unchanged, with no defaults
     * or checks.
     */
    public inspirations(String book_uuid, String brief, long is_on_time_line, String time_model_str, long is_top, String parent_uuid, String parent_list, String parent_list_data, String uuid, String user_uuid, long created_at, long updated_at, long modify_at, long USN, String editDevice, long is_delete, long is_dirty) {
        this.book_uuid = book_uuid;
        this.brief = brief;
        this.is_on_time_line = is_on_time_line;
        this.time_model_str = time_model_str;
        this.is_top = is_top;
        this.parent_uuid = parent_uuid;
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

    public void setBook_uuid(String book_uuid) {
        this.book_uuid = book_uuid;
    }

    /**
     * The same brief field backs getTitle and setTitle, so a write through either pair is seen by
     * the other.
     */
    @Override
    public String getBrief() {
        return brief;
    }

    @Override
    public void setBrief(String brief) {
        this.brief = brief;
    }

    @Override
    public long getIs_on_time_line() {
        return is_on_time_line;
    }

    @Override
    public void setIs_on_time_line(long is_on_time_line) {
        this.is_on_time_line = is_on_time_line;
    }

    public String getTime_model_str() {
        return time_model_str;
    }

    public void setTime_model_str(String time_model_str) {
        this.time_model_str = time_model_str;
    }

    public long getIs_top() {
        return is_top;
    }

    public void setIs_top(long is_top) {
        this.is_top = is_top;
    }

    public String getParent_uuid() {
        return parent_uuid;
    }

    public void setParent_uuid(String parent_uuid) {
        this.parent_uuid = parent_uuid;
    }

    @Override
    public String getParent_list() {
        return parent_list;
    }

    @Override
    public void setParent_list(String parent_list) {
        this.parent_list = parent_list;
    }

    @Override
    public String getParent_list_data() {
        return parent_list_data;
    }

    @Override
    public void setParent_list_data(String parent_list_data) {
        this.parent_list_data = parent_list_data;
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

    @JsonIgnore
    @Override
    public void setTitle(String str) {
        brief = str;
    }

    @JsonIgnore
    @Override
    public String getTitle() {
        return brief;
    }

    /**
     * Returns a new SLTimeModel on every call. A null or empty time_model_str (TextUtils.isEmpty
     * covers both) yields the default model; otherwise TOOLS.jsonForModel fills it from the
     * string. Edits to the returned object are kept only after saveTimeModelToModel.
     */
    @Override
    public SLTimeModel loadTimeModel() {
        SLTimeModel timeModel = new SLTimeModel();
        if (!TextUtils.isEmpty(time_model_str)) {
            TOOLS.jsonForModel(timeModel, time_model_str);
        }
        return timeModel;
    }

    /**
     * Replaces time_model_str outright with the Gson serialization of the model. Keys in the
     * stored string that the new JSON lacks are dropped, unlike the merge in
     * roles.saveTimeModelToModel.
     */
    @Override
    public void saveTimeModelToModel(SLTimeModel model) {
        time_model_str = new Gson().toJson(model);
    }
}
