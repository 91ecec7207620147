/*
 * Has the same shape as the quotation record: content text with a people field, popularity and a
 * tag reference, all public and serializable.
 */
package com.cyvivan.apk.model.material;

import java.io.Serializable;

/**
 * 古文
 */
@SuppressWarnings("WeakerAccess")
public class material_guwen implements Serializable {

    public Long my_id;

    public String people;
    public String content;
    public String hot;
    public String tags_id;

}
