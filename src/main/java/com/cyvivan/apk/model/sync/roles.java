/*
 * Holds one syncable node of a per-book tree. A node whose parent_uuid equals its own uuid is top
 * level, and that is how both initWithBook_uuid and isFirstLevel treat it. Besides title, brief
 * and sync bookkeeping it carries a mention count, order strings, an image reference, display
 * flags, a relationship string and a time model kept as JSON text. initWithBook_uuid builds a new
 * dirty node with every display flag cleared. saveTimeModelToModel merges a model's keys into the
 * stored JSON instead of replacing it, and leaves the stored outline_graphics_side key untouched.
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

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class roles extends basicModel implements SLNodeInterface {
    private String book_uuid;
    //如果是第一级，直接为自己的id
    private String parent_uuid;
    //名字
    private String title;

    //简介
    private String brief;
    // 提及次数
    private long mentions;

    private String role_order;

    // 头像
    private String head_img;

    /**
     * Any instance made with the no-arg constructor starts with is_staged at 1; initWithBook_uuid
     * then sets it back to 0.
     */
    private long is_staged = 1L;

    private String role_staged_order;

    private long is_brief_show;

    private long is_expand;

    private long is_on_time_line;

    private String time_model_str;

    private String parent_list;

    private String parent_list_data;

    private String role_relationship;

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

    @JsonIgnore
    public boolean isFirstLevel() {
        if (parent_uuid.equals(uuid)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * parent_uuid decides the node's level. Null or empty makes the node its own parent, so it is
     * top level. Any other value is stored as given, and nothing checks that such a node exists.
     */
    public static roles initWithBook_uuid(String book_uuid, String parent_uuid) {
        roles chapter = new roles();
        TOOLS.nullToStringValue(chapter);

        String temp = TOOLS.createNewUUID();
        chapter.setUuid(temp);
        // TOOLS.isNullOrEmpty: for example, a parent_uuid of "" leaves parent_uuid == uuid, so
        // isFirstLevel() returns true for the new node.
        if (TOOLS.isNullOrEmpty(parent_uuid)) {
            chapter.setParent_uuid(temp);
        } else {
            chapter.setParent_uuid(parent_uuid);
        }
        chapter.setBook_uuid(book_uuid);

        chapter.setUser_uuid(DataSyncManager.getInstance().getCurrentUser().getUuid());

        // All three timestamps share one reading, so a new node has created_at == updated_at ==
        // modify_at.
        Long now = TOOLS.getNowDateTimeTOMilliSeconds();
        chapter.setUpdated_at(now);
        chapter.setModify_at(now);
        chapter.setCreated_at(now);
        chapter.setIs_dirty(1L);
        chapter.setEditDevice(DataSyncManager.getInstance().getDeviceName());
        // Clears each display flag, including is_staged, which would otherwise stay at its field
        // default of 1.
        chapter.setIs_expand(0l);
        chapter.setIs_staged(0l);
        chapter.setIs_brief_show(0l);
        chapter.setIs_on_time_line(0l);
        // The time model and link strings start empty, so loadTimeModel returns a default
        // SLTimeModel for a new node.
        chapter.setTime_model_str("");
        chapter.setParent_list("");
        chapter.setParent_list_data("");
        chapter.setRole_relationship("");
        return chapter;
    }

    public roles() {
    }

    /**
     * Assigns all twenty-five fields in declaration order. An is_staged passed here replaces the
     * field default of 1.
     */
    public roles(String book_uuid, String parent_uuid, String title, String brief, long mentions, String role_order, String head_img, long is_staged, String role_staged_order, long is_brief_show, long is_expand, long is_on_time_line, String time_model_str, String parent_list, String parent_list_data, String role_relationship, String uuid, String user_uuid, long created_at, long updated_at, long modify_at, long USN, String editDevice, long is_delete, long is_dirty) {
        this.book_uuid = book_uuid;
        this.parent_uuid = parent_uuid;
        this.title = title;
        this.brief = brief;
        this.mentions = mentions;
        this.role_order = role_order;
        this.head_img = head_img;
        this.is_staged = is_staged;
        this.role_staged_order = role_staged_order;
        this.is_brief_show = is_brief_show;
        this.is_expand = is_expand;
        this.is_on_time_line = is_on_time_line;
        this.time_model_str = time_model_str;
        this.parent_list = parent_list;
        this.parent_list_data = parent_list_data;
        this.role_relationship = role_relationship;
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

    public long getIs_staged() {
        return is_staged;
    }

    public void setIs_staged(long is_staged) {
        this.is_staged = is_staged;
    }

    public String getBook_uuid() {
        return book_uuid;
    }

    public void setBook_uuid(String book_uuid) {
        this.book_uuid = book_uuid;
    }

    public String getParent_uuid() {
        return parent_uuid;
    }

    public void setParent_uuid(String parent_uuid) {
        this.parent_uuid = parent_uuid;
    }

    @Override
    public String getTitle() {
        return title;
    }

    @Override
    public void setTitle(String title) {
        this.title = title;
    }

    @Override
    public String getBrief() {
        return brief;
    }

    @Override
    public void setBrief(String brief) {
        this.brief = brief;
    }

    public long getMentions() {
        return mentions;
    }

    public void setMentions(long mentions) {
        this.mentions = mentions;
    }

    public String getRole_order() {
        return role_order;
    }

    public void setRole_order(String role_order) {
        this.role_order = role_order;
    }

    public String getHead_img() {
        return head_img;
    }

    public void setHead_img(String head_img) {
        this.head_img = head_img;
    }

    public String getRole_staged_order() {
        return role_staged_order;
    }

    public void setRole_staged_order(String role_staged_order) {
        this.role_staged_order = role_staged_order;
    }

    @JsonIgnore
    public long getIs_brief_show() {
        return is_brief_show;
    }

    public void setIs_brief_show(long is_brief_show) {
        this.is_brief_show = is_brief_show;
    }

    @JsonIgnore
    public long getIs_expand() {
        return is_expand;
    }

    public void setIs_expand(long is_expand) {
        this.is_expand = is_expand;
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

    public String getRole_relationship() {
        return role_relationship;
    }

    public void setRole_relationship(String role_relationship) {
        this.role_relationship = role_relationship;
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
     * Returns a new SLTimeModel each call. It is filled from time_model_str only when that string
     * is non-null and non-empty.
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
     * Merges instead of replacing. Stored {"a":1,"outline_graphics_side":2} and a model that
     * serializes to {"a":5,"b":3,"outline_graphics_side":9} give
     * {"a":5,"outline_graphics_side":2,"b":3}. Keys only in the old string survive. Gson leaves
     * out null fields by default, so a null field in the model does not erase a stored value.
     */
    @Override
    public void saveTimeModelToModel(SLTimeModel model) {
        try {
            // A null or empty stored string starts the merge from an empty object. Stored text
            // that is not a JSON object throws JSONException and lands in the catch below.
            JSONObject oldJsonObject = TextUtils.isEmpty(time_model_str) ? new JSONObject() : new JSONObject(time_model_str);
            JSONObject jsonObject = new JSONObject(new Gson().toJson(model));
            Iterator<String> iterator = jsonObject.keys();
            while (iterator.hasNext()) {
                String key = iterator.next();
                // 此关键字不覆盖原有值
                if ("outline_graphics_side".equals(key)) {
                    continue;
                }
                oldJsonObject.put(key, jsonObject.get(key));
            }
            // The field is assigned only after every key has merged, so a failure part-way leaves
            // time_model_str as it was.
            time_model_str = oldJsonObject.toString();
        } catch (JSONException e) {
            // Rethrows as an unchecked IllegalStateException that keeps the JSONException as its
            // cause. Callers do not need a checked handler, but an uncaught failure still ends the
            // call.
            throw new IllegalStateException("设定扩展数据格式错误，未覆盖原数据", e);
        }
    }
}
