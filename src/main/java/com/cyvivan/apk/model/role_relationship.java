/*
 * Describes one labeled relation between two roles in the shape of one element of the JSON array
 * shown in the class comment: two role UUIDs, the relation text and a numeric direction. Fields
 * are private and mutable, and each setter replaces one field independently with no cross-checks.
 */
package com.cyvivan.apk.model;

import java.io.Serializable;

/**
 * 人物关系json模型
 * [
 * {"roleUUID_1":"人物1", "roleUUID_2":"人物2", "relationStr":"爹", "direction":0},
 * {"roleUUID_1":"人物3", "roleUUID_2":"人物4", "relationStr":"儿", "direction":1}
 * ]
 */

@SuppressWarnings("WeakerAccess")
public class role_relationship implements Serializable {
    private String roleUUID_1;
    private String roleUUID_2;
    private String relationStr;
    /**
     * Stored as a long; the example uses 0 and 1, and nothing in this class limits its range.
     */
    private long    direction;

    /**
     * Starts every string as "" rather than null and direction at 0, so getters on a default
     * instance return empty text instead of null.
     */
    public role_relationship() {
        roleUUID_1 = "";
        roleUUID_2 = "";
        relationStr = "";
        direction = 0;
    }

    public role_relationship(String roleUUID_1, String roleUUID_2, String relationStr, long direction) {
        this.roleUUID_1 = roleUUID_1;
        this.roleUUID_2 = roleUUID_2;
        this.relationStr = relationStr;
        this.direction = direction;
    }

    public long getDirection() {
        return direction;
    }

    public String getRelationStr() {
        return relationStr;
    }

    public String getRoleUUID_1() {
        return roleUUID_1;
    }

    public String getRoleUUID_2() {
        return roleUUID_2;
    }

    public void setDirection(long direction) {
        this.direction = direction;
    }

    public void setRelationStr(String relationStr) {
        this.relationStr = relationStr;
    }

    public void setRoleUUID_1(String roleUUID_1) {
        this.roleUUID_1 = roleUUID_1;
    }

    public void setRoleUUID_2(String roleUUID_2) {
        this.roleUUID_2 = roleUUID_2;
    }
}
