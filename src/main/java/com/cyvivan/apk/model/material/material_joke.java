/*
 * Serializable plain record holding only a joke's text, a popularity string and a tag reference.
 */
package com.cyvivan.apk.model.material;

import java.io.Serializable;

/**
 * 笑话
 */
@SuppressWarnings("WeakerAccess")
public class material_joke implements Serializable {
    public Long my_id;

    public String content;
    public String hot;
    public String tags_id;

}
