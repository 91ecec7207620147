/*
 * Sync model for one article, carrying its text, word count, timing and parent data along with the
 * bookkeeping fields basicModel requires (uuid, USN, dirty and delete flags, edit device, modify
 * time). initWithBook_uuid builds a fresh local instance stamped with the current user, device and
 * time and marked dirty; the long constructor instead sets every field directly. Timeline data is
 * held as JSON in time_model_str and converted to and from SLTimeModel by loadTimeModel and
 * saveTimeModelToModel. The title and brief getters never return null, while the other getters
 * return fields as stored.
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

/**
 * 文章
 */
@SuppressWarnings("unused")
public class articles extends basicModel implements SLNodeInterface {


    /**
     * UUID of the owning book, taken from the argument of initWithBook_uuid for new articles.
     */
    private String book_uuid;
    private String title;
    private String brief;
    private String body;
    private long words;
    private String mentions;
    private long total_edit_time;
    /**
     * Long flag that new articles start at 0.
     */
    private long is_on_time_line;
    /**
     * JSON text of an SLTimeModel; it may be empty, in which case loadTimeModel returns a default
     * model.
     */
    private String time_model_str;
    /**
     * Parent list strings, both set to "" for new articles; their accessors are part of the
     * basicModel contract.
     */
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
    /**
     * Set to 1 for newly created articles.
     */
    private long is_dirty;

    /**
     * Assigns all twenty fields verbatim with no defaults or checks, so any null argument is
     * stored as null.
     */
    public articles(String book_uuid, String title, String brief, String body, long words, String mentions, long total_edit_time, long is_on_time_line, String time_model_str, String parent_list, String parent_list_data, String uuid, String user_uuid, long created_at, long updated_at, long modify_at, long USN, String editDevice, long is_delete, long is_dirty) {
        this.book_uuid = book_uuid;
        this.title = title;
        this.brief = brief;
        this.body = body;
        this.words = words;
        this.mentions = mentions;
        this.total_edit_time = total_edit_time;
        this.is_on_time_line = is_on_time_line;
        this.time_model_str = time_model_str;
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

    /**
     * Creates a new article for the given book. One timestamp, now, is read once and written to
     * updated_at, modify_at and created_at, so the three are equal; for example, a call at 1000 ms
     * gives all three the value 1000. The record is marked dirty (1), user and device come from
     * the DataSyncManager singleton, and timeline and parent fields are reset to 0 and "".
     * getCurrentUser() is dereferenced directly, so if it returns null this throws
     * NullPointerException.
     */
    public static articles initWithBook_uuid(String bookUUID) {
        articles basicModel = new articles();
        // Runs before any field is set here, so the explicit setters below override whatever it
        // assigned.
        TOOLS.nullToStringValue(basicModel);
        basicModel.setUuid(TOOLS.createNewUUID());
        basicModel.setBook_uuid(bookUUID);
        basicModel.setUser_uuid(DataSyncManager.getInstance().getCurrentUser().getUuid());
        long now = TOOLS.getNowDateTimeTOMilliSeconds();
        basicModel.setUpdated_at(now);
        basicModel.setModify_at(now);
        basicModel.setCreated_at(now);
        basicModel.setIs_dirty(1);
        basicModel.setEditDevice(DataSyncManager.getInstance().getDeviceName());

        basicModel.setIs_on_time_line(0);
        basicModel.setTime_model_str("");

        basicModel.setParent_list("");
        basicModel.setParent_list_data("");

        return basicModel;
    }

    /**
     * Leaves every field at its Java default (null or 0); initWithBook_uuid starts from this.
     */
    public articles() {
    }

    public String getBody() {
        return body;
    }

    public String getBook_uuid() {
        return book_uuid;
    }

    @Override
    public String getBrief() {
        // TextUtils.isEmpty is true for both null and "", so a null brief comes back as "".
        if (TextUtils.isEmpty(brief)) {
            return "";
        }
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

    @Override
    public long getIs_on_time_line() {
        return is_on_time_line;
    }

    public String getMentions() {
        return mentions;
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

    public String getTime_model_str() {
        return time_model_str;
    }

    @Override
    public String getTitle() {
        if (TextUtils.isEmpty(title)) {
            return "";
        }
        return title;
    }

    public long getTotal_edit_time() {
        return total_edit_time;
    }

    @JsonIgnore
    @Override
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

    @Override
    public SLTimeModel loadTimeModel() {
        // Each call returns a new SLTimeModel; when time_model_str is null or empty the model is
        // returned with its defaults, otherwise TOOLS.jsonForModel fills it from the string. Edits
        // to the result do not reach time_model_str until saveTimeModelToModel is called.
        SLTimeModel item = new SLTimeModel();
        // 需注意，可能为空字符串
        if (!TextUtils.isEmpty(time_model_str)) {
            TOOLS.jsonForModel(item, time_model_str);
        }
        return item;
    }

    @Override
    public void saveTimeModelToModel(SLTimeModel model) {
        // Replaces time_model_str with Gson's JSON of the given model, so a later loadTimeModel
        // reads this new text.
        time_model_str = new Gson().toJson(model);
    }

    public void setBody(String body) {
        this.body = body;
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

    @Override
    public void setIs_delete(long is_delete) {
        this.is_delete = is_delete;
    }

    @Override
    public void setIs_dirty(long is_dirty) {
        this.is_dirty = is_dirty;
    }

    @Override
    public void setIs_on_time_line(long is_on_time_line) {
        this.is_on_time_line = is_on_time_line;
    }

    public void setMentions(String mentions) {
        this.mentions = mentions;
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

    public void setTime_model_str(String time_model_str) {
        this.time_model_str = time_model_str;
    }

    @Override
    public void setTitle(String title) {
        this.title = title;
    }

    public void setTotal_edit_time(long total_edit_time) {
        this.total_edit_time = total_edit_time;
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
