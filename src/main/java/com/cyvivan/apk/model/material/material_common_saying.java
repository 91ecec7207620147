/*
 * Serializable plain record of one saying with its explanation; my_id is a boxed Long, so it stays
 * null until assigned.
 */
package com.cyvivan.apk.model.material;

import java.io.Serializable;

/**
 * 俗语
 */
@SuppressWarnings({"WeakerAccess", "SpellCheckingInspection"})
public class material_common_saying implements Serializable {

    public Long my_id;

    public String content;
    public String content_explain;
    public String hot;
    public String tags_id;

}
