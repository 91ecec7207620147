/*
 * Plain province record. The constructor sets the id, empty strings and an empty coa map, and
 * leaves state, center and burg at 0 and removed false.
 */
package com.cyvivan.apk.activity.write.map.mapFun.model;

import java.util.HashMap;
import java.util.Map;

/**
 * 省份模型
 */
public class Province {
    public long i;
    public long state;
    public long center;
    public String color;
    public String formName;
    public String name;
    public String fullName;
    public Map coa;    // 如果没赋值就放一个空的Map
    public long burg;  // burgId
    public boolean removed;

    public Province(long i, String cultureName) {
        this.i = i;
        color = "";
        formName = "";
        name = "";
        fullName = "";
        coa = new HashMap();
    }
}
