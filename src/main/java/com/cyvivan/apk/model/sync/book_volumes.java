/*
 * Holds one volume of a book as a data object that Jackson can map to JSON, and also acts as an
 * SLNodeInterface node with a timeline flag and a serialized time model. Its articles are kept as
 * a comma-separated string of article uuids in articles_order, which addArticleToOrder grows one
 * entry at a time. The time model is stored as a JSON string: saveTimeModelToModel writes it with
 * Gson, and loadTimeModel hands it to TOOLS.jsonForModel to fill a new model. initWithBook_uuid
 * creates a new local volume with a fresh uuid, the current user and device name, one shared
 * creation time, index 0, an empty article order and a dirty flag of 1.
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

public class book_volumes extends basicModel implements SLNodeInterface {
    private String book_uuid;
    private String title;
    private String brief;
    /**
     * Article uuids in order, separated by commas, for example "a1,a2"; null or "" means the
     * volume has no articles.
     */
    private String articles_order;
    private long volume_index;
    private String parent_list;
    private String parent_list_data;
    /**
     * A long flag; initWithBook_uuid assigns neither this nor time_model_str.
     */
    private long is_on_time_line;
    private String time_model_str;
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
    
    public book_volumes() {
        
    }

    /**
     * TOOLS.nullToStringValue runs before the setters, so each value set below wins. The call
     * throws NullPointerException if getCurrentUser() returns null. One clock read gives all three
     * timestamps the same value.
     */
    public static book_volumes initWithBook_uuid(String book_uuid) {
        book_volumes instance = new book_volumes();
        TOOLS.nullToStringValue(instance);
        instance.setUuid(TOOLS.createNewUUID());
        instance.setBook_uuid(book_uuid);
        instance.setUser_uuid(DataSyncManager.getInstance().getCurrentUser().getUuid());
        long createTime = TOOLS.getNowDateTimeTOMilliSeconds();
        instance.setUpdated_at(createTime);
        instance.setModify_at(createTime);
        instance.setCreated_at(createTime);
        instance.setIs_dirty(1);
        instance.setEditDevice(DataSyncManager.getInstance().getDeviceName());
        instance.setVolume_index(0);
        // Set to "" so that the first addArticleToOrder stores only the uuid, with no leading
        // comma.
        instance.setArticles_order("");
        instance.setParent_list("");
        instance.setParent_list_data("");
        return instance;
    }


    /**
     * Stores all eighteen arguments as given, with no checks. is_on_time_line is a long placed
     * among the String arguments, and created_at, updated_at, modify_at and USN are adjacent
     * longs, so a swapped pair still compiles.
     */
    public book_volumes(String book_uuid, String title, String brief, String articles_order, long volume_index, String parent_list, String parent_list_data, long is_on_time_line, String time_model_str, String uuid, String user_uuid, long created_at, long updated_at, long modify_at, long USN, String editDevice, long is_delete, long is_dirty) {
        this.book_uuid = book_uuid;
        this.title = title;
        this.brief = brief;
        this.articles_order = articles_order;
        this.volume_index = volume_index;
        this.parent_list = parent_list;
        this.parent_list_data = parent_list_data;
        this.is_on_time_line = is_on_time_line;
        this.time_model_str = time_model_str;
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

    // Appends to the comma-separated article order.
    public void addArticleToOrder(String articleUUID) {
        // TextUtils.isEmpty treats null and "" alike, so "" plus "a1" gives "a1", and then "a1"
        // plus "a2" gives "a1,a2". There is no duplicate check, so adding "a1" again gives
        // "a1,a2,a1". modify_at and is_dirty are not touched here.
        if (TextUtils.isEmpty(this.articles_order)) {
            this.articles_order = articleUUID;
        } else {
            this.articles_order = this.articles_order + "," + articleUUID;
        }
    }

    public String getArticles_order() {
        return articles_order;
    }

    public String getBook_uuid() {
        return book_uuid;
    }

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

    @Override
    public long getIs_on_time_line() {
        return is_on_time_line;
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

    public long getVolume_index() {
        return volume_index;
    }

    /**
     * Always returns a new SLTimeModel, never null. When time_model_str is null or empty, the
     * model is returned as constructed; otherwise the new model and the stored string go to
     * TOOLS.jsonForModel. Changes to the returned object reach this volume only through
     * saveTimeModelToModel.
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
     * Replaces time_model_str with Gson's JSON for the given model; it does not change
     * is_on_time_line, modify_at or is_dirty.
     */
    @Override
    public void saveTimeModelToModel(SLTimeModel timeModel) {
        Gson gson = new Gson();
        time_model_str = gson.toJson(timeModel);
    }

    /**
     * Replaces the whole order; after "" or null, the next addArticleToOrder starts a new list
     * holding just its uuid.
     */
    public void setArticles_order(String articles_order) {
        this.articles_order = articles_order;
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

    /**
     * Stores the string as given, without going through Gson; loadTimeModel treats null or "" as
     * having no saved model.
     */
    public void setTime_model_str(String time_model_str) {
        this.time_model_str = time_model_str;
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

    public void setVolume_index(long volume_index) {
        this.volume_index = volume_index;
    }
}
