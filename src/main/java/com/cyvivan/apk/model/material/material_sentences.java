/*
 * Serializable plain record of one sentence entry with title, content, a classify string,
 * popularity and a tag reference.
 */
package com.cyvivan.apk.model.material;

import java.io.Serializable;

/**
 * 句子库
 */
@SuppressWarnings("WeakerAccess")
public class material_sentences implements Serializable {

    public Long my_id;

    public String title;
    public String content;
    public String classify;
    public String hot;
    public String tags_id;

}
