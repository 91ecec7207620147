/*
 * Abstract contract shared by synced records: title, brief, uuid, USN, edit device, modify time,
 * parent list data and the dirty and delete flags, each as a getter and setter pair that
 * subclasses back with their own fields.
 */
package com.cyvivan.apk.model.sync;

import com.fasterxml.jackson.annotation.JsonIgnore;

/**
 * 同步模型基类
 */
@SuppressWarnings("unused")
public abstract class basicModel {

    public abstract String getBrief();

    public abstract void setBrief(String brief);

    public abstract String getEditDevice();

    public abstract void setEditDevice(String editDevice);

    public abstract long getIs_delete();

    public abstract void setIs_delete(long is_delete);

    @JsonIgnore
    public abstract long getIs_dirty();

    public abstract void setIs_dirty(long is_dirty);
    
    public abstract long getModify_at();

    public abstract void setModify_at(long modify_at);

    public abstract String getParent_list();

    public abstract void setParent_list(String parent_list);

    public abstract String getParent_list_data();

    public abstract void setParent_list_data(String parent_list_data);

    public abstract String getTitle();

    public abstract void setTitle(String title);

    /**
     * Both articles and book_details back this with a long field named USN.
     */
    public abstract long getUSN();

    public abstract void setUSN(long USN);

    public abstract String getUuid();

    public abstract void setUuid(String uuid);

}
