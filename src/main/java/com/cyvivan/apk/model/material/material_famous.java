/*
 * Serializable plain record pairing a quotation with the person it is attributed to, plus
 * popularity and tag strings.
 */
package com.cyvivan.apk.model.material;

import java.io.Serializable;

/**
 * 名人名言
 */
@SuppressWarnings("WeakerAccess")
public class material_famous implements Serializable {

    public Long my_id;

    public String people;
    public String content;
    public String hot;
    public String tags_id;

}
