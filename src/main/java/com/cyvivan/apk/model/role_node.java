/*
 * Serializable graph node keyed by the string idNum, holding x/y coordinates and the uuid of the
 * local model it is tied to.
 */
package com.cyvivan.apk.model;

import java.io.Serializable;

/**
 * 人物node
 */
@SuppressWarnings("WeakerAccess")
public class role_node implements Serializable {
    public String idNum;
    public double x;
    public double y;
    // 关联本地模型
    public String uuid;

    /**
     * Every new node starts at x = 22, y = 0; the public x and y fields can be rewritten directly
     * to move it.
     */
    public role_node(String idNum, String role_uuid) {
        this.idNum = idNum;
        this.x = 22;
        this.y = 0;
        this.uuid = role_uuid;
    }

}
