/*
 * Serializable plain record of one idiom with its title, spell field and brief, and with
 * popularity and tag id kept as strings.
 */
package com.cyvivan.apk.model.material;

import java.io.Serializable;

/**
 * 成语
 */
@SuppressWarnings("WeakerAccess")
public class material_idioms implements Serializable {
    public Long my_id;

    public String brief;
    public String title;
    public String spell;
    public String hot;
    public String tags_id;

}
