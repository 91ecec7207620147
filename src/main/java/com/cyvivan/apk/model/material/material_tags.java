/*
 * Serializable plain record of one tag index row: a tags string and a separate string _ID next to
 * the numeric my_id.
 */
package com.cyvivan.apk.model.material;

import java.io.Serializable;

/**
 * 标签索引
 */
@SuppressWarnings("WeakerAccess")
public class material_tags implements Serializable {
    public Long my_id;

    public String tags;
    public String _ID;
}
