/*
 * Sync model for one book: title, brief, word count, a comma-joined article order, role
 * relationship JSON, a cover and a BookSetting stored as JSON, plus the sync bookkeeping required
 * by basicModel. initNewBookDetail makes a fresh dirty record for the current user and device, and
 * addArticleToOrder appends to the order string. loadBookSetting and saveBookSetting convert
 * book_setting to and from BookSetting. The parent list accessors from the base class return empty
 * text and ignore writes, so a book never holds parent data.
 */
package com.cyvivan.apk.model.sync;

import android.text.TextUtils;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.gson.Gson;
import com.cyvivan.apk.db.DataSyncManager;
import com.cyvivan.apk.model.BookSetting;
import com.cyvivan.apk.utils.TOOLS;

/**
 * 书本
 */

@SuppressWarnings("unused")
public class book_details extends basicModel {

    private String title;
    private String brief;
    private long words;
    /**
     * Comma-separated article UUIDs in the order they were added through addArticleToOrder.
     */
    private String article_order;

    /**
     * JSON array text; new books start with "[]", an empty array.
     */
    private String role_relationship;
    private String role_1st_order;
    private long book_index;
    /**
     * BookSetting serialized as JSON; it may be empty, which loadBookSetting treats as a default
     * setting.
     */
    private String book_setting;
    private String img_cover;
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
     * Copies all eighteen arguments as given, with no defaults or checks.
     */
    public book_details(String title, String brief, long words, String article_order, String role_relationship, String role_1st_order, long book_index, String book_setting, String img_cover, String uuid, String user_uuid, long created_at, long updated_at, long modify_at, long USN, String editDevice, long is_delete, long is_dirty) {
        this.title = title;
        this.brief = brief;
        this.words = words;
        this.article_order = article_order;
        this.role_relationship = role_relationship;
        this.role_1st_order = role_1st_order;
        this.book_index = book_index;
        this.book_setting = book_setting;
        this.img_cover = img_cover;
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
     * Builds a new book for the current user. created_at, updated_at and modify_at share one
     * timestamp, is_dirty is 1, role_relationship is "[]", role_1st_order, book_setting and
     * img_cover are "", and book_index is 0. article_order is not assigned here; addArticleToOrder
     * accepts it either null or empty. If getCurrentUser() returns null, the chained getUuid()
     * throws NullPointerException.
     */
    public static book_details initNewBookDetail() {
        book_details bd = new book_details();
        // Runs before the explicit assignments below, so those values take precedence over
        // anything it set.
        TOOLS.nullToStringValue(bd);
        bd.setUuid(TOOLS.createNewUUID());
        bd.setUuid(TOOLS.createNewUUID());
        bd.setUser_uuid(DataSyncManager.getInstance().getCurrentUser().getUuid());
        Long now = TOOLS.getNowDateTimeTOMilliSeconds();
        bd.setUpdated_at(now);
        bd.setModify_at(now);
        bd.setCreated_at(now);
        bd.setIs_dirty(1);
        bd.setEditDevice(DataSyncManager.getInstance().getDeviceName());
        bd.setRole_relationship("[]");
        // Written directly instead of through setters; the effect is the same because those
        // setters only assign.
        bd.role_1st_order = "";

        bd.book_index = 0;
        bd.book_setting = "";
        bd.img_cover = "";
        return bd;
    }

    public book_details() {
    }

    /**
     * Appends a UUID with a comma separator and adds no leading comma when the list is null or
     * empty. For example, starting from null, adding "a" gives "a", and adding "b" then gives
     * "a,b". There is no duplicate check, so adding "a" again gives "a,b,a".
     */
    public void addArticleToOrder(String uuid) {
        if (TextUtils.isEmpty(article_order)) {
            article_order = uuid;
        } else {
            article_order += "," + uuid;
        }
    }

    public String getArticle_order() {
        return article_order;
    }

    public long getBook_index() {
        return book_index;
    }

    public String getBook_setting() {
        return book_setting;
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

    public String getImg_cover() {
        return img_cover;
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

    /**
     * Always returns "" and is ignored by Jackson, whatever was passed to the setter.
     */
    @JsonIgnore
    @Override
    public String getParent_list() {
        return "";
    }

    @JsonIgnore
    @Override
    public String getParent_list_data() {
        return "";
    }

    public String getRole_1st_order() {
        return role_1st_order;
    }

    public String getRole_relationship() {
        return role_relationship;
    }

    @Override
    public String getTitle() {
        return title;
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

    /**
     * Each call returns a new BookSetting; TOOLS.jsonForModel fills it only when book_setting is
     * non-empty, otherwise the defaults are returned. Changes to the result stay local until
     * saveBookSetting is called.
     */
    public BookSetting loadBookSetting() {
        BookSetting doc = new BookSetting();
        // 需注意，可能为空字符串
        if (!TextUtils.isEmpty(book_setting)) {
            TOOLS.jsonForModel(doc, book_setting);
        }
        return doc;
    }

    public void saveBookSetting(BookSetting setting) {
        // Overwrites book_setting with Gson's JSON of the argument.
        book_setting = new Gson().toJson(setting);
    }

    public void setArticle_order(String article_order) {
        this.article_order = article_order;
    }

    public void setBook_index(long book_index) {
        this.book_index = book_index;
    }

    public void setBook_setting(String book_setting) {
        this.book_setting = book_setting;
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

    public void setImg_cover(String img_cover) {
        this.img_cover = img_cover;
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

    /**
     * Discards its argument, so parent_list values written to a book are lost.
     */
    @Override
    @JsonIgnore
    public void setParent_list(String parent_list) {
    }

    @Override
    @JsonIgnore
    public void setParent_list_data(String parent_list_data) {

    }

    public void setRole_1st_order(String role_1st_order) {
        this.role_1st_order = role_1st_order;
    }

    public void setRole_relationship(String role_relationship) {
        this.role_relationship = role_relationship;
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

    public void setWords(long words) {
        this.words = words;
    }
}
