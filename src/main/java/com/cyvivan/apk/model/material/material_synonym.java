/*
 * Serializable plain record with an optional boxed my_id and two strings, one word and its related
 * group.
 */
package com.cyvivan.apk.model.material;

import java.io.Serializable;

/**
 * 近义词 反义词
 */
@SuppressWarnings("WeakerAccess")
public class material_synonym implements Serializable {
    // tag 词,tag_brothers 词组以逗号分隔开来
    public Long my_id;

    public String tag;
    public String tag_brothers;

}
