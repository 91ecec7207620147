/*
 * Matches the general sentence record field for field but is a separate serializable type, so its
 * instances are not interchangeable with that class.
 */
package com.cyvivan.apk.model.material;

import java.io.Serializable;

/**
 * 句子-比喻
 */
@SuppressWarnings("WeakerAccess")
public class material_sentences_metaphor implements Serializable {

    public Long my_id;

    public String title;
    public String content;
    public String classify;
    public String hot;
    public String tags_id;

}
