/*
 * Serializable plain record for one entry, holding riddle and answer text plus popularity and a
 * tag reference stored as strings.
 */
package com.cyvivan.apk.model.material;

import java.io.Serializable;

/**
 * 歇后语
 */
@SuppressWarnings("WeakerAccess")
public class material_allegorical implements Serializable {
    public Long my_id;

    public String riddle;
    public String answer;
    public String hot;
    public String tags_id;

}
